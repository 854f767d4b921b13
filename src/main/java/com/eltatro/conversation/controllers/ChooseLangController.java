/*
 * Shows the language picker for either the top or the bottom language slot. The adapter is created
 * on the first attach and kept across detaches. Each attach rebinds the list, layout manager and
 * items, and starts a keyboard-hiding scroll subscription that ends at detach. Tapping a language
 * the user has saves it, logs analytics and pops this screen. Tapping one the user lacks either
 * starts a purchase or scrolls to and highlights the buy-all button. Title-bar search text filters
 * the adapter.
 */
package com.eltatro.conversation.controllers;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

import butterknife.BindView;

import com.bluelinelabs.conductor.RouterTransaction;
import com.bluelinelabs.conductor.changehandler.FadeChangeHandler;
import com.bluelinelabs.conductor.rxlifecycle2.ControllerEvent;
import com.jakewharton.rxbinding2.support.v7.widget.RxRecyclerView;
import com.eltatro.conversation.MainActivity;
import com.eltatro.conversation.adapters.ChooseLangAdapter;
import com.eltatro.conversation.controllers.base.BaseController;
import com.eltatro.conversation.models.LanguageItem;
import com.eltatro.conversation.utils.BundleBuilder;
import com.eltatro.conversation.utils.FirebaseAnalyticsUtils;
import com.eltatro.conversation.utils.FirebaseRemoteConfigUtils;
import com.eltatro.conversation.utils.SharedData;
import com.eltatro.conversation.utils.Utils;
import com.eltatro.conversation.widgets.TitleBar;
import com.eltatro.v2vtranslate.R;

public class ChooseLangController extends BaseController implements ChooseLangAdapter.Callbacks {
	@BindView(R.id.chooseLangPanel) View m_ChooseLangPanel;
	@BindView(R.id.chooseLangIndicator) View m_ChooseLangIndicator;
	@BindView(R.id.chooseLangListView) RecyclerView m_ChooseLangListView;

	private ChooseLangAdapter m_ChooseLangAdapter;
	private LinearLayoutManager m_LayoutManager;

	/**
	 * Read from the "top" argument, which is false when absent. It picks the indicator background
	 * and the slot that chooseLanguageItem writes.
	 */
	private final boolean m_TopLang;
	/**
	 * Non-null only while a scroll back to the top is in progress; highlightAllLangButton uses it
	 * as a guard.
	 */
	private RecyclerView.OnScrollListener m_OnScrollListener = null;

	public ChooseLangController(Bundle args) {
		super(args);
		m_TopLang = args.getBoolean("top");
	}

	public ChooseLangController(boolean top) {
		this(new BundleBuilder(new Bundle()).putBoolean("top", top).build());
	}

	@Override
	protected View inflateView(LayoutInflater inflater, ViewGroup container) {
		return inflater.inflate(R.layout.choose_lang, container, false);
	}

	@Override
	protected void onViewBound(View view) {
		super.onViewBound(view);
	}

	@Override
	protected void onAttach(View view) {
		super.onAttach(view);
		if (m_ChooseLangAdapter == null) {
			// This preference is read only when the adapter is built. Later changes from
			// onClickShowAllLanguages are stored but not passed here.
			final boolean allLangForDefault = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("show.all.lang.default.share.prefs.key", false);
			m_ChooseLangAdapter = new ChooseLangAdapter(getApplicationContext(), allLangForDefault);
			m_ChooseLangAdapter.setHasStableIds(true);
		}
		// Set again on every attach because onDetach clears both.
		m_ChooseLangAdapter.setRecyclerView(m_ChooseLangListView);
		m_ChooseLangAdapter.setListener(this);
		m_ChooseLangListView.setHasFixedSize(false);

		m_ChooseLangListView.setClickable(true);

		// A new layout manager is created on each attach. highlightAllLangButton depends on this
		// field, so it is valid only after an attach.
		m_LayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
		m_ChooseLangListView.setLayoutManager(m_LayoutManager);
		m_ChooseLangListView.setAdapter(m_ChooseLangAdapter);
		if (m_TopLang) {
			m_ChooseLangIndicator.setBackgroundResource(com.eltatro.conversation.R.drawable.choose_lang_for_top_background);
		} else {
			m_ChooseLangIndicator.setBackgroundResource(com.eltatro.conversation.R.drawable.choose_lang_for_bottom_background);
		}

		ArrayList<LanguageItem> originLanguageItemList = FirebaseRemoteConfigUtils.instance().getLanguageItems();
		m_ChooseLangAdapter.setItems(originLanguageItemList);

		m_ChooseLangListView.scrollToPosition(0);

		final ChooseLangController outer = this;
		// Binding until DETACH ends the subscription, so repeated attaches do not stack listeners.
		// The keyboard hides as soon as the user starts dragging.
		RxRecyclerView.scrollStateChanges(m_ChooseLangListView).compose(bindUntilEvent(ControllerEvent.DETACH))
				.subscribe((Integer scrollState) -> {
					if (scrollState == RecyclerView.SCROLL_STATE_DRAGGING) {
						Utils.hideKeyboard(outer.m_ChooseLangListView);
					}
				});
	}

