/*
 * Request body pairing an action string with a long language code; Gson writes the two fields
 * under the snake-case keys given in SerializedName.
 */
package com.eltatro.conversation.models;

import com.google.gson.annotations.SerializedName;

public class ApplyCodeRequest {
    @SerializedName("action")
    public String action;

    @SerializedName("lang_long_code")
    public String langLongCode;

    public ApplyCodeRequest() {
    }

    public ApplyCodeRequest(String action, String langLongCode) {
        this.action = action;
        this.langLongCode = langLongCode;
    }
}
