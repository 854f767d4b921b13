/*
 * Drives a RecyclerView language picker whose rows are a few header rows, one row per visible
 * language, and footer rows. The headers are a show-all switch, voucher activation and
 * buy-all-languages; the footers are restore purchases and terms. setItems sorts the list by name,
 * gives each item a unique id and reapplies the current filter. setFilter then builds filterItems,
 * the subset that the language rows show. getItemCount, getItemViewType and the bind methods work
 * out the row layout each time from the filter state and from purchase state read from SharedData.
 * Every holder sends its clicks to this adapter's onClick, which passes them to Callbacks.
 * setRecyclerView and setListener must be called before clicks do anything.
 */
package com.eltatro.conversation.adapters;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.eltatro.conversation.models.LanguageItem;
import com.eltatro.conversation.purchases.util.SkuDetails;
import com.eltatro.conversation.utils.FirebaseRemoteConfigUtils;
import com.eltatro.conversation.utils.PurchasesUtils;
import com.eltatro.conversation.utils.SharedData;
import com.eltatro.conversation.utils.Utils;
import com.eltatro.v2vtranslate.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

/**
 * A single OnClickListener instance serves every holder; onClick tells the rows apart by the
 * clicked view's id and, where needed, by its layout position.
 */
public class ChooseLangAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener {

    /**
     * The int passed to the restore, voucher, buy-all and language callbacks is the adapter
     * position of the clicked row, headers included.
     */
    public interface Callbacks {
        void onClickLangItem(LanguageItem langItem, int pos);
        void onClickRestoreLanguages(int pos);
        void onClickActivateVoucher(int pos);
        void onClickBuyAllLanguages(int pos);
        void onClickShowAllLanguages(boolean val);
        void onClickPrivacyPolicy();
        void onClickTermsOfUse();
    }

    /**
     * These view-type values also act as item ids for the non-language rows in getItemId.
     * checkStableIds reserves them, so no generated language id can equal one of them.
     */
    private static final int ITEM_ACTIVATE_VOUCHER = 1;
    private static final int ITEM_BUY_ALL_LANGUAGES = 2;
    private static final int ITEM_LANGUAGE = 3;
    private static final int ITEM_RESTORE = 4;
    private static final int ITEM_TERMS = 5;
    private static final int ITEM_SHOW_ALL_LANGUAGES = 6;

    /**
     * Its progress bar shows while SharedData reports that a voucher is being activated.
     */
    private class VoucherHolder extends RecyclerView.ViewHolder {
        public final TextView textView;
        public final ProgressBar progressBar;

        public VoucherHolder(View itemView, View.OnClickListener clickListener) {
            super(itemView);
            textView = (TextView) itemView.findViewById(R.id.langItemBtn);
            progressBar = (ProgressBar) itemView.findViewById(R.id.langItemProgressBar);
            Utils.setProgressBarColor(progressBar, R.color.textColorPrimary, itemView.getResources());
            itemView.setOnClickListener(clickListener);
        }
    }

    /**
     * panel is the view whose background highlightBuyAllLanguages animates; the price and
     * subscription text views are filled in by bindBuyAllLanguages.
     */
    private class BuyAllLanguagesHolder extends RecyclerView.ViewHolder {
        public final TextView textView;
        public final TextView priceView;
        public final TextView expirationDateView;
        public final ProgressBar progressBar;
        public final View panel;

        public BuyAllLanguagesHolder(View itemView, View.OnClickListener clickListener) {
            super(itemView);
            textView = (TextView) itemView.findViewById(R.id.langItemBtn);
            priceView = (TextView) itemView.findViewById(R.id.langItemPrice);
            expirationDateView = (TextView) itemView.findViewById(R.id.langItemBuyAllExpirationDate);
            progressBar = (ProgressBar) itemView.findViewById(R.id.langItemProgressBar);
            panel = itemView.findViewById(R.id.langItemBuyAllLanguagesPanel);
            Utils.setProgressBarColor(progressBar, R.color.textColorPrimary, itemView.getResources());
            itemView.setOnClickListener(clickListener);
        }
    }

    private class RestoreHolder extends RecyclerView.ViewHolder {
        public final TextView textView;
        public final ProgressBar progressBar;

