/*
 * Shows the saved conversations in a list, loads them from the local database off the main thread,
 * and opens a detail screen for a tapped row. onViewBound creates the adapter the first time only
 * and starts the first load. onAttach and onDetach connect and disconnect the adapter's
 * RecyclerView and listener, and onDetach also cancels any pending load. A left swipe asks for
 * confirmation before a row is deleted locally and through FirebaseUtils, and refreshView reloads
 * the whole list.
 */
package com.eltatro.conversation.controllers;

import android.content.res.Resources;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.BindView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bluelinelabs.conductor.RouterTransaction;
import com.bluelinelabs.conductor.changehandler.FadeChangeHandler;
import com.bluelinelabs.conductor.changehandler.TransitionChangeHandlerCompat;
import com.bluelinelabs.conductor.rxlifecycle2.ControllerEvent;
import com.eltatro.conversation.adapters.ConversationsAdapter;
import com.eltatro.conversation.changehandlers.SharedElementDelayingChangeHandler;
import com.eltatro.conversation.controllers.base.BaseController;
import com.eltatro.conversation.dababase.SpeechDatabaseHelper;
import com.eltatro.conversation.models.Conversation;
import com.eltatro.conversation.utils.FirebaseAnalyticsUtils;
import com.eltatro.conversation.utils.FirebaseUtils;
import com.eltatro.conversation.utils.SharedData;
import com.eltatro.conversation.widgets.SwipeToDeleteCallback;
import com.eltatro.conversation.widgets.TitleBar;
import com.eltatro.v2vtranslate.R;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

public class ConversationHistoryController extends BaseController implements ConversationsAdapter.Callbacks {

    @BindView(R.id.historyRecyclerView)
    RecyclerView m_RecyclerView;

    @BindView(R.id.noContentPanel)
    View m_NoContentPanel;

    /**
     * Kept across view rebinds because the controller outlives its view, so a non-null adapter
     * means the items are already loaded or loading.
     */
    private ConversationsAdapter m_Adapter;

    /**
     * Handle to the current database load; it is disposed before a new load starts and again on
     * detach.
     */
    private Disposable m_LoadDataDisposable;

