/*
 * Finds ConversationListController's RecyclerView, both title TextViews and both flag ImageViews
 * in the inflated layout by id and assigns them to its fields; unbind sets all five back to null.
 */
package com.eltatro.conversation.controllers;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.eltatro.v2vtranslate.R;

public class ConversationListController_ViewBinding implements Unbinder {
  private ConversationListController target;

  public ConversationListController_ViewBinding(ConversationListController target, View source) {
    this.target = target;

    // Each lookup throws if its id is missing or the view is not of the expected type, naming the
    // field in the message.
    target.m_RecyclerView = Utils.findRequiredViewAsType(source, R.id.historyRecyclerView, "field 'm_RecyclerView'", RecyclerView.class);
    target.m_Title = Utils.findRequiredViewAsType(source, R.id.title, "field 'm_Title'", TextView.class);
    target.m_TitleDummy = Utils.findRequiredViewAsType(source, R.id.titleDummy, "field 'm_TitleDummy'", TextView.class);
    target.m_TopFlag = Utils.findRequiredViewAsType(source, R.id.titleTopFlagIcon, "field 'm_TopFlag'", ImageView.class);
    target.m_BottomFlag = Utils.findRequiredViewAsType(source, R.id.titleBottomFlagIcon, "field 'm_BottomFlag'", ImageView.class);
  }

  @Override
  public void unbind() {
    ConversationListController target = this.target;
    // A second unbind throws because target was already cleared, so the fields are nulled once.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.m_RecyclerView = null;
    target.m_Title = null;
    target.m_TitleDummy = null;
    target.m_TopFlag = null;
    target.m_BottomFlag = null;
  }
}