	@Override
	protected void onDetach(View view) {
		if (m_ChooseLangAdapter != null) {
			m_ChooseLangAdapter.setRecyclerView(null);
			m_ChooseLangAdapter.setListener(null);
		}
		super.onDetach(view);
	}

	@Override
	public void onClickLangItem(LanguageItem langItem, int index) {
		Utils.hideKeyboard(m_ChooseLangListView);
		boolean isLanguageAvailable = SharedData.instance().isLanguageAvailable(langItem.longCode);
		if (!isLanguageAvailable) {
			final MainActivity mainActivity = (MainActivity) getActivity();
			if (mainActivity != null) {
				// Under the one-for-all experiment no single-language purchase starts; the user is
				// steered to the buy-all button instead.
				if (FirebaseRemoteConfigUtils.instance().isExperimentOneForAll()) {
					highlightAllLangButton();
				} else {
					mainActivity.buyLanguage(langItem.longCode);
					// Redraws the tapped row after the purchase flow is launched.
					m_ChooseLangAdapter.notifyItemChanged(index);
				}
			}
		} else {
			final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
			SharedData.instance().chooseLanguageItem(langItem, m_TopLang, sharedPreferences);

			// Both codes are read back after the choice is saved. If a key is missing, the
			// defaults "uk-UA" and "en-GB" are logged.
			String top_lang = sharedPreferences.getString("key.preferences.lang.code.top", "uk-UA");
			String bottom_lang = sharedPreferences.getString("key.preferences.lang.code.bottom", "en-GB");
			if (m_TopLang) {
				FirebaseAnalyticsUtils.instance(getApplicationContext()).selectTopLanguage(top_lang);
			} else {
				FirebaseAnalyticsUtils.instance(getApplicationContext()).selectBottomLanguage(bottom_lang);
			}
			FirebaseAnalyticsUtils.instance(getApplicationContext()).languagesCombination(top_lang, bottom_lang);
			getRouter().popCurrentController();
		}
	}

