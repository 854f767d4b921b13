/*
 * Stand-in for Firebase Authentication (a sign-in service; firebase-auth is not served). A Google
 * credential signs in a user whose uid is derived from the Google ID token, so the same token
 * always gives the same user. The signed-in user is kept for the life of the process.
 */
package com.google.firebase.auth;

import android.text.TextUtils;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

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
        if (credential == null || TextUtils.isEmpty(credential.idToken)) {
            return Tasks.forException(new IllegalArgumentException("The supplied auth credential is malformed."));
        }
        m_CurrentUser = new FirebaseUser(FirebaseUser.uidForGoogleIdToken(credential.idToken));
        return Tasks.forResult(new AuthResult(m_CurrentUser));
    }
}
