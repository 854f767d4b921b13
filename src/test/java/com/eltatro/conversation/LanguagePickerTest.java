/*
 * Robolectric tests of the language picker, opened from the top or bottom language panel of the
 * conversation screen. Rows are read from the picker's RecyclerView by taking the first TextView
 * text found depth-first in each row, so action rows such as the voucher and terms rows are
 * counted too. The tests cover the default row order and picking a language, accent-free prefix
 * search, the show-all choice kept after reopening, locking driven by the fetched config and the
 * one-for-all flag, and the web screens for the terms and for a missing network. Config is
 * supplied by writing a JSON template file and setting remote.config.template, and a finally block
 * clears the property.
 */
package com.eltatro.conversation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.bluelinelabs.conductor.Controller;
import com.bluelinelabs.conductor.Router;
import com.eltatro.conversation.utils.FirebaseRemoteConfigUtils;
import com.eltatro.conversation.utils.SharedData;
import com.eltatro.v2vtranslate.R;
import com.google.gson.Gson;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@Config(qualifiers = "h1000dp")
public class LanguagePickerTest extends AppTestCase {

    /**
     * The conversation screen, once the store's prices are known, with the picker open.
     */
    private static MainActivity openPicker(boolean top) throws InterruptedException {
        MainActivity activity = launchReady();
        // top chooses which half's language the picker changes.
        activity.findViewById(top ? R.id.btn_top_language_panel : R.id.btn_bottom_language_panel).performClick();
        idleFor(1000);
        return activity;
    }

    private static RecyclerView list(MainActivity activity) {
        return activity.findViewById(R.id.chooseLangListView);
    }

