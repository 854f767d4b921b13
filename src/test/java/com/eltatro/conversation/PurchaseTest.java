/*
 * Exercises the purchase flows reached from the language picker: buying one locked language,
 * buying all languages, restoring purchases, the offline case, refusing purchases signed with a
 * foreign key, and the offer to an expired all-languages subscriber. Tests swap the billing
 * service through StartApp.useBillingService and seed the account record in the Firebase database
 * under userdata, uid, data. They answer the sign-in request with a signed-in result for EMAIL.
 * Buy results go back through onActivityResult with request code 10001, the code the buy screen is
 * started with. Flags and lists in SharedData are then checked.
 */
package com.eltatro.conversation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.util.Base64;
import android.view.View;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.vending.billing.BillingServiceStandIn;
import com.eltatro.conversation.utils.SharedData;
import com.eltatro.v2vtranslate.R;
import com.google.android.gms.auth.api.signin.GoogleSignInScreenStandIn;
import com.google.firebase.database.FirebaseDatabase;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import de.keyboardsurfer.android.widget.crouton.Crouton;

/**
 * A RecyclerView only lays out rows that fit, so the 1000dp tall screen gives room for the rows
 * and panels the tests look up.
 */
@Config(qualifiers = "h1000dp")
public class PurchaseTest extends AppTestCase {
    /**
     * Milliseconds in a day: 24 × 3,600,000 = 86,400,000. The L makes the product long, so
     * multiples such as 400 days (34,560,000,000) do not overflow int.
     */
    static final long DAY = 24 * 3_600_000L;

    /**
     * Uses launchReady(), then taps the bottom language panel and waits a second for the picker to
     * show.
     */
    private static MainActivity openPicker() throws InterruptedException {
        MainActivity activity = launchReady();
        activity.findViewById(R.id.btn_bottom_language_panel).performClick();
        idleFor(1000);
        return activity;
    }

    private static RecyclerView list(MainActivity activity) {
        return activity.findViewById(R.id.chooseLangListView);
    }

    /**
     * Answers the pending sign-in request with RESULT_OK and a signed-in account for EMAIL.
     */
    private static void signInFromRequest(MainActivity activity) throws InterruptedException {
        answerSignIn(activity, Activity.RESULT_OK, GoogleSignInScreenStandIn.signedIn(EMAIL));
    }

    /**
     * What the user's account holds, as the app's server would have stored it.
     */
    private static void storeUserData(Map<String, Object> data) throws Exception {
        // updateChildren merges only the given keys, so a later call with other keys leaves
        // earlier ones in place. The null is the completion listener.
        FirebaseDatabase.getInstance().getReference("userdata").child(uidFor(EMAIL)).child("data").updateChildren(data, null);
    }

    /**
     * Has allLanguages set and a subscription that started 400 days ago, 400 × 86,400,000 =
     * 34,560,000,000 ms before now, more than a year back.
     */
    private static Map<String, Object> formerAllLanguagesSubscriber() {
        Map<String, Object> data = new HashMap<>();
        data.put("allLanguages", true);
        data.put("subscriptionFrom", System.currentTimeMillis() - 400 * DAY);
        return data;
    }

    private static Intent launchedBuyScreen(MainActivity activity) {
        // The buy screen must have been started through an IntentSender with code 10001. The
        // returned intent is what the billing service last handed out, and its extras carry the
        // sku and payload.
        assertEquals(10001, shadowOf(activity).getLastIntentSenderRequest().requestCode);
        return StartApp.billingService().lastBuyScreen();
    }

    @Test
    public void lockedLanguageSignsInThenBuysAndStoreCancelKeepsItLocked() throws Exception {
        MainActivity activity = openPicker();

        // No account is signed in yet, so tapping the locked German row asks for sign-in first.
        // The buy screen follows only after signInFromRequest.
        rowWithText(list(activity), "German").performClick();
        idle();
        signInFromRequest(activity);

        Intent buyScreen = launchedBuyScreen(activity);
        assertEquals("lang_de_de_12m", buyScreen.getStringExtra("sku"));
        // The developer payload is JSON whose firebase_uid ties the purchase to the signed-in
        // account.
        assertEquals(uidFor(EMAIL), new JSONObject(buyScreen.getStringExtra("developerPayload")).getString("firebase_uid"));
        // de-DE stays in m_BuyingLanguage while the buy screen is open, and the cancel result
        // below must empty it.
        assertTrue(SharedData.instance().m_BuyingLanguage.contains("de-DE"));

        activity.onActivityResult(10001, Activity.RESULT_CANCELED, null);
        idle();

        assertTrue(SharedData.instance().m_BuyingLanguage.isEmpty());
        assertFalse(SharedData.instance().isLanguageAvailable("de-DE"));
        // The row's progress bar must be GONE again once buying has ended without a purchase.
        assertEquals(View.GONE, rowWithText(list(activity), "German").findViewById(R.id.langItemProgressBar).getVisibility());
    }

