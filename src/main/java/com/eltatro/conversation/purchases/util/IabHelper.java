/*
 * Wraps the Play billing service's interface for an app that sells subscriptions. A caller builds
 * the helper, calls startSetup and waits for its listener before anything else, because the
 * operations that use the service check mSetupDone, and only a successful service connection sets
 * it. launchPurchaseFlow and queryInventoryAsync each claim the one async slot through
 * flagStartAsync. The slot is freed in flagEndAsync, either by handleActivityResult for a purchase
 * or by the worker thread for a query, and a disposal requested in the meantime runs there.
 * Purchase data from the service is checked by verifyPurchase against the key given to the
 * constructor.
 */
package com.eltatro.conversation.purchases.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * In-app billing (version 3) through the Google Play billing service. Setup binds the service;
 * inventory queries run on a worker thread and report on the main thread; a purchase runs the
 * store's buy screen and ends in handleActivityResult. Only one asynchronous operation runs at a
 * time. Every purchase must carry a signature that verifies with the app's public key, or it is
 * not accepted.
 */
public class IabHelper {
    /**
     * Codes the service puts in RESPONSE_CODE; any code other than 0 that the service returns is
     * passed on unchanged inside the IabResult the listener gets.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    /**
     * The helper's own codes are negative, so a listener can tell a local failure, such as a
     * remote exception, a malformed bundle or a failed signature, from the service codes 0 and 3
     * above.
     */
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
    public static final int IABHELPER_UNKNOWN_ERROR = -1008;
    public static final int IABHELPER_SUBSCRIPTIONS_NOT_AVAILABLE = -1009;

    /**
     * Item type strings the service takes; setup checks support for both, but inventory and SKU
     * details ask for subs only.
     */
    public static final String ITEM_TYPE_INAPP = "inapp";
    public static final String ITEM_TYPE_SUBS = "subs";

    private static final String TAG = "IabHelper";

    /**
     * Application context taken in the constructor; it packs the package name into every service
     * call and is used both to bind and to unbind the service.
     */
    private final Context mContext;
    private final String mSignatureBase64;
    /**
     * Carries inventory results from the worker thread back to the main thread.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    /**
     * Set in onServiceConnected and cleared on disconnect and in dispose.
     */
    private IInAppBillingService mService;
    private ServiceConnection mServiceConn;
    private boolean mDebugLog = false;
    /**
     * Set only after the service confirms billing v3 support; checkSetupDone guards the service
     * operations with it.
     */
    private boolean mSetupDone = false;
    /**
     * Once set, checkNotDisposed makes the public calls throw, and a pending inventory result is
     * not delivered.
     */
    private boolean mDisposed = false;
    /**
     * Set by disposeWhenFinished while an operation runs, so flagEndAsync disposes when that
     * operation ends.
     */
    private boolean mDisposeAfterAsync = false;
    private boolean mSubscriptionsSupported = false;
    /**
     * The single async slot; mAsyncOperation names the operation that holds it, for the exception
     * message.
     */
    private boolean mAsyncInProgress = false;
    private String mAsyncOperation = "";