    /**
     * The first text of each row, top to bottom.
     */
    private static List<String> rows(MainActivity activity) {
        List<String> rows = new ArrayList<>();
        RecyclerView list = list(activity);
        // Only rows that are laid out count, so the h1000dp height is what lets all ten rows be
        // read.
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(firstText(list.getChildAt(i)));
        }
        return rows;
    }

    private static String firstText(View view) {
        // Depth-first: returns the first TextView's text it finds, even an empty one, and null
        // when the view contains no TextView.
        if (view instanceof TextView) return ((TextView) view).getText().toString();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                String text = firstText(((ViewGroup) view).getChildAt(i));
                if (text != null) return text;
            }
        }
        return null;
    }

    @Test
    public void pickerListsRowsAndPickingAnAvailableLanguageStoresIt() throws Exception {
        MainActivity activity = openPicker(true);
        // Ten rows in this order: the show-all and voucher rows, the all-languages row, five
        // languages, then restore purchases and terms.
        assertEquals(Arrays.asList("Show all languages", "Activate voucher", "All languages", "English - UK", "Spanish",
                "Ukrainian", "French", "German", "Restore purchases", "Terms of use"), rows(activity));
        // Each row reports its own language's id, available languages first as they are shown.
        assertEquals(FirebaseRemoteConfigUtils.instance().getLanguageItem("es-ES").uniqueId.longValue(),
                list(activity).getChildViewHolder(rowWithText(list(activity), "Spanish")).getItemId());
        // A current conversation id, which picking a language must clear.
        SharedData.instance().m_ConversationId = "earlier";

        rowWithText(list(activity), "Spanish").performClick();
        idleFor(1000);

        // The choice is stored in the default shared preferences under the top-language key.
        assertEquals("es-ES", PreferenceManager.getDefaultSharedPreferences(activity).getString("key.preferences.lang.code.top", null));
        assertNull(SharedData.instance().m_ConversationId);
        assertEquals("Spanish", text(activity, R.id.btn_top_language));
    }

    @Test
    public void searchMatchesWordPrefixesWithoutAccentsAndCloseClearsIt() throws Exception {
        MainActivity activity = openPicker(false);
        // Here the title bar icon toggles the search field, and the later click hides it again.
        activity.findViewById(R.id.titleBarIcon).performClick();
        EditText search = activity.findViewById(R.id.search);
        assertEquals(View.VISIBLE, search.getVisibility());

        // The unaccented query espan is expected to match Spanish. The show-all and all-languages
        // rows remain in every filtered list.
        search.setText("espan");
        idleUntil(() -> rows(activity).equals(Arrays.asList("Show all languages", "All languages", "Spanish")));
        // uk matches the start of any word in a name, so it finds English - UK as well as
        // Ukrainian.
        search.setText("uk");
        idleUntil(() -> rows(activity).equals(Arrays.asList("Show all languages", "All languages", "English - UK", "Ukrainian")));

        activity.findViewById(R.id.titleBarIcon).performClick();
        assertEquals(View.GONE, search.getVisibility());
        // Closing the search clears the query, and all ten rows come back.
        idleUntil(() -> rows(activity).size() == 10);
    }

    @Test
    public void showAllAddsLanguagesWithoutSpeechAndIsRemembered() throws Exception {
        MainActivity activity = openPicker(false);
        assertTrue(!rows(activity).contains("Swahili"));

        // Show all adds languages that the default list leaves out, Swahili among them.
        activity.findViewById(R.id.langItemShowAllLanguagesPanel).performClick();
        idle();
        assertTrue(rows(activity).contains("Swahili"));

        // Leaving the picker and opening it again still shows Swahili, so the choice outlives the
        // picker screen.
        activity.onBackPressed();
        idleFor(1000);
        activity.findViewById(R.id.btn_bottom_language_panel).performClick();
        idleFor(1000);
        assertTrue(rows(activity).contains("Swahili"));
    }

    /**
     * The fetched config (at launch) makes German free and Spanish paid: the picker takes German
     * at once, and buying Spanish signs in first.
     */
    @Test
    public void fetchedConfigDecidesWhichLanguagesAreLockedAtOnce() throws Exception {
        File template = File.createTempFile("remote-config", ".json");
        // Only subscription_purchase_ids is published, with ids for all languages and for es-ES;
        // German has no id.
        Files.write(template.toPath(), new Gson().toJson(Collections.singletonMap("subscription_purchase_ids",
                "{\"all_languages\":{\"current\":\"all_languages_12m\",\"allowed\":[\"all_languages_12m\"]},"
                        + "\"es-ES\":{\"current\":\"lang_es_es_12m\",\"allowed\":[\"lang_es_es_12m\"]}}"))
                .getBytes(StandardCharsets.UTF_8));
        System.setProperty("remote.config.template", template.getPath());
        try {
            MainActivity activity = openPicker(false);

            rowWithText(list(activity), "Spanish").performClick();
            idle();
            // The paid row starts an activity for a result instead of selecting Spanish, and the
            // test pins that activity's request code to 49846.
            assertEquals(49846, shadowOf(activity).getNextStartedActivityForResult().requestCode);

            rowWithText(list(activity), "German").performClick();
            idleFor(1000);
            // German has no subscription id, so picking it takes effect at once.
            assertEquals("German", text(activity, R.id.btn_bottom_language));
        } finally {
            // Runs even when an assertion fails, so later tests do not fetch from this template.
            System.clearProperty("remote.config.template");
        }
    }

    @Test
    public void withOneForAllLockedLanguageHighlightsBuyAll() throws Exception {
        File template = File.createTempFile("remote-config", ".json");
        // The one_for_all flag is given as the string true.
        Files.write(template.toPath(), "{\"one_for_all\":\"true\"}".getBytes(StandardCharsets.UTF_8));
        System.setProperty("remote.config.template", template.getPath());
        try {
            MainActivity activity = launchReady();
            // Waits for the fetched flag to be read before opening the picker.
            idleUntil(() -> FirebaseRemoteConfigUtils.instance().isExperimentOneForAll());
            activity.findViewById(R.id.btn_bottom_language_panel).performClick();
            idleFor(1000);
            TextView german = rowWithText(list(activity), "German").findViewById(R.id.langItemName);
            // A locked language is drawn in textGray.
            assertEquals(activity.getResources().getColor(R.color.textGray), german.getCurrentTextColor());

            rowWithText(list(activity), "German").performClick();
            // Checks up to six times, 50 ms apart, whether the buy-all row's background has become
            // a ColorDrawable; the assertion below fails if it never does.
            for (int i = 0; i < 6 && !(activity.findViewById(R.id.langItemBuyAllLanguagesPanel).getBackground() instanceof ColorDrawable); i++) {
                idleFor(50);
            }

            // No activity is started for a result, unlike the single-language purchase in the
            // previous test.
            assertNull(shadowOf(activity).getNextStartedActivityForResult());
            assertTrue(activity.findViewById(R.id.langItemBuyAllLanguagesPanel).getBackground() instanceof ColorDrawable);
        } finally {
            System.clearProperty("remote.config.template");
        }
    }

    private static Controller topController(MainActivity activity) {
        // Reads the private m_Router by reflection and returns the controller at the top of its
        // backstack; an empty backstack throws.
        Router router = (Router) field(activity, "m_Router");
        return router.getBackstack().get(router.getBackstackSize() - 1).controller();
    }

    @Test
    public void termsRowOpensWebScreenReportedByName() throws Exception {
        MainActivity activity = openPicker(true);

        activity.findViewById(R.id.termsOfUseBtn).performClick();
        idleFor(1000);

        assertEquals("TERMS OF USE", text(activity, R.id.title));
        // The web view has loaded the terms page.
        assertEquals("https://translator-app.example/terms.html", shadowOf((WebView) activity.findViewById(R.id.web_view)).getLastLoadedUrl());
        // getDeclaredMethod only finds methods declared on the controller's own class, so
        // getScreenName must be declared there, not inherited.
        Method screenName = topController(activity).getClass().getDeclaredMethod("getScreenName");
        screenName.setAccessible(true);
        assertEquals("TermsOfUse", screenName.invoke(topController(activity)));
    }

    @Test
    public void withoutNetworkWebScreenShowsMissingInternet() throws Exception {
        MainActivity activity = openPicker(true);
        // With no active network, the device reports that it is offline.
        shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);

        activity.findViewById(R.id.privacyPolicyBtn).performClick();
        idleFor(1000);

        assertEquals("No internet connection.", shownError(activity));
        assertNull(shadowOf((WebView) activity.findViewById(R.id.web_view)).getLastLoadedUrl());
        // The progress bar is hidden and nothing is loaded when there is no connection.
        assertEquals(View.GONE, activity.findViewById(R.id.progress_bar).getVisibility());
    }
}
