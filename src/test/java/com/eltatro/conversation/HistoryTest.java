/*
 * Robolectric tests of the history screens. Conversations are written straight into
 * SpeechDatabaseHelper, the app is launched, the title bar icon opens the list, and rows are read
 * from the RecyclerView. The static helpers store, openHistory, openDetail, list, rowText,
 * swipeLeft and imageRes, plus HOUR, are also used by other tests in this package, such as
 * DeviceTest. The tests cover newest-first ordering, the empty panel, swipe-to-delete with
 * confirmation and account sync, cancelling a delete, and the detail list with each item's
 * direction and back navigation. The h1000dp qualifier gives a tall screen, so the few rows the
 * tests create are laid out as child views that getChildAt can reach.
 */
package com.eltatro.conversation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.DatabaseUtils;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.eltatro.conversation.dababase.SpeechDatabaseHelper;
import com.eltatro.conversation.models.Conversation;
import com.eltatro.conversation.models.HistoryItem;
import com.eltatro.conversation.models.LanguageItem;
import com.eltatro.conversation.utils.FirebaseRemoteConfigUtils;
import com.eltatro.conversation.utils.FirebaseUtils;
import com.eltatro.conversation.utils.SharedData;
import com.eltatro.v2vtranslate.R;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

@Config(qualifiers = "h1000dp")
public class HistoryTest extends AppTestCase {
    /**
     * One hour in milliseconds, used to back-date stored conversations.
     */
    static final long HOUR = 3_600_000L;

    /**
     * Looks up a language by long code in the current remote config. store needs uk-UA and en-GB
     * to be present.
     */
    static LanguageItem language(String longCode) {
        return FirebaseRemoteConfigUtils.instance().getLanguageItem(longCode);
    }

    /**
     * Stores a conversation between the top (Ukrainian) and bottom (English) halves as the app
     * does, with one item for each pair of texts, spoken from the bottom, then the top, in turn.
     */
    static Conversation store(Date start, String... texts) {
        Context context = RuntimeEnvironment.getApplication();
        LanguageItem top = language("uk-UA");
        LanguageItem bottom = language("en-GB");
        SpeechDatabaseHelper database = SpeechDatabaseHelper.getInstance(context);
        // The first two texts belong to the conversation itself, with bottom then top as its
        // languages and start as both of its dates. The returned conversation supplies the
        // firebaseId that the items reference.
        Conversation conversation = database.addConversation(new Conversation(null, Arrays.asList(top, bottom),
                texts[0], texts[1], bottom, top, start, start, null));
        // Further texts are taken in pairs starting at index 2. The call needs at least two texts,
        // and an odd count past the first pair throws on texts[i + 1].
        for (int i = 2; i < texts.length; i += 2) {
            // i % 4 == 2 is true for i = 2, 6, 10 and so on. Items therefore alternate: the first
            // pair is spoken from the bottom, the next from the top, and so on.
            boolean fromBottom = i % 4 == 2;
            // Each item is stamped i seconds after start, so the item at i = 4 gets start + 4000
            // ms. Later pairs therefore sort later.
            database.addHistory(new HistoryItem(null, conversation.firebaseId, fromBottom ? bottom : top, fromBottom ? top : bottom,
                    texts[i], texts[i + 1], new Date(start.getTime() + i * 1000L)), true);
        }
        return conversation;
    }

    /**
     * The history screen, once the conversations are read from the database.
     */
    static MainActivity openHistory() throws InterruptedException {
        MainActivity activity = launchReady();
        activity.findViewById(R.id.titleBarIcon).performClick();
        idleFor(1000);
        // Waits a second for the screen change, then until either rows appear or the empty panel
        // shows. This lets the same helper serve both filled and empty histories.
        idleUntil(() -> list(activity).getChildCount() > 0 || activity.findViewById(R.id.noContentPanel).getVisibility() == View.VISIBLE);
        return activity;
    }

    /**
     * Taps the conversation and waits for its items.
     */
    static RecyclerView openDetail(MainActivity activity, int row) throws InterruptedException {
        // row is a child index, so it only works while that row is laid out.
        list(activity).getChildAt(row).performClick();
        idleFor(1000);
        // Detail rows are told apart from history rows by their textFrom view, so the wait ends
        // only once the list shows items.
        idleUntil(() -> list(activity).getChildCount() > 0 && list(activity).getChildAt(0).findViewById(R.id.textFrom) != null);
        return list(activity);
    }

