/*
 * Builds a partial profile update as JSON for the updateUserInfo request, sending only fields that
 * hold a value. Setters return this so calls can be chained, and toRequestBody then turns the
 * filled fields into an application/json body. A string counts as unset when it is null or empty,
 * while gender, birthday and salesmanId use -1 as the unset marker. mapToRequestBody is a separate
 * static path that serialises a plain string map directly.
 */
package com.bralevex.app.webservice.user;

import android.text.TextUtils;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户修改信息
 */
public class ProfileUpdateBody {
    private String nick;
    private String name;
    private String phone;
    private String email;
    /**
     * -1 means unset; setGender only ever stores -1, 0 or 1.
     */
    private int gender = -1;
    private String company;
    private String country;
    private String province;
    private String city;
    private String county;
    private String address;
    private long birthday = -1;
    private long salesmanId = -1;

    public ProfileUpdateBody() {
    }

    public ProfileUpdateBody setGender(int gender) {
        // Reduces any input to its sign: 5 becomes 1, -3 becomes -1 (unset, so gender is left out
        // of the JSON), and 0 stays 0.
        this.gender = gender < 0 ? -1 : (gender > 0 ? 1 : 0);
        return this;
    }

    public ProfileUpdateBody setCountry(String country) {
        this.country = country;
        return this;
    }

    public ProfileUpdateBody setProvince(String province) {
        this.province = province;
        return this;
    }

    public ProfileUpdateBody setCity(String city) {
        this.city = city;
        return this;
    }

    public ProfileUpdateBody setCounty(String county) {
        this.county = county;
        return this;
    }

    public ProfileUpdateBody setBirthday(long birthday) {
        // Zero or negative timestamps become -1, so setBirthday(0) leaves birthday out of the
        // JSON.
        this.birthday = birthday <= 0 ? -1 : birthday;
        return this;
    }

    /**
     * No clamping here: passing -1 omits the field, and any other value, including other
     * negatives, is sent.
     */
    public ProfileUpdateBody setSalesmanId(long salesmanId) {
        this.salesmanId = salesmanId;
        return this;
    }

    public RequestBody toRequestBody() {
        JSONObject jsonObject = new JSONObject();
        // A JSONException is caught and logged, and the body is still built from whatever keys
        // were added before it.
        try {
            if (!TextUtils.isEmpty(nick)) {
                jsonObject.put("nick", nick);
            }
            if (!TextUtils.isEmpty(name)) {
                jsonObject.put("name", name);
            }
            if (!TextUtils.isEmpty(phone)) {
                jsonObject.put("phone", phone);
            }
            if (!TextUtils.isEmpty(email)) {
                jsonObject.put("email", email);
            }
            if (gender != -1) {
                jsonObject.put("gender", gender);
            }
            if (!TextUtils.isEmpty(company)) {
                jsonObject.put("company", company);
            }
            if (!TextUtils.isEmpty(country)) {
                jsonObject.put("country", country);
            }
            if (!TextUtils.isEmpty(province)) {
                jsonObject.put("province", province);
            }
            if (!TextUtils.isEmpty(city)) {
                jsonObject.put("city", city);
            }
            if (!TextUtils.isEmpty(county)) {
                jsonObject.put("county", county);
            }
            if (!TextUtils.isEmpty(address)) {
                jsonObject.put("address", address);
            }
            if (birthday != -1) {
                jsonObject.put("birthday", birthday);
            }
            if (salesmanId != -1) {
                jsonObject.put("salesmanId", salesmanId);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return RequestBody.create(MediaType.parse("application/json"), jsonObject.toString());
    }

    public static RequestBody mapToRequestBody(Map<String, String> map) {
        // Every map entry becomes a JSON string property; unlike toRequestBody, empty values are
        // not filtered out.
        JSONObject jsonObject = new JSONObject(map);
        return RequestBody.create(MediaType.parse("application/json"), jsonObject.toString());
    }
}
