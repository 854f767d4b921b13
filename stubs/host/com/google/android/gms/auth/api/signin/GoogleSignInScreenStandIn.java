/*
 * Stand-in for the Google sign-in screen (a host, part of Google Play services): it answers the
 * app's sign-in request with the result intent Android delivers, holding either the signed-in
 * account with its ID token or the status of a failed sign-in.
 */
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.Status;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GoogleSignInScreenStandIn {

    public static Intent signedIn(String idToken, String email) {
        try {
            JSONObject account = new JSONObject()
                    .put("id", Integer.toHexString(email.hashCode()))
                    .put("tokenId", idToken)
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
