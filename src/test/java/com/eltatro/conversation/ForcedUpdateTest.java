/*
 * Tests the forced-update gate. A local AppApiServerStandIn reports a minimum app version, and its
 * base URL goes into the app.api.base.url property. Launching while the minimum is 4 leads to a
 * dialog that cannot be cancelled. One test follows the dialog's update and exit buttons; the
 * other lowers the minimum and expects a connectivity broadcast to start a new check that closes
 * the dialog.
 */
package com.eltatro.conversation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.eltatro.api.AppApiServerStandIn;
import com.eltatro.v2vtranslate.R;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class ForcedUpdateTest extends AppTestCase {
    /**
     * Set by launchRefused and stopped after each test.
     */
    private AppApiServerStandIn m_Server;

    @After
    public void stopServer() {
        m_Server.stop();
    }

    /**
     * The app starts while the server allows version 4 and up.
     */
    private MainActivity launchRefused() throws Exception {
        // The tests expect the running build to be below version 4, so the check refuses it.
        m_Server = new AppApiServerStandIn(4);
        System.setProperty("app.api.base.url", m_Server.baseUrl());
        MainActivity activity = launchReady();
        // Drains the looper repeatedly until a dialog exists and is on screen.
        idleUntil(() -> shownDialog() != null && shownDialog().isShowing());
        return activity;
    }

    @Test
    public void refusedVersionBlocksWithUpdateThatOpensTheStoreOrItsWebPageAndExit() throws Exception {
        MainActivity activity = launchRefused();
        MaterialDialog dialog = shownDialog();
        assertEquals(activity.getString(R.string.force_update_text), ((TextView) dialog.getCustomView()).getText().toString());
        // Because the dialog cannot be cancelled, back presses and outside taps cannot dismiss it.
        assertFalse(shadowOf(dialog).isCancelable());

        // No store app is installed; a browser is.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        ComponentName browser = new ComponentName("com.android.browser", "com.android.browser.BrowserActivity");
        // checkActivities(true) makes intents that no activity can handle fail to start. With only
        // this browser registered for https VIEW intents, the update action is expected to fall
        // back to the store's web page.
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(browser);
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("https");
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(browser, web);
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals("https://play.google.com/store/apps/details?id=com.eltatro.v2vtranslate",
                shadowOf(activity).getNextStartedActivity().getDataString());

        // A connectivity change runs the check again. The minimum is still 4, so a new dialog
        // replaces the first one, which is checked by object identity.
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idleUntil(() -> shownDialog() != dialog && shownDialog().isShowing());
        // In this dialog the neutral button is the exit action, and pressing it finishes the
        // activity.
        shownDialog().getActionButton(DialogAction.NEUTRAL).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void allowedVersionDismissesTheDialog() throws Exception {
        MainActivity activity = launchRefused();
        MaterialDialog dialog = shownDialog();

        // Lowering the minimum to 3 lets the running build pass the next check, which the
        // broadcast below starts.
        m_Server.setMinimumVersion(3);
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));

        idleUntil(() -> !dialog.isShowing());
    }
}