    static int imageRes(View image) {
        // Returns the resource id that Robolectric's shadow recorded for the drawable, which is
        // how the tests check flag icons.
        return shadowOf(((ImageView) image).getDrawable()).getCreatedFromResId();
    }

    static RecyclerView list(MainActivity activity) {
        // The history list and the detail list share this view id.
        return activity.findViewById(R.id.historyRecyclerView);
    }

    static String rowText(MainActivity activity, int row) {
        // For a history row, this text is the conversation's first text, texts[0] in store.
        return ((TextView) list(activity).getChildAt(row).findViewById(R.id.text)).getText().toString();
    }

    @Test
    public void historyListsConversationsNewestFirst() throws Exception {
        Date earlier = new Date(System.currentTimeMillis() - 2 * HOUR);
        store(earlier, "good morning", "добрий ранок");
        // Stored second but started later, so this conversation must be listed first.
        store(new Date(System.currentTimeMillis() - HOUR), "hello", "привіт");

        MainActivity activity = openHistory();

        assertEquals("History", text(activity, R.id.title));
        assertEquals(2, list(activity).getChildCount());
        assertEquals("hello", rowText(activity, 0));
        assertEquals("good morning", rowText(activity, 1));
        View older = list(activity).getChildAt(1);
        // The older row shows the top language's flag (Ukrainian) as from and the bottom
        // language's flag (UK) as to.
        assertEquals(com.eltatro.conversation.R.drawable.flag_ua, imageRes(older.findViewById(R.id.iconFrom)));
        assertEquals(com.eltatro.conversation.R.drawable.flag_gb, imageRes(older.findViewById(R.id.iconTo)));
        // The expected date is built with the same pattern in the default locale, in 12-hour form
        // with an AM/PM marker.
        assertEquals(new SimpleDateFormat("MM.dd.yyyy hh:mma", Locale.getDefault()).format(earlier),
                ((TextView) older.findViewById(R.id.datetime)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.noContentPanel).getVisibility());
    }