    @Override
    protected View inflateView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.conversation_history, container, false);
    }

    @Override
    protected void onViewBound(View view) {
        super.onViewBound(view);

        boolean needLoad = false;

        // Only the first binding starts a load; later bindings reuse the items the adapter already
        // holds.
        if (m_Adapter == null) {
            //need initial load
            m_Adapter = new ConversationsAdapter();
            m_Adapter.setHasStableIds(true);
            needLoad = true;
        }

        // Drag flags are 0 and the swipe flag is LEFT only, so rows can be swiped left but never
        // dragged.
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(new SwipeToDeleteCallback(0, ItemTouchHelper.LEFT, view.getContext()) {
            @Override
            public boolean onMove(RecyclerView recyclerView,
                                  RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                // Returning false turns down every move, which fits the drag flags being 0.
                return false;
            }

            // Called when a user swipes a ViewHolder
            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int swipeDir) {
                // The position is read when the swipe ends and handed to the confirmation step,
                // which resolves it to a conversation.
                int swipedPosition = viewHolder.getAdapterPosition();
                removeConversationOnPosition(swipedPosition);
            }
        });

        m_RecyclerView.setHasFixedSize(false);
        m_RecyclerView.setClickable(true);
        m_RecyclerView.setLayoutManager(new LinearLayoutManager(view.getContext(), LinearLayoutManager.VERTICAL, false));
        m_RecyclerView.setAdapter(m_Adapter);

        // Attached after the adapter is set so swipes act on the list just configured.
        itemTouchHelper.attachToRecyclerView(m_RecyclerView);

        // Loading after setAdapter means the result goes into the adapter the RecyclerView is
        // showing.
        if (needLoad) {
            loadData();
        }
    }

    private void removeConversationOnPosition(final int position) {

        // If the adapter returns no item for the position, no dialog is shown.
        final Conversation conversation = m_Adapter.getItem(position);

        if (conversation != null) {
            // Delete only runs from the positive button; cancelling with back or an outside touch
            // calls notifyItemChanged so the swiped-away row is drawn back in place.
            new MaterialDialog.Builder(getActivity())
                    .title(R.string.confirm_delete_title)
                    .content(R.string.confirm_delete_conversation_message)
                    .positiveText(R.string.delete_btn)
                    .negativeText(R.string.cancel_btn)
                    .onPositive((dialog, which) -> removeConversation(conversation, position))
                    .cancelable(true)
                    .cancelListener(dialog -> m_Adapter.notifyItemChanged(position))
                    .build()
                    .show();
        }

    }

    private void removeConversation(Conversation conversation, int position) {
        // The local delete comes first; the shared id, the remote copy and the list row change
        // only when it reports success.
        boolean deleted = SpeechDatabaseHelper.getInstance(getActivity()).removeConversation(conversation);
        if (deleted) {
            // Clears the shared current conversation id when it is the one being deleted, so it no
            // longer points at a removed conversation.
            if (SharedData.instance().m_ConversationId != null &&
                    SharedData.instance().m_ConversationId.equals(conversation.firebaseId)) {
                SharedData.instance().m_ConversationId = null;
            }
            FirebaseUtils.instance().removeConversation(conversation);
            m_Adapter.removeItem(position);
        } else {
            // A failed delete rebinds the row so it returns to view after the swipe.
            m_Adapter.notifyItemChanged(position);
        }
    }

    private void loadData() {
        // Disposing an earlier load stops two results from reaching the adapter in the wrong
        // order.
        if (m_LoadDataDisposable != null && !m_LoadDataDisposable.isDisposed()) {
            m_LoadDataDisposable.dispose();
        }

        // just(0) is only a trigger; map reads the database on a computation thread and the list
        // comes back on the main thread, and both bindUntilEvent(DETACH) calls end the chain when
        // the view detaches.
        m_LoadDataDisposable = Observable.just(0)
                .compose(bindUntilEvent(ControllerEvent.DETACH))
                .map(ignored -> {
                    //get conversations list from DB
                    List<Conversation> speechItemList = SpeechDatabaseHelper.getInstance(getActivity()).getConversations();
                    // A null list becomes an error that goes to printStackTrace, so the adapter
                    // and empty panel stay as they were.
                    if (speechItemList == null) {
                        throw new IllegalStateException();
                    }
                    return speechItemList;
                })
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .compose(bindUntilEvent(ControllerEvent.DETACH))
                .subscribe(list -> {
                    // The map step never passes null, so an empty list is what shows the
                    // no-content panel; any other list hides it.
                    if (list != null && list.size() == 0) {
                        m_NoContentPanel.setVisibility(View.VISIBLE);
                    } else {
                        m_NoContentPanel.setVisibility(View.GONE);
                    }
                    m_Adapter.setConversationItems(list, 25);
                }, Throwable::printStackTrace);
    }

    @Override
    protected void onAttach(View view) {
        super.onAttach(view);

        // Connected on each attach and cleared in onDetach, so the adapter holds no reference to a
        // detached view.
        if (m_Adapter != null) {
            m_Adapter.setRecyclerView(m_RecyclerView);
            m_Adapter.setListener(this);
        }

    }

    @Override
    protected void onDetach(View view) {

        if (m_Adapter != null) {
            m_Adapter.setRecyclerView(null);
            m_Adapter.setListener(null);
        }

        // Disposing here as well as through bindUntilEvent ensures no result arrives once the view
        // is gone.
        if (m_LoadDataDisposable != null && !m_LoadDataDisposable.isDisposed()) {
            m_LoadDataDisposable.dispose();
        }
        m_LoadDataDisposable = null;

        // Own cleanup runs before the base class handles detach.
        super.onDetach(view);
    }

    @Override
    protected String getScreenName() {
        return "ConversationsHistory";
    }

    @Override
    protected String getTitle() {
        Resources res = getResources();
        // getResources can be null when the controller has no activity, and then the title is
        // empty.
        return res != null ? res.getString(R.string.history_panel_title) : "";
    }

    @Override
    protected void setTitleBar(TitleBar titleBar) {
        titleBar.backIcon(true);
        // The sync icon shows only while the user is not signed in; otherwise the icon is cleared.
        if (!FirebaseUtils.instance().isUserAuth()) {
            titleBar.setIcon(com.eltatro.conversation.R.drawable.ic_sync, true);
        } else {
            titleBar.setIcon(null);
        }
    }

    // Callbacks
    @Override
    public void onClickItem(Conversation conversation, int position) {
        // Transition names are built from the row position; the icon and title names match those
        // ConversationListController sets for the same position, which is what pairs the shared
        // elements.
        List<String> sharedElementList = new ArrayList<>();
        sharedElementList.add(getResources().getString(R.string.transition_tag_icon_from_indexed, position));
        sharedElementList.add(getResources().getString(R.string.transition_tag_icon_to_indexed, position));
        sharedElementList.add(getResources().getString(R.string.transition_tag_text_conversation_indexed, position));
        sharedElementList.add(getResources().getString(R.string.transition_tag_title_indexed, position));

        FirebaseAnalyticsUtils.instance(getApplicationContext()).conversationOpened(conversation.firebaseId);

        // The same shared-element handler with a fade fallback is used for both push and pop, so
        // the animation reverses on back.
        getRouter().pushController(RouterTransaction.with(new ConversationListController(conversation, position))
                .pushChangeHandler(new TransitionChangeHandlerCompat(new SharedElementDelayingChangeHandler(sharedElementList), new FadeChangeHandler()))
                .popChangeHandler(new TransitionChangeHandlerCompat(new SharedElementDelayingChangeHandler(sharedElementList), new FadeChangeHandler())));

    }

    @Override
    public void onLastItemReached(Conversation lastItem) {
    }

    @Override
    public void refreshView() {
        // Reloads from the database before the base class refresh runs.
        loadData();

        super.refreshView();
    }
}
