/*
 * Finds the required warning text view by id in a source view and stores it on a SnackBarView, and
 * unbind clears that field again.
 */
package com.eltatro.conversation.widgets;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.eltatro.v2vtranslate.R;

public class SnackBarView_ViewBinding implements Unbinder {
  private SnackBarView target;

  public SnackBarView_ViewBinding(SnackBarView target, View source) {
    this.target = target;

    target.m_WarningText = Utils.findRequiredViewAsType(source, R.id.warning_text, "field 'm_WarningText'", TextView.class);
  }

  @Override
  public void unbind() {
    SnackBarView target = this.target;
    // A second unbind fails here because the first call nulled target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.m_WarningText = null;
  }
}