        public RestoreHolder(View itemView, View.OnClickListener clickListener) {
            super(itemView);
            textView = (TextView) itemView.findViewById(R.id.langItemBtn);
            progressBar = (ProgressBar) itemView.findViewById(R.id.langItemProgressBar);
            Utils.setProgressBarColor(progressBar, R.color.textColorPrimary, itemView.getResources());
            itemView.setOnClickListener(clickListener);
        }
    }

    /**
     * The views for one language row; bindLangItemViewHolder sets every view's visibility on each
     * bind, because recycled holders keep the state of the previous item.
     */
    private class LangItemHolder extends RecyclerView.ViewHolder {
        public final ImageView iconView;
        public final ImageView ttsNotSupportedIcon;
        public final ImageView lockIconView;
        public final TextView nameView;
        public final TextView originalNameView;
        public final ProgressBar progressBar;
        public final TextView priceView;

        public LangItemHolder(View itemView, View.OnClickListener clickListener) {
            super(itemView);
            iconView = (ImageView)itemView.findViewById(R.id.langItemIcon);
            ttsNotSupportedIcon = (ImageView)itemView.findViewById(R.id.ttsNotSupportedIcon);
            lockIconView = (ImageView)itemView.findViewById(R.id.langItemLockIcon);
            nameView = (TextView)itemView.findViewById(R.id.langItemName);
            originalNameView = (TextView)itemView.findViewById(R.id.langItemOriginalName);
            progressBar = (ProgressBar)itemView.findViewById(R.id.langItemProgressBar);
            priceView = (TextView)itemView.findViewById(R.id.langItemPrice);
            Utils.setProgressBarColor(progressBar, R.color.textColorPrimary, itemView.getResources());
            itemView.setOnClickListener(clickListener);
        }
    }

    /**
     * The listener goes only on the two buttons and not on the row itself, so a tap elsewhere on
     * this row reaches no callback.
     */
    private class TermsHolder extends RecyclerView.ViewHolder {

        public TermsHolder(View itemView, View.OnClickListener clickListener) {
            super(itemView);

            itemView.findViewById(R.id.termsOfUseBtn).setOnClickListener(clickListener);
            itemView.findViewById(R.id.privacyPolicyBtn).setOnClickListener(clickListener);
        }
    }

    /**
     * Both the row and the switch get the listener, and onClick toggles the flag for either id, so
     * tapping anywhere on the row flips the setting.
     */
    private class ShowAllLanguagesHolder extends RecyclerView.ViewHolder {
        public final SwitchCompat switchView;

        public ShowAllLanguagesHolder(View itemView, View.OnClickListener clickListener) {
            super(itemView);

            switchView = (SwitchCompat) itemView.findViewById(R.id.langItemShowAllSwitch);
            itemView.setOnClickListener(clickListener);
            switchView.setOnClickListener(clickListener);
        }
    }

