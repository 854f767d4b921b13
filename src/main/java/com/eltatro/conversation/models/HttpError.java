/*
 * Turns a Retrofit HttpException into a status code and a message, preferring the response's error
 * body text and falling back to the exception's own message.
 */
package com.eltatro.conversation.models;

import java.io.IOException;

import retrofit2.HttpException;

public class HttpError {
    public int code;
    public String message;

    /**
     * Returns null for a null exception; otherwise the result always has the code set.
     */
    public static HttpError getHttpError(HttpException e) {
        if (e == null) {
            return null;
        }
        HttpError httpError = new HttpError();
        httpError.code = e.code();
        // Checks both the response and its error body, since either can be null.
        if (e.response() != null && e.response().errorBody() != null) {
            try {
                httpError.message = e.response().errorBody().string();
            } catch (IOException exception) {
                // A failed read is only printed; message stays null, so the fallback below
                // applies.
                exception.printStackTrace();
            }
        }
        // An empty or unreadable body falls back to e.message().
        if (httpError.message == null || httpError.message.isEmpty()) {
            httpError.message = e.message();
        }
        // An empty result is turned into null, so callers see either null or non-empty text.
        if (httpError.message != null && httpError.message.isEmpty()) {
            httpError.message = null;
        }

        return httpError;
    }
}
