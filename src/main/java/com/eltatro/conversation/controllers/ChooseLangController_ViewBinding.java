/*
 * Binds the three annotated view fields of ChooseLangController: each is looked up by id in the
 * source view and must be present. unbind nulls them again.
 */
package com.eltatro.conversation.controllers;

import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.eltatro.v2vtranslate.R;

public class ChooseLangController_ViewBinding implements Unbinder {
	private ChooseLangController target;

	@UiThread
	public ChooseLangController_ViewBinding(ChooseLangController target, View source) {
		this.target = target;

		target.m_ChooseLangPanel = Utils.findRequiredView(source, R.id.chooseLangPanel, "field 'm_ChooseLangPanel'");
		target.m_ChooseLangIndicator = Utils.findRequiredView(source, R.id.chooseLangIndicator, "field 'm_ChooseLangIndicator'");
		// Also checks that the found view is a RecyclerView.
		target.m_ChooseLangListView = Utils.findRequiredViewAsType(source, R.id.chooseLangListView, "field 'm_ChooseLangListView'", RecyclerView.class);
	}

	@Override
	public void unbind() {
		ChooseLangController target = this.target;
		// A second unbind fails, because the first one cleared the target.
		if (target == null) throw new IllegalStateException("Bindings already cleared.");
		this.target = null;

		target.m_ChooseLangPanel = null;
		target.m_ChooseLangIndicator = null;
		target.m_ChooseLangListView = null;
	}
}
