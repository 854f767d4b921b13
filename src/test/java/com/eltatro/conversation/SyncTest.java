/*
 * Tests syncing history with a Google-signed-in account by driving MainActivity through the title
 * bar icon and a sign-in answer. Each test then checks both the local SpeechDatabaseHelper store
 * and the Firebase tree "conversations/<uid>", which accountConversations reads by idling until
 * its one-shot listener has run. Other tests cover a translation written straight to the account,
 * a sync with no network, a cancelled sign-in, and a "userdata" change made while the activity is
 * stopped, which reaches SharedData only after the activity starts again. Every test runs on a
 * 1000dp-high screen.
 */
package com.eltatro.conversation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.ConnectivityManager;

import com.eltatro.conversation.dababase.SpeechDatabaseHelper;
import com.eltatro.conversation.models.Conversation;
import com.eltatro.conversation.models.FirebaseConversation;
import com.eltatro.conversation.models.FirebaseConversationItem;
import com.eltatro.conversation.utils.SharedData;
import com.eltatro.conversation.widgets.TitleBarIcon;
import com.eltatro.v2vtranslate.R;
import com.google.android.gms.auth.api.signin.GoogleSignInScreenStandIn;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.GenericTypeIndicator;
import com.google.firebase.database.ValueEventListener;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

@Config(qualifiers = "h1000dp")
public class SyncTest extends AppTestCase {

    /**
     * Reads the account's conversations once. The read relies on the listener having fired during
     * idle(); the AtomicReference carries the value out of the anonymous listener.
     */
    static Map<String, FirebaseConversation> accountConversations(String uid) {
        AtomicReference<Map<String, FirebaseConversation>> conversations = new AtomicReference<>();
        FirebaseDatabase.getInstance().getReference("conversations").child(uid).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                // The anonymous GenericTypeIndicator subclass keeps the Map<String,
                // FirebaseConversation> type at runtime, so each child key maps to one
                // FirebaseConversation.
                conversations.set(snapshot.getValue(new GenericTypeIndicator<Map<String, FirebaseConversation>>() {}));
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        idle();
        // A missing value, a cancelled read (onCancelled sets nothing) or a listener that has not
        // fired all give an empty map, so callers can call size() or get() without a null check.
        return conversations.get() == null ? Collections.emptyMap() : conversations.get();
    }

    @Test
    public void syncSignsInMergesAccountAndLocalConversationsBothWays() throws Exception {
        // Sets up the times: the local conversation is dated start plus one hour, the tablet's is
        // dated start, and its item is dated start plus 1000 ms. The row assertions below expect
        // the newer local row first.
        long start = System.currentTimeMillis() - 3 * HistoryTest.HOUR;
        Conversation local = HistoryTest.store(new Date(start + HistoryTest.HOUR), "hello", "привіт", "hello", "привіт");
        MainActivity activity = HistoryTest.openHistory();

        // The first sync goes to a new account, which has no conversations yet.
        activity.findViewById(R.id.titleBarIcon).performClick();
        // Answering OK with EMAIL should make FirebaseAuth's user the uid that uidFor derives from
        // the same address.
        answerSignIn(activity, Activity.RESULT_OK, GoogleSignInScreenStandIn.signedIn(EMAIL));
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        assertEquals(uidFor(EMAIL), uid);
        SpeechDatabaseHelper database = SpeechDatabaseHelper.getInstance(activity);
        // The push is finished once nothing is left marked unsynced; only then is the account
        // read.
        idleUntil(() -> database.getUnsyncConversations().isEmpty() && database.getUnsyncConversationItems().isEmpty());
        // The local conversation is stored in the account under its firebaseId key, with its one
        // item.
        FirebaseConversation pushed = accountConversations(uid).get(local.firebaseId);
        assertEquals("hello", pushed.firstText);
        assertEquals(1, pushed.items.size());
        // A null animation means the sync spinner has stopped.
        assertNull(((TitleBarIcon) activity.findViewById(R.id.titleBarIcon)).getAnimation());

        // Another device adds a conversation to the account; the next sync merges it.
        FirebaseConversationItem item = new FirebaseConversationItem("item1", "uk-UA", "en-GB", "де вокзал", "where station", start + 1000);
        // Writes straight to the database under the key "fromTablet", as another device would,
        // bypassing the app.
        FirebaseDatabase.getInstance().getReference("conversations").child(uid).child("fromTablet").setValue(
                new FirebaseConversation("fromTablet", Arrays.asList("uk-UA", "en-GB"), "де вокзал", "where station", "uk-UA", "en-GB",
                        start, start, Collections.singletonMap("item1", item)));
        activity.findViewById(R.id.titleBarIcon).performClick();
        idleUntil(() -> HistoryTest.list(activity).getChildCount() == 2);
        assertEquals("hello", HistoryTest.rowText(activity, 0));
        assertEquals("де вокзал", HistoryTest.rowText(activity, 1));

        // A later sync reads back what was pushed.
        database.removeConversation(local);
        activity.findViewById(R.id.titleBarIcon).performClick();
        idleUntil(() -> database.getConversations().size() == 2);
        // Each account conversation has exactly one item, so whichever row comes first must reload
        // with one history item.
        assertEquals(1, database.getConversation(database.getConversations().get(0).id).historyItems.size());
    }

