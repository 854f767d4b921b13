/*
 * Assigns MainActivity's title bar and two container views from the given source view when
 * constructed, and sets those same fields back to null on unbind, which may run only once.
 */
package com.eltatro.conversation;

import android.view.View;
import android.view.ViewGroup;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.eltatro.conversation.widgets.TitleBar;

public class MainActivity_ViewBinding implements Unbinder {
  private MainActivity target;

  public MainActivity_ViewBinding(MainActivity target, View source) {
    this.target = target;

    // Each lookup throws if the id is absent or its view has the wrong type, naming the quoted
    // field in the error.
    target.m_TitleBar = Utils.findRequiredViewAsType(source, com.eltatro.v2vtranslate.R.id.titleBar, "field 'm_TitleBar'", TitleBar.class);
    target.m_Container = Utils.findRequiredViewAsType(source, com.eltatro.v2vtranslate.R.id.controller_container, "field 'm_Container'", ViewGroup.class);
    target.m_CoordinatorContainer = Utils.findRequiredViewAsType(source, com.eltatro.v2vtranslate.R.id.coordinator_container, "field 'm_CoordinatorContainer'", ViewGroup.class);
  }

  @Override
  public void unbind() {
    MainActivity target = this.target;
    // A second unbind call lands here, since the first one nulled target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.m_TitleBar = null;
    target.m_Container = null;
    target.m_CoordinatorContainer = null;
  }
}
