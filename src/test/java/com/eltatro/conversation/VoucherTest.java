/*
 * Tests the voucher flow. A code is typed into ProcessVoucherDialogController's dialog and
 * formatted, checked against an AppApiServerStandIn, and applied once the user signs in. A code
 * that cannot be applied yet is queued in SharedData through the activity's private preferences,
 * and codes can also arrive through a Branch link. Tests that need particular codes start their
 * own server with serverIssuing, which points the "app.api.base.url" property at it; stopServer
 * shuts it after each test. voucherDialogOnTop inspects the top of the Conductor router's
 * backstack.
 */
package com.eltatro.conversation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import com.bluelinelabs.conductor.Router;
import com.eltatro.api.AppApiServerStandIn;
import com.eltatro.conversation.controllers.ProcessVoucherDialogController;
import com.eltatro.conversation.utils.SharedData;
import com.eltatro.v2vtranslate.R;
import com.google.android.gms.auth.api.signin.GoogleSignInScreenStandIn;
import com.google.gson.JsonObject;

import io.branch.referral.Branch;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.function.Predicate;

@Config(qualifiers = "h1000dp")
public class VoucherTest extends AppTestCase {
    /**
     * The formatted form of "abcd1234efgh": uppercased and split into three hyphenated groups of
     * four.
     */
    static final String CODE = "ABCD-1234-EFGH";

    private AppApiServerStandIn m_Server;

    private void serverIssuing(String... codes) throws Exception {
        // Allows version 3 and up and knows only the given codes, so with none, every code is
        // unknown.
        m_Server = new AppApiServerStandIn(3, codes);
        System.setProperty("app.api.base.url", m_Server.baseUrl());
    }

    @After
    public void stopServer() {
        // Only tests that called serverIssuing have a server to stop.
        if (m_Server != null) m_Server.stop();
    }

    private static boolean voucherDialogOnTop(MainActivity activity) {
        Router router = (Router) field(activity, "m_Router");
        // The last backstack entry is the top one; an empty backstack would throw here.
        return router.getBackstack().get(router.getBackstackSize() - 1).controller() instanceof ProcessVoucherDialogController;
    }

    private static String queuedVoucher(MainActivity activity) {
        // Gives null when no code is queued.
        return SharedData.instance().getVoucherCodeForProcess(activity.getPreferences(Context.MODE_PRIVATE));
    }

    /**
     * The voucher row of the picker opens the dialog for typing a code.
     */
    private static MainActivity openVoucherDialog() {
        MainActivity activity = launchReady();
        // The bottom language panel opens the picker, whose voucher row then opens the dialog.
        activity.findViewById(R.id.btn_bottom_language_panel).performClick();
        idleFor(1000);
        activity.findViewById(R.id.langItemActivateVoucherPanel).performClick();
        idleFor(1000);
        return activity;
    }

    private static void enterAndCheck(MainActivity activity, String typed) {
        ((EditText) activity.findViewById(R.id.voucher_code_enter)).setText(typed);
        // Idling between typing and pressing check lets work posted by the text change run first.
        idle();
        activity.findViewById(R.id.check_btn).performClick();
        idle();
    }

    @Test
    public void typingFormatsTheCodeAndAWrongLengthIsRefused() {
        MainActivity activity = openVoucherDialog();
        EditText entry = activity.findViewById(R.id.voucher_code_enter);
        assertEquals(activity.getString(R.string.process_voucher_enter_code), text(activity, R.id.voucher_code_title));

        // Twelve letters and digits become CODE, while input containing '!' leaves the field
        // empty.
        entry.setText("abcd1234efgh");
        idle();
        assertEquals("ABCD-1234-EFGH", entry.getText().toString());
        entry.setText("ab!c");
        idle();
        assertEquals("", entry.getText().toString());

        // Six characters is the wrong length, so the check shows the invalid-code error.
        enterAndCheck(activity, "abcd12");
        assertEquals(activity.getString(R.string.process_voucher_error_enter_invalid_code), shownError(activity));
    }