    /**
     * Request code and listener of the running purchase; handleActivityResult matches the code and
     * takes the listener, so a result is delivered at most once.
     */
    private int mRequestCode;
    private OnIabPurchaseFinishedListener mPurchaseListener;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    /**
     * Thrown when an asynchronous operation is started while another one is still running.
     */
    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) {
            super(message);
        }
    }

    /**
     * Only stores the key. Nothing is decoded until a purchase is verified, so a malformed key
     * shows up later as verification failures and not here.
     */
    public IabHelper(Context context, String base64PublicKey) {
        mContext = context.getApplicationContext();
        mSignatureBase64 = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable) {
        checkNotDisposed();
        mDebugLog = enable;
    }

    /**
     * Binds the billing service and checks that it supports billing version 3. The listener learns
     * the outcome; without a billing service it is told at once that billing is unavailable.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        checkNotDisposed();
        // A setup that failed leaves mSetupDone false, so this check does not block a second call.
        if (mSetupDone) throw new IllegalStateException("IAB helper is already set up.");

        logDebug("Starting in-app billing setup.");
        // Android calls the connection callbacks on the main thread, so a successful or failed
        // support check reaches the listener there, after startSetup has returned.
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                logDebug("Billing service disconnected.");
                mService = null;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // A helper disposed before the connection came up reports nothing and keeps no
                // service.
                if (mDisposed) return;
                logDebug("Billing service connected.");
                mService = IInAppBillingService.Stub.asInterface(service);
                String packageName = mContext.getPackageName();
                try {
                    // Version 3 in-app support is required; a non-zero code goes to the listener
                    // as it is, and setup stays unfinished.
                    int response = mService.isBillingSupported(3, packageName, ITEM_TYPE_INAPP);
                    if (response != BILLING_RESPONSE_RESULT_OK) {
                        listener.onIabSetupFinished(new IabResult(response, "Error checking for billing v3 support."));
                        return;
                    }
                    // Subscription support is optional. When it is false, inventory queries return
                    // an empty inventory and subscription purchases fail with
                    // IABHELPER_SUBSCRIPTIONS_NOT_AVAILABLE.
                    mSubscriptionsSupported = mService.isBillingSupported(3, packageName, ITEM_TYPE_SUBS) == BILLING_RESPONSE_RESULT_OK;
                    mSetupDone = true;
                } catch (RemoteException e) {
                    listener.onIabSetupFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while setting up in-app billing."));
                    return;
                }
                listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
            }
        };

        // The intent is made explicit by fixing the store's package. When bindService returns
        // false, the listener hears code 3 at once, before startSetup returns, and no connection
        // is kept.
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        if (!mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE)) {
            mServiceConn = null;
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
        }
    }

    /**
     * Releases the service now, or once the running asynchronous operation has finished.
     */
    public synchronized void disposeWhenFinished() {
        // Disposal is not run while an operation holds the slot.
        if (mAsyncInProgress) {
            logDebug("Will dispose after async operation finishes.");
            mDisposeAfterAsync = true;
        } else {
            dispose();
        }
    }

    /**
     * Unbinds only when a connection exists, that is after a bind that succeeded. It clears the
     * purchase listener, so a buy screen result that comes in later makes handleActivityResult
     * return false.
     */
    private synchronized void dispose() {
        logDebug("Disposing.");
        mSetupDone = false;
        if (mServiceConn != null) {
            mContext.unbindService(mServiceConn);
        }
        mDisposed = true;
        mService = null;
        mServiceConn = null;
        mPurchaseListener = null;
    }

    public boolean subscriptionsSupported() {
        checkNotDisposed();
        checkSetupDone("subscriptionsSupported");
        return mSubscriptionsSupported;
    }

    /**
     * Opens the store's buy screen for the SKU. The developer payload travels with the purchase
     * and comes back in it; the result arrives through handleActivityResult with requestCode.
     */
    public void launchPurchaseFlow(Activity act, String sku, String itemType, Bundle extraParams, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String developerPayload) throws IabAsyncInProgressException {
        checkNotDisposed();
        checkSetupDone("launchPurchaseFlow");
        flagStartAsync("launchPurchaseFlow");

        // The slot is released before the listener runs, so the listener may start another
        // operation at once.
        if (ITEM_TYPE_SUBS.equals(itemType) && !mSubscriptionsSupported) {
            flagEndAsync();
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_SUBSCRIPTIONS_NOT_AVAILABLE, "Subscriptions are not available."), null);
            return;
        }

        try {
            logDebug("Constructing buy intent for " + sku + ", item type: " + itemType);
            // Asks with billing API version 6, because extraParams needs it; the other calls use
            // version 3.
            Bundle buyIntentBundle = mService.getBuyIntentExtraParams(6, mContext.getPackageName(), sku, itemType, developerPayload, extraParams);
            // A bundle without RESPONSE_CODE counts as OK; see getResponseCode.
            int response = getResponseCode(buyIntentBundle);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                flagEndAsync();
                listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
                return;
            }

            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            // Stored only once a buy intent exists, so a purchase that failed before launching
            // leaves handleActivityResult with nothing to match.
            mRequestCode = requestCode;
            mPurchaseListener = listener;
            // The store answers through the activity's onActivityResult, which must pass the data
            // to handleActivityResult; until then the async slot stays held.
            act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            flagEndAsync();
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent."), null);
        } catch (RemoteException e) {
            flagEndAsync();
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow"), null);
        }
    }

    /**
     * Takes the result of the buy screen. Returns false when the request code is not the one of
     * the running purchase; otherwise the purchase listener hears the outcome and true is returned.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Checked before the disposal and setup guards, so a foreign request code, or a result
        // after dispose cleared the listener, returns false and does not throw.
        if (requestCode != mRequestCode || mPurchaseListener == null) return false;

        checkNotDisposed();
        checkSetupDone("handleActivityResult");
        // The slot is freed and the listener taken before the outcome is worked out, so each
        // purchase result is delivered once.
        flagEndAsync();
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        mPurchaseListener = null;

        IabResult result;
        Purchase purchase = null;
        // Cancellation is tested before the null check, so a cancel that carries no data still
        // reads as user cancelled and not as a bad response.
        if (resultCode == Activity.RESULT_CANCELED) {
            result = new IabResult(IABHELPER_USER_CANCELLED, "User canceled.");
        } else if (data == null) {
            result = new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result");
        } else if (resultCode != Activity.RESULT_OK) {
            result = new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response.");
        } else {
            // A non-zero code in the result's extras is passed on as the result, with no purchase.
            int responseCode = getResponseCode(data.getExtras());
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
            if (responseCode != BILLING_RESPONSE_RESULT_OK) {
                result = new IabResult(responseCode, "Problem purchasing item.");
            } else if (purchaseData == null || signature == null) {
                result = new IabResult(IABHELPER_UNKNOWN_ERROR, "IAB returned null purchaseData or dataSignature");
            } else {
                try {
                    // The purchase is parsed before it is verified, so the failure message can
                    // name its SKU. The Purchase goes to the listener with a failure result too,
                    // so callers must check isSuccess.
                    purchase = new Purchase(purchaseData);
                    if (verifyPurchase(purchaseData, signature)) {
                        result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
                    } else {
                        result = new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed for sku " + purchase.getSku());
                    }
                } catch (JSONException e) {
                    purchase = null;
                    result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
                }
            }
        }
        logDebug("Purchase finished: " + result);
        // Runs on the thread that delivered the activity result.
        listener.onIabPurchaseFinished(result, purchase);
        return true;
    }

    public void queryInventoryAsync(QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
        queryInventoryAsync(false, null, null, listener);
    }

    /**
     * Reads the owned subscriptions and, when querySkuDetails is set, the store details of the
     * given subscription SKUs, on a worker thread. The app sells subscriptions only, so in-app
     * items are not queried. The listener is called on the main thread.
     */
    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreItemSkus, final List<String> moreSubsSkus,
                                    final QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
        checkNotDisposed();
        checkSetupDone("queryInventory");
        flagStartAsync("refresh inventory");
        // Service calls block, so they run on a named worker thread. The slot was already claimed
        // on the calling thread, so a second query throws at once.
        new Thread(() -> {
            IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
            Inventory inventory = null;
            try {
                inventory = queryInventory(querySkuDetails, moreSubsSkus);
            } catch (IabException e) {
                result = e.getResult();
            }
            // Released on the worker thread before posting. A disposal requested meanwhile runs
            // here, and the posted callback then sees mDisposed and is dropped.
            flagEndAsync();
            final IabResult finalResult = result;
            final Inventory finalInventory = inventory;
            mMainHandler.post(() -> {
                if (!mDisposed && listener != null) {
                    listener.onQueryInventoryFinished(finalResult, finalInventory);
                }
            });
        }, "IabHelper inventory").start();
    }

    /**
     * When subscriptions are unsupported, the inventory comes back empty and marked successful.
     * Remote and JSON failures become IabException with the helper's codes, which
     * queryInventoryAsync unwraps into the listener's result.
     */
    private Inventory queryInventory(boolean querySkuDetails, List<String> moreSubsSkus) throws IabException {
        try {
            Inventory inventory = new Inventory();
            if (mSubscriptionsSupported) {
                queryPurchases(inventory);
                if (querySkuDetails) querySkuDetails(inventory, moreSubsSkus);
            }
            return inventory;
        } catch (RemoteException e) {
            throw new IabException(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.", e);
        } catch (JSONException e) {
            throw new IabException(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.", e);
        }
    }

    /**
     * Adds the owned subscriptions, page by page. A purchase whose signature does not verify is
     * left out.
     */
    private void queryPurchases(Inventory inventory) throws RemoteException, JSONException, IabException {
        // The first page is asked for with a null token. Each reply may carry
        // INAPP_CONTINUATION_TOKEN, and the loop asks again until the token is null or empty; for
        // example, a reply with a token followed by one without makes two calls.
        String continueToken = null;
        do {
            Bundle ownedItems = mService.getPurchases(3, mContext.getPackageName(), ITEM_TYPE_SUBS, continueToken);
            int response = getResponseCode(ownedItems);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                throw new IabException(response, "Error refreshing inventory (querying owned items).");
            }
            ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            ArrayList<String> signatureList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
            if (purchaseDataList == null || signatureList == null) {
                throw new IabException(IABHELPER_BAD_RESPONSE, "Bundle returned from getPurchases() doesn't contain required fields.");
            }
            // The lists run in parallel: signature i belongs to purchase data i. Inventory is
            // keyed by SKU, so a later purchase of the same SKU replaces an earlier one.
            for (int i = 0; i < purchaseDataList.size(); i++) {
                String purchaseData = purchaseDataList.get(i);
                if (verifyPurchase(purchaseData, signatureList.get(i))) {
                    inventory.addPurchase(new Purchase(purchaseData));
                } else {
                    Log.w(TAG, "Purchase signature verification failed, purchase left out: " + purchaseData);
                }
            }
            continueToken = ownedItems.getString("INAPP_CONTINUATION_TOKEN");
        } while (!TextUtils.isEmpty(continueToken));
    }

    private void querySkuDetails(Inventory inventory, List<String> skus) throws RemoteException, JSONException, IabException {
        // With no SKUs there is no call, and the inventory has no details.
        if (skus == null || skus.isEmpty()) return;
        Bundle querySkus = new Bundle();
        // Bundle stores string lists only as ArrayList, hence the copy.
        querySkus.putStringArrayList("ITEM_ID_LIST", new ArrayList<>(skus));
        Bundle skuDetails = mService.getSkuDetails(3, mContext.getPackageName(), ITEM_TYPE_SUBS, querySkus);
        int response = getResponseCode(skuDetails);
        if (response != BILLING_RESPONSE_RESULT_OK) {
            throw new IabException(response, "Error querying SKU details.");
        }
        ArrayList<String> details = skuDetails.getStringArrayList("DETAILS_LIST");
        if (details == null) {
            throw new IabException(IABHELPER_BAD_RESPONSE, "Bundle returned from getSkuDetails() doesn't contain a details list.");
        }
        // A malformed entry throws JSONException, which queryInventory turns into
        // IABHELPER_BAD_RESPONSE for the whole query.
        for (String json : details) {
            inventory.addSkuDetails(new SkuDetails(json));
        }
    }

    /**
     * True when the signature is a SHA1withRSA signature of the data made with the private key
     * that belongs to the app's public key.
     */
    private boolean verifyPurchase(String signedData, String signature) {
        // Null or empty data, or a missing signature, fails without touching the key.
        if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature)) return false;
        try {
            // The key is decoded and parsed on every call. Bad Base64 throws
            // IllegalArgumentException and a bad key throws a GeneralSecurityException; both are
            // caught and give false. The data is signed as its bytes in the platform charset,
            // which on Android is UTF-8.
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT)));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            verifier.update(signedData.getBytes());
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            Log.w(TAG, "Purchase signature could not be verified: " + e);
            return false;
        }
    }

    private static int getResponseCode(Bundle bundle) {
        // A missing bundle or a missing code counts as OK. The value is read through Number, so an
        // Integer or a Long both work; for example, RESPONSE_CODE 3 gives 3.
        Object code = bundle == null ? null : bundle.get("RESPONSE_CODE");
        return code == null ? BILLING_RESPONSE_RESULT_OK : ((Number) code).intValue();
    }

    private void checkNotDisposed() {
        if (mDisposed) throw new IllegalStateException("IabHelper was disposed of, so it cannot be used.");
    }

    private void checkSetupDone(String operation) {
        if (!mSetupDone) throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
    }

    /**
     * Synchronized with flagEndAsync and disposeWhenFinished, because the worker thread ends
     * queries while the main thread may be starting or disposing.
     */
    private synchronized void flagStartAsync(String operation) throws IabAsyncInProgressException {
        if (mAsyncInProgress) {
            throw new IabAsyncInProgressException("Can't start async operation (" + operation + ") because another async operation (" + mAsyncOperation + ") is in progress.");
        }
        mAsyncOperation = operation;
        mAsyncInProgress = true;
        logDebug("Starting async operation: " + operation);
    }

    private synchronized void flagEndAsync() {
        logDebug("Ending async operation: " + mAsyncOperation);
        mAsyncOperation = "";
        mAsyncInProgress = false;
        // A disposal put off by disposeWhenFinished happens here, on whichever thread ended the
        // operation.
        if (mDisposeAfterAsync) {
            dispose();
        }
    }

    private void logDebug(String message) {
        if (mDebugLog) Log.d(TAG, message);
    }
}
