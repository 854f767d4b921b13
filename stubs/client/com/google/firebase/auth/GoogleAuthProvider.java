/*
 * Stand-in for Firebase Auth's Google provider: wraps the ID token of a Google sign-in.
 */
package com.google.firebase.auth;

public class GoogleAuthProvider {
    public static AuthCredential getCredential(String idToken, String accessToken) {
        return new AuthCredential(idToken);
    }
}