	/**
	 * Synchronized, and guarded by the pending listener, so repeated taps during a scroll add no
	 * second listener. When the first fully visible row is at or before the button's index (a
	 * NO_POSITION of -1 also qualifies), the button is highlighted at once. Otherwise, with the
	 * button at index 2 and the first visible row at 7, the list smooth-scrolls to 0 and the
	 * highlight waits for the scroll to stop.
	 */
	private synchronized void highlightAllLangButton() {
		if (m_OnScrollListener != null) {
			return;
		}
		final int firstCompletelyVisibleItemPosition = m_LayoutManager.findFirstCompletelyVisibleItemPosition();
		if (firstCompletelyVisibleItemPosition <= m_ChooseLangAdapter.buyAllLanguagesButtonIndex()) {
			m_ChooseLangAdapter.highlightAllLangButton();
			return;
		}
		m_OnScrollListener = new RecyclerView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
				super.onScrollStateChanged(recyclerView, newState);
				if (newState == RecyclerView.SCROLL_STATE_IDLE) {
					// The listener removes itself and clears the field, so the next call can start
					// a new scroll.
					m_ChooseLangListView.removeOnScrollListener(m_OnScrollListener);
					m_OnScrollListener = null;
					m_ChooseLangAdapter.highlightAllLangButton();
				}
			}

			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				super.onScrolled(recyclerView, dx, dy);
			}
		};
		m_ChooseLangListView.addOnScrollListener(m_OnScrollListener);
		m_ChooseLangListView.smoothScrollToPosition(0);
	}

	@Override
	public void onClickRestoreLanguages(int index) {
		Utils.hideKeyboard(m_ChooseLangListView);
		final MainActivity mainActivity = (MainActivity) getActivity();
		if (mainActivity != null) {
			mainActivity.restoreLanguages();
			// The restore, voucher and buy-all handlers each redraw the tapped row after handing
			// off to the activity.
			m_ChooseLangAdapter.notifyItemChanged(index);
		}
	}

	@Override
	public void onClickActivateVoucher(int index) {
		final MainActivity mainActivity = (MainActivity) getActivity();
		if (mainActivity != null) {
			mainActivity.activateVoucher("");
			m_ChooseLangAdapter.notifyItemChanged(index);
		}
	}

	@Override
	public void onClickBuyAllLanguages(int index) {
		final MainActivity mainActivity = (MainActivity) getActivity();
		if (mainActivity != null) {
			mainActivity.buyAllLanguages();
			m_ChooseLangAdapter.notifyItemChanged(index);
		}
	}

	@Override
	public void onClickTermsOfUse() {
		FirebaseAnalyticsUtils.instance(getApplicationContext()).clickTermOfUse();
		// Opens the web page with an upper-cased title and fades in both directions;
		// onClickPrivacyPolicy does the same with its own page.
		getRouter().pushController(RouterTransaction.with(new WebController(getResources().getString(R.string.terms_of_use).toUpperCase(), "https://translator-app.example/terms.html"))
				.pushChangeHandler(new FadeChangeHandler())
				.popChangeHandler(new FadeChangeHandler()));
	}

	@Override
	public void onClickPrivacyPolicy() {
		FirebaseAnalyticsUtils.instance(getApplicationContext()).clickPrivacyPolicy();
		getRouter().pushController(RouterTransaction.with(new WebController(getResources().getString(R.string.privacy_policy).toUpperCase(), "https://translator-app.example/privacy.html"))
				.pushChangeHandler(new FadeChangeHandler())
				.popChangeHandler(new FadeChangeHandler()));
	}

	@Override
	public void onClickShowAllLanguages(boolean isChecked) {
		PreferenceManager.getDefaultSharedPreferences(
				getActivity()).edit().putBoolean("show.all.lang.default.share.prefs.key", isChecked).apply();
	}

	@Override
	protected String getTitle() {
		final Resources resources = getResources();
		// Resources are null when the controller has no activity, so the title falls back to an
		// empty string.
		return resources != null ? resources.getString(R.string.choose_lang_title) : "";
	}

	@Override
	protected void setTitleBar(TitleBar titleBar) {
		titleBar.setIcon(com.eltatro.conversation.R.drawable.search);
		titleBar.backIcon(true);
		final ChooseLangController outer = this;
		// Empty or null text removes the extra bottom padding. Non-empty text logs the search and
		// adds padding below the list. The listener is bound until detach.
		titleBar.setSearchListener(text -> {
			if (outer.m_ChooseLangAdapter != null) {
				outer.m_ChooseLangAdapter.setFilter(text);
				if (text == null || text.length() == 0) {
					m_ChooseLangListView.setPadding(0, 0, 0, 0);
				} else {
					FirebaseAnalyticsUtils.instance(getApplicationContext()).searchLanguages(text);
					m_ChooseLangListView.setPadding(0, 0, 0, getResources().getDimensionPixelSize(R.dimen.bottom_choose_lang_list_padding));
				}
			}
		}, bindUntilEvent(ControllerEvent.DETACH));
	}

	@Override
	public boolean handleBack() {
		// Hides the keyboard before the router handles back.
		Utils.hideKeyboard(m_ChooseLangListView);
		return super.handleBack();
	}

	@Override
	public void refreshView() {
		if (m_ChooseLangAdapter != null) {
			// Redraws every row, for example after purchases change, provided an attach has
			// created the adapter.
			m_ChooseLangAdapter.notifyDataSetChanged();
		}
		super.refreshView();
	}

	@Override
	protected String getScreenName() {
		return "LanguagePicker";
	}
}
