/*
 * Wraps one Firebase user id string, set through the second constructor or directly.
 */
package com.eltatro.conversation.models;

public class PurchasePayload {
    public String firebaseUid;

    public PurchasePayload() {
    }

    public PurchasePayload(String firebaseUid) {
        this.firebaseUid = firebaseUid;
    }
}