    @Test
    public void translationOfSignedInUserIsWrittenToTheAccount() throws Exception {
        MainActivity activity = HistoryTest.openHistory();
        activity.findViewById(R.id.titleBarIcon).performClick();
        answerSignIn(activity, Activity.RESULT_OK, GoogleSignInScreenStandIn.signedIn(EMAIL));
        activity.onBackPressed();
        idleFor(1000);

        pressAndRelease(activity, R.id.bottom_view);
        recognize("hello");
        String uid = uidFor(EMAIL);
        // Items are required too, so the wait does not end on a conversation read without them.
        idleUntil(() -> accountConversations(uid).size() == 1 && accountConversations(uid).values().iterator().next().items != null);

        FirebaseConversation written = accountConversations(uid).values().iterator().next();
        assertEquals("hello", written.firstText);
        assertEquals("привіт", written.items.values().iterator().next().translatedText);
        // Writing straight to the account leaves nothing unsynced locally.
        assertTrue(SpeechDatabaseHelper.getInstance(activity).getUnsyncConversations().isEmpty());
    }

    @Test
    public void withoutNetworkSyncShowsMissingInternet() throws Exception {
        MainActivity activity = HistoryTest.openHistory();
        // A null active network is how the shadow reports that there is no connection.
        shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);

        activity.findViewById(R.id.titleBarIcon).performClick();
        idle();

        assertEquals("No internet connection.", shownError(activity));
        // No sign-in screen was started.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void failedSignInShowsErrorAndStopsTheSpinner() throws Exception {
        MainActivity activity = HistoryTest.openHistory();

        activity.findViewById(R.id.titleBarIcon).performClick();
        // The click starts the icon's spinner before any sign-in answer arrives.
        assertTrue(((TitleBarIcon) activity.findViewById(R.id.titleBarIcon)).getAnimation() != null);
        answerSignIn(activity, Activity.RESULT_CANCELED, GoogleSignInScreenStandIn.failed(CommonStatusCodes.CANCELED));

        assertEquals(activity.getString(R.string.error_google_login), shownError(activity));
        assertNull(((TitleBarIcon) activity.findViewById(R.id.titleBarIcon)).getAnimation());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
    }

    @Test
    public void userDataIsFollowedWhileTheAppRunsAndReadAfreshOnStart() throws Exception {
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        idleUntil(() -> !SharedData.instance().m_SubscriptionDetails.isEmpty());
        signIn(app.get());
        app.pause().stop();

        Map<String, Object> grant = new HashMap<>();
        grant.put("allLanguages", true);
        grant.put("subscriptionFrom", System.currentTimeMillis());
        // updateChildren merges just these two keys under userdata/<uid>/data; the null completion
        // listener means nothing is called back.
        FirebaseDatabase.getInstance().getReference("userdata").child(uidFor(EMAIL)).child("data").updateChildren(grant, null);
        idle();
        // The activity is stopped here, so the change has not reached SharedData.
        assertFalse(SharedData.instance().hasAllLanguages());

        app.start().resume();
        idle();
        assertTrue(SharedData.instance().hasAllLanguages());
    }
}
