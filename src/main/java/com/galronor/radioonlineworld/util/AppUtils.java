/*
 * Static helpers shared across the app for HTTP requests, favourites storage, recordings,
 * formatting and tap throttling. fetchUrl and postJson each build an OkHttp client and add a
 * User-Agent from buildUserAgent and a User-Info header from buildAuthHeader, which hashes
 * getDeviceInfo with the current time. Favourites live as one JSON array under "LOAD_FAVORITE" in
 * the "RadioOnlineWorld" preferences. loadFavoriteList and loadFavoriteMap read that array, and
 * updateFavorite edits the map and writes the whole array back through putPreference. The static
 * lastClickTime is the only state kept between calls.
 */
package com.galronor.radioonlineworld.util;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Environment;
import android.os.StrictMode;
import android.util.Base64;
import android.view.MenuItem;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.galronor.radioonlineworld.R;
import com.galronor.radioonlineworld.model.Station;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppUtils {
    /**
     * Time of the last accepted tap, shared by every caller of tryAcquireClick; starting at 0 lets
     * the first call through.
     */
    private static long lastClickTime = 0;

    /**
     * Works in whole seconds, so any sub-second part of the total is dropped before scaling: 50
     * percent of 125500 ms uses 125 s, gives 62.5, truncates to 62 and returns 62000 ms.
     */
    public static int percentToMillis(int percent, long totalMillis) {
        int totalSecond = (int) (totalMillis / 1000);
        int currentSecond = (int) ((percent / 100.0) * totalSecond);
        return currentSecond * 1000;
    }

    /**
     * Both values are truncated to whole seconds before dividing: 30500 of 120000 ms becomes 30 of
     * 120, so 25. A total under one second divides by zero as a double. That gives NaN, which
     * becomes 0, for a position under one second, and Infinity, which becomes Integer.MAX_VALUE,
     * for a later one.
     */
    public static int calculatePercent(long positionMillis, long totalMillis) {
        int currentSecond = (int) (positionMillis / 1000);
        int totalSecond = (int) (totalMillis / 1000);
        return (Double.valueOf(((currentSecond / (double) totalSecond) * 100))).intValue();
    }

    /**
     * Any failure, from a malformed URL to a network error, is caught and returned as null;
     * decodeStream also yields null when the bytes are not an image.
     */
    public static Bitmap downloadBitmap(String url) {
        try {
            URL newUrl = new URL(url);
            HttpURLConnection connection = (HttpURLConnection) newUrl.openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            return BitmapFactory.decodeStream(input);
        }
        catch (Exception e) {
            return null;
        }
    }

    /**
     * Used as the device id inside buildAuthHeader. A BOARD of 13 characters adds 3 to the sum.
     * After the sum come TYPE as text, then USER's length mod 10, then "/" and a fixed
     * package-and-version string.
     */
    public static String getDeviceInfo() {
        StringBuffer deviceInfo = new StringBuffer("");
        // the first ten length digits are added up into one number
        deviceInfo.append(Build.BOARD.length() % 10 + Build.BRAND.length() % 10 + Build.DEVICE.length() % 10
                + Build.DISPLAY.length() % 10 + Build.HOST.length() % 10 + Build.ID.length() % 10
                + Build.MANUFACTURER.length() % 10 + Build.MODEL.length() % 10 + Build.PRODUCT.length() % 10
                + Build.TAGS.length() % 10).append(Build.TYPE).append(Build.USER.length() % 10);

        deviceInfo.append("/" + "com.galronor.radioonlineworld1.0.3");
        return deviceInfo.toString();
    }

    /**
     * The unit is picked by thresholds of 1024, 1024² and 1024³, and "#.00" prints two decimals.
     * So 500 gives "500B", 1536 gives "1.50KB" and 1572864 gives "1.50M".
     */
    private static String formatSize(long size) {
        StringBuilder fileSizeString = new StringBuilder();

        DecimalFormat df = new DecimalFormat("#.00");
        String fileSizeType = null;

        if (size < 1024L) {
            fileSizeString.append(size);
            fileSizeType = "B";
        }
        else if (size < 1048576L) {
            fileSizeString.append(df.format((double) size / 1024));
            fileSizeType = "KB";
        }
        else {
            double tmpSize = (double) size / 1024 / 1024;
            if (size < 1073741824L) {
                fileSizeString.append(df.format(tmpSize));
                fileSizeType = "M";
            }
            else {
                fileSizeString.append(df.format(tmpSize / 1024));
                fileSizeType = "G";
            }
        }

        fileSizeString.append(fileSizeType);

        return fileSizeString.toString();
    }

    /**
     * Reads the first configured locale: the locale list from Android N on, the single locale
     * field before it. It lower-cases the region. A region not exactly two characters long, such
     * as an empty one or a numeric one like 419, falls back to "af".
     */
    public static String getCountryCode(Context context) {
        String country = "af";
        Locale defaultLocale = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            defaultLocale = context.getResources().getConfiguration().getLocales().get(0);
        }
        else {
            defaultLocale = context.getResources().getConfiguration().locale;
        }
        if (defaultLocale.getCountry() != null && defaultLocale.getCountry().length() == 2) {
            country = defaultLocale.getCountry();
            country = country.toLowerCase();
        }
        return country;
    }

    /**
     * Every preference helper here uses the same "RadioOnlineWorld" file; mode 0 is MODE_PRIVATE.
     */
    public static String getPreference(Context context, String key, String defaultValue) {
        SharedPreferences myprefs = context.getSharedPreferences("RadioOnlineWorld", 0);
        return myprefs.getString(key, defaultValue);
    }

    /**
     * Returns the extension with its dot and its case kept: "Show.MP3" gives ".MP3", and a name
     * without a dot gives "".
     */
    private static String getFileExtension(File f) {
        String str = f.getName();
        int index = str.lastIndexOf(".");

        if (index == -1) {
            return "";
        }
        return str.substring(index);
    }

    /**
     * The content argument is fetched as a URL. The regex only sees the at most 2048 bytes that
     * fetchUrl returns, and group 1 of the first match is returned, so the pattern needs a
     * capturing group. A failed fetch or no match gives null.
     */
    public static String fetchRegexGroup(String content, String regex) {
        content = fetchUrl(content);
        if (content != null && content != "") {
            Pattern pattern = Pattern.compile(regex);
            Matcher matcher = pattern.matcher(content);
            if (matcher.find())
                content = matcher.group(1);
            else
                content = null;
        }
        else {
            content = null;
        }
        return content;
    }

    /**
     * resID is a colour resource; wrapping the icon lets DrawableCompat apply the tint on older
     * platform versions too.
     */
    public static void tintMenuIcon(Context context, MenuItem item, int resID) {
        Drawable wrapDrawable = DrawableCompat.wrap(item.getIcon());
        DrawableCompat.setTint(wrapDrawable, context.getResources().getColor(resID));
        item.setIcon(wrapDrawable);
    }

    /**
     * Rewrites the whole stored array on every call. Adding an id already present replaces its
     * station but keeps its place, because a LinkedHashMap keeps the first insertion order; new
     * ids go to the end.
     */
    public static void updateFavorite(Context context, Station station, boolean fav) {
        Map<String, Station> favoriteList = loadFavoriteMap(context);
        if (fav) {
            favoriteList.put(station.getId(), station);
        }
        else {
            favoriteList.remove(station.getId());
        }
        JSONArray array = new JSONArray();
        for (Station stationFav : favoriteList.values()) {
            array.put(stationFav.toJson());
        }
        putPreference(context, "LOAD_FAVORITE", array.toString());
    }

    /**
     * The result starts with a space and reads " (Linux;Android
     * <release>;<model>;<product>;<manufacturer>) <package
     * name>/com.galronor.radioonlineworld_1.0.3".
     */
    private static String buildUserAgent() {

        String userAgent = " (Linux;Android " + Build.VERSION.RELEASE + ";" + Build.MODEL + ";" + Build.PRODUCT + ";"
                + Build.MANUFACTURER + ")";
        Package pack = AppUtils.class.getPackage();

        userAgent += " " + pack.getName() + "/" + "com.galronor.radioonlineworld" + "_" + "1.0.3";
        return userAgent;
    }

    /**
     * 3725000 ms gives 1 h with 125000 ms left, then 2 min and 5 s, so "1:2:05". Minutes are not
     * padded, and the hour part is left out under one hour, so 65000 ms gives "1:05".
     */
    public static String formatDuration(long length) {
        int hour = (int) (length / (60 * 60 * 1000));
        long minute_revise = length % (60 * 60 * 1000);
        int minute = (int) (minute_revise / (60 * 1000));
        long second_revise = minute_revise % (60 * 1000);
        int second = (int) (second_revise / 1000);

        StringBuilder result = new StringBuilder();

        if (hour > 0) {
            result.append(hour).append(":");
        }

        result.append(minute).append(":");

        if (second < 10) {
            result.append("0").append(second);
        }
        else {
            result.append(second);
        }

        return result.toString();
    }

    /**
     * File.length returns 0 for a missing file, so that case formats as "0B".
     */
    public static String formatFileLength(String path) {
        File file = new File(path);
        long length = file.length();
        return formatSize(length);
    }

    /**
     * Blocking call that returns the body only for a 2xx status; other statuses and IOExceptions
     * give null. Each call builds a new client with 15-second connect, write and read timeouts,
     * and a new User-Info header stamped with the current time.
     */
    public static String postJson(String url, String json) {
        String result = null;
        // Permits every StrictMode check on the calling thread, so the blocking network call below
        // does not trip a network-on-main-thread policy.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
        clientBuilder.connectTimeout(15, TimeUnit.SECONDS);
        clientBuilder.writeTimeout(15, TimeUnit.SECONDS);
        clientBuilder.readTimeout(15, TimeUnit.SECONDS);
        OkHttpClient client = clientBuilder.build();
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json);
        Request.Builder req = new Request.Builder();
        req.url(url);
        req.addHeader("User-Agent", buildUserAgent());
        req.addHeader("User-Info", buildAuthHeader());
        req.post(body);
        Request initPost = req.build();
        try {
            Response response = client.newCall(initPost).execute();
            if (response.isSuccessful()) {
                result = response.body().string();
            }
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Parses like loadFavoriteMap but keeps every entry, so two stored stations with one id both
     * appear here. Entries that Station.fromJson turns into null are skipped. A missing key, an
     * empty array or bad JSON gives an empty list.
     */
    public static ArrayList<Station> loadFavoriteList(Context context) {
        ArrayList<Station> list = new ArrayList<Station>();
        SharedPreferences myprefs = context.getSharedPreferences("RadioOnlineWorld", Context.MODE_PRIVATE);
        String listValues = myprefs.getString("LOAD_FAVORITE", null);

        if (listValues != null) {
            try {
                JSONArray array = new JSONArray(listValues);
                if (array != null && array.length() > 0) {
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject itemList = array.getJSONObject(i);
                        Station station = Station.fromJson(itemList);
                        if (station != null) {
                            list.add(station);
                        }
                    }
                    return list;
                }
            }
            catch (JSONException ex) {
                ex.printStackTrace();
            }
        }
        return new ArrayList<Station>();
    }

    /**
     * commit writes synchronously on the calling thread before returning.
     */
    public static void putPreference(Context context, String key, String value) {
        SharedPreferences myprefs = context.getSharedPreferences("RadioOnlineWorld", 0);
        SharedPreferences.Editor editor = myprefs.edit();
        editor.putString(key, value);
        editor.commit();
    }

    /**
     * The format is deviceId/millis/sha1("deviceId/millis")/offset. The offset is the default time
     * zone's raw UTC offset in minutes, so 3600000 ms gives 60, and getRawOffset leaves daylight
     * saving out.
     */
    private static String buildAuthHeader() {
        TimeZone timeZone = TimeZone.getDefault();
        Calendar c = Calendar.getInstance(timeZone);

        String deviceId = getDeviceInfo();
        long currentTime = c.getTime().getTime();

        String hash = deviceId + "/" + currentTime;
        hash = Sha1Util.sha1(hash);

        StringBuilder authHeader = new StringBuilder();
        authHeader.append(deviceId).append("/").append(currentTime).append("/").append(hash).append("/")
                .append(TimeUnit.MILLISECONDS.toMinutes(timeZone.getRawOffset()));
        return authHeader.toString();
    }

    /**
     * "Đà Nẵng" decomposes, loses its marks, is upper-cased and has Đ replaced, ending as "DA
     * NANG". Any exception, such as one from a null input, returns "".
     */
    public static String normalizeName(String oldName) {
        String name = "";
        try {
            name = Normalizer.normalize(oldName, Normalizer.Form.NFD);
            Pattern pattern = Pattern.compile("\\p{InCombiningDiacriticalMarks}+");
            // Every run of combining marks is removed, so each accented letter loses its mark.
            name = pattern.matcher(name).replaceAll("");
            // Đ has no decomposition, so it survives NFD; upper-casing first turns đ into Đ, so
            // one replace covers both cases.
            name = name.toUpperCase().replaceAll("Đ", "D");
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return name;
    }

    /**
     * When ids repeat, the last station wins but keeps the first one's position. A missing key, an
     * empty array or bad JSON give an empty map, which updateFavorite then fills.
     */
    public static Map<String, Station> loadFavoriteMap(Context context) {
        // Kept in the stored order, so updateFavorite writes the favourites back in that order.
        Map<String, Station> map = new LinkedHashMap<String, Station>();
        String listValues = getPreference(context, "LOAD_FAVORITE", null);
        if (listValues != null) {
            try {
                JSONArray array = new JSONArray(listValues);
                if (array != null && array.length() > 0) {
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject itemList = array.getJSONObject(i);
                        Station station = Station.fromJson(itemList);
                        if (station != null) {
                            map.put(station.getId(), station);
                        }
                    }
                    return map;
                }
            }
            catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return map;
    }

    /**
     * Throttles taps to one per 500 ms. After a tap accepted at 1000 ms, a call at 1300 ms returns
     * false without moving the window, and a call at 1500 ms returns true.
     */
    public static boolean tryAcquireClick() {
        boolean result = false;
        long now = System.currentTimeMillis();
        if ((now - lastClickTime) >= 500) {
            result = true;
            lastClickTime = System.currentTimeMillis();
        }
        return result;
    }

    /**
     * Returns an empty list unless both storage permissions are granted and the folder exists; the
     * folder is the saved custom path or, without one, the default. Files are sorted oldest first
     * by modification time, and only ".mp3" names, in any case, are kept.
     */
    public static ArrayList<Station> loadRecordings(Context context) {
        ArrayList<Station> list = new ArrayList<Station>();
        try {

            if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {

                SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy HH-mm-ss");
                String defaultFolderPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/RadioOnlineWorld/MP3";
                String customFolderPath = getPreference(context, "RadioOnlineWorldFolder", null);
                if (customFolderPath == null || customFolderPath.isEmpty()) {
                    customFolderPath = defaultFolderPath;
                }
                File directory = new File(customFolderPath);
                if (directory.exists()) {
                    // If the path is a file rather than a folder, listFiles gives null and the
                    // sort throws; the catch below then returns the list still empty.
                    File[] files = directory.listFiles();
                    Arrays.sort(files, new Comparator<File>() {
                        @TargetApi(Build.VERSION_CODES.KITKAT)
                        public int compare(File f1, File f2) {
                            return Long.compare(f1.lastModified(), f2.lastModified());
                        }
                    });
                    for (int i = 0; i < files.length; ++i) {

                        File file = files[i];
                        String ext = getFileExtension(file);
                        if (".mp3".equals(ext.toLowerCase())) {
                            String fileName = file.getName().split("@")[0];
                            if (fileName.endsWith(ext)) {
                                fileName = fileName.substring(0, fileName.lastIndexOf(ext));
                            }
                            String streamTime = dateFormat.format(new Date(file.lastModified()));
                            // Ids come from the current time plus the file's place in the list,
                            // so entries made in the same millisecond still differ.
                            list.add(new Station(String.valueOf(System.currentTimeMillis() + i), fileName, streamTime,
                                    context.getString(R.string.record_file), file.getAbsolutePath(), true));
                        }
                    }
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Only the exact stored value "dark" counts; a missing preference reads as "light".
     */
    public static boolean isDarkTheme(Context context) {
        String themeStatus = getPreference(context, "themePref", "light");
        return themeStatus.equals("dark");
    }

    /**
     * Returns at most the first 2048 bytes of the body whatever the status code, since peekBody
     * copies that much without consuming the rest; any exception gives null. The client and
     * headers are set up as in postJson.
     */
    public static String fetchUrl(String url) {
        String result = null;
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
        clientBuilder.connectTimeout(15, TimeUnit.SECONDS);
        clientBuilder.writeTimeout(15, TimeUnit.SECONDS);
        clientBuilder.readTimeout(15, TimeUnit.SECONDS);
        OkHttpClient client = clientBuilder.build();

        Request.Builder req = new Request.Builder();
        req.url(url);
        req.addHeader("User-Agent", buildUserAgent());
        req.addHeader("User-Info", buildAuthHeader());
        Request initPost = req.build();
        try {
            Response response = client.newCall(initPost).execute();
            result = response.peekBody(2048).string();
        }
        catch (Exception e) {
            result = null;
        }
        return result;
    }

    /**
     * Invalid Base64 makes decode throw IllegalArgumentException, which is caught and leaves the
     * result null.
     */
    public static String decodeBase64(String value) {
        String result = null;
        try {
            byte[] data = Base64.decode(value, Base64.DEFAULT);
            result = new String(data, "UTF-8");
        }
        catch (UnsupportedEncodingException e) {

        }
        catch (IllegalArgumentException e) {

        }
        return result;
    }
}
