/*
 * Stand-in for Firebase Auth's sign-in result: the user who signed in.
 */
package com.google.firebase.auth;

public class AuthResult {
    private final FirebaseUser m_User;

    AuthResult(FirebaseUser user) {
        m_User = user;
    }

    public FirebaseUser getUser() {
        return m_User;
    }
}
