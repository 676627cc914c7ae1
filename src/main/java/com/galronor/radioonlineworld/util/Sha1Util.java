/*
 * Hashes a string's bytes, in the platform default charset, with SHA-1 and returns the digest as
 * 40 lowercase hex characters.
 */
package com.galronor.radioonlineworld.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Sha1Util {
    public static String sha1(String source) {
        return digestHex(source, "SHA-1");
    }

    private static String digestHex(String source, String algorithm) {
        MessageDigest digest;

        try {
            digest = MessageDigest.getInstance(algorithm);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            throw new RuntimeException("For some reasons algorithm " + algorithm + " not found." + " Normally this should never happen");
        }

        digest.update(source.getBytes());

        byte[] bytes = digest.digest();

        StringBuffer stringBuffer = new StringBuffer();

        for (byte b : bytes) {
            // Adding 0x100 forces three hex digits, so dropping the first keeps any leading zero:
            // 0x0a becomes "10a", then "0a".
            String hex = Integer.toString((b & 0xff) + 0x100, 16).substring(1);
            stringBuffer.append(hex);
        }

        return stringBuffer.toString();
    }
}