    @Test
    public void buyAllUsesRegularSkuAndDiscountForFormerSubscriber() throws Exception {
        MainActivity activity = openPicker();

        activity.findViewById(R.id.langItemBuyAllLanguagesPanel).performClick();
        idle();
        signInFromRequest(activity);
        assertEquals("all_languages_12m", launchedBuyScreen(activity).getStringExtra("sku"));
        activity.onActivityResult(10001, Activity.RESULT_CANCELED, null);
        idle();
        assertFalse(SharedData.instance().m_BuyingAllLanguages);

        // Once the stored record marks a former all-languages subscriber, the same panel must ask
        // for the discount sku. The account is already signed in, so the buy screen is checked
        // right after the click.
        storeUserData(formerAllLanguagesSubscriber());
        idle();
        activity.findViewById(R.id.langItemBuyAllLanguagesPanel).performClick();
        assertEquals("all_languages_12m_discount", launchedBuyScreen(activity).getStringExtra("sku"));
    }

    @Test
    public void restoreSignsInAndQueriesOwnedPurchasesAgain() throws Exception {
        // A one-element array lets the anonymous subclass count calls in a way the test can read.
        // A local int could not be changed from inside it.
        int[] queries = {0};
        StartApp.useBillingService(new BillingServiceStandIn(RuntimeEnvironment.getApplication()) {
            @Override
            public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
                queries[0]++;
                return super.getPurchases(apiVersion, packageName, type, continuationToken);
            }
        });
        MainActivity activity = openPicker();
        // Counted after the picker opens, so only queries caused by the restore tap make the count
        // grow.
        int before = queries[0];

        activity.findViewById(R.id.langItemRestorePanel).performClick();
        idle();
        // The restoring flag is set while sign-in is pending. It must be cleared once owned
        // purchases were queried again.
        assertTrue(SharedData.instance().m_RestoringLanguages);
        signInFromRequest(activity);

