/*
 * Finds ConversationHistoryController's RecyclerView and no-content panel in the inflated layout
 * by id and assigns them to its fields; unbind sets them back to null.
 */
package com.eltatro.conversation.controllers;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.eltatro.v2vtranslate.R;

public class ConversationHistoryController_ViewBinding implements Unbinder {
  private ConversationHistoryController target;

  public ConversationHistoryController_ViewBinding(ConversationHistoryController target,
      View source) {
    this.target = target;

    // A missing view or one of the wrong type makes the lookup throw, naming the field in its
    // message.
    target.m_RecyclerView = Utils.findRequiredViewAsType(source, R.id.historyRecyclerView, "field 'm_RecyclerView'", RecyclerView.class);
    target.m_NoContentPanel = Utils.findRequiredView(source, R.id.noContentPanel, "field 'm_NoContentPanel'");
  }

  @Override
  public void unbind() {
    ConversationHistoryController target = this.target;
    // A second unbind throws because target was already cleared.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.m_RecyclerView = null;
    target.m_NoContentPanel = null;
  }
}
