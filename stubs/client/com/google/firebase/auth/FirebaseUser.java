/*
 * Stand-in for a signed-in Firebase user. Its ID token is an unsigned JWT ("alg": "none") whose
 * "sub" claim is the uid, so a server stand-in can tell whose request it is.
 */
package com.google.firebase.auth;

import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class FirebaseUser {
    private static final int TOKEN_FLAGS = Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP;

    private final String m_Uid;
    private final String m_Email;
    private final String m_DisplayName;

    FirebaseUser(String uid, String email, String displayName) {
        m_Uid = uid;
        m_Email = email;
        m_DisplayName = displayName;
    }

    /**
     * The first 28 hex digits of the SHA-256 of the Google ID token.
     */
    static String uidForGoogleIdToken(String idToken) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(idToken.getBytes(StandardCharsets.UTF_8));
            StringBuilder uid = new StringBuilder();
            for (int i = 0; i < 14; i++) {
                uid.append(String.format("%02x", digest[i]));
            }
            return uid.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public String getUid() {
        return m_Uid;
    }

    public String getEmail() {
        return m_Email;
    }

    public String getDisplayName() {
        return m_DisplayName;
    }

    public Task<GetTokenResult> getIdToken(boolean forceRefresh) {
        String header = Base64.encodeToString("{\"alg\":\"none\"}".getBytes(StandardCharsets.UTF_8), TOKEN_FLAGS);
        String claims = "{\"sub\":\"" + m_Uid + "\",\"iat\":" + System.currentTimeMillis() / 1000 + "}";
        String payload = Base64.encodeToString(claims.getBytes(StandardCharsets.UTF_8), TOKEN_FLAGS);
        return Tasks.forResult(new GetTokenResult(header + "." + payload + "."));
    }
}