    @Test
    public void withoutConversationsEmptyPanelShows() throws Exception {
        MainActivity activity = openHistory();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.noContentPanel).getVisibility());
    }

    /**
     * Swipes the row left: ItemTouchHelper leaves it moved out of the list and reports the swipe.
     */
    static void swipeLeft(MainActivity activity, int row) {
        RecyclerView list = list(activity);
        // Expects the ItemTouchHelper to be the list's first item decoration.
        ItemTouchHelper helper = (ItemTouchHelper) list.getItemDecorationAt(0);
        // The callback is read by reflection from ItemTouchHelper's private mCallback field,
        // because the helper offers no getter for it.
        ItemTouchHelper.Callback callback = (ItemTouchHelper.Callback) field(helper, "mCallback");
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(row);
        // Moves the row a full width to the left, where a finished swipe gesture would leave it,
        // and then reports the swipe directly.
        holder.itemView.setTranslationX(-list.getWidth());
        callback.onSwiped(holder, ItemTouchHelper.LEFT);
        idle();
    }

    @Test
    public void swipeLeftAsksAndConfirmingDeletesConversationAndItems() throws Exception {
        Conversation kept = store(new Date(System.currentTimeMillis() - 2 * HOUR), "good morning", "добрий ранок");
        // The text pair is repeated so that this conversation also has one history item, whose
        // removal is checked below.
        Conversation deleted = store(new Date(System.currentTimeMillis() - HOUR), "hello", "привіт", "hello", "привіт");
        // Makes the deleted conversation the current one, so the test can check that deleting it
        // clears the current id.
        SharedData.instance().m_ConversationId = deleted.firebaseId;
        MainActivity activity = openHistory();
        signIn(activity);
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        FirebaseUtils.instance().saveConversation(kept, SpeechDatabaseHelper.getInstance(activity));
        FirebaseUtils.instance().saveConversation(deleted, SpeechDatabaseHelper.getInstance(activity));
        // Both conversations must reach the signed-in account before the swipe, so the remote
        // delete is checked against data that was really synced.
        idleUntil(() -> SyncTest.accountConversations(uid).size() == 2);

        // Row 0 is the newer conversation, the one that gets deleted.
        swipeLeft(activity, 0);
        MaterialDialog dialog = shownDialog();
        assertEquals(activity.getString(R.string.confirm_delete_title), dialog.getTitleView().getText().toString());
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        idleFor(1000);

        SpeechDatabaseHelper database = SpeechDatabaseHelper.getInstance(activity);
        assertEquals(1, database.getConversations().size());
        assertEquals(kept.firebaseId, database.getConversations().get(0).firebaseId);
        // No history rows remain for the deleted conversation's id.
        assertEquals(0, DatabaseUtils.queryNumEntries(database.getReadableDatabase(), "history", "conversationId = ?", new String[]{deleted.firebaseId}));
        assertNull(SharedData.instance().m_ConversationId);
        // The account still holds only the kept conversation.
        assertEquals(Collections.singleton(kept.firebaseId), SyncTest.accountConversations(uid).keySet());
        assertEquals(1, list(activity).getChildCount());
        assertEquals("good morning", rowText(activity, 0));
    }

    @Test
    public void cancellingTheDeleteKeepsTheRow() throws Exception {
        store(new Date(System.currentTimeMillis() - HOUR), "hello", "привіт");
        MainActivity activity = openHistory();

        swipeLeft(activity, 0);
        shownDialog().getActionButton(DialogAction.NEGATIVE).performClick();
        idleFor(1000);

        assertEquals(1, SpeechDatabaseHelper.getInstance(activity).getConversations().size());
        View row = list(activity).getChildAt(0);
        // Cancelling returns the row's translation to 0, undoing the full-width offset that
        // swipeLeft applied.
        assertEquals(0f, row.getTranslationX(), 0f);
        assertEquals("hello", rowText(activity, 0));
    }

    @Test
    public void tappingConversationOpensItsItemsOldestFirstWithDirection() throws Exception {
        Date start = new Date(System.currentTimeMillis() - HOUR);
        // Stores the conversation's own pair plus two items: the first item is spoken from the
        // bottom, the second (дякую, thanks) from the top.
        store(start, "good morning", "добрий ранок", "good morning", "добрий ранок", "дякую", "thanks");
        MainActivity activity = openHistory();

        RecyclerView items = openDetail(activity, 0);

        assertEquals(new SimpleDateFormat("MM.dd.yyyy hh:mma", Locale.getDefault()).format(start), text(activity, R.id.titleDummy));
        assertEquals(com.eltatro.conversation.R.drawable.flag_ua, imageRes(activity.findViewById(R.id.titleTopFlagIcon)));
        assertEquals(com.eltatro.conversation.R.drawable.flag_gb, imageRes(activity.findViewById(R.id.titleBottomFlagIcon)));
        // One row for each of the two stored items.
        assertEquals(2, items.getChildCount());
        // From the bottom (English): the top language's text comes first, marked on the right.
        View first = items.getChildAt(0);
        assertEquals("добрий ранок", ((TextView) first.findViewById(R.id.textFrom)).getText().toString());
        assertEquals(View.VISIBLE, first.findViewById(R.id.rightIndicator).getVisibility());
        assertEquals(View.INVISIBLE, first.findViewById(R.id.leftIndicator).getVisibility());
        View second = items.getChildAt(1);
        // The item spoken from the top shows its first text in textFrom and uses the left
        // indicator, mirroring the first row.
        assertEquals("дякую", ((TextView) second.findViewById(R.id.textFrom)).getText().toString());
        assertEquals(View.VISIBLE, second.findViewById(R.id.leftIndicator).getVisibility());

        // The back key pops the detail screen, and the history list is left alone in the frame.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idleFor(1000);
        ViewGroup frame = activity.findViewById(R.id.controller_container);
        // The controller container holds a single child view after the detail screen is popped.
        assertEquals(1, frame.getChildCount());
        assertEquals("good morning", rowText(activity, 0));
    }

    @Test
    public void conversationWithoutItemsShowsItsFirstTexts() throws Exception {
        store(new Date(System.currentTimeMillis() - HOUR), "hello", "привіт");
        MainActivity activity = openHistory();

        RecyclerView items = openDetail(activity, 0);

        assertEquals(1, items.getChildCount());
        // With no items, the single row shows the conversation's own texts: texts[0] (English) as
        // textTo and texts[1] as textFrom.
        assertEquals("hello", ((TextView) items.getChildAt(0).findViewById(R.id.textTo)).getText().toString());
        assertEquals("привіт", ((TextView) items.getChildAt(0).findViewById(R.id.textFrom)).getText().toString());
    }
}
