/*
 * Holds a set of allowed strings and one current string, both null by default.
 */
package com.eltatro.conversation.models;

import java.util.Set;

public class FirebasePurchaseSubscriptionItem {
    public Set<String> allowed;
    public String current;
}
