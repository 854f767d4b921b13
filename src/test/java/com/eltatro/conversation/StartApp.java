package com.eltatro.conversation;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.vending.billing.BillingServiceStandIn;
import com.eltatro.api.AppApiServerStandIn;
import com.google.cloud.translate.TranslationServerStandIn;
import com.google.firebase.provider.FirebaseInitProvider;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import io.branch.api.BranchServerStandIn;
import io.branch.referral.Branch;
import io.branch.referral.PrefHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

/**
 * Starts the app: plays the host's part (what Android and the other apps on a phone provide),
 * opens MainActivity and prints what the screen shows. Run it with
 * mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    private static TranslationServerStandIn s_TranslationServer;
    private static AppApiServerStandIn s_AppApiServer;
    private static BillingServiceStandIn s_BillingService;
    private static BranchServerStandIn s_BranchServer;

    /**
     * The host's part: the phone is on Wi-Fi (Android keeps that connectivity broadcast sticky, so
     * a receiver gets it when it registers), the window manager shows each resumed activity's
     * window, Android grants the permissions given at install, creates the providers the manifest declares (Firebase sets itself
     * up in one), the Google text-to-speech engine is installed and speaks the default languages,
     * the Play Store's billing service can be bound, and the translation server and the app's API
     * server answer (local stand-ins, which the app's base URL settings point at; the API server
     * allows version 3 and up and has issued no voucher codes), as does Branch's server (a local
     * stand-in that Branch's fixed address is routed to, with a certificate the host trusts).
     */
    public static void setUpHost() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE, "com.android.vending.BILLING");
        Robolectric.setupContentProvider(FirebaseInitProvider.class);
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(
                network(ConnectivityManager.TYPE_WIFI, "WIFI", ""));
        app.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityResumed(Activity activity) {
                View decor = activity.getWindow().getDecorView();
                decor.post(() -> decor.getViewRootImpl().dispatchAppVisibility(true));
            }

            @Override public void onActivityCreated(Activity activity, Bundle state) {}
            @Override public void onActivityStarted(Activity activity) {}
            @Override public void onActivityPaused(Activity activity) {}
            @Override public void onActivityStopped(Activity activity) {}
            @Override public void onActivitySaveInstanceState(Activity activity, Bundle state) {}
            @Override public void onActivityDestroyed(Activity activity) {}
        });
        PackageInfo ttsEngine = new PackageInfo();
        ttsEngine.packageName = "com.google.android.tts";
        shadowOf(app.getPackageManager()).installPackage(ttsEngine);
        for (String tag : new String[]{"en-GB", "uk-UA", "de-DE", "es-ES", "fr-FR"}) {
            ShadowTextToSpeech.addLanguageAvailability(Locale.forLanguageTag(tag));
        }
        useBillingService(new BillingServiceStandIn(app));
        if (s_TranslationServer == null) {
            s_TranslationServer = new TranslationServerStandIn(null);
        }
        System.setProperty("google.translate.base.url", s_TranslationServer.baseUrl());
        if (s_AppApiServer == null) {
            s_AppApiServer = new AppApiServerStandIn(3);
        }
        System.setProperty("app.api.base.url", s_AppApiServer.baseUrl());
        if (s_BranchServer == null) {
            s_BranchServer = new BranchServerStandIn();
            HttpsURLConnection.setDefaultSSLSocketFactory(s_BranchServer.sslContext().getSocketFactory());
        }
        System.setProperty("branch.api.base.url", s_BranchServer.baseUrl());
    }

    public static BranchServerStandIn branchServer() {
        return s_BranchServer;
    }

    /**
     * The Branch SDK keeps its instance in statics, which outlive a run's application; dropping
     * them lets the next application set Branch up anew, as a new process does. A call Branch has
     * sent is answered first.
     */
    static void dropBranch() throws InterruptedException {
        Branch branch = ReflectionHelpers.getStaticField(Branch.class, "branchReferral_");
        for (int i = 0; branch != null && i < 500 && (int) ReflectionHelpers.getField(branch, "networkCount_") > 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        ReflectionHelpers.setStaticField(Branch.class, "branchReferral_", null);
        ReflectionHelpers.setStaticField(PrefHelper.class, "prefHelper_", null);
    }

    @After
    public void closeApp() throws InterruptedException {
        dropBranch();
    }

    /**
     * A connected network as Android describes it, with its type and subtype names.
     */
    public static NetworkInfo network(int type, String typeName, String subtypeName) {
        NetworkInfo network = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED);
        ReflectionHelpers.setField(network, "mTypeName", typeName);
        ReflectionHelpers.setField(network, "mSubtypeName", subtypeName);
        return network;
    }

    /**
     * Makes the service the one that binding the Play Store's billing service reaches.
     */
    public static void useBillingService(BillingServiceStandIn service) {
        s_BillingService = service;
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(BillingServiceStandIn.BIND_ACTION).setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService"),
                service);
    }

    public static BillingServiceStandIn billingService() {
        return s_BillingService;
    }

    /**
     * The title, both languages and every text that is shown, one per line.
     */
    public static String describeScreen(MainActivity activity) {
        StringBuilder screen = new StringBuilder();
        screen.append("Title: ").append(((TextView) activity.findViewById(com.eltatro.v2vtranslate.R.id.title)).getText()).append('\n');
        screen.append("Top language: ").append(((TextView) activity.findViewById(com.eltatro.v2vtranslate.R.id.btn_top_language)).getText()).append('\n');
        screen.append("Bottom language: ").append(((TextView) activity.findViewById(com.eltatro.v2vtranslate.R.id.btn_bottom_language)).getText()).append('\n');
        appendShownTexts(activity.findViewById(com.eltatro.v2vtranslate.R.id.controller_container), screen);
        return screen.toString();
    }

    private static void appendShownTexts(View view, StringBuilder screen) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            screen.append("Shown: ").append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                appendShownTexts(((ViewGroup) view).getChildAt(i), screen);
            }
        }
    }

    @Test
    public void start() throws Exception {
        setUpHost();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The launch's version check goes to the app's API server over HTTP.
        for (int i = 0; i < 100 && s_AppApiServer.answered().isEmpty(); i++) {
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println(describeScreen(activity));
        System.out.println("At launch: app API server answered " + s_AppApiServer.answered() + "; remote config fetched "
                + (FirebaseRemoteConfig.getInstance().getInfo().getFetchTimeMillis() >= 0 ? "yes" : "no"));
    }
}
