/*
 * Response with two branches: error carries a numeric code and a message on failure, and data
 * carries a linked list of translated texts on success.
 */
package com.eltatro.conversation.models;

import java.util.LinkedList;

public class GoogleTranslateReponse {

    // ERROR
    public Error error;

    public static class Error {
        public int code;
        public String message;
    }

    // SUCCESS
    public Translations data;

    public static class Translations {
        public LinkedList<TranslatedText> translations;
    }

    public static class TranslatedText {
        public String translatedText;
    }
}
