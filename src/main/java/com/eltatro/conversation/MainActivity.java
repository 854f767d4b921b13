/*
 * Runs the app's one screen: a Conductor router of controllers under a custom title bar, with
 * Google sign-in feeding Firebase auth, Play in-app billing for language subscriptions, voucher
 * codes typed in or arriving through Branch deep links, and conversation sync with Firebase. Work
 * that must wait is held as a cold observable (m_AfterLoginObservable,
 * m_AfterPurchaseQueryInventoryObservable) and subscribed once the awaited event arrives: a
 * finished login or a finished inventory query. Billing setup is asynchronous, so isHelperSetup
 * and null checks on mHelper guard the billing calls. Progress flags shared through the SharedData
 * singleton are reset together by restoreRefreshState, which also stops the title bar spinner and
 * redraws the top controller.
 */
package com.eltatro.conversation;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bluelinelabs.conductor.Conductor;
import com.bluelinelabs.conductor.Controller;
import com.bluelinelabs.conductor.Router;
import com.bluelinelabs.conductor.RouterTransaction;
import com.bluelinelabs.conductor.changehandler.FadeChangeHandler;
import com.bluelinelabs.conductor.changehandler.HorizontalChangeHandler;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.PurchaseEvent;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.eltatro.conversation.controllers.ChooseLangController;
import com.eltatro.conversation.controllers.ConversationHistoryController;
import com.eltatro.conversation.controllers.ProcessVoucherDialogController;
import com.eltatro.conversation.controllers.SpeechController;
import com.eltatro.conversation.controllers.base.BaseController;
import com.eltatro.conversation.dababase.SpeechDatabaseHelper;
import com.eltatro.conversation.models.ApplyCodeResponse;
import com.eltatro.conversation.models.DataToFirebaseSync;
import com.eltatro.conversation.models.FirebaseConversation;
import com.eltatro.conversation.models.HttpError;
import com.eltatro.conversation.models.PurchasePayload;
import com.eltatro.conversation.models.SharedPreferenciesData;
import com.eltatro.conversation.models.UserAppData;
import com.eltatro.conversation.purchases.util.IabBroadcastReceiver;
import com.eltatro.conversation.purchases.util.IabHelper;
import com.eltatro.conversation.purchases.util.IabResult;
import com.eltatro.conversation.purchases.util.Inventory;
import com.eltatro.conversation.purchases.util.Purchase;
import com.eltatro.conversation.purchases.util.SkuDetails;
import com.eltatro.conversation.utils.ErrorHandlingUtils;
import com.eltatro.conversation.utils.FirebaseAnalyticsUtils;
import com.eltatro.conversation.utils.FirebaseRemoteConfigUtils;
import com.eltatro.conversation.utils.FirebaseUtils;
import com.eltatro.conversation.utils.PurchasesUtils;
import com.eltatro.conversation.utils.SharedData;
import com.eltatro.conversation.utils.SharedPreferenciesUtils;
import com.eltatro.conversation.utils.Utils;
import com.eltatro.conversation.widgets.TitleBar;
import com.eltatro.conversation.widgets.TitleBarIcon;
import com.trello.rxlifecycle2.android.ActivityEvent;
import com.trello.rxlifecycle2.components.support.RxAppCompatActivity;

import io.branch.referral.Branch;
import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.Collections;
import java.util.Currency;
import java.util.Map;
import java.util.Set;

import retrofit2.HttpException;

/**
 * Implements the handler, permission, Google connection, billing broadcast, remote config and
 * Firebase callbacks itself, so those services call straight back into this activity;
 * FirebaseUtils holds it as listener from onCreate until onDestroy clears it.
 */
