/*
 * Stand-in for Firebase Authentication (a sign-in service; firebase-auth is not served). A Google
 * credential signs in a user whose uid is derived from the Google ID token, so the same token
 * always gives the same user, with the email and name that the token (a JWT) claims; a token that
 * is not a JWT is refused. The signed-in user is kept for the life of the process.
 */
package com.google.firebase.auth;

import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

public class FirebaseAuth {
    private static FirebaseAuth s_Instance;

    private FirebaseUser m_CurrentUser;

    public static synchronized FirebaseAuth getInstance() {
        if (s_Instance == null) {
            s_Instance = new FirebaseAuth();
        }
        return s_Instance;
    }

    public FirebaseUser getCurrentUser() {
        return m_CurrentUser;
    }

    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        JSONObject claims;
        try {
            String[] parts = credential.idToken.split("\\.");
            claims = new JSONObject(new String(Base64.decode(parts[1], Base64.URL_SAFE), StandardCharsets.UTF_8));
        } catch (RuntimeException | JSONException e) {
            return Tasks.forException(new IllegalArgumentException("The supplied auth credential is malformed or has expired.", e));
        }
        m_CurrentUser = new FirebaseUser(FirebaseUser.uidForGoogleIdToken(credential.idToken),
                claims.optString("email", null), claims.optString("name", null));
        return Tasks.forResult(new AuthResult(m_CurrentUser));
    }
}
