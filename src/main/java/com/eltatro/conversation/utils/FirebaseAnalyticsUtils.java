/*
 * Turns app events into Firebase Analytics calls. Each public method packs its arguments into a
 * fresh Bundle under standard Param keys or custom keys, and every one except openScreen ends in
 * the private track, which hands the event name and Bundle to logEvent unchanged. Button clicks
 * pass through buttonClick, which adds a content type of button first. One FirebaseAnalytics
 * object, obtained in the constructor, serves every call, and instance keeps a single lazily
 * created helper.
 */
package com.eltatro.conversation.utils;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;

public class FirebaseAnalyticsUtils
{
    private static FirebaseAnalyticsUtils m_Instance;
    private final FirebaseAnalytics m_FirebaseAnalytics;

    /**
     * The helper is created on the first call only; later calls return that object and ignore the
     * context they pass.
     */
    public static FirebaseAnalyticsUtils instance(Context context)
    {
        if (m_Instance == null)
            m_Instance = new FirebaseAnalyticsUtils(context);
        return m_Instance;
    }

    public FirebaseAnalyticsUtils(Context context)
    {
        m_FirebaseAnalytics = FirebaseAnalytics.getInstance(context);
    }

    public void startPurchaseLanguage(String key, String languageCode, double price, String currency)
    {
        // Logs two events in order: ADD_TO_CART with the item details, then BEGIN_CHECKOUT with no
        // parameters. The price is still in micros here and is converted inside trackAddToCart.
        trackAddToCart(key, languageCode, "languages", price, currency);
        track(FirebaseAnalytics.Event.BEGIN_CHECKOUT, null);
    }

    public void cancelPurchaseLanguages(String key)
    {
        // A removal is logged with only the item id and category, and no price.
        trackRemoveFromCart(key, "languages");
    }

