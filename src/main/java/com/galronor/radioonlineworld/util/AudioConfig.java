/*
 * Shared settings: three mutable ad limits and the fallback sample rates for the recorder, highest
 * first.
 */
package com.galronor.radioonlineworld.util;

public class AudioConfig {
    public static int recordAdLimit = 3;
    public static int countryAdLimit = 6;
    public static int stationAdLimit = 12;

    public static final int[] sampleRates = new int[]{
            44100, 22050, 16000, 11025, 8000
    };
}
