/*
 * Stand-in for the Google sign-in screen (a host, part of Google Play services): it answers the
 * app's sign-in request with the result intent Android delivers, holding either the signed-in
 * account with its ID token or the status of a failed sign-in. The ID token is a JWT (unsigned
 * here) with the account's id, email and name, the same for the same email.
 */
package com.google.android.gms.auth.api.signin;

import android.content.Intent;
import android.util.Base64;

import com.google.android.gms.common.api.Status;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

public class GoogleSignInScreenStandIn {

    public static String idToken(String email) {
        try {
            JSONObject claims = new JSONObject()
                    .put("iss", "https://accounts.google.com")
                    .put("sub", accountId(email))
                    .put("email", email)
                    .put("name", email.substring(0, email.indexOf('@')));
            int flags = Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP;
            return Base64.encodeToString("{\"alg\":\"none\"}".getBytes(StandardCharsets.UTF_8), flags) + "."
                    + Base64.encodeToString(claims.toString().getBytes(StandardCharsets.UTF_8), flags) + ".";
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String accountId(String email) {
        return Integer.toUnsignedString(email.hashCode());
    }

    public static Intent signedIn(String email) {
        try {
            JSONObject account = new JSONObject()
                    .put("id", accountId(email))
                    .put("tokenId", idToken(email))
                    .put("email", email)
                    .put("expirationTime", String.valueOf(System.currentTimeMillis() / 1000 + 3600))
                    .put("obfuscatedIdentifier", email)
                    .put("grantedScopes", new JSONArray());
            return new Intent().putExtra("googleSignInAccount", GoogleSignInAccount.zaa(account.toString()));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public static Intent failed(int statusCode) {
        return new Intent().putExtra("googleSignInStatus", new Status(statusCode));
    }
}
