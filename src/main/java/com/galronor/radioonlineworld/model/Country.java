/*
 * Reads a country's name, code and image URL from JSON and keeps a name normalized by AppUtils. A
 * missing key stops parsing silently and leaves that field and every later field null.
 */
package com.galronor.radioonlineworld.model;

import com.galronor.radioonlineworld.util.AppUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class Country {

    private String name;

    private String normalizedName;

    private String code;

    private String imgUrl;

    public Country(JSONObject jsonObject) {
        try {
            name = jsonObject.getString("name");
            // The name is normalized before code and imgUrl are read, so a missing code still
            // leaves both names set.
            normalizedName = AppUtils.normalizeName(name);
            code = jsonObject.getString("code");
            imgUrl = jsonObject.getString("imgUrl");
        } catch (JSONException e) {

        }
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public String getNormalizedName() {
        return normalizedName;
    }

    public String getImgUrl() {
        return imgUrl;
    }


}
