/*
 * Static helpers that persist app data in SharedPreferences under fixed keys. The whole
 * SharedPreferenciesData object is stored as Gson JSON, the voucher code queue as one
 * semicolon-joined string, and the onboarding flag as a boolean. Each write uses apply, so it is
 * committed asynchronously.
 */
package com.eltatro.conversation.utils;

import android.content.SharedPreferences;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.eltatro.conversation.models.SharedPreferenciesData;

import java.util.Arrays;
import java.util.LinkedList;

public class SharedPreferenciesUtils
{
    private final static String KEY_SHARED_DATA = "app.data.key";
    private final static String KEY_VOUCHER_CODES_FOR_PROCESSING = "voucher.codes.for.processing.key";
    private final static String KEY_ONBOARDING_ON = "is.onboarding.on.key";

    /**
     * Gson maps Java field names to lowercase underscore keys, so expireTimeInMillis is written as
     * expire_time_in_millis. Stored JSON has to be read back with the same naming policy.
     */
    private static final Gson m_Gson = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();

    /**
     * A missing key or JSON that fails to parse gives a new default object, so callers get data to
     * work with in both cases.
     */
    public static SharedPreferenciesData loadAppData(SharedPreferences preferences) {
        String json = preferences.getString(KEY_SHARED_DATA, null);
        if(json == null) {
            return new SharedPreferenciesData();
        }

        SharedPreferenciesData data = null;
        try
        {
            data = m_Gson.fromJson(json, SharedPreferenciesData.class);
        }
        catch(JsonSyntaxException e)
        {
            e.printStackTrace();
            return new SharedPreferenciesData();
        }
        return data;
    }

    public static void saveAppData(SharedPreferenciesData data,  SharedPreferences preferences) {
        if(data == null || preferences == null) {
            return;
        }

        preferences.edit().putString(KEY_SHARED_DATA, m_Gson.toJson(data)).apply();
    }



    /**
     * Returns a new mutable list each time; for example a stored "A;B" gives [A, B], and a missing
     * key gives an empty list.
     */
    public static LinkedList<String> loadVoucherCodesForProcessing(SharedPreferences preferences) {
        String shareString = preferences.getString(KEY_VOUCHER_CODES_FOR_PROCESSING, null);

        if(shareString == null) {
            return new LinkedList<String>();
        }

        String[] voucherCodes = shareString.split(";");
        return new LinkedList<String>(Arrays.asList(voucherCodes));
    }

    /**
     * Null is treated as an empty list. Codes are joined in order, so [A, B, C] is stored as
     * "A;B;C".
     */
    public static void saveVoucherCodesForProcessing(LinkedList<String> voucherCodes, SharedPreferences preferences) {
        if(voucherCodes == null) {
            voucherCodes = new LinkedList<String>();
        }

        String shareString = "";
        for(String code: voucherCodes) {
            if(shareString.length() > 0) {
                shareString += ";";
            }
            shareString += code;
        }

        // An empty queue removes the key, so loadVoucherCodesForProcessing takes its missing-key
        // branch and returns an empty list.
        if(shareString.length() == 0) {
            preferences.edit().remove(KEY_VOUCHER_CODES_FOR_PROCESSING).apply();
            return;
        }
        preferences.edit().putString(KEY_VOUCHER_CODES_FOR_PROCESSING, shareString).apply();
    }

    public static boolean getOnboardingOn(SharedPreferences preferences){
        // Defaults to true when the flag has not been stored yet.
        return  preferences.getBoolean(KEY_ONBOARDING_ON, true);
    }

    public static void setOnboardingOn(Boolean isOnboardingOn, SharedPreferences preferences){
        preferences.edit().putBoolean(KEY_ONBOARDING_ON, isOnboardingOn).apply();
    }
}
