package com.eltatro.conversation;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.eltatro.conversation.dababase.SpeechDatabaseHelper;
import com.eltatro.v2vtranslate.R;
import com.eltatro.conversation.utils.FirebaseAnalyticsUtils;
import com.eltatro.conversation.utils.FirebaseRemoteConfigUtils;
import com.eltatro.conversation.utils.FirebaseUtils;
import com.eltatro.conversation.utils.GoogleTranslateUtils;
import com.eltatro.conversation.utils.SharedData;
import com.google.android.gms.auth.api.signin.GoogleSignInScreenStandIn;
import com.google.android.tts.GoogleTtsEngine;
import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSpeechRecognizer;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import de.keyboardsurfer.android.widget.crouton.Crouton;

/**
 * A fresh app for every test: the app's singletons and the stand-ins' state are dropped, and the
 * host is set up again as StartApp does it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    @Before
    public void freshApp() throws Exception {
        for (Class<?> singleton : new Class<?>[]{SharedData.class, FirebaseUtils.class, FirebaseRemoteConfigUtils.class,
                GoogleTranslateUtils.class, SpeechDatabaseHelper.class, FirebaseAnalyticsUtils.class}) {
            setStatic(singleton, "m_Instance");
        }
        for (Class<?> standIn : new Class<?>[]{FirebaseAuth.class, FirebaseDatabase.class, FirebaseRemoteConfig.class}) {
            setStatic(standIn, "s_Instance");
        }
        FirebaseApp.clearInstancesForTest();
        Crouton.cancelAllCroutons();
        GoogleTtsEngine.resetEngines();
        StartApp.setUpHost();
    }

    @After
    public void dropBranch() throws InterruptedException {
        StartApp.dropBranch();
    }

    private static void setStatic(Class<?> type, String name) throws ReflectiveOperationException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    static Object field(Object target, String name) {
        try {
            Field field = target.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(target);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Starts MainActivity and waits until the store's prices are known, which the picker's rows
     * depend on.
     */
    static MainActivity launch() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        try {
            idleUntil(() -> !SharedData.instance().m_SubscriptionDetails.isEmpty());
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        return activity;
    }

    /**
     * Onboarding is skipped and the microphone allowed, so the main panels take touches.
     */
    static MainActivity launchReady() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        MainActivity activity = launch();
        activity.findViewById(R.id.btn_bottom_onboarding1_skip).performClick();
        idle();
        return activity;
    }

    static void setLanguages(String top, String bottom) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("key.preferences.lang.code.top", top)
                .putString("key.preferences.lang.code.bottom", bottom)
                .commit();
    }

    static View rowWithText(RecyclerView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView name = row.findViewById(R.id.langItemName);
            if (name != null && text.contentEquals(name.getText())) return row;
        }
        throw new AssertionError("No row " + text);
    }

    /**
     * The uid the Auth stand-in gives the Google account with the email.
     */
    static String uidFor(String email) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(GoogleSignInScreenStandIn.idToken(email).getBytes(StandardCharsets.UTF_8));
        StringBuilder uid = new StringBuilder();
        for (int i = 0; i < 14; i++) uid.append(String.format("%02x", digest[i]));
        return uid.toString();
    }

    /**
     * The Google sign-in screen answers the app's pending sign-in request.
     */
    static void answerSignIn(MainActivity activity, int resultCode, Intent result) throws InterruptedException {
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(request, resultCode, result);
        // The account's data arrives once the app has refreshed its purchases, as from a server.
        for (int i = 0; i < 100 && resultCode == Activity.RESULT_OK && field(FirebaseUtils.instance(), "m_UpdateCurrentUserId") == null; i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        long end = System.currentTimeMillis() + 10_000;
        while ((Boolean) field(activity.mHelper, "mAsyncInProgress") && System.currentTimeMillis() < end) {
            Thread.sleep(5);
        }
        idle();
    }

    static final String EMAIL = "alice@example.com";

    /**
     * Signs in as the app does it, through the Google sign-in screen.
     */
    static void signIn(MainActivity activity) throws InterruptedException {
        activity.restoreLanguages();
        answerSignIn(activity, Activity.RESULT_OK, GoogleSignInScreenStandIn.signedIn(EMAIL));
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Runs the main looper until the condition holds; work on other threads (HTTP, database,
     * billing) gets up to ten seconds.
     */
    static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("Timed out waiting for the app");
            Thread.sleep(10);
        }
    }

    /**
     * The last dialog of the app's own kind that was shown (Play services may show its own too).
     */
    static MaterialDialog shownDialog() {
        MaterialDialog shown = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof MaterialDialog) shown = (MaterialDialog) dialog;
        }
        return shown;
    }

    static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * The text of the error bar that is shown, or null.
     */
    static String shownError(MainActivity activity) {
        TextView warning = activity.findViewById(R.id.warning_text);
        return warning == null ? null : warning.getText().toString();
    }

    /**
     * Holds the half down in its middle and lifts the finger; the recognizer stops 200 ms later.
     */
    static void pressAndRelease(MainActivity activity, int halfId) {
        View half = activity.findViewById(halfId);
        half.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, half.getWidth() / 2, half.getHeight() / 2, 0));
        half.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, half.getWidth() / 2, half.getHeight() / 2, 0));
        idleFor(200);
    }

    /**
     * Android's recognizer gets ready and delivers what it heard.
     */
    static void recognize(String... heard) {
        SpeechRecognizer recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        shadowOf(recognizer).triggerOnReadyForSpeech(new Bundle());
        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(heard)));
        shadowOf(recognizer).triggerOnResults(results);
    }

    /**
     * The text-to-speech engine that speaks the language, as the app set it up.
     */
    static TextToSpeech engineFor(String languageTag) {
        for (TextToSpeech engine : GoogleTtsEngine.engines()) {
            if (shadowOf(engine).getCurrentLanguage() != null && shadowOf(engine).getCurrentLanguage().toLanguageTag().equals(languageTag)) {
                return engine;
            }
        }
        throw new AssertionError("No engine speaks " + languageTag);
    }

    /**
     * Lets the engine speak to the end.
     */
    static void finishSpeaking(TextToSpeech engine) {
        while (GoogleTtsEngine.isSpeaking(engine)) {
            idleFor(100);
        }
    }
}