        assertTrue(queries[0] > before);
        assertFalse(SharedData.instance().m_RestoringLanguages);
    }

    @Test
    public void withoutNetworkBuyingAndRestoringShowMissingInternet() throws Exception {
        MainActivity activity = openPicker();
        // A null active network makes the app see no connection.
        shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);

        // Taps each of the three entry points in turn: a locked row, buy all, and restore.
        for (View row : new View[]{rowWithText(list(activity), "German"), activity.findViewById(R.id.langItemBuyAllLanguagesPanel),
                activity.findViewById(R.id.langItemRestorePanel)}) {
            row.performClick();
            idle();
            assertEquals("No internet connection.", shownError(activity));
            // Croutons are cleared between taps, so shownError reads the message caused by the
            // current tap.
            Crouton.cancelAllCroutons();
            idle();
        }
        // None of the taps may have started a sign-in screen or a buy screen.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertNull(shadowOf(activity).getLastIntentSenderRequest());
    }

    /**
     * A paid store that signs purchases with a key other than the app's.
     */
    private static class PaidElsewhereBillingService extends BillingServiceStandIn {
        /**
         * A new RSA pair for each instance. Signatures made with it cannot be checked by a key the
         * app holds.
         */
        private final KeyPair m_Key;
        private final String m_Payload;

        PaidElsewhereBillingService(String payload) throws Exception {
            super(RuntimeEnvironment.getApplication());
            m_Key = KeyPairGenerator.getInstance("RSA").generateKeyPair();
            m_Payload = payload;
        }

        /**
         * Builds purchase JSON for the German 12-month sku with the given developer payload and
         * the current time as purchaseTime.
         */
        String purchase() throws Exception {
            return new JSONObject().put("orderId", "GPA.1").put("productId", "lang_de_de_12m")
                    .put("purchaseTime", System.currentTimeMillis()).put("developerPayload", m_Payload).toString();
        }

        /**
         * Signs the string's bytes with SHA1withRSA and Base64-encodes the result without line
         * breaks, in the form INAPP_DATA_SIGNATURE takes.
         */
        String sign(String data) throws Exception {
            Signature signer = Signature.getInstance("SHA1withRSA");
            signer.initSign(m_Key.getPrivate());
            signer.update(data.getBytes());
            return Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            // Starts from the base bundle and overwrites its two lists, so every owned-purchases
            // query reports one signed German purchase.
            Bundle owned = super.getPurchases(apiVersion, packageName, type, continuationToken);
            try {
                owned.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<>(Collections.singletonList(purchase())));
                owned.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<>(Collections.singletonList(sign(purchase()))));
            } catch (Exception e) {
                // The overridden method cannot throw checked exceptions, so JSON and signing
                // failures are rethrown unchecked.
                throw new IllegalStateException(e);
            }
            return owned;
        }
    }

    @Test
    public void purchasesThatDoNotVerifyWithTheAppKeyAreRefused() throws Exception {
        // The payload names the signed-in uid, so only the signature is wrong, not the owner.
        PaidElsewhereBillingService store = new PaidElsewhereBillingService("{\"firebase_uid\":\"" + uidFor(EMAIL) + "\"}");
        StartApp.useBillingService(store);
        MainActivity activity = openPicker();
        // Signing in makes the app read owned purchases. The foreign-signed one must not unlock
        // German.
        signIn(activity);
        assertFalse(SharedData.instance().isLanguageAvailable("de-DE"));

        rowWithText(list(activity), "German").performClick();
        String purchase = store.purchase();
        // A successful buy result: RESPONSE_CODE 0 with a purchase signed by the foreign key.
        activity.onActivityResult(10001, Activity.RESULT_OK, new Intent()
                .putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", purchase)
                .putExtra("INAPP_DATA_SIGNATURE", store.sign(purchase)));
        idle();

        assertFalse(SharedData.instance().isLanguageAvailable("de-DE"));
        // The refusal leaves an AlertDialog showing.
        assertTrue(ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void expiredSubscriberIsOfferedToBuyAgainOncePerSubscriptionStart() throws Exception {
        storeUserData(formerAllLanguagesSubscriber());
        MainActivity activity = launchReady();
        signIn(activity);

        // Signing in with the expired record brings up the offer, whose positive button shows the
        // price.
        MaterialDialog offer = shownDialog();
        assertEquals("Buy 19.99 EUR", offer.getActionButton(DialogAction.POSITIVE).getText().toString());
        // The neutral button dismisses the offer without buying.
        offer.getActionButton(DialogAction.NEUTRAL).performClick();
        idle();
        assertFalse(offer.isShowing());
        // A change to another key of the record must not offer again. shownDialog() must still
        // return the dismissed dialog, not a new one.
        Map<String, Object> unrelatedChange = Collections.singletonMap("availableLanguages", Collections.singletonList("es-ES"));
        storeUserData(unrelatedChange);
        idle();

        assertTrue(shownDialog() == offer);
    }

    @Test
    public void buyOnTheOfferStartsBuyAllAndRecordsTheOffer() throws Exception {
        storeUserData(formerAllLanguagesSubscriber());
        MainActivity activity = launchReady();
        signIn(activity);

        shownDialog().getActionButton(DialogAction.POSITIVE).performClick();
        idle();

        // Buy on the offer goes straight to the buy-all flow with the discount sku.
        assertEquals("all_languages_12m_discount", launchedBuyScreen(activity).getStringExtra("sku"));
        // The time the offer was shown is recorded at or after subscriptionFrom. This record is
        // what limits the offer to once per subscription start.
        assertTrue(SharedData.instance().m_CurrentUserData.lastExpiredSubscriptionPopupShowedAt
                >= SharedData.instance().m_CurrentUserData.subscriptionFrom);
    }

    @Test
    public void queuedVoucherHoldsBackTheOffer() throws Exception {
        storeUserData(formerAllLanguagesSubscriber());
        MainActivity activity = launchReady();
        // A voucher code is queued for processing before sign-in, and while it waits no offer
        // dialog may appear.
        SharedData.instance().addVoucherCodeForProcessing("ABCD-1234-EFGH", activity.getPreferences(Activity.MODE_PRIVATE));
        signIn(activity);

        assertNull(shownDialog());
    }
}