    /**
     * Set through setListener; while it is null, onClick ignores every click.
     */
    private Callbacks m_Listener;
    /**
     * Needed only to turn a clicked view into its layout position in onClick.
     */
    private RecyclerView m_RecyclerView;
    /**
     * Full language list, sorted by name in setItems; the sort reorders the caller's list, because
     * the same list object is stored.
     */
    private ArrayList<LanguageItem> items;
    /**
     * Visible subset of items, rebuilt on every setFilter call; while it is null, getItemCount
     * reports zero rows.
     */
    private ArrayList<LanguageItem> filterItems;
    /**
     * True only while a non-empty filter is applied; it removes the voucher row and both footer
     * rows.
     */
    private boolean m_Filtering = false;
    private boolean m_ShowAllLanguages = false;
    /**
     * Lowercased filter text, or null when there is none, so setItems and the show-all toggle can
     * reapply the same filter.
     */
    private String m_FilterText = null;
    private final SimpleDateFormat m_ExpirationTimeSdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
    private final DateFormat m_ExpirationTimeDf = DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault());
    /**
     * Gray marks unbought languages under the one-for-all experiment; primary is restored on every
     * bind so a recycled row does not stay gray.
     */
    private final int m_GrayTextColor;
    private final int m_PrimaryTextColor;

    /**
     * all_languages sets the starting state of the switch that decides whether languages without a
     * ttsCode are listed.
     */
    public ChooseLangAdapter(Context context, boolean all_languages) {
        m_ShowAllLanguages = all_languages;
        m_GrayTextColor = context.getResources().getColor(R.color.textGray);
        m_PrimaryTextColor = context.getResources().getColor(R.color.textColorPrimary);
    }

    /**
     * A null or empty filter keeps every item that passes the TTS check. Otherwise an item is kept
     * when any of its searchStrings starts with the lowercased filter: "Ge" becomes "ge" and
     * matches a search string "german". Search strings are compared as stored, so only lowercase
     * forms can match. Languages with an empty ttsCode are skipped in both branches unless
     * show-all is on.
     */
    public void setFilter(String filter) {
        if (filter == null || filter.isEmpty()) {
            m_Filtering = false;
            m_FilterText = null;
            this.filterItems = new ArrayList<>(items.size());
            for (LanguageItem item : items) {
                if (m_ShowAllLanguages || !TextUtils.isEmpty(item.ttsCode))
                    this.filterItems.add(item);
            }
            this.notifyDataSetChanged();
            return;
        }
        // This null guard is reached only for a non-empty filter, which can then arrive before
        // setItems without failing.
        if (items == null)
            return;
        filter = filter.toLowerCase();
        m_FilterText = filter;
        this.filterItems = new ArrayList<>(items.size());
        for (LanguageItem item : items) {
            if (!m_ShowAllLanguages && TextUtils.isEmpty(item.ttsCode))
                continue;
            // The break adds an item at most once, even when several of its search strings match.
            for (String s : item.searchStrings) {
                if (s.startsWith(filter)) {
                    this.filterItems.add(item);
                    break;
                }
            }
        }
        m_Filtering = true;
        this.notifyDataSetChanged();
    }

    /**
     * Sorts the list in place and returns the same list. Null items go last, then items with a
     * null name, and the rest follow String.compareTo, which is case-sensitive, so "Zulu" sorts
     * before "arabic".
     */
    private ArrayList<LanguageItem> sortLanguageItems(ArrayList<LanguageItem> items) {
        if (items != null) {
            Collections.sort(items, (o1, o2) -> {
                if (o1 == null && o2 == null) {
                    return 0;
                } else if (o1 == null) {
                    return 1;
                } else if (o2 == null) {
                    return -1;
                }

                if (o1.name == null && o2.name == null) {
                    return 0;
                } else if (o1.name == null) {
                    return 1;
                } else if (o2.name == null) {
                    return -1;
                }

                return o1.name.compareTo(o2.name);
            });
        }
        return items;
    }

    public void setRecyclerView(RecyclerView recyclerView) {
        m_RecyclerView = recyclerView;
    }

    public void setListener(Callbacks callbacks) {
        m_Listener = callbacks;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            case ITEM_ACTIVATE_VOUCHER:
                return new VoucherHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_choose_lang_activate_voucher, parent, false), ChooseLangAdapter.this);
            case ITEM_BUY_ALL_LANGUAGES:
                return new BuyAllLanguagesHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_choose_lang_buy_all_languages, parent, false), ChooseLangAdapter.this);
            case ITEM_LANGUAGE:
                return new LangItemHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_choose_lang, parent, false), ChooseLangAdapter.this);
            case ITEM_RESTORE:
                return new RestoreHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_choose_lang_restore, parent, false), ChooseLangAdapter.this);
            case ITEM_TERMS:
                return new TermsHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_choose_lang_terms, parent, false), ChooseLangAdapter.this);
            case ITEM_SHOW_ALL_LANGUAGES:
                return new ShowAllLanguagesHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_choose_all_lang_switch, parent, false), ChooseLangAdapter.this);
            default:
                return new EmptyViewHolder(null, ChooseLangAdapter.this);
        }
    }

    public static class EmptyViewHolder extends RecyclerView.ViewHolder {

        public EmptyViewHolder(View itemView, View.OnClickListener clickListener) {
            super(itemView);
        }
    }

    /**
     * With stable ids on, a language row reports its item's uniqueId and every other row reports
     * its view type. At most one row of each non-language type appears, so these ids do not
     * repeat.
     */
    @Override
    public long getItemId(int position) {
        if (!hasStableIds())
            return super.getItemId(position);

        int viewType = getItemViewType(position);
        if (viewType == ITEM_LANGUAGE) {
            position -= getItemCountBeforeLanguageItems();
            // The same available-first order as onBindViewHolder, so each row reports its own
            // language's id.
            LanguageItem item = getLangItemForPosition(position);
            return item.uniqueId;
        }
        return viewType;
    }

    /**
     * Positions outside the current count are ignored. The terms row needs no binding because its
     * buttons only carry click listeners.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (position < 0 || position >= getItemCount())
            return;
        int viewType = getItemViewType(position);
        switch (viewType) {
            case ITEM_ACTIVATE_VOUCHER:
                bindActivateVoucher((VoucherHolder)holder);
                break;
            case ITEM_BUY_ALL_LANGUAGES:
                bindBuyAllLanguages((BuyAllLanguagesHolder)holder);
                break;
            case ITEM_LANGUAGE:
                position -= getItemCountBeforeLanguageItems();
                LanguageItem item = getLangItemForPosition(position);
                bindLangItemViewHolder((LangItemHolder) holder, item);
                break;
            case ITEM_RESTORE:
                bindRestoreViewHolder((RestoreHolder) holder);
                break;
            case ITEM_TERMS:
                break;
            case ITEM_SHOW_ALL_LANGUAGES:
                bindShowAllLanguages((ShowAllLanguagesHolder)holder);
                break;
        }
    }

    /**
     * The "one_for_all" payload, sent by highlightAllLangButton, only plays the highlight
     * animation on the existing row. Any other payload falls through to a full rebind.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List<Object> payloads) {
        if (holder instanceof BuyAllLanguagesHolder && payloads.size() > 0 && "one_for_all".equals(payloads.get(0))) {
            highlightBuyAllLanguages((BuyAllLanguagesHolder)holder);
        } else {
            super.onBindViewHolder(holder, position, payloads);
        }
    }

    /**
     * Fades the panel background from a transparent colour to gray over 300 ms. With one reverse
     * repeat it fades back, for 600 ms in all.
     */
    private void highlightBuyAllLanguages(final BuyAllLanguagesHolder holder) {
        Log.d("Conversation", "Highlight:"+holder.textView);
        ValueAnimator colorAnim = ObjectAnimator.ofInt(holder.panel, "backgroundColor",
                Color.parseColor("#00ffffff"), Color.parseColor("#b7b7b7"));
        colorAnim.setDuration(300);
        colorAnim.setEvaluator(new ArgbEvaluator());
        colorAnim.setRepeatCount(1);
        colorAnim.setRepeatMode(ValueAnimator.REVERSE);
        colorAnim.start();
    }

    private void bindShowAllLanguages(ShowAllLanguagesHolder holder) {
        holder.switchView.setChecked(m_ShowAllLanguages);
    }

    /**
     * Language rows list the available languages first, then the unavailable ones, each group in
     * filterItems order. The first pass counts only available items, and the second pass keeps
     * counting over the unavailable ones. Example: for [A available, B not, C available], position
     * 1 gives C in the first pass, and position 2 gives B in the second. Past the end it returns
     * null.
     */
    private LanguageItem getLangItemForPosition(int position) {
        int index = -1;
        for (LanguageItem item : filterItems) {
            if (SharedData.instance().isLanguageAvailable(item.longCode))
                index++;
            if (position == index)
                return item;
        }

        for (LanguageItem item : filterItems) {
            if (!SharedData.instance().isLanguageAvailable(item.longCode))
                index++;
            if (position == index)
                return item;
        }

        return null;
    }

    /**
     * A linear scan over every row's view type; it returns -1 when no buy-all row is present,
     * which happens when the user already has all languages or no subscription details are loaded.
     */
    public int buyAllLanguagesButtonIndex() {
        for (int i = 0; i < getItemCount(); i++) {
            if (getItemViewType(i) == ITEM_BUY_ALL_LANGUAGES)
                return i;
        }
        return -1;
    }

    /**
     * Does nothing when the buy-all row is absent; otherwise the payload makes the partial-bind
     * overload animate the row instead of rebinding it.
     */
    public void highlightAllLangButton() {
        int index = buyAllLanguagesButtonIndex();
        if (index >= 0) {
            notifyItemChanged(index, "one_for_all");
        }
    }

    /**
     * Shows the spinner only while SharedData reports a voucher activation in progress.
     */
    private void bindActivateVoucher(VoucherHolder holder) {
        if (SharedData.instance().m_ActivatingVoucher)
            holder.progressBar.setVisibility(View.VISIBLE);
        else
            holder.progressBar.setVisibility(View.GONE);

    }

    /**
     * While a purchase runs, the spinner replaces the price but the subscription description stays
     * visible. Otherwise the price and description appear only once SKU details for the
     * all-languages product are loaded, and both are hidden before that.
     */
    private void bindBuyAllLanguages(BuyAllLanguagesHolder holder) {
        if (SharedData.instance().m_BuyingAllLanguages) {
            holder.progressBar.setVisibility(View.VISIBLE);
            holder.priceView.setVisibility(View.GONE);
            holder.expirationDateView.setText(R.string.subscription_type_describe_12month_autorenewing);
            holder.expirationDateView.setVisibility(View.VISIBLE);
        } else {
            holder.progressBar.setVisibility(View.GONE);
            SkuDetails detail = SharedData.instance().getAllLanguageSkuDetail();
            if (detail != null) {
                holder.priceView.setText(detail.getPrice());
                holder.priceView.setVisibility(View.VISIBLE);
                holder.expirationDateView.setText(R.string.subscription_type_describe_12month_autorenewing);
                holder.expirationDateView.setVisibility(View.VISIBLE);
            } else {
                holder.priceView.setVisibility(View.GONE);
                holder.expirationDateView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The spinner follows SharedData's restore-in-progress flag.
     */
    private void bindRestoreViewHolder(RestoreHolder holder) {
        if (SharedData.instance().m_RestoringLanguages)
            holder.progressBar.setVisibility(View.VISIBLE);
        else
            holder.progressBar.setVisibility(View.GONE);
    }

    /**
     * A null item hides every view in the row. Otherwise the lock, price and spinner are chosen in
     * this order. A null longCode shows the lock; an available language shows none of them; a
     * purchase in progress shows the spinner. Under the one-for-all experiment the row is grayed
     * instead. Otherwise the row shows the SKU price when known and the lock when not.
     */
    private void bindLangItemViewHolder(LangItemHolder holder, LanguageItem item) {
        if (item == null) {
            holder.nameView.setVisibility(View.GONE);
            holder.originalNameView.setVisibility(View.GONE);
            holder.iconView.setVisibility(View.GONE);
            holder.ttsNotSupportedIcon.setVisibility(View.GONE);
            holder.lockIconView.setVisibility(View.GONE);
            holder.progressBar.setVisibility(View.GONE);
            holder.priceView.setVisibility(View.GONE);
            return;
        } else {
            holder.nameView.setVisibility(View.VISIBLE);
            holder.originalNameView.setVisibility(View.VISIBLE);
        }
        // The primary colour is reset only when a name is present, so a recycled row with a null
        // name keeps its earlier colour.
        if (item.name != null) {
            holder.nameView.setText(item.name);
            holder.nameView.setTextColor(m_PrimaryTextColor);
        } else {
            holder.nameView.setText("");
        }

        // When there is no original name, the plain name is shown in both text views.
        if (item.originalName != null) {
            holder.originalNameView.setText(item.originalName);
        } else if (item.name != null) {
            holder.originalNameView.setText(item.name);
        } else {
            holder.originalNameView.setText("");
        }

        // Alpha is reset here because the one-for-all branch below dims the icon to half opacity
        // on recycled rows.
        if (item.iconId != -1) {
            holder.iconView.setAlpha(1f);
            holder.iconView.setImageResource(item.iconId);
            holder.iconView.setVisibility(View.VISIBLE);
        } else {
            // Make it transparent instead of setting View.GONE as we need it to have space for others.
            holder.iconView.setVisibility(View.INVISIBLE);
        }

        // An empty ttsCode marks a language without speech output; such rows appear only when
        // show-all is on.
        if (TextUtils.isEmpty(item.ttsCode)) {
            holder.ttsNotSupportedIcon.setVisibility(View.VISIBLE);
        } else {
            holder.ttsNotSupportedIcon.setVisibility(View.GONE);
        }

        if (item.longCode == null) {
            holder.progressBar.setVisibility(View.GONE);
            holder.lockIconView.setVisibility(View.VISIBLE);
            holder.priceView.setVisibility(View.GONE);
        } else if (SharedData.instance().isLanguageAvailable(item.longCode)) {
            holder.lockIconView.setVisibility(View.GONE);
            holder.progressBar.setVisibility(View.GONE);
            holder.priceView.setVisibility(View.GONE);
        } else {
            if (SharedData.instance().m_BuyingLanguage.contains(item.longCode)) {
                holder.progressBar.setVisibility(View.VISIBLE);
                holder.lockIconView.setVisibility(View.GONE);
                holder.priceView.setVisibility(View.GONE);
            } else {
                holder.progressBar.setVisibility(View.GONE);
                if (FirebaseRemoteConfigUtils.instance().isExperimentOneForAll()) {
                    holder.nameView.setTextColor(m_GrayTextColor);
                    holder.iconView.setAlpha(0.5f);
                    holder.lockIconView.setVisibility(View.GONE);
                    holder.priceView.setVisibility(View.GONE);
                } else {
                    SkuDetails detail = SharedData.instance().getPurchaseDetailsForCode(item.longCode);
                    if (detail != null) {
                        holder.priceView.setText(detail.getPrice());
                        holder.lockIconView.setVisibility(View.GONE);
                        holder.priceView.setVisibility(View.VISIBLE);
                    } else {
                        holder.lockIconView.setVisibility(View.VISIBLE);
                        holder.priceView.setVisibility(View.GONE);
                    }
                }
            }
        }
    }

    /**
     * Example: not filtering, three header rows, ten languages and no signed-in user give 15 rows.
     * Positions 0 to 2 are switch, voucher and buy-all, 3 to 12 are languages, 13 is restore and
     * 14 is terms. When filtering, position 1 is buy-all. The restore row is used when the count
     * is zero.
     */
    @Override
    public int getItemViewType(int position) {
        int count = getItemCount();
        int offset = getItemCountBeforeLanguageItems();
        if (count == 0) {
            return ITEM_RESTORE;
        } else if (position < offset) {
            if (position == 0)
                return ITEM_SHOW_ALL_LANGUAGES;
            else if (position == 1 && !m_Filtering)
                return ITEM_ACTIVATE_VOUCHER;
            else
                return ITEM_BUY_ALL_LANGUAGES;
        } else {
            position = position - offset;
            if (position < filterItems.size())
                return ITEM_LANGUAGE;
            else if (position == filterItems.size()) {
                if (FirebaseAuth.getInstance().getCurrentUser() == null)
                    return ITEM_RESTORE;
                else
                    return ITEM_TERMS;
            } else
                return ITEM_TERMS;
        }
    }

    /**
     * When filtering, the headers are the switch plus buy-all, unless the user has all languages,
     * giving 2 or 1. Otherwise they are the switch and voucher, plus buy-all once subscription
     * details for the relevant SKU are loaded, giving 2 or 3. The discount SKU is checked first
     * when the user data flags allLanguages. If it has no SKU id, the result is 2 without checking
     * the regular SKU.
     */
    public int getItemCountBeforeLanguageItems() {
        if (m_Filtering) {
            if (SharedData.instance().hasAllLanguages())
                return 1;
            else
                return 2;
        } else {
            if (SharedData.instance().hasAllLanguages()) {
                return 2;
            }
            if (SharedData.instance().m_CurrentUserData.allLanguages) {
                String skuId = PurchasesUtils.getSkuSubscriptionForCode("all_languages_discount");
                if (skuId == null)
                    return 2;
                if (!SharedData.instance().hasAllLanguages() && SharedData.instance().m_SubscriptionDetails.get(skuId) != null) {
                    return 3;
                }
            }

            String skuId = PurchasesUtils.getSkuSubscriptionForCode("all_languages");
            if (skuId == null)
                return 2;

            if (!SharedData.instance().hasAllLanguages() && SharedData.instance().m_SubscriptionDetails.get(skuId) != null) {
                return 3;
            } else {
                return 2;
            }
        }
    }

    /**
     * Footers are added only when not filtering: the restore row for signed-out users, and the
     * terms row always.
     */
    @Override
    public int getItemCount() {
        int offset = getItemCountBeforeLanguageItems();
        if (filterItems == null)
            return 0;
        int count = offset + filterItems.size();
        if (!m_Filtering) {
            if (FirebaseAuth.getInstance().getCurrentUser() == null)
                count++;
            count++; // for terms of service
        }
        return count;
    }

    /**
     * Reapplying the stored filter keeps the current search and show-all state across a list
     * replacement; filterItems is first built here.
     */
    public void setItems(ArrayList<LanguageItem> items) {
        ChooseLangAdapter.this.items = sortLanguageItems(items);
        checkStableIds();
        setFilter(m_FilterText);
    }

    /**
     * Seeds the set with the non-language row ids, then gives each item a generated id when it has
     * none or when its id is already taken. Language ids therefore stay distinct from each other
     * and from the header and footer ids. It returns false only when there are no items.
     */
    private boolean checkStableIds() {
        if (items == null)
            return false;
        HashSet<Long> stableIds = new HashSet<>();
        stableIds.add(Long.valueOf(ITEM_ACTIVATE_VOUCHER));
        stableIds.add(Long.valueOf(ITEM_BUY_ALL_LANGUAGES));
        stableIds.add(Long.valueOf(ITEM_RESTORE));
        stableIds.add(Long.valueOf(ITEM_TERMS));
        stableIds.add(Long.valueOf(ITEM_SHOW_ALL_LANGUAGES));

        for (LanguageItem item : items) {
            if (item.uniqueId == null) {
                item.uniqueId = Utils.generateLongId();
            }
            while (stableIds.contains(item.uniqueId)) {
                item.uniqueId = Utils.generateLongId();
            }
            stableIds.add(item.uniqueId);
        }

        return true;
    }

    /**
     * The show-all, terms and privacy clicks are handled by view id before any position lookup,
     * since they do not need a row position. The remaining rows are resolved from the clicked row
     * view's layout position.
     */
    @Override
    public void onClick(View view) {
        if (m_RecyclerView == null)
            return;

        if (m_Listener == null)
            return;

        int viewId = view.getId();

        if (viewId == R.id.langItemShowAllSwitch || viewId == R.id.langItemShowAllLanguagesPanel) {
            // Flipping the flag and refiltering with the stored text rebuilds filterItems and
            // refreshes the list before the callback hears the new value.
            m_ShowAllLanguages = !m_ShowAllLanguages;
            setFilter(m_FilterText);
            m_Listener.onClickShowAllLanguages(m_ShowAllLanguages);
            return;
        } else if (viewId == R.id.termsOfUseBtn) {
            m_Listener.onClickTermsOfUse();
            return;
        } else if (viewId == R.id.privacyPolicyBtn) {
            m_Listener.onClickPrivacyPolicy();
            return;
        }

        int position = m_RecyclerView.getChildLayoutPosition(view);
        if (position == RecyclerView.NO_POSITION)
            return;

        if (position < 0 || position >= getItemCount())
            return;

        // Restore, voucher and buy-all rows are matched by the clicked root view's id and get the
        // raw adapter position.
        if (viewId == R.id.langItemRestorePanel) {
            m_Listener.onClickRestoreLanguages(position);
            return;
        }
        if (viewId == R.id.langItemActivateVoucherPanel) {
            m_Listener.onClickActivateVoucher(position);
            return;
        }
        if (viewId == R.id.langItemBuyAllLanguagesPanel) {
            m_Listener.onClickBuyAllLanguages(position);
            return;
        }

        // The header count is recomputed from current purchase state, so the index matches the
        // layout as it is now drawn.
        position = position - getItemCountBeforeLanguageItems();

        if (position < 0 || position >= filterItems.size())
            return;

        // The language index goes through the same available-first mapping as binding, and the
        // callback gets the adapter position back.
        m_Listener.onClickLangItem(getLangItemForPosition(position), position + getItemCountBeforeLanguageItems());
    }

}
