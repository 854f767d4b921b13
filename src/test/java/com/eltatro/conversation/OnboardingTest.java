/*
 * Drives the three bottom onboarding panels of MainActivity through clicks and a permission
 * result, and checks which panels are visible after each step. A test that grants RECORD_AUDIO on
 * the application shadow before launch goes from the panels straight to the main screen. Without
 * that grant, skipping lands on panel three, which asks for the microphone. assertMainPanelsShown
 * holds the visibility set expected once onboarding has ended. The skip test also checks that this
 * ending lasts through freshApp() and a new launch.
 */
package com.eltatro.conversation;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.view.View;

import com.eltatro.v2vtranslate.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

public class OnboardingTest extends AppTestCase {

    /**
     * findViewById returning null would throw here, so every id passed must be in the activity's
     * layout.
     */
    private static int visibility(MainActivity activity, int id) {
        return activity.findViewById(id).getVisibility();
    }

    /**
     * Onboarding panels are expected INVISIBLE, not GONE. The two no-onboarding panels and the
     * bottom language button panel must be VISIBLE.
     */
    private static void assertMainPanelsShown(MainActivity activity) {
        assertEquals(View.INVISIBLE, visibility(activity, R.id.bottom_onboarding1_panel));
        assertEquals(View.INVISIBLE, visibility(activity, R.id.bottom_onboarding2_panel));
        assertEquals(View.INVISIBLE, visibility(activity, R.id.bottom_onboarding3_panel));
        assertEquals(View.VISIBLE, visibility(activity, R.id.top_no_onboarding_panel));
        assertEquals(View.VISIBLE, visibility(activity, R.id.bottom_no_onboarding_panel));
        assertEquals(View.VISIBLE, visibility(activity, R.id.btn_bottom_language_panel));
    }

    @Test
    public void nextThenChoosingBottomLanguageEndsOnboardingWithFinalHint() {
        // Granted before launch, so choosing a language after panel two leads to the main panels
        // rather than to the microphone panel.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        MainActivity activity = launch();
        assertEquals(View.VISIBLE, visibility(activity, R.id.bottom_onboarding1_panel));
        // On panel one the bottom language button panel is still hidden. Panel two shows it so it
        // can be tapped.
        assertEquals(View.INVISIBLE, visibility(activity, R.id.btn_bottom_language_panel));

        activity.findViewById(R.id.btn_bottom_onboarding1_next).performClick();
        assertEquals(View.INVISIBLE, visibility(activity, R.id.bottom_onboarding1_panel));
        assertEquals(View.VISIBLE, visibility(activity, R.id.bottom_onboarding2_panel));
        assertEquals(View.VISIBLE, visibility(activity, R.id.btn_bottom_language_panel));

        activity.findViewById(R.id.btn_bottom_language_panel).performClick();
        // Gives the picker a second to appear before its list is searched for the row.
        idleFor(1000);
        rowWithText(activity.findViewById(R.id.chooseLangListView), "English - UK").performClick();
        idleFor(1000);

        assertMainPanelsShown(activity);
        assertEquals(activity.getString(R.string.onboarding_final_tap_hint), text(activity, R.id.bottom_translated_text));
    }

    @Test
    public void skipEndsOnboardingAndItStaysOffAfterRestart() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        MainActivity activity = launch();

        activity.findViewById(R.id.btn_bottom_onboarding1_skip).performClick();
        assertMainPanelsShown(activity);

        // The grant is repeated after freshApp(), so the check after relaunch depends only on what
        // the app kept from the skip.
        freshApp();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        assertMainPanelsShown(launch());
    }

    @Test
    public void withoutMicrophonePermissionPanelThreeAsksAndGrantRefreshes() {
        // No grant in this test, so skipping panel one shows panel three in place of the main
        // panels.
        MainActivity activity = launch();
        activity.findViewById(R.id.btn_bottom_onboarding1_skip).performClick();
        assertEquals(View.VISIBLE, visibility(activity, R.id.bottom_onboarding3_panel));
        assertEquals(View.INVISIBLE, visibility(activity, R.id.bottom_no_onboarding_panel));

        activity.findViewById(R.id.btn_bottom_onboarding3_mic).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The request must use code 965, and the result below is replayed with that same code.
        assertEquals(965, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO}, request.requestedPermissions);

        // The shadow grant is set before the callback, so the permission state matches the granted
        // result passed in.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        activity.onRequestPermissionsResult(965, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});

        assertMainPanelsShown(activity);
    }
}
