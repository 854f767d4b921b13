/*
 * Assigns the controller's web view and progress bar fields from the inflated layout, and clears
 * them again on unbind.
 */
package com.eltatro.conversation.controllers;

import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.eltatro.v2vtranslate.R;

public class WebController_ViewBinding implements Unbinder {
  private WebController target;

  public WebController_ViewBinding(WebController target, View source) {
    this.target = target;

    // A missing view or a view of another type makes the lookup fail with an error that names the
    // field.
    target.m_WebView = Utils.findRequiredViewAsType(source, R.id.web_view, "field 'm_WebView'", WebView.class);
    target.m_ProgressBar = Utils.findRequiredViewAsType(source, R.id.progress_bar, "field 'm_ProgressBar'", ProgressBar.class);
  }

  @Override
  public void unbind() {
    WebController target = this.target;
    // Unbinding is allowed only once; a second call throws instead of clearing again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.m_WebView = null;
    target.m_ProgressBar = null;
  }
}
