/*
 * Stand-in for Firebase Realtime Database's error.
 */
package com.google.firebase.database;

/**
 * Lacks the library's error-code constants and toException().
 */
public class DatabaseError {
    private final int m_Code;
    private final String m_Message;
    private final String m_Details;

    DatabaseError(int code, String message, String details) {
        m_Code = code;
        m_Message = message;
        m_Details = details;
    }

    public int getCode() {
        return m_Code;
    }

    public String getMessage() {
        return m_Message;
    }

    public String getDetails() {
        return m_Details;
    }
}
