/*
 * Shows one stored conversation's exchanges under a header with two language flags and its start
 * date. The constructor packs the conversation id, both language codes, start time and list
 * position into a Bundle so the controller can be rebuilt from saved state. Each attach fills the
 * header, sets shared-element names that match the history row at that position, reconnects the
 * adapter and reloads the conversation from the database off the main thread. A conversation with
 * no history items gets one built from its first exchange before it reaches the adapter, and
 * onDetach disconnects the adapter and cancels the load.
 */
package com.eltatro.conversation.controllers;

import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;

import com.bluelinelabs.conductor.rxlifecycle2.ControllerEvent;
import com.eltatro.conversation.adapters.ConversationListAdapter;
import com.eltatro.conversation.controllers.base.BaseController;
import com.eltatro.conversation.dababase.SpeechDatabaseHelper;
import com.eltatro.conversation.models.Conversation;
import com.eltatro.conversation.models.HistoryItem;
import com.eltatro.conversation.models.LanguageItem;
import com.eltatro.conversation.utils.BundleBuilder;
import com.eltatro.conversation.utils.FirebaseRemoteConfigUtils;
import com.eltatro.conversation.widgets.TitleBar;
import com.eltatro.v2vtranslate.R;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

public class ConversationListController extends BaseController implements ConversationListAdapter.Callbacks {

    /**
     * Restored from the Bundle; m_LanguageItems stays null when the Bundle was null, and onAttach
     * checks that before using the header fields.
     */
    private long m_ConversationId;
    private Date m_ConversationTime;
    private List<LanguageItem> m_LanguageItems;
    private int m_Position;

    @BindView(R.id.historyRecyclerView)
    RecyclerView m_RecyclerView;

    @BindView(R.id.title)
    TextView m_Title;

    @BindView(R.id.titleDummy)
    TextView m_TitleDummy;

    @BindView(R.id.titleTopFlagIcon)
    ImageView m_TopFlag;

    @BindView(R.id.titleBottomFlagIcon)
    ImageView m_BottomFlag;

    private ConversationListAdapter m_Adapter;

    private Disposable m_LoadDataDisposable;

    /**
     * SimpleDateFormat is not thread-safe; here it is used only in onAttach on the main thread,
     * with month.day.year and a 12-hour clock plus AM/PM marker in the default locale.
     */
    private SimpleDateFormat m_TitleSdf = new SimpleDateFormat("MM.dd.yyyy hh:mma", Locale.getDefault());

    public ConversationListController(Conversation conversation, int position) {
        // Needs at least two language items and a non-null startTime, otherwise building the
        // Bundle throws.
        this(new BundleBuilder(new Bundle()).
                putLong("conversationId", conversation.id).
                putString("langCode1", conversation.languageItems.get(0).longCode).
                putString("langCode2", conversation.languageItems.get(1).longCode).
                putLong("datetime", conversation.startTime.getTime()).
                putInt("position", position).build());
    }

    public ConversationListController(Bundle bundle) {
        super(bundle);

        // With a null Bundle every field keeps its default, so position is 0 and the conversation
        // id is 0.
        if (bundle != null) {
            m_ConversationId = bundle.getLong("conversationId");
            m_ConversationTime = new Date(bundle.getLong("datetime"));

            m_LanguageItems = new LinkedList<>();
            // The codes are turned back into language items through FirebaseRemoteConfigUtils in
            // the order first, second.
            m_LanguageItems.add(FirebaseRemoteConfigUtils.instance().getLanguageItem(bundle.getString("langCode1")));
            m_LanguageItems.add(FirebaseRemoteConfigUtils.instance().getLanguageItem(bundle.getString("langCode2")));

            m_Position = bundle.getInt("position");
        }
    }