    // track when an item is added into the shopping cart; price is in micros
    private void trackAddToCart(String key, String languageCode,
                                String category, double price, String currency)
    {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, key);
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, languageCode);
        bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, category);
        // Micros are divided by one million, so 4990000 becomes 4.99; the same figure is sent as
        // both price and value.
        bundle.putDouble(FirebaseAnalytics.Param.PRICE, price / 1000000d);
        bundle.putDouble(FirebaseAnalytics.Param.VALUE, price / 1000000d);
        bundle.putString(FirebaseAnalytics.Param.CURRENCY, currency);
        track(FirebaseAnalytics.Event.ADD_TO_CART, bundle);
    }

    // track when an item is removed from the shopping cart
    private void trackRemoveFromCart(String key, String category)
    {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, key);
        bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, category);
        track(FirebaseAnalytics.Event.REMOVE_FROM_CART, bundle);
    }

    // track when payment success
    public void purchaseComplete(String key, double price, String currency)
    {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.TRANSACTION_ID, key);
        // The price is converted from micros the same way as in trackAddToCart, e.g. 1990000
        // becomes 1.99.
        bundle.putDouble(FirebaseAnalytics.Param.VALUE, price / 1000000d);
        bundle.putString(FirebaseAnalytics.Param.CURRENCY, currency);
        track(FirebaseAnalytics.Event.ECOMMERCE_PURCHASE, bundle);
    }

    public void login(String result)
    {
        Bundle bundle = new Bundle();
        // A null or empty result means success and adds no error key; any other text is recorded
        // as the error alongside success false.
        if (TextUtils.isEmpty(result))
            bundle.putBoolean("success", true);
        else
        {
            bundle.putBoolean("success", false);
            bundle.putString("error", result);
        }
        track(FirebaseAnalytics.Event.LOGIN, bundle);
    }

    public void voucherApplied(String voucher, String result)
    {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.COUPON, voucher);
        if (TextUtils.isEmpty(result))
            bundle.putBoolean("success", true);
        else
        {
            bundle.putBoolean("success", false);
            bundle.putString("error", result);
        }
        // The same Bundle, holding the coupon, success and any error, is logged under two event
        // names one after the other.
        track(FirebaseAnalytics.Event.ECOMMERCE_PURCHASE, bundle);
        track("voucher_applied", bundle);
    }

    public void languagesCombination(String topLangCode, String bottomLangCode)
    {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "languages_combination");
        // The item id joins both codes with a colon, so top en-GB and bottom uk-UA give
        // en-GB:uk-UA.
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, topLangCode+":"+bottomLangCode);
        bundle.putString("language_top", topLangCode);
        bundle.putString("language_bottom", bottomLangCode);
        track(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
    }

    public void selectTopLanguage(String topLangCode)
    {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "top_language");
        // Top and bottom selections differ only in their content type string.
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, topLangCode);
        track(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
    }

    public void selectBottomLanguage(String bottomLangCode)
    {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "bottom_language");
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, bottomLangCode);
        track(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
    }

    public void conversationOpened(String id)
    {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "conversation");
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, id);
        track(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
    }

    public void newConversationItem(String conversationId)
    {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, conversationId);
        // Uses a custom event name instead of a standard Firebase event, with only the
        // conversation id attached.
        track("conversation_new_item", bundle);
    }

    public void startNewConversation(String conversationId, String topLang, String bottomLang)
    {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, conversationId);
        bundle.putString("content", topLang+":"+bottomLang);
        bundle.putString("language_top", topLang);
        bundle.putString("language_bottom", bottomLang);
        track("conversation_new", bundle);
    }

    public void searchLanguages(String term)
    {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.SEARCH_TERM, term);
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "languages");
        // The term is passed through unchanged, tagged with content type languages.
        track(FirebaseAnalytics.Event.SEARCH, bundle);
    }

    public void onboardingStart()
    {
        // Tutorial events carry no parameters.
        track(FirebaseAnalytics.Event.TUTORIAL_BEGIN, null);
    }

    public void onboardingCompleted()
    {
        track(FirebaseAnalytics.Event.TUTORIAL_COMPLETE, null);
    }

    public void translation(String text, double ms, String firstLang, String lastLang)
    {
        Bundle bundle = new Bundle();
        bundle.putDouble(FirebaseAnalytics.Param.VALUE, ms);
        bundle.putString("language_from", firstLang);
        bundle.putString("language_to", lastLang);
        // Only the length of the text is sent, not the text itself; a null text throws here before
        // anything is logged. The ms value goes into the standard value parameter.
        bundle.putInt("text_length", text.length());
        track("translation", bundle);
    }

    public void openScreen(Activity activity, String screenName)
    {
        // Reports the screen through setCurrentScreen instead of logEvent, passing no class
        // override.
        m_FirebaseAnalytics.setCurrentScreen(activity, screenName, null);
    }

    public void clickTermOfUse()
    {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "terms_of_use");
        // Each click helper sends only an item id; buttonClick then adds content type button
        // before SELECT_CONTENT is logged.
        buttonClick(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
    }

    public void clickPrivacyPolicy()
    {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "privacy_policy");
        buttonClick(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
    }

    public void clickForceAppUpdateNow()
    {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "forced_app_update_now");
        buttonClick(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
    }

    public void clickForceAppUpdateExit()
    {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "forced_app_update_exit");
        buttonClick(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
    }

    public void clickReadAgain()
    {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "read_again");
        buttonClick(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
    }

    public void setCurrentNetworkConnection(String internetType)
    {
        Log.d("Conversation", "InternetType: " + internetType);
        // The connection type is stored both as a user property that stays on later events and as
        // a one-off SELECT_CONTENT event.
        m_FirebaseAnalytics.setUserProperty("internet_connection", internetType);

        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "internet_connection");
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, internetType);
        track(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
    }

    private void buttonClick(String eventName, Bundle bundle)
    {
        // A null Bundle is replaced so the button content type can still be added.
        if (bundle == null)
            bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "button");
        track(eventName, bundle);
    }

    public void openApp()
    {
        track(FirebaseAnalytics.Event.APP_OPEN, null);
    }

    private void track(String event, Bundle bundle)
    {
        // Single exit to Firebase; a null Bundle logs the event with no parameters.
        m_FirebaseAnalytics.logEvent(event, bundle);
    }
}