    @Test
    public void validCodeIsAppliedForTheUserWhoSignsInAndUnlocksAllLanguages() throws Exception {
        serverIssuing(CODE);
        MainActivity activity = openVoucherDialog();

        enterAndCheck(activity, "abcd1234efgh");
        // A valid check shows the formatted code and the 12-month subscription title.
        assertEquals(CODE, text(activity, R.id.voucher_code));
        assertEquals(activity.getString(R.string.process_voucher_12_month_subs_title), text(activity, R.id.voucher_code_title));
        activity.findViewById(R.id.apply_btn).performClick();
        answerSignIn(activity, Activity.RESULT_OK, GoogleSignInScreenStandIn.signedIn(EMAIL));

        // The done panel may not exist yet, so it is null-checked before isShown.
        idleUntil(() -> activity.findViewById(R.id.voucher_code_done_panel) != null
                && activity.findViewById(R.id.voucher_code_done_panel).isShown());
        idleUntil(() -> !voucherDialogOnTop(activity));
        assertTrue(SharedData.instance().hasAllLanguages());
        assertTrue(SharedData.instance().isLanguageAvailable("de-DE"));
        // Once the code is applied, it is no longer queued.
        assertNull(queuedVoucher(activity));
    }

    @Test
    public void unknownCodeShowsTheServerMessageAndIsDropped() throws Exception {
        serverIssuing();
        MainActivity activity = openVoucherDialog();
        signIn(activity);

        enterAndCheck(activity, "abcd1234efgh");
        activity.findViewById(R.id.apply_btn).performClick();
        // The flag is set as soon as apply is pressed, and the server's answer clears it.
        assertTrue(SharedData.instance().m_ActivatingVoucher);

        idleUntil(() -> ("The voucher code " + CODE + " does not exist.").equals(shownError(activity)));
        assertNull(queuedVoucher(activity));
        assertFalse(SharedData.instance().m_ActivatingVoucher);
    }

    @Test
    public void withoutConnectionTheCodeIsKeptForTheNextStart() throws Exception {
        // No server is expected on this local port, so the request fails with the internet-problem
        // message and the code stays queued.
        System.setProperty("app.api.base.url", "http://127.0.0.1:9/api/internal/v1/");
        MainActivity activity = openVoucherDialog();
        signIn(activity);

        enterAndCheck(activity, "abcd1234efgh");
        activity.findViewById(R.id.apply_btn).performClick();

        idleUntil(() -> activity.getString(R.string.http_problem_internet).equals(shownError(activity)));
        assertEquals(CODE, queuedVoucher(activity));
    }

    @Test
    public void queuedCodeOpensItsDialogAtStartAndCancelDropsIt() throws Exception {
        MainActivity first = launchReady();
        // The code is queued in preferences before freshApp, so the next launch finds it and opens
        // its dialog on top.
        SharedData.instance().addVoucherCodeForProcessing(CODE, first.getPreferences(Context.MODE_PRIVATE));
        freshApp();

        MainActivity activity = launchReady();
        assertTrue(voucherDialogOnTop(activity));
        assertEquals(CODE, text(activity, R.id.voucher_code));

        activity.findViewById(R.id.cancel_apply_btn).performClick();
        idleFor(1000);

        assertNull(queuedVoucher(activity));
        assertTrue(!voucherDialogOnTop(activity));
    }

    /**
     * Android opens the app with a Branch link as the browser hands it on. Branch starts its
     * session once its wait for the Play Store's install referrer is over, so the clock runs.
     */
    private static ActivityController<MainActivity> openLink(String clickId, Predicate<MainActivity> until) throws InterruptedException {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("voicetovoicemnt://open?link_click_id=" + clickId))
                .putExtra("branch_data", "{}");
        // The Branch link arrives in the launch intent with the scheme and click id above and an
        // empty "branch_data" JSON extra.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, link).setup();
        // Tries up to 100 rounds of 100 ms idling plus a 20 ms sleep; the assert afterwards fails
        // the test instead of letting it go on after a timeout.
        for (int i = 0; i < 100 && !until.test(controller.get()); i++) {
            idleFor(100);
            Thread.sleep(20);
        }
        assertTrue(until.test(controller.get()));
        return controller;
    }

    @Test
    public void branchLinkWithAVoucherOpensItsDialogAndAnUnknownLinkQueuesNothing() throws Exception {
        ActivityController<MainActivity> unknown = openLink("000000000000000000",
                started -> Branch.getInstance().getLatestReferringParams().has("+clicked_branch_link"));
        assertNull(queuedVoucher(unknown.get()));
        assertFalse(voucherDialogOnTop(unknown.get()));
        // The first activity is destroyed before the second link opens a new one.
        unknown.pause().stop().destroy();
        idle();

        JsonObject data = new JsonObject();
        data.addProperty("voucher_code", "abcd1234efgh");
        MainActivity activity = openLink(StartApp.branchServer().issueLink(data), VoucherTest::voucherDialogOnTop).get();
        assertEquals(CODE, text(activity, R.id.voucher_code));
    }
}