    @Override
    protected View inflateView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.conversation_list, container, false);
    }

    @Override
    protected void onViewBound(View view) {
        super.onViewBound(view);
    }

    @Override
    protected void onAttach(View view) {
        super.onAttach(view);

        if (m_LanguageItems != null) {
            // An iconId of -1 means no flag, so the image is cleared instead of keeping an old
            // one.
            if (m_LanguageItems.get(0).iconId != -1) {
                m_TopFlag.setImageResource(m_LanguageItems.get(0).iconId);
            } else {
                m_TopFlag.setImageDrawable(null);
            }

            if (m_LanguageItems.get(1).iconId != -1) {
                m_BottomFlag.setImageResource(m_LanguageItems.get(1).iconId);
            } else {
                m_BottomFlag.setImageDrawable(null);
            }

            // Both title views get the same date text.
            m_Title.setText(m_TitleSdf.format(m_ConversationTime));
            m_TitleDummy.setText(m_TitleSdf.format(m_ConversationTime));
        }

        // setTransitionName exists only from Lollipop on; the names must match those built in
        // ConversationHistoryController.onClickItem for the same position.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            m_TopFlag.setTransitionName(getResources().getString(R.string.transition_tag_icon_from_indexed, m_Position));
            m_BottomFlag.setTransitionName(getResources().getString(R.string.transition_tag_icon_to_indexed, m_Position));
            m_Title.setTransitionName(getResources().getString(R.string.transition_tag_title_indexed, m_Position));
        }

        // The adapter is created once and kept across reattaches, but reset and refilled on each
        // attach.
        if (m_Adapter == null) {
            m_Adapter = new ConversationListAdapter(m_Position);
            m_Adapter.setHasStableIds(true);
        }
        m_Adapter.setRecyclerView(m_RecyclerView);
        m_Adapter.setListener(this);

        m_RecyclerView.setHasFixedSize(false);
        m_RecyclerView.setClickable(true);
        m_RecyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        m_RecyclerView.setAdapter(m_Adapter);
        // Scrolls to the top and resets the adapter before the reload so the list starts empty and
        // at the first row.
        m_RecyclerView.scrollToPosition(0);
        m_Adapter.reset();

        // The conversation is reloaded on every attach, not only the first.
        loadData(m_ConversationId);
    }

    private void loadData(final long conversationId) {

        // Disposing an earlier load stops two results from reaching the adapter out of order.
        if (m_LoadDataDisposable != null && !m_LoadDataDisposable.isDisposed()) {
            m_LoadDataDisposable.dispose();
        }


        // The id is read from the database on a computation thread and delivered on the main
        // thread; bindUntilEvent(DETACH) ends the chain when the view detaches.
        m_LoadDataDisposable = Observable.just(conversationId)
                .compose(bindUntilEvent(ControllerEvent.DETACH))
                .map(conversationID -> {
                    //get conversation from DB
                    Conversation conversation = SpeechDatabaseHelper.getInstance(getActivity()).getConversation(conversationID);
                    // A missing conversation becomes an error that goes to printStackTrace, and
                    // the adapter keeps its reset state.
                    if (conversation == null) {
                        throw new IllegalStateException();
                    }
                    return conversation;
                })
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .compose(bindUntilEvent(ControllerEvent.DETACH))
                .subscribe(conversation -> m_Adapter.setConversation(checkAndReturnConversation(conversation)), Throwable::printStackTrace);
    }

    /**
     * Ensures the adapter gets a non-null list with at least one item; a null conversation is
     * passed through as null.
     */
    private Conversation checkAndReturnConversation(Conversation conversation) {
        if (conversation == null) {
            return null;
        }
        // A null history list is replaced by an empty one so the size check below works.
        if (conversation.historyItems == null) {
            conversation.historyItems = new ArrayList<>();
        }

        if (conversation.historyItems.size() == 0) {
            // With no stored items, a single item is made from the conversation's first source and
            // translated text and its start time, with an empty string as the first argument.
            HistoryItem item = new HistoryItem("",
                    conversation.firebaseId,
                    conversation.firstLangFrom,
                    conversation.firstLangTo,
                    conversation.firstText,
                    conversation.firstTranslatedText,
                    conversation.startTime);
            conversation.historyItems.add(item);
        }

        return conversation;
    }

    @Override
    protected void onDetach(View view) {

        if (m_Adapter != null) {
            m_Adapter.setRecyclerView(null);
            m_Adapter.setListener(null);
        }

        if (m_LoadDataDisposable != null && !m_LoadDataDisposable.isDisposed()) {
            m_LoadDataDisposable.dispose();
        }
        m_LoadDataDisposable = null;

        super.onDetach(view);
    }

    @Override
    protected void setTitleBar(TitleBar titleBar) {
        titleBar.setIcon(null);
        titleBar.backIcon(true);
    }

    @Override
    protected String getScreenName() {
        return "ConversationDetail";
    }

    @Override
    protected String getTitle() {
        // Returns only spaces; the date is shown in m_Title instead.
        return "                                                ";
    }

    @Override
    public void onClickItem(HistoryItem item) {
        //not interested
    }

    @Override
    public void onLastItemReached(HistoryItem lastItem) {
    }
}