public class MainActivity extends RxAppCompatActivity implements Handler.Callback, ActivityCompat.OnRequestPermissionsResultCallback,
                                                                 GoogleApiClient.OnConnectionFailedListener, ActionBarProvider,
                                                                 IabBroadcastReceiver.IabBroadcastListener, FirebaseRemoteConfigUtils.Callback,
                                                                 FirebaseUtils.Callbacks {

    /**
     * Log tag used by every Log call in this activity.
     */
    static final String TAG = "Conversation";


    /**
     * Built with this activity as its callback, so any message sent to it lands in handleMessage.
     */
    private Handler m_Handler;

    @BindView(com.eltatro.v2vtranslate.R.id.coordinator_container)
    ViewGroup m_CoordinatorContainer;
    @BindView(com.eltatro.v2vtranslate.R.id.controller_container)
    ViewGroup m_Container;
    @BindView(com.eltatro.v2vtranslate.R.id.titleBar)
    TitleBar m_TitleBar;

    private Router m_Router;
    private GoogleApiClient m_GoogleApiClient;
    /**
     * The same singleton that the rest of the class reaches through SharedData.instance(); this
     * field is only read in onCreate.
     */
    final SharedData m_SharedData = SharedData.instance();

    /**
     * Registered in onStart and unregistered in onStop, so connectivity changes are handled only
     * while the activity is started.
     */
    private BroadcastReceiver m_NetworkChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onChangeInternet(context, intent);
        }
    };
    /**
     * Last network type reported to analytics; starting at null means the first type seen is
     * always reported.
     */
    private String m_LastConnectionType = null;
    /**
     * True from the moment a Branch deep link starts a session until onStop; while set,
     * userDataUpdated returns before it can open the expired-subscription dialog.
     */
    private boolean m_ProcessingBranch = false;
    /**
     * Deferred replay of buyLanguage, buyAllLanguages or activateVoucher, built when the user is
     * not signed in. userDataUpdated subscribes it once user data arrives; a failed Google or
     * Firebase login drops it.
     */
    private Observable<Boolean> m_AfterLoginObservable;
    /**
     * Non-null only while the expired-subscription dialog is open; openExpiredVoucherDialog and
     * userDataUpdated use it to avoid opening a second one.
     */
    private MaterialDialog m_ExpiredVoucherDialog;
    /**
     * Built once in onCreate so each force-update check can show a fresh dialog from the same
     * settings.
     */
    private MaterialDialog.Builder m_InsufficientVersionDialogBuilder;
    /**
     * Non-null while the force-update dialog is showing; a later successful version check
     * dismisses it and clears it.
     */
    private MaterialDialog m_InsufficientVersionDialog;

    /**
     * Deferred request for subscription SKU details. It is run either by the next
     * updatePurchaseQueryInventory call or at the end of mGotInventoryListener, and cleared after
     * being run.
     */
    private Observable<Boolean> m_AfterPurchaseQueryInventoryObservable;

    // Set once the IAB helper has finished setup
    boolean isHelperSetup = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(com.eltatro.v2vtranslate.R.layout.activity_main);
        ButterKnife.bind(this);

        // Messages are dispatched to handleMessage on the thread that creates this handler, the
        // main thread here.
        m_Handler = new Handler(this);

        // Persisted app data must be in SharedData before the root controller or any language
        // check reads it.
        m_SharedData.init(SharedPreferenciesUtils.loadAppData(getPreferences(MODE_PRIVATE)));
        m_SharedData.isOnboardingOn(getPreferences(MODE_PRIVATE));
        setStatusBar();
        // showError, used throughout this class, needs this context and the container set here
        // first.
        ErrorHandlingUtils.initContext(this);
        ErrorHandlingUtils.initContent(m_CoordinatorContainer);
        // pre create database
        SpeechDatabaseHelper.getInstance(this);
        FirebaseUtils.instance().setListener(this);

        // Fetch Remote Config Data
        FirebaseRemoteConfigUtils.instance();

        // Passing savedInstanceState lets Conductor rebuild the backstack after recreation; the
        // root controller is only set on a fresh start so a restored stack is kept.
        m_Router = Conductor.attachRouter(this, m_Container, savedInstanceState);
        if (!m_Router.hasRootController()) {
            m_Router.setRoot(RouterTransaction.with(new SpeechController()));
        }

        final MainActivity activity = this;
        // The drawable currently shown decides what a tap does: the conversation icon opens
        // history and swaps itself for the sync icon, the sync icon starts a sync, and the search
        // and close icons toggle the search field.
        m_TitleBar.setIconOnClickListener(v -> {
            if (v instanceof TitleBarIcon) {
                TitleBarIcon titleBarIcon = (TitleBarIcon) v;
                if (titleBarIcon.isIconWithResId(R.drawable.conversation)) {
                    // show history
                    activity.m_TitleBar.setTitle(com.eltatro.v2vtranslate.R.string.history_panel_title);
                    activity.m_TitleBar.setIcon(R.drawable.ic_sync);
                    activity.m_TitleBar.backIcon(true);
                    activity.m_Router.pushController(RouterTransaction.with(new ConversationHistoryController())
                                                                      .pushChangeHandler(new HorizontalChangeHandler())
                                                                      .popChangeHandler(new HorizontalChangeHandler()));
                } else if (titleBarIcon.isIconWithResId(R.drawable.ic_sync)) {
                    activity.syncConversation();
                } else if (titleBarIcon.isIconWithResId(R.drawable.search)) {
                    activity.m_TitleBar.showSearchComponent();
                } else if (titleBarIcon.isIconWithResId(R.drawable.close)) {
                    activity.m_TitleBar.hideSearchComponent();
                }
            }
        });
        // A title tap acts as back only when the title bar currently allows it; the separate back
        // icon always goes back.
        m_TitleBar.setTitleOnClickListener(v -> {
            if (activity.m_TitleBar.allowBack()) {
                activity.onBackPressed();
            }
        });
        m_TitleBar.setIconBackOnClickListener(v -> {
            activity.onBackPressed();
        });

        // Build a GoogleApiClient with the options specified by gso.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                                            .requestIdToken(getString(com.eltatro.v2vtranslate.R.string.default_web_client_id))
                                            .build();
        // enableAutoManage ties connect and disconnect to the activity lifecycle and reports
        // failures to onConnectionFailed; the client is needed later by login to build the sign-in
        // intent.
        m_GoogleApiClient = new GoogleApiClient.Builder(this)
                                    .enableAutoManage(this, this)
                                    .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                                    .build();

        // App-specific public key from the Google Play developer console, used to verify purchases.
        final String base64EncodedPublicKey = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAwE/YmdGWdkVgpunP9zRJF3fK4SzV/QHHvpnK9EC8VnUY4mF6zxLlvdmVj8DGGsHBtuqRYIR/+nR/IuR4NK6ihgT7Qb0As2xJncbWkPuP26eWBeC9aEal4TH9sO7exZCog6rjfDkz1kMMJz8/pBugGZ74GRRtuwdVx8lqDcW1sXrzQ9gb7fTrZs+xAZJWOIC1frll8IU4yKtB+sGrC6LvZauJNn5SzkqNWlPMg/2waGxViOijHS5eDzeKxvRDpjprmc+c5YuQa+S6FVu6787aLQJTV5XFVqCeQuHHI2JJcIbFDLIqJ6PfGQeyzYY1Ah3/8WZlUaAEOOQxdS6tTGmEFQIDAQAB";

        Log.d(TAG, "Creating IAB helper.");
        // The helper is nulled in onDestroy, which is why the asynchronous billing callbacks below
        // check mHelper before doing anything.
        mHelper = new IabHelper(this, base64EncodedPublicKey);

        // debug logging is disabled
        try {
            mHelper.enableDebugLogging(false);

            // Start setup. This is asynchronous and the specified listener
            // will be called once setup completes.
            Log.d(TAG, "Starting setup.");
            // Setup completes asynchronously; until the callback sets isHelperSetup,
            // updatePurchaseQueryInventory only stores a deferred request and onStart skips its
            // inventory refresh.
            mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                @Override
                public void onIabSetupFinished(IabResult result) {
                    Log.d(TAG, "Setup finished.");

                    if (!result.isSuccess()) {
                        // On failure isHelperSetup stays false, and complain also resets the
                        // in-progress flags and spinner.
                        complain("Problem setting up in-app billing: " + result, false);
                        return;
                    }

                    // Have we been disposed of in the meantime? If so, quit.
                    if (mHelper == null) return;

                    // Register for broadcast messages about updated purchases.
                    mBroadcastReceiver = new IabBroadcastReceiver(activity);
                    // PURCHASES_UPDATED broadcasts reach receivedBroadcast through this receiver,
                    // which then queries the inventory again.
                    IntentFilter broadcastFilter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
                    registerReceiver(mBroadcastReceiver, broadcastFilter);

                    // IAB is fully set up. Now, let's get an inventory of stuff we own.
                    Log.d(TAG, "Setup successful. Querying inventory.");
                    try {
                        // The first inventory query goes through mGotInventoryListener, whose
                        // completion also runs any deferred SKU-detail request stored meanwhile.
                        mHelper.queryInventoryAsync(mGotInventoryListener);
                    } catch (IabHelper.IabAsyncInProgressException e) {
                        complain("Error querying inventory. Another async operation in progress.", false);
                    } catch (Exception e) {
                        // Only this generic failure returns before the helper is marked as set up;
                        // a busy-helper exception falls through and still sets isHelperSetup.
                        complain("",  false);
                        e.printStackTrace();
                        return;
                    }

                    isHelperSetup = true;
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

        // If billing setup has not finished yet, this only stores a deferred request that
        // mGotInventoryListener runs after the first inventory query.
        updatePurchaseQueryInventory();

        // The force-update dialog cannot be cancelled: the positive button opens the app's store
        // listing and the neutral button closes every activity of the task with finishAffinity.
        m_InsufficientVersionDialogBuilder = new MaterialDialog.Builder(this)
                                                     .customView(com.eltatro.v2vtranslate.R.layout.force_update, false)
                                                     .neutralText(com.eltatro.v2vtranslate.R.string.dlg_btn_exit)
                                                     .neutralColorRes(com.eltatro.v2vtranslate.R.color.process_voucher_from_branch_cancel)
                                                     .positiveText(com.eltatro.v2vtranslate.R.string.dlg_btn_update_app)
                                                     .positiveColorRes(com.eltatro.v2vtranslate.R.color.colorPrimaryDark)
                                                     .backgroundColorRes(com.eltatro.v2vtranslate.R.color.dialog_background)
                                                     .onPositive((dialog, which) -> {
                                                         // Cleared before opening the store so the next
                                                         // version check that fails with 404 can show the
                                                         // dialog again.
                                                         m_InsufficientVersionDialog = null;
                                                         FirebaseAnalyticsUtils.instance(activity).clickForceAppUpdateNow();
                                                         final String appPackageName = activity.getPackageName();
                                                         try {
                                                             activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                                                         } catch (ActivityNotFoundException anfe) {
                                                             // Falls back to the store's web page when no
                                                             // installed app handles the market scheme.
                                                             activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                                                         }
                                                     })
                                                     .onNeutral((dialog, which) -> {
                                                         FirebaseAnalyticsUtils.instance(activity).clickForceAppUpdateExit();
                                                         activity.finishAffinity();
                                                     })
                                                     .cancelable(false)
        ;
    }

    /**
     * Needs a connection. When not signed in it starts login, and firebaseLoginSuccessful calls
     * this method again once Firebase auth succeeds; when signed in, loadConversation delivers its
     * result to saveConversationFromFirebase.
     */
    private void syncConversation() {
        if (!ErrorHandlingUtils.haveInternet()) {
            ErrorHandlingUtils.showError(com.eltatro.v2vtranslate.R.string.missing_internet);
            return;
        }
        // The spinner is stopped by restoreRefreshState, by saveConversationFromFirebase or by
        // userDataCancelled.
        m_TitleBar.setRotatingIcon(true);

        if (!FirebaseUtils.instance().isUserAuth()) {
            login();
        } else {
            FirebaseUtils.instance().loadConversation();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");

        // Runs on every resume; processIntent clears the intent after reading its extras, so the
        // language picker is opened once per intent.
        processIntent(getIntent());
    }

    /**
     * Three cases: a stored deferred request is run and cleared; before billing setup a deferred
     * request is stored; otherwise SKU details of every subscription are queried. subscribeOn
     * schedules the deferred re-run on the main thread's queue, so it runs after this call has
     * cleared the field.
     */
    private void updatePurchaseQueryInventory() {
        if (m_AfterPurchaseQueryInventoryObservable != null) {
            m_AfterPurchaseQueryInventoryObservable.subscribe();
            m_AfterPurchaseQueryInventoryObservable = null;
            return;
        }
        if (!isHelperSetup) {
            final MainActivity activity = this;
            m_AfterPurchaseQueryInventoryObservable =  Observable.just(1)
                                                               .compose(bindUntilEvent(ActivityEvent.PAUSE))
                                                               .map(a -> {
                                                                   activity.updatePurchaseQueryInventory();
                                                                   return true;
                                                               })
                                                               .subscribeOn(AndroidSchedulers.mainThread());
            return;
        }

        final MainActivity activity = this;
        try {
            // The first argument asks for SKU details, no one-time item SKUs are added, and all
            // subscription SKUs are passed, so the inventory comes back with price data for each
            // subscription the store knows.
            mHelper.queryInventoryAsync(true, null, PurchasesUtils.getAllSubscriptionSkus(), (result, inventory) -> {
                Log.d(TAG, "Query detail inventory finished.");

                // Have we been disposed of in the meantime? If so, quit.
                if (mHelper == null) return;

                // Is it a failure?
                if (result.isFailure()) {
                    complain("Failed to query detail inventory: " + result, false);
                    return;
                }

                Log.d(TAG, "Query detail inventory was successful.");

                // Store sku details of all subscriptions
                for (String sku : PurchasesUtils.getAllSubscriptionSkus()) {
                    // Empty or null SKUs are skipped; a SKU the store did not return keeps
                    // whatever detail was stored for it before.
                    if (sku == null || sku.length() <= 0) continue;
                    Log.d(TAG, "Loading detail for sku: " + sku);
                    SkuDetails detail = inventory.getSkuDetails(sku);
                    if (detail != null) {
                        Log.d(TAG, "Detail for sku " + sku + " added: " + detail.getPrice());
                        // These cached details supply the price for purchase analytics, the
                        // purchase-finished logging and the buy button text of the
                        // expired-subscription dialog.
                        SharedData.instance().m_SubscriptionDetails.put(sku, detail);
                    }
                }
            });
        } catch (IabHelper.IabAsyncInProgressException e) {
            // The helper allows one async operation at a time, so the detail query is stored and
            // retried when the running inventory query finishes.
            Log.d(TAG, "Add waiting query detail inventory request.");
            m_AfterPurchaseQueryInventoryObservable = Observable.just(1)
                                                              .compose(bindUntilEvent(ActivityEvent.PAUSE))
                                                              .map(a -> {
                                                                  activity.updatePurchaseQueryInventory();
                                                                  return true;
                                                              })
                                                              .subscribeOn(AndroidSchedulers.mainThread());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The connectivity receiver is registered here and unregistered in onStop, keeping the two
        // calls paired.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        registerReceiver(m_NetworkChangeReceiver, intentFilter);

        // Reads the current intent on each start; processIntent nulls it on resume, so a later
        // start sees no intent and initBranch returns early.
        initBranch(getIntent());

        // Must run before anything reads the conversation id: it compares the time stored by
        // onStop with now.
        checkTimeChanges(System.currentTimeMillis());
        // The user's volume is saved before the minimal volume is set, and onStop restores it.
        SharedData.instance().saveStartVolume(this);
        Utils.setMinimalVolume(this);
        FirebaseUtils.instance().checkUser(FirebaseUtils.instance().getCurrentUser());
        FirebaseAnalyticsUtils.instance(this).openApp();
        // Picks up any voucher code still queued in preferences, for example one left for a later
        // run after a server error.
        processVoucherCode();

        // Refresh the inventory of stuff we own when IAB is already set up.
        if (isHelperSetup &&
                mHelper != null
                ) {
            try {
                mHelper.queryInventoryAsync(mGotInventoryListener);
            } catch (IabHelper.IabAsyncInProgressException e) {
                complain("Error querying inventory. Another async operation in progress.", false);
            } catch (Exception e) {
                complain("",  false);
                e.printStackTrace();
            }
        }
    }

    /**
     * Only an intent whose data uses the app's own scheme and whose extras carry branch_data
     * starts a Branch session; every other intent is only logged.
     */
    private void initBranch(Intent intent) {
        if (intent == null) {
            Log.i(TAG, "BranchIntent: missing intent");
            return;
        }

        Uri uri = intent.getData();
        if (uri == null) {
            Log.i(TAG, "BranchIntent: missing intent data");
            return;
        }

        String scheme = uri.getScheme();
        if (scheme == null || !scheme.equals("voicetovoicemnt")) {
            Log.i(TAG, "BranchIntent: missing or not mach intent scheme");
            return;
        }

        Bundle extras = intent.getExtras();
        if (extras == null) {
            Log.i(TAG, "BranchIntent: missing intent extras");
            return;
        }

        if (extras.get("branch_data") == null) {
            Log.i(TAG, "BranchIntent: missing branch_data in intent extras");
            return;
        }

        // Set before the session starts so a userDataUpdated arriving in between does not open the
        // expired-subscription dialog.
        m_ProcessingBranch = true;
        final MainActivity activity = this;
        Branch.getInstance().initSession((referringParams, error) -> {
            if (error == null) {
                if (referringParams != null) {
                    // The code is uppercased and a 12-character code gets dashes: "abcd1234efgh"
                    // becomes "ABCD1234EFGH" and then "ABCD-1234-EFGH", 14 characters. Only a
                    // 14-character result is queued, so an already dashed code passes and any
                    // other length is dropped.
                    String voucherCode = referringParams.optString("voucher_code", null);
                    if (voucherCode != null) {
                        voucherCode = voucherCode.toUpperCase();
                        if (voucherCode.length() == 12) {
                            // Add -
                            voucherCode = voucherCode.substring(0, 4) + "-" + voucherCode.substring(4, 8) + "-" + voucherCode.substring(8);
                        }
                        if (voucherCode.length() == 14) {
                            // Queued in preferences before processing, so the code stays queued if
                            // the dialog or the request does not complete.
                            SharedData.instance().addVoucherCodeForProcessing(voucherCode, activity.getPreferences(MODE_PRIVATE));
                            activity.processVoucherCode();
                        }
                    }
                }
            } else {
                Log.i(TAG, error.getMessage());
            }
        }, intent.getData(), this);
    }

    private void processIntent(Intent intent) {
        if (intent != null) {
            // An intent relaunched from recents is ignored so its old extras cannot reopen the
            // language picker.
            if ((intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) {
                Bundle data = intent.getExtras();
                if (data != null) {
                    // The flag counts when present as a true boolean or as any string value.
                    if (data.getBoolean("show_lang_picker", false) ||
                            data.getString("show_lang_picker", null) != null) {
                        // The picker is shown over the root alone, with whatever was stacked above
                        // it popped first.
                        m_Router.popToRoot();
                        m_Router.pushController(RouterTransaction.with(new ChooseLangController(false))
                                .pushChangeHandler(new FadeChangeHandler())
                                .popChangeHandler(new FadeChangeHandler()));
                    }
                    // Clearing the intent after its extras are read keeps the picker from
                    // reopening on the next resume.
                    setIntent(null);
                }
            }
        }
    }

    /**
     * Runs only with a connection. Success dismisses any open force-update dialog; an HTTP 404
     * from the server opens it; other errors are ignored. The request is dropped when the activity
     * pauses.
     */
    private void checkAllowVersionOfApp() {
        if (!ErrorHandlingUtils.haveInternet()) return;
        final MainActivity activity = this;
        FirebaseUtils.instance().prepareCheckAllowAppRequest()
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .compose(bindUntilEvent(ActivityEvent.PAUSE))
                .subscribe(() -> {
                    if (activity.m_InsufficientVersionDialog != null) {
                        activity.m_InsufficientVersionDialog.dismiss();
                        activity.m_InsufficientVersionDialog = null;
                    }
                }, error -> {
                    if (error instanceof HttpException) {
                        HttpError httpError = HttpError.getHttpError((HttpException) error);
                        if (httpError.code == 404) {
                            activity.showForceUpdateDialog();
                        }
                    }
                });
    }

    /**
     * At most one force-update dialog is shown at a time.
     */
    private void showForceUpdateDialog() {
        if (m_InsufficientVersionDialog != null) return;
        m_InsufficientVersionDialog = m_InsufficientVersionDialogBuilder.show();
        FirebaseAnalyticsUtils.instance(this).openScreen(this, "ForcedAppUpdate");
    }

    /**
     * Does nothing when the voucher dialog is already on top; otherwise a queued code, if any,
     * opens the dialog with that code.
     */
    private void processVoucherCode() {
        Controller controller = getTopController();
        if (controller != null && controller instanceof ProcessVoucherDialogController) {
            // We have voucher dialog opened
            return;
        }
        String voucherCode = SharedData.instance().getVoucherCodeForProcess(getPreferences(MODE_PRIVATE));
        if (voucherCode != null) {
            m_Router.pushController(RouterTransaction.with(new ProcessVoucherDialogController(voucherCode))
                    .pushChangeHandler(new FadeChangeHandler(false))
                    .popChangeHandler(new FadeChangeHandler()));
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        // 965 is the request code matched here; only the first result is checked, and a grant
        // redraws the top controller.
        switch (requestCode) {
            case 965: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (m_Router != null) {
                        int backstackSize = m_Router.getBackstackSize();
                        if (backstackSize > 0) {
                            Controller controller = m_Router.getBackstack().get(backstackSize - 1).controller();
                            if (controller instanceof BaseController) {
                                ((BaseController) controller).refreshView();
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent lets onStart and onResume read the newest one instead of the
        // launch intent.
        setIntent(intent);
    }

    /**
     * The last backstack entry is the visible controller; returns null when the router is missing
     * or its stack is empty.
     */
    private Controller getTopController() {
        if (m_Router != null) {
            int backstackSize = m_Router.getBackstackSize();
            if (backstackSize > 0) {
                return m_Router.getBackstack().get(backstackSize - 1).controller();
            }
        }
        return null;
    }

    public void refreshTopController() {
        // Language view state is rebuilt first so the redrawn controller reads current values.
        SharedData.instance().updateLanguageViewState();
        Controller controller = getTopController();
        if (controller != null && controller instanceof BaseController) {
            ((BaseController) controller).refreshView();
        }
    }

    /**
     * Merges the purchase into freshly loaded preferences under the signed-in Firebase user's uid,
     * and saves and reloads SharedData only when the merge reports a change. It always ends with a
     * full state reset through notifyBuyLanguage(null).
     */
    public void addSubsciptionLanguageForCurrentUser(final String sku, final Purchase purchase) {
        SharedPreferenciesData data = SharedPreferenciesUtils.loadAppData(getPreferences(MODE_PRIVATE));
        if (PurchasesUtils.updateSharedPreferenciesDataWithPurchase(data, purchase, FirebaseUtils.instance().getCurrentUser().getUid())) {
            SharedPreferenciesUtils.saveAppData(data, getPreferences(MODE_PRIVATE));
            SharedData.instance().init(data);
        }
        notifyBuyLanguage(null);
    }

    /**
     * Order of checks: connection, then a SKU for the code, then sign-in, then whether the
     * language is already available. The code is marked as buying before login so the UI can show
     * progress while signing in; the mark is removed when the language is already owned or the
     * store flow cannot start.
     */
    public void buyLanguage(final String code) {
        if (!ErrorHandlingUtils.haveInternet()) {
            ErrorHandlingUtils.showError(com.eltatro.v2vtranslate.R.string.missing_internet);
            return;
        }

        final String sku = PurchasesUtils.getSkuSubscriptionForCode(code);
        if (sku == null) return;

        SharedData.instance().m_BuyingLanguage.add(code);
        if (!FirebaseUtils.instance().isUserAuth()) {
            MainActivity activity = this;
            // Replays this same call with the same code after login, through userDataUpdated.
            m_AfterLoginObservable = Observable.just(code)
                                             .compose(bindUntilEvent(ActivityEvent.PAUSE))
                                             .map(codeAfter -> {
                                                activity.buyLanguage(codeAfter);
                                                return true;
                                             })
                                             .subscribeOn(AndroidSchedulers.mainThread());
            login();
        } else if (SharedData.instance().isLanguageAvailable(code)) {
            notifyBuyLanguage(code);
        } else {
            if (!purchaseSubscription(sku, code)) {
                notifyBuyLanguage(code);
            }
        }
    }

    /**
     * Same flow as buyLanguage for the all-languages subscription. A user whose data has
     * allLanguages set is offered the discount SKU first; if that SKU is not configured the call
     * falls back to the regular one, and with neither it does nothing.
     */
    public void buyAllLanguages() {
        if (!ErrorHandlingUtils.haveInternet()) {
            ErrorHandlingUtils.showError(com.eltatro.v2vtranslate.R.string.missing_internet);
            return;
        }

        String sku = null;
        if (SharedData.instance().m_CurrentUserData.allLanguages) {
            // Try discount
            sku = PurchasesUtils.getSkuSubscriptionForCode("all_languages_discount");
        }
        if (sku == null) {
            sku = PurchasesUtils.getSkuSubscriptionForCode("all_languages");
        }
        if (sku == null) return;

        SharedData.instance().m_BuyingAllLanguages = true;
        if (!FirebaseUtils.instance().isUserAuth()) {
            MainActivity activity = this;
            m_AfterLoginObservable = Observable.just(1)
                                             .compose(bindUntilEvent(ActivityEvent.PAUSE))
                                             .map(codeAfter -> {
                                                 activity.buyAllLanguages();
                                                 return true;
                                             })
                                             .subscribeOn(AndroidSchedulers.mainThread());
            login();
        } else if (SharedData.instance().hasAllLanguages()) {
            // Already owning every language needs no purchase, so only the in-progress flags and
            // spinner are reset.
            restoreRefreshState();
        } else {
            if (!purchaseSubscription(sku, "all_languages")) {
                restoreRefreshState();
            }
        }
    }

    /**
     * An empty code opens the voucher dialog for typing one in. A code is queued, so that a
     * server error or a lost connection leaves it for the next start, and is applied at the app's
     * server for the signed-in user, signing in first when needed.
     */
    public void activateVoucher(final String voucherCode) {
        if (TextUtils.isEmpty(voucherCode)) {
            m_Router.pushController(RouterTransaction.with(new ProcessVoucherDialogController(voucherCode))
                    .pushChangeHandler(new FadeChangeHandler(false))
                    .popChangeHandler(new FadeChangeHandler()));
            return;
        }

        // Queued before sign-in so the code survives a login round trip or an app restart.
        SharedData.instance().addVoucherCodeForProcessing(voucherCode, getPreferences(MODE_PRIVATE));
        if (!FirebaseUtils.instance().isUserAuth()) {
            MainActivity activity = this;
            m_AfterLoginObservable = Observable.just(voucherCode)
                                             .compose(bindUntilEvent(ActivityEvent.PAUSE))
                                             .map(codeAfter -> {
                                                 activity.activateVoucher(codeAfter);
                                                 return true;
                                             })
                                             .subscribeOn(AndroidSchedulers.mainThread());
            login();
        } else {
            // The code passed is "all_languages", which applyCodeSuccessful and applyCodeError
            // then receive. Binding to DESTROY instead of PAUSE lets the request finish while the
            // activity is paused.
            FirebaseUtils.instance().applyVoucherCode("all_languages", voucherCode, bindUntilEvent(ActivityEvent.DESTROY));
        }
    }

    /**
     * Returns true only when the store purchase flow was launched. Every false return has already
     * called complain, which resets the in-progress flags.
     */
    private boolean purchaseSubscription(String sku, String code) {
        try {
            if (!mHelper.subscriptionsSupported()) {
                complain(getResources().getString(com.eltatro.v2vtranslate.R.string.error_msg_subscriptions_not_supported), true);
                return false;
            }
        } catch (Exception e) {
            complain("", false);
            e.printStackTrace();
            return false;
        }

        // The same payload comes back on the purchase and is checked again by
        // verifyDeveloperPayload through FirebaseUtils.verifyPayload.
        String payload = FirebaseUtils.instance().generatePayload();
        if (payload == null) {
            complain("Problem generate payload for purchase", false);
            return false;
        }

        try {
            SkuDetails skuDetail = SharedData.instance().m_SubscriptionDetails.get(sku);
            if (skuDetail != null) {
                // Prices come in micros: 2990000 becomes 2.99. The start event is only logged when
                // details for this SKU are cached.
                FirebaseAnalyticsUtils.instance(this).startPurchaseLanguage(sku, code, skuDetail.getPriceAmountMicros() / 1E6, skuDetail.getPriceCurrencyCode());
            }
            // RC_REQUEST routes the purchase result back through onActivityResult to the helper.
            mHelper.launchPurchaseFlow(this, sku, IabHelper.ITEM_TYPE_SUBS,
                    /* buydIntentBundle */ null, RC_REQUEST, mPurchaseFinishedListener, payload);
            return true;
        } catch (IabHelper.IabAsyncInProgressException e) {
            e.printStackTrace();
            complain("Error launching purchase flow. Another async operation in progress.", false);
            return false;
        } catch (Exception e) {
            complain("Error launching purchase flow.", false);
            e.printStackTrace();
            return false;
        }
    }

    @Override
    protected void onStop() {
        unregisterReceiver(m_NetworkChangeReceiver);
        SharedData.instance().m_LastPausedApplication = System.currentTimeMillis();
        SharedData.instance().restoreStartVolume(this);
        FirebaseUtils.instance().cleanCurrentUserRef();
        FirebaseDatabase.getInstance().goOffline();

        // A Branch link only holds back the expired-subscription dialog until the activity stops.
        m_ProcessingBranch = false;

        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Stopping auto-manage before disconnect detaches the client from this activity's
        // lifecycle.
        if (m_GoogleApiClient != null) {
            m_GoogleApiClient.stopAutoManage(this);
            m_GoogleApiClient.disconnect();
            m_GoogleApiClient = null;
        }
        Controller controller = getTopController();
        // An open voucher dialog is dismissed so it does not outlive the activity.
        if (controller != null && controller instanceof ProcessVoucherDialogController) {
            ((ProcessVoucherDialogController) controller).dismiss();
        }
        FirebaseUtils.instance().setListener(null);
        // The billing receiver exists only if setup succeeded, so it is unregistered only then.
        if (mBroadcastReceiver != null) {
            unregisterReceiver(mBroadcastReceiver);
        }
        Log.d(TAG, "Destroying helper.");
        if (mHelper != null) {
            // Clearing the flag and nulling the helper makes billing callbacks that arrive later
            // return early.
            isHelperSetup = false;
            try {
                mHelper.disposeWhenFinished();
            } catch (Exception e) {
                e.printStackTrace();
            }
            mHelper = null;
        }
        super.onDestroy();
    }

    /**
     * Returning within 30 seconds keeps the current conversation; a longer gap starts a new one.
     * Example: paused at 1000000 ms, now 1031000 ms; 1000000 + 30000 < 1031000, so the
     * conversation id is cleared. The timestamp is reset so each pause is counted once, and the
     * method does nothing when no pause was recorded.
     */
    private void checkTimeChanges(long now) {
        if (SharedData.instance().m_LastPausedApplication == null) return;

        if (SharedData.instance().m_LastPausedApplication + (30 * 1000) < now) {
            SharedData.instance().m_ConversationId = null;
        }
        SharedData.instance().m_LastPausedApplication = null;
    }

    private void login() {
        if (!ErrorHandlingUtils.haveInternet()) {
            ErrorHandlingUtils.showError(com.eltatro.v2vtranslate.R.string.missing_internet);
            return;
        }
        Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(m_GoogleApiClient);
        // 49846 marks the Google sign-in result so onActivityResult can tell it apart from billing
        // results.
        startActivityForResult(signInIntent, 49846);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "OnActivityResult: " + requestCode);
        super.onActivityResult(requestCode, resultCode, data);

        // Sign-in results go to Firebase auth; every other request code is offered to the billing
        // helper.
        if (requestCode == 49846) {
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            if (result != null && result.isSuccess()) {
                // Google Sign In was successful, authenticate with Firebase
                GoogleSignInAccount account = result.getSignInAccount();
                // FirebaseUtils reports back through firebaseLoginSuccessful or
                // firebaseLoginFailed.
                FirebaseUtils.instance().firebaseAuthWithGoogle(account, this);
            } else {
                if (result != null) {
                    Status status = result.getStatus();
                    Log.e(TAG, "Problem sign in to google account: " + status.getStatusMessage());
                    FirebaseAnalyticsUtils.instance(this).login("Problem sign in to google account: " + status.getStatusMessage());
                } else {
                    Log.e(TAG, "Problem sign in to google account. Empty result.");
                    FirebaseAnalyticsUtils.instance(this).login("Problem sign in to google account. Empty result.");
                }
                ErrorHandlingUtils.showError(com.eltatro.v2vtranslate.R.string.error_google_login);
                // After a failed sign-in the user check runs with no user, the deferred action is
                // dropped and progress state is reset, so a later login does not replay a stale
                // purchase.
                FirebaseUtils.instance().checkUser(null);
                m_AfterLoginObservable = null;
                restoreRefreshState();
            }
        } else {
            Log.d(TAG, "onActivityResult("+requestCode+","+resultCode+","+data);
            // Once the helper is disposed, billing results are not processed.
            if (mHelper == null) return;
            // Pass on the activity result to the helper for handling
            try {
                if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
                    // not handled, so handle it ourselves
                    super.onActivityResult(requestCode, resultCode, data);
                } else {
                    Log.d(TAG, "onActivityResult handled by IABUtil.");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Common end point for purchases, restores, voucher activation and failed logins: clears every
     * in-progress flag, stops the title bar spinner and redraws the top controller.
     */
    public void restoreRefreshState() {
        SharedData.instance().m_BuyingLanguage.clear();
        SharedData.instance().m_RestoringLanguages = false;
        SharedData.instance().m_BuyingAllLanguages = false;
        SharedData.instance().m_ActivatingVoucher = false;
        m_TitleBar.setRotatingIcon(false);
        refreshTopController();
    }

    private void setStatusBar() {
        // White status bar with dark icons
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            final Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ContextCompat.getColor(this, android.R.color.white));
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onBackPressed() {
        // The router pops its own controller first; the activity handles back only when the router
        // has nothing left to pop.
        if (!m_Router.handleBack()) {
            super.onBackPressed();
        }
    }

    @Override
    public TitleBar getTitleBar() {
        return m_TitleBar;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Volume keys go through Utils.changeVolume, and returning true stops the default key
        // handling for them.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            Utils.changeVolume(AudioManager.ADJUST_RAISE, this);
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            Utils.changeVolume(AudioManager.ADJUST_LOWER, this);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // Shows the connection error code and message in a dialog that the user closes.
        new MaterialDialog.Builder(this)
                .title(com.eltatro.v2vtranslate.R.string.dlg_google_connection_failed_title)
                .content(connectionResult.getErrorCode() + ": " + connectionResult.getErrorMessage())
                .build().show();
    }

    public void restoreLanguages() {
        // The flag is cleared by restoreRefreshState, which runs after login once user data
        // arrives or when login fails.
        SharedData.instance().m_RestoringLanguages = true;
        login();
    }

    @Override
    public void userDataUpdated(final UserAppData userAppData) {
        // SharedData is updated first, even with null data, before any deferred action or dialog
        // check reads it.
        SharedData.instance().updateCurrentUserData(userAppData);
        if (userAppData != null) {
            // A deferred purchase or voucher action takes priority: it is replayed and the reset
            // and expired-subscription check are skipped for this update.
            if (m_AfterLoginObservable != null) {
                m_AfterLoginObservable.subscribe();
                m_AfterLoginObservable = null;
            } else {
                restoreRefreshState();
                // A pending voucher or a Branch link means the user is redeeming a code, so the
                // expired-subscription dialog is not offered.
                if (m_ProcessingBranch ||
                        SharedData.instance().getVoucherCodeForProcess(getPreferences(MODE_PRIVATE)) != null) {
                    // Voucher is waiting for processing or we coming from external link
                    return;
                }
                // The dialog is for a user who had all languages but whose subscription is no
                // longer valid, shown once per subscription start: with subscriptionFrom 100, a
                // popup last shown at 50 opens it again while one shown at 150 does not.
                if (!userAppData.hasAllLanguages() && userAppData.allLanguages && !userAppData.validAllLanguages() && m_ExpiredVoucherDialog == null) {
                    if (userAppData.subscriptionFrom != null &&
                            (userAppData.lastExpiredSubscriptionPopupShowedAt == null ||
                                    userAppData.lastExpiredSubscriptionPopupShowedAt < userAppData.subscriptionFrom)
                            ) {
                        // Open dlg: Subscription expiration
                        openExpiredVoucherDialog();
                    }
                }
            }
        } else {
            restoreRefreshState();
        }
    }

    /**
     * The buy button shows the cached all-languages price with a leading space, or no price when
     * none is cached. Both buttons record when the popup was shown, which stops userDataUpdated
     * from reopening it for the same subscription.
     */
    public void openExpiredVoucherDialog() {
        if (m_ExpiredVoucherDialog != null) return;
        SkuDetails detail = SharedData.instance().getAllLanguageSkuDetail();
        String price = detail != null ? detail.getPrice() : "";
        if (price != null && price.length() > 0) {
            price = " " + price;
        }
        final MainActivity activity = this;
        m_ExpiredVoucherDialog = new MaterialDialog.Builder(this)
                                            .customView(com.eltatro.v2vtranslate.R.layout.expired_voucher, false)
                                            .neutralText(com.eltatro.v2vtranslate.R.string.dlg_btn_no)
                                            .neutralColorRes(com.eltatro.v2vtranslate.R.color.process_voucher_from_branch_cancel)
                                            .positiveText(getString(com.eltatro.v2vtranslate.R.string.dlg_btn_buy, price))
                                            .positiveColorRes(com.eltatro.v2vtranslate.R.color.colorPrimaryDark)
                                            .backgroundColorRes(com.eltatro.v2vtranslate.R.color.dialog_background)
                                            .onPositive((dialog, which) -> {
                                                activity.m_ExpiredVoucherDialog = null;
                                                FirebaseUtils.instance().setCurrentLastExpiredSubscriptionPopupShowedAt();
                                                activity.buyAllLanguages();
                                            })
                                            .onNeutral((dialog, which) -> {
                                                activity.m_ExpiredVoucherDialog = null;
                                                FirebaseUtils.instance().setCurrentLastExpiredSubscriptionPopupShowedAt();
                                            })
                                            .cancelable(false)
                                            .show();
    }

    @Override
    public void userDataCancelled(DatabaseError error) {
        m_TitleBar.setRotatingIcon(false);
        new MaterialDialog.Builder(this)
                .title(com.eltatro.v2vtranslate.R.string.dlg_firebase_db_conn_failed_title)
                .content(error.getCode() + ": " + error.getMessage() + "\n" + error.getDetails())
                .build().show();
    }

    @Override
    public void firebaseLoginSuccessful() {
        Log.d(TAG, "Login to firebase successful. Querying purchase inventory.");

        Branch.getInstance(getApplicationContext()).userCompletedAction("firebase_login");

        try {
            mHelper.queryInventoryAsync(mGotInventoryListener);
        } catch (IabHelper.IabAsyncInProgressException e) {
            Log.e(TAG, "Error querying inventory. Another async operation in progress.", e);
        } catch (Exception e) {
            e.printStackTrace();
        }
        syncConversation();
    }

    @Override
    public void saveConversationFromFirebase(Map<String, FirebaseConversation> conversations) {
        if (conversations == null) {
            // A missing node is an account with no conversations yet: nothing is merged, and the
            // local conversations not yet synced are pushed all the same.
            Log.d(TAG, "Missing conversation data");
            saveConversationFromFirebase(Collections.emptyMap());
        } else {
            Log.d(TAG, "Conversation data: " + conversations.size());
            final MainActivity activity = this;
            Observable.just(conversations.values())
                    .map(firebaseConversations -> SpeechDatabaseHelper.getInstance(activity).addFirebaseConversations(firebaseConversations))
                    .map(saved -> {
                        if (!saved) {
                            throw new IllegalStateException();
                        }
                        DataToFirebaseSync data = new DataToFirebaseSync();
                        SpeechDatabaseHelper databaseHelper = SpeechDatabaseHelper.getInstance(activity);
                        data.conversations.addAll(databaseHelper.getUnsyncConversations());
                        data.conversationItems.addAll(databaseHelper.getUnsyncConversationItems());
                        return data;
                    })
                    .subscribeOn(Schedulers.computation())
                    .observeOn(AndroidSchedulers.mainThread())
                    .compose(bindUntilEvent(ActivityEvent.PAUSE))
                    .subscribe(data -> {
                        SpeechDatabaseHelper databaseHelper = SpeechDatabaseHelper.getInstance(activity);
                        FirebaseUtils.instance().saveSyncData(data, databaseHelper);
                        activity.m_TitleBar.setRotatingIcon(false);
                        activity.refreshTopController();
                    }, e -> {
                        Log.e(TAG, "Problem saved firebase conversation data to DB", e);
                        activity.m_TitleBar.setRotatingIcon(false);
                    });
        }
    }

    @Override
    public void firebaseLoginFailed(Exception e) {
        Log.e(TAG, "Firebase login failed", e);
        ErrorHandlingUtils.showError(com.eltatro.v2vtranslate.R.string.error_firebase_login);
        m_AfterLoginObservable = null;
        restoreRefreshState();
    }

    @Override
    public void applyCodeSuccessful(String code, String privateCode, ApplyCodeResponse result) {
        FirebaseAnalyticsUtils.instance(this).voucherApplied(privateCode, null);
        SharedData.instance().voucherCodeProcessDone(privateCode, getPreferences(MODE_PRIVATE));
        Controller controller = getTopController();
        if (controller != null && controller instanceof ProcessVoucherDialogController) {
            // We have voucher dialog opened
            ((ProcessVoucherDialogController) controller).showProcessVoucherDone();
        }
        notifyBuyLanguage(code);
    }

    @Override
    public void applyCodeError(String code, String privateCode, Throwable error) {
        Controller controller = getTopController();
        boolean fromWindowProcessDialog = controller != null && controller instanceof ProcessVoucherDialogController;

        notifyBuyLanguage(code);

        if (error == null) {
            FirebaseAnalyticsUtils.instance(this).voucherApplied(privateCode,"Unknown: Problem apply voucher code");
            if (fromWindowProcessDialog) {
                SharedData.instance().voucherCodeProcessDone(privateCode, getPreferences(MODE_PRIVATE));
            }
            return;
        }
        if (error instanceof HttpException) {
            HttpError httpError = HttpError.getHttpError((HttpException) error);
            if (httpError.code < 500) {
                // This group is probably bad voucher
                if (fromWindowProcessDialog) {
                    SharedData.instance().voucherCodeProcessDone(privateCode, getPreferences(MODE_PRIVATE));
                }
            } else {
                // Server problem.. try apply voucher in next run
                if (fromWindowProcessDialog) {
                    SharedData.instance().voucherCodeProcessLater(privateCode, getPreferences(MODE_PRIVATE));
                }
            }
            // A server message is shown to the user when present; otherwise a generic voucher
            // error is shown.
            if (httpError != null && httpError.message != null) {
                FirebaseAnalyticsUtils.instance(this).voucherApplied(privateCode, httpError.message);
                ErrorHandlingUtils.showError(httpError.message);
            } else {
                FirebaseAnalyticsUtils.instance(this).voucherApplied(privateCode, "Internet: Problem apply voucher code");
                ErrorHandlingUtils.showError(com.eltatro.v2vtranslate.R.string.http_problem_apply_voucher);
            }
        } else if (error instanceof IOException) {
            if (fromWindowProcessDialog) {
                SharedData.instance().voucherCodeProcessLater(privateCode, getPreferences(MODE_PRIVATE));
            }
            ErrorHandlingUtils.showError(com.eltatro.v2vtranslate.R.string.http_problem_internet);
            FirebaseAnalyticsUtils.instance(this).voucherApplied(privateCode, "Internet connection problem");
        } else if (!TextUtils.isEmpty(error.getMessage())) {
            FirebaseAnalyticsUtils.instance(this).voucherApplied(privateCode, error.getMessage());
        } else {
            FirebaseAnalyticsUtils.instance(this).voucherApplied(privateCode, "Error: Problem apply voucher code");
        }
    }

    /**
     * A null code resets every in-progress flag; a code removes only that language's buying mark
     * and redraws.
     */
    private void notifyBuyLanguage(String code) {
        if (code == null) {
            restoreRefreshState();
        } else {
            SharedData.instance().m_BuyingLanguage.remove(code);
            refreshTopController();
        }
    }

    /**
     * A network type is reported only when it differs from the last one reported, so wifi to wifi
     * reports nothing. With a connection, the database connection is restarted, remote config is
     * refreshed and the app version is checked.
     */
    private void onChangeInternet(Context context, Intent intent) {
        String networkType = Utils.getNetworkConnectionType(this);
        if (networkType != null && (m_LastConnectionType == null || !m_LastConnectionType.equals(networkType))) {
            // First check network change..
            FirebaseAnalyticsUtils.instance(this).setCurrentNetworkConnection(networkType);
            m_LastConnectionType = networkType;
        }
        if (ErrorHandlingUtils.haveInternet()) {
            // Reconnect Firebase database
            FirebaseDatabase.getInstance().goOffline();
            FirebaseDatabase.getInstance().goOnline();

            // Init Remote
            FirebaseRemoteConfigUtils.instance().init(this, false);

            // Check allow actual version of app when connection is OK
            checkAllowVersionOfApp();
        }
    }


    // Listener that's called when we finish querying the items and subscriptions we own
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        // Runs after every inventory query: from setup, onStart, Firebase login and purchase
        // broadcasts. It brings the stored purchases in line with what the store says the user
        // owns.
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            Log.d(TAG, "Query inventory finished.");

            // Have we been disposed of in the meantime? If so, quit.
            if (mHelper == null) return;

            // Is it a failure?
            if (result.isFailure()) {
                complain("Failed to query inventory: " + result, false);
                return;
            }

            Log.d(TAG, "Query inventory was successful.");

            boolean saveChangesToPreferences = false;
            /*
             * Check for items we own. Notice that for each purchase, we check
             * the developer payload to see if it's correct! See
             * verifyDeveloperPayload().
             */
            final SharedPreferenciesData preferenciesData = SharedPreferenciesUtils.loadAppData(getPreferences(MODE_PRIVATE));
            // Remote config maps each code to its allowed subscription SKUs.
            Map<String, Set<String>> skuSets = FirebaseRemoteConfigUtils.instance().getAllowedSubscription();
            // Check for all subscriptions (gr by code)
            for (String code : skuSets.keySet()) {
                Set<String> skus = skuSets.get(code);
                if (skus == null) continue;
                for (String subscriptionSku : skus) {
                    if (subscriptionSku == null) continue;
                    // An owned SKU is merged only when its payload verifies; a SKU the store no
                    // longer returns is removed from stored data.
                    Purchase subscriptionPurchase = inventory.getPurchase(subscriptionSku);
                    if (subscriptionPurchase != null) {
                        Log.d(TAG, "VerifySubscription " + subscriptionSku);
                        if (verifyDeveloperPayload(subscriptionPurchase) &&
                                PurchasesUtils.updateSharedPreferenciesDataWithPurchase(preferenciesData, subscriptionPurchase, FirebaseUtils.instance().getCurrentUser().getUid())) {
                            saveChangesToPreferences = true;
                        }
                    } else if (PurchasesUtils.removePurchase(preferenciesData, subscriptionSku)) {
                        saveChangesToPreferences = true;
                    }
                }
            }

            // Check for purchase success and update SharedData (SharedPreferences)
            if (saveChangesToPreferences) {
                // save
                SharedPreferenciesUtils.saveAppData(preferenciesData, getPreferences(MODE_PRIVATE));

                // update data for current app IN SharedData
                SharedData.instance().init(preferenciesData);

                // refresh visible controller
                refreshTopController();
            }

            // Now, update UI
            updateUi();
            setWaitScreen(false);

            Log.d(TAG, "Initial inventory query finished; enabling main UI.");

            // A SKU-detail query deferred while this query ran can start now that the helper is
            // free.
            if (m_AfterPurchaseQueryInventoryObservable != null) {
                m_AfterPurchaseQueryInventoryObservable.subscribe();
                m_AfterPurchaseQueryInventoryObservable = null;
            }
        }
    };

    @Override
    public void receivedBroadcast() {
        // Received a broadcast notification that the inventory of items has changed
        Log.d(TAG, "Received broadcast notification. Querying inventory.");
        try {
            // Refreshes owned purchases through the same listener as every other inventory query.
            mHelper.queryInventoryAsync(mGotInventoryListener);
        } catch (IabHelper.IabAsyncInProgressException e) {
            complain("Error querying inventory. Another async operation in progress.", false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    // (arbitrary) request code for the purchase flow
    static final int RC_REQUEST = 10001;

    // The helper object
    IabHelper mHelper;

    // Provides purchase notification while this app is running
    IabBroadcastReceiver mBroadcastReceiver;

    /**
     * Every billing error goes through here, so each one also stops the spinner and clears the
     * buying flags; an alert is shown only when asked for.
     */
    void complain(String message, boolean showAlert) {
        Log.e(TAG, "**** Conversation purchase error: " + message);
        if (showAlert) alert(message);
        restoreRefreshState();
    }

    /**
     * Shows the message in a dialog with a single OK button that only closes it.
     */
    void alert(String message) {
        AlertDialog.Builder bld = new AlertDialog.Builder(this);
        bld.setMessage(message);
        bld.setNeutralButton(com.eltatro.v2vtranslate.R.string.dlg_btn_ok, null);
        Log.d(TAG, "Showing alert dialog: " + message);
        bld.create().show();
    }

    /**
     * Returns false at the first failed step: no purchase, no payload, a payload that does not
     * parse as PurchasePayload, or one that FirebaseUtils rejects.
     */
    private boolean verifyDeveloperPayload(Purchase p) {
        if (p == null) {
            Log.w(TAG, "verifyDeveloperPayload: purchase is null");
            return false;
        }
        String payload = p.getDeveloperPayload();
        if (payload == null) {
            Log.w(TAG, "verifyDeveloperPayload: payload string is null");
            return false;
        }
        PurchasePayload payloadObj = Utils.getJsonToOject(payload, PurchasePayload.class);
        if (payloadObj == null) {
            Log.w(TAG, "verifyDeveloperPayload: problem parse payload: " + payload);
            return false;
        }
        if (!FirebaseUtils.instance().verifyPayload(payloadObj)) {
            Log.w(TAG, "verifyDeveloperPayload: problem verify payload: " + payload);
            return false;
        }
        return true;
    }

    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        // Checks run in order: payload, then SKU, then store result. A successful purchase is
        // logged with price data only when details for the SKU are cached, and is then saved for
        // the current user.
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);

            // if we were disposed of in the meantime, quit.
            if (mHelper == null) return;

            if (!verifyDeveloperPayload(purchase)) {
                // An alert is shown only when there is a purchase object.
                complain(getResources().getString(com.eltatro.v2vtranslate.R.string.error_msg_purchasing_verification), purchase == null ? false : true);
                setWaitScreen(false);
                return;
            }

            String sku = purchase.getSku();
            if (sku == null) {
                complain(getResources().getString(com.eltatro.v2vtranslate.R.string.error_msg_purchasing_identificator), true);
                setWaitScreen(false);
                return;
            }

            if (result.isFailure()) {
                FirebaseAnalyticsUtils.instance(MainActivity.this).cancelPurchaseLanguages(sku);
                // -1005: purchase cancelled by the user
                complain(getResources().getString(com.eltatro.v2vtranslate.R.string.error_msg_purchasing_result, result), result.getResponse() == -1005 ? false : true);
                setWaitScreen(false);
                return;
            }

            Log.d(TAG, "Purchase successful.");

            SkuDetails detail = SharedData.instance().m_SubscriptionDetails.get(sku);
            if (detail != null) {
                // The price in micros divided by 1E6 gives the amount, and the currency comes from
                // the detail's currency code.
                Answers.getInstance().logPurchase(new PurchaseEvent().putItemPrice(
                        BigDecimal.valueOf(detail.getPriceAmountMicros() / 1E6))
                        .putCurrency(Currency.getInstance(detail.getPriceCurrencyCode()))
                        .putItemName(detail.getTitle())
                        .putItemType("year_lang_subs")
                        .putItemId("sku-" + sku)
                        .putSuccess(true));
                FirebaseAnalyticsUtils.instance(MainActivity.this).purchaseComplete(purchase.getOrderId(),
                                                     detail.getPriceAmountMicros() / 1.E6, detail.getPriceCurrencyCode());
            }

            addSubsciptionLanguageForCurrentUser(sku, purchase);
        }
    };

    // Called when consumption is complete
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        public void onConsumeFinished(Purchase purchase, IabResult result) {
        }
    };



    private void updateUi() {
    }

    private void setWaitScreen(boolean set) {
    }


    @Override
    public boolean handleMessage(Message message) {
        if (message == null) return false;
        switch (message.what) {
        }
        return false;
    }

    @Override
    public void fetchedFirebaseRemoteConfig() {
        // New remote config decides anew which languages are available, and triggers a fresh
        // query of the subscription SKU details.
        refreshTopController();
        updatePurchaseQueryInventory();
    }
}
