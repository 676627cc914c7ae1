/*
 * Holds one radio station and converts it to and from JSON. fromJson requires id, title, slogan,
 * categories, streamUrl, imgUrl and countryUrl and returns null when any of them is missing. The
 * keys country, love, regex and record fall back to empty, false, null and false. Status, channel
 * count and sample rate are set at run time, and toJson does not write them.
 */
package com.galronor.radioonlineworld.model;

import com.galronor.radioonlineworld.util.AppUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class Station {

    private String id;
    private String country;
    private String countryUrl;
    private String title;
    private String slogan;
    private String normalizedTitle;
    private String imgUrl;
    private String categories;
    private String streamUrl;
    /**
     * altStreamUrl keeps the URL the station was created with; setStreamUrl changes only streamUrl
     * and toJson writes altStreamUrl, so a replaced stream URL is not saved.
     */
    private String altStreamUrl;
    private boolean love;
    private String regex;
    /**
     * regexEnabled is set once during parsing and is true only for a present, non-empty regex; the
     * six-argument constructor leaves it false.
     */
    private boolean regexEnabled;
    private int status;
    private int channelCount;
    private int sampleRate;
    private boolean record;

    public Station() {
    }

    /**
     * Builds a station without slogan, image, country URL, love or regex; altStreamUrl starts
     * equal to streamUrl.
     */
    public Station(String id, String title, String categories, String country, String streamUrl, boolean record) {
        this.id = id;
        this.title = title;
        // normalizedTitle is computed only here and in fromJson, so after setTitle it still
        // matches the first title.
        this.normalizedTitle = AppUtils.normalizeName(title);
        this.categories = categories;
        this.country = country;
        this.streamUrl = streamUrl;
        this.altStreamUrl = streamUrl;
        this.record = record;
    }

    /**
     * Builds a new Station on each call; callers must check the result for null.
     */
    public static Station fromJson(JSONObject jsonObject) {
        Station s = new Station();
        try {
            s.id = jsonObject.getString("id");
            s.title = jsonObject.getString("title");
            s.normalizedTitle = AppUtils.normalizeName(s.title);
            s.slogan = jsonObject.getString("slogan");
            s.categories = jsonObject.getString("categories");
            s.streamUrl = jsonObject.getString("streamUrl");
            s.altStreamUrl = jsonObject.getString("streamUrl");
            s.imgUrl = jsonObject.getString("imgUrl");
            s.countryUrl = jsonObject.getString("countryUrl");
            s.country = jsonObject.has("country") ? jsonObject.getString("country") : "";
            // Each optional key is checked with has first, so a missing key gives a default and
            // does not throw.
            s.love = jsonObject.has("love") && jsonObject.getBoolean("love");
            String regex = jsonObject.has("regex") ?jsonObject.getString("regex") : null;
            s.regex = regex;
            if(regex == null || regex.isEmpty()) {
                s.regexEnabled = false;
            } else {
                s.regexEnabled = true;
            }
            s.record = jsonObject.has("record") && jsonObject.getBoolean("record");
        } catch (JSONException e) {
            // A missing required key or a value of the wrong type discards the whole station, so
            // no partly filled station is returned.
            return null;
        }
        return s;
    }

    public String getCategories() {
        return categories;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setStreamUrl(String streamUrl) {
        this.streamUrl = streamUrl;
    }

    public void setLove(boolean love) {
        this.love = love;
    }

    public int getStatus() {
        return status;
    }

    public void setChannelCount(int channelCount) {
        this.channelCount = channelCount;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getCountryUrl() {
        return countryUrl;
    }

    public void setSampleRate(int sampleRate) {
        this.sampleRate = sampleRate;
    }

    public String getCountry() {
        return country;
    }

    public String getId() {
        return id;
    }

    public String getImgUrl() {
        return imgUrl;
    }

    public int getChannelCount() {
        return channelCount;
    }

    public String getRegex() {
        return regex;
    }

    public String getSlogan() {
        return slogan;
    }

    public String getStreamUrl() {
        return streamUrl;
    }

    public String getAltStreamUrl() {
        return altStreamUrl;
    }

    public String getTitle(){
        return title;
    }

    public String getNormalizedTitle() {
        return normalizedTitle;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public boolean isLove() {
        return love;
    }

    public boolean isRecord() {
        return record;
    }

    public boolean isRegexEnabled() {
        return regexEnabled;
    }

    public JSONObject toJson() {
        JSONObject s = new JSONObject();
        try {
            s.put("id", this.id);
            s.put("title", this.title);
            // A station made by the six-argument constructor has no slogan, image or flag; these go
            // out empty, so fromJson can read the station back.
            s.put("slogan", this.slogan != null ? this.slogan : "");
            s.put("categories", this.categories);
            s.put("streamUrl", this.altStreamUrl);
            s.put("imgUrl", this.imgUrl != null ? this.imgUrl : "");
            s.put("countryUrl", this.countryUrl != null ? this.countryUrl : "");
            // org.json removes a key that is put with a null value, so a null country or regex is
            // left out, and fromJson reads them back as empty and null.
            s.put("country", this.country);
            s.put("love", this.love);
            s.put("regex", this.regex);
            s.put("record", this.record);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        return s;
    }
}
