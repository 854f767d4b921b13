/*
 * Stand-in for Firebase Auth's ID token result.
 */
package com.google.firebase.auth;

public class GetTokenResult {
    private final String m_Token;

    GetTokenResult(String token) {
        m_Token = token;
    }

    public String getToken() {
        return m_Token;
    }
}
