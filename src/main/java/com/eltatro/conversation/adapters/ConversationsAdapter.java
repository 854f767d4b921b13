/*
 * Lists conversations in a RecyclerView. Each row shows the two language icons, the conversation's
 * first text coloured by which language spoke first, and its start time. setConversationItems
 * supplies the list and refreshes every row; removeItem removes a single row with an animation.
 * Clicks are resolved through the RecyclerView passed to setRecyclerView and reach the Callbacks
 * listener with both the conversation and its position. On API 21 and up, each bound row's views
 * get transition names indexed by that row's position.
 */
package com.eltatro.conversation.adapters;

import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.eltatro.conversation.models.Conversation;
import com.eltatro.conversation.models.LanguageItem;
import com.eltatro.v2vtranslate.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ConversationsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener {

	/**
	 * Returns null for an out-of-range position instead of throwing; getItem(-1) and
	 * getItem(items.size()) both give null.
	 */
	public Conversation getItem(int position) {
		if (position < 0 || position >= items.size()) {
			return null;
		}
		return items.get(position);
	}

    public static class EmptyViewHolder extends RecyclerView.ViewHolder {

        public EmptyViewHolder(View view, View.OnClickListener listener) {
            super(view);
        }

    }

    /**
     * Caches the row's views and makes the whole row report clicks. The text view is looked up by
     * an id from com.google.firebase.R, so the row layout must contain a view with that id.
     */
    public class HistoryItemHolder extends RecyclerView.ViewHolder {

        public final ImageView iconFrom;
        public final ImageView iconTo;
        public final TextView datetime;
        public final TextView text;
        public final TextView datetimeDummy;
        public final View background;

        public HistoryItemHolder(View view, View.OnClickListener listener) {
            super(view);

			iconFrom = (ImageView) view.findViewById(R.id.iconFrom);
			iconTo = (ImageView) view.findViewById(R.id.iconTo);
			datetime = (TextView) view.findViewById(R.id.datetime);
			datetimeDummy = (TextView) view.findViewById(R.id.datetimeDummy);
			text = (TextView) view.findViewById(com.google.firebase.R.id.text);
			background =  view.findViewById(R.id.background_view);

            view.setOnClickListener(listener);
        }

    }

    /**
     * onClickItem also receives the adapter position of the clicked row, so the caller can pass it
     * to removeItem.
     */
    public interface Callbacks {

        void onLastItemReached(Conversation last_item);

        void onClickItem(Conversation item, int pos);

    }


    /**
     * After setConversationItems this is the caller's list by reference, and removeItem removes
     * entries from it directly.
     */
    private List<Conversation> items = new ArrayList<>();
    private boolean m_MoreData = true;

    private RecyclerView m_RecyclerView;

    private Callbacks m_Listener;

	/**
	 * Formats start times as month.day.year, a 12-hour clock and an AM/PM marker, using the
	 * device's default locale.
	 */
	private final SimpleDateFormat m_Sdf = new SimpleDateFormat("MM.dd.yyyy hh:mma", Locale.getDefault());

    public ConversationsAdapter() {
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
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_translate_history, parent, false);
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

        // A placeholder row binds no data; it reports the last conversation, or null when the list
        // is empty, to the listener.
        if (view_type == 2) {
            if (m_Listener != null) {
                Conversation model = null;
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
            Conversation model = items.get(position);
            bindHistoryItemViewHolder(last_holder, model, position);
        }
    }

    /**
     * pos must be between 0 and size minus 1, otherwise List.remove throws
     * IndexOutOfBoundsException. Only that one position is notified, so the RecyclerView animates
     * just that row out instead of rebinding all rows.
     */
    public void removeItem(int pos) {
        //noinspection ConstantConditions
        items.remove(pos);
		notifyItemRemoved(pos);
    }

    /**
     * Needs at least two language items: index 0 is the from language and index 1 the to language.
     */
    private void bindHistoryItemViewHolder(HistoryItemHolder holder, Conversation model, int position) {
		LanguageItem item_from = model.languageItems.get(0);
		LanguageItem item_to = model.languageItems.get(1);

		// An iconId of -1 means there is no icon. Clearing the image stops a recycled row from
		// keeping the previous conversation's icon.
		if (item_from.iconId != -1) {
			holder.iconFrom.setImageResource(item_from.iconId);
		} else {
			holder.iconFrom.setImageDrawable(null);
		}
		if (item_to.iconId != -1) {
			holder.iconTo.setImageResource(item_to.iconId);
		} else {
			holder.iconTo.setImageDrawable(null);
		}

        // text_up is used when the first speaker used language 0, and text_down otherwise. For
        // example, with languages [en, es] and firstLangFrom es, the text is drawn in text_down.
        if (!(model.firstLangFrom.longCode.equals(item_from.longCode))) {
            holder.text.setTextColor(holder.text.getContext().getResources().getColor(R.color.text_down));
        } else {
            holder.text.setTextColor(holder.text.getContext().getResources().getColor(R.color.text_up));
        }

        holder.text.setText(model.firstText);

        // A missing start time writes empty strings, so a recycled row does not keep a stale date.
        if (model.startTime != null) {

			String date = m_Sdf.format(model.startTime);
			holder.datetime.setText(date);
			holder.datetimeDummy.setText(date);
        } else {
            holder.datetime.setText("");
            holder.datetimeDummy.setText("");
        }
        // At position 3, all four names are formatted with 3. The text name uses the same resource
        // as row 0 of ConversationListAdapter, so it matches an adapter built with master position
        // 3.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            holder.datetime.setTransitionName(holder.iconFrom.getContext().getResources().getString(R.string.transition_tag_title_indexed, position));
            holder.iconFrom.setTransitionName(holder.iconFrom.getContext().getResources().getString(R.string.transition_tag_icon_from_indexed, position));
            holder.iconTo.setTransitionName(holder.iconTo.getContext().getResources().getString(R.string.transition_tag_icon_to_indexed, position));
            holder.text.setTransitionName(holder.text.getContext().getResources().getString(R.string.transition_tag_text_conversation_indexed, position));
        }
    }

    @Override
    public long getItemId(int position) {
        // Returns -2 for a placeholder row, -3 for a position outside the list, and otherwise the
        // conversation's id.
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
        return items.size();
    }

	/**
	 * A null list becomes a new empty list; any other list is kept by reference, and every row is
	 * refreshed.
	 */
	public void setConversationItems(List<Conversation> items, Integer idForScroll) {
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

        // Find the Conversation that was clicked and use it to invoke the callback
        m_Listener.onClickItem(items.get(position), position);
    }

    @Override
    public int getItemViewType(int position) {
        // every position is a conversation item
        return 1;
    }

}
