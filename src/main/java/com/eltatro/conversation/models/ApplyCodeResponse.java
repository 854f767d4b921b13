/*
 * Holds an info string and an error string, both null until filled.
 */
package com.eltatro.conversation.models;

public class ApplyCodeResponse {
    public String info;
    public String error;
}
