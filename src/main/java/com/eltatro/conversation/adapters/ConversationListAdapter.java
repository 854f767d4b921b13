/*
 * Shows the history of one conversation in a RecyclerView, one row per history item with its
 * original and translated text and a left or right indicator that depends on the item's source
 * language. The list comes from setConversation or setHistoryItems, which swap in the new list and
 * refresh every row. Clicks are reported only once both setRecyclerView and setListener have been
 * called, because onClick finds the clicked row's position through the attached RecyclerView and
 * passes the matching item to the Callbacks listener. On API 21 and up, the first row's
 * original-text view gets a shared-element transition name built from the index given to the
 * constructor.
 */
package com.eltatro.conversation.adapters;

import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.eltatro.conversation.models.Conversation;
import com.eltatro.conversation.models.HistoryItem;
import com.eltatro.v2vtranslate.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ConversationListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements
		View.OnClickListener {

	/**
	 * Wraps a view without binding any data; the listener argument is not attached to anything.
	 */
	public static class EmptyViewHolder extends RecyclerView.ViewHolder {

		public EmptyViewHolder(View view, View.OnClickListener listener) {
			super(view);
		}

	}

	/**
	 * Caches the row's child views so binding does not search the layout again, and makes the
	 * whole row report clicks to the adapter.
	 */
	private final class HistoryItemHolder extends RecyclerView.ViewHolder {

		public final View leftIndicator;
		public final View rightIndicator;
		public final TextView textFrom;
		public final TextView textTo;
		/**
		 * The two dummy views receive the same strings as textFrom and textTo on every bind.
		 */
		public final TextView textFromDummy;
		public final TextView textToDummy;

		public HistoryItemHolder(View view, View.OnClickListener listener) {
			super(view);

			leftIndicator = view.findViewById(R.id.leftIndicator);
			rightIndicator = view.findViewById(R.id.rightIndicator);
			textFrom = (TextView) view.findViewById(R.id.textFrom);
			textTo = (TextView) view.findViewById(R.id.textTo);
			textFromDummy = (TextView) view.findViewById(R.id.textFromDummy);
			textToDummy = (TextView) view.findViewById(R.id.textToDummy);

			view.setOnClickListener(listener);
		}

	}

	/**
	 * onLastItemReached gets the last item in the list, or null when the list is empty;
	 * onClickItem gets the clicked item.
	 */
	public interface Callbacks {

		void onLastItemReached(HistoryItem last_item);

		void onClickItem(HistoryItem item);

	}

	/**
	 * Formatted into the transition name of row 0's text, using the same string resource
	 * ConversationsAdapter formats with a row position, so both views carry the same name when the
	 * two indexes are equal.
	 */
	private final int m_MasterPosition;

	/**
	 * After setHistoryItems this is the caller's own list, not a copy, so reset clears that list
	 * too.
	 */
	private List<HistoryItem> items = new ArrayList<>();
	private boolean m_MoreData = true;

	private Conversation m_Conversation;

	private RecyclerView m_RecyclerView;

	private Callbacks m_Listener;

	private final SimpleDateFormat m_Sdf = new SimpleDateFormat("MM.dd.yyyy hh:mmaa", Locale.getDefault());

	public ConversationListAdapter(int master_position) {
		m_MasterPosition = master_position;
	}

	public void setRecyclerView(RecyclerView recyclerView) {
		m_RecyclerView = recyclerView;
	}

	public void setListener(Callbacks listener) {
		m_Listener = listener;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// Type 1 inflates a conversation row, type 2 builds a one-pixel placeholder, and any other
		// type goes to the default branch.
		switch (viewType) {
			case 0: {
			}
			default: {
				// empty view
				return new EmptyViewHolder(null, this);
			}
			case 1: {
				View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_conversation_list, parent,
						false);
				return new HistoryItemHolder(view, this);
			}
			case 2: {
				// last item 'dummy' holder
				View view = new View(parent.getContext());
				view.setLayoutParams(new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
				return new EmptyViewHolder(view, this);
			}
		}
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

		final int view_type = getItemViewType(position);

		// A placeholder row binds no data; instead it reports the last real item to the listener,
		// which is how reaching the end of the list is signalled.
		if (view_type == 2) {
			if (m_Listener != null) {
				HistoryItem model = null;
				if (!items.isEmpty()) {
					model = items.get(items.size() - 1);
				}
				m_Listener.onLastItemReached(model);
			}
			return;
		}

		if (position < 0 || position >= items.size()) {
			return;
		}

		if (holder instanceof HistoryItemHolder) {
			HistoryItemHolder last_holder = (HistoryItemHolder) holder;
			HistoryItem model = items.get(position);
			bindHistoryItemViewHolder(last_holder, model, position);
		}
	}

	/**
	 * No change notification is sent here, so rows already on screen stay until something notifies
	 * the adapter.
	 */
	public void reset() {
		items.clear();
		m_MoreData = true;
	}

	/**
	 * Needs m_Conversation to be set with at least one language item. textFrom always ends up in
	 * the conversation's first language: with languages [en, es] and an item whose langFrom is es,
	 * textFrom shows translatedText, textTo shows text, and the right indicator is visible.
	 */
	private void bindHistoryItemViewHolder(HistoryItemHolder holder, HistoryItem model, int position) {

		String text_from = model.text;
		String text_to = model.translatedText;
		// Determine the direction of the text
		if (m_Conversation.languageItems.get(0).longCode.equals(model.langFrom.longCode)) {
			holder.leftIndicator.setVisibility(View.VISIBLE);
			holder.rightIndicator.setVisibility(View.INVISIBLE);
		} else {
			text_from = model.translatedText;
			text_to = model.text;
			holder.leftIndicator.setVisibility(View.INVISIBLE);
			holder.rightIndicator.setVisibility(View.VISIBLE);
		}

		// Assign the text
		holder.textFrom.setText(text_from);
		holder.textTo.setText(text_to);
		holder.textFromDummy.setText(text_from);
		holder.textToDummy.setText(text_to);

		// Set transitions
		if (position == 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

			// Determine the direction of the text
			if (!m_Conversation.languageItems.get(0).longCode.equals(model.langFrom.longCode)) {
				// Only row 0 gets a name, placed on whichever view shows model.text: textTo when
				// the order was swapped, otherwise textFrom.
				holder.textTo.setTransitionName(holder.textTo.getContext().getResources()
						.getString(R.string.transition_tag_text_conversation_indexed, m_MasterPosition));
			} else {
				holder.textFrom.setTransitionName(holder.textFrom.getContext().getResources()
						.getString(R.string.transition_tag_text_conversation_indexed, m_MasterPosition));
			}
		}
	}

	@Override
	public long getItemId(int position) {
		// Returns -2 for a placeholder row, -3 for a position outside the list, and otherwise the
		// history item's own id.
		final int view_type = getItemViewType(position);

		if (view_type == 2) {
			return -2;
		}

		if (position < 0 || position >= items.size()) {
			return -3;
		}

		return items.get(position).id;
	}

	@Override
	public int getItemCount() {
		// Counts only the real items; no extra placeholder row is added.
		return items.size();
	}

	@Override
	public int getItemViewType(int position) {
		// every position is a history item
		return 1;
	}

	/**
	 * A null conversation empties the list. Set a conversation before rows bind, because binding
	 * reads m_Conversation.languageItems.
	 */
	public void setConversation(Conversation conversation) {
		m_Conversation = conversation;
		if (m_Conversation == null) {
			setHistoryItems(null);
		} else {
			setHistoryItems(m_Conversation.historyItems);
		}
	}

	/**
	 * A null list is replaced with a new empty one. Any other list is kept by reference, so later
	 * changes to it show only after another notify.
	 */
	public void setHistoryItems(List<HistoryItem> items) {
		if (items == null) {
			this.items = new ArrayList<>();
		} else {
			this.items = items;
		}
		notifyDataSetChanged();
	}

	@Override
	public void onClick(View v) {
		if (m_RecyclerView == null || m_Listener == null) {
			// Ignore - no RecyclerView or listener attached
			return;
		}

		// Determine position of the clicked item by asking the RecyclerView for the layout position of the clicked view
		final int position = m_RecyclerView.getChildLayoutPosition(v);
		if (position == RecyclerView.NO_POSITION) {
			// The View is not part of the layout
			return;
		}

		// Check if an out-of-bounds element is being referenced
		if (position < 0 || position >= items.size()) {
			return;
		}

		// Find the HistoryItem that was clicked and use it to invoke the callback
		m_Listener.onClickItem(items.get(position));
	}

}
