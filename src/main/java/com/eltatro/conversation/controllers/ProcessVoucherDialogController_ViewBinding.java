/*
 * Connects each view field of ProcessVoucherDialogController to its view in an inflated layout,
 * and clears those fields again. The constructor looks up every view by id in source and casts it
 * to the field's type. unbind sets the same fields to null and may run only once per binding.
 */
package com.eltatro.conversation.controllers;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.airbnb.lottie.LottieAnimationView;
import com.eltatro.v2vtranslate.R;

public class ProcessVoucherDialogController_ViewBinding implements Unbinder {
  /**
   * The controller whose fields are filled; it is held only until unbind, which sets it to null.
   */
  private ProcessVoucherDialogController target;

  public ProcessVoucherDialogController_ViewBinding(ProcessVoucherDialogController target,
      View source) {
    this.target = target;

    // Each required lookup fails with an exception naming the field if the layout lacks the id, so
    // every view listed here must exist in the inflated layout.
    target.m_TopImage = Utils.findRequiredViewAsType(source, R.id.top_image, "field 'm_TopImage'", ImageView.class);
    target.m_Title = Utils.findRequiredViewAsType(source, R.id.voucher_code_title, "field 'm_Title'", TextView.class);
    target.m_VoucherCodeEnter = Utils.findRequiredViewAsType(source, R.id.voucher_code_enter, "field 'm_VoucherCodeEnter'", EditText.class);
    target.m_VoucherCodeEnterPanel = Utils.findRequiredViewAsType(source, R.id.voucher_code_enter_panel, "field 'm_VoucherCodeEnterPanel'", ViewGroup.class);
    target.m_VoucherCodeInfoPanel = Utils.findRequiredViewAsType(source, R.id.voucher_code_info_panel, "field 'm_VoucherCodeInfoPanel'", ViewGroup.class);
    target.m_VoucherCodeApplyingPanel = Utils.findRequiredViewAsType(source, R.id.voucher_code_applying_panel, "field 'm_VoucherCodeApplyingPanel'", ViewGroup.class);
    target.m_VoucherCodeDonePanel = Utils.findRequiredViewAsType(source, R.id.voucher_code_done_panel, "field 'm_VoucherCodeDonePanel'", ViewGroup.class);
    target.m_VoucherCode = Utils.findRequiredViewAsType(source, R.id.voucher_code, "field 'm_VoucherCode'", TextView.class);
    target.m_ApplyCodeProgressBar = Utils.findRequiredViewAsType(source, R.id.applying_code_progress_bar, "field 'm_ApplyCodeProgressBar'", LottieAnimationView.class);
    target.m_CancelButton = Utils.findRequiredViewAsType(source, R.id.cancel_btn, "field 'm_CancelButton'", TextView.class);
    target.m_CancelApplyButton = Utils.findRequiredViewAsType(source, R.id.cancel_apply_btn, "field 'm_CancelApplyButton'", TextView.class);
    target.m_CheckButton = Utils.findRequiredViewAsType(source, R.id.check_btn, "field 'm_CheckButton'", TextView.class);
    target.m_NotNowButton = Utils.findRequiredViewAsType(source, R.id.not_now_btn, "field 'm_NotNowButton'", TextView.class);
    target.m_ApplyCodeButton = Utils.findRequiredViewAsType(source, R.id.apply_btn, "field 'm_ApplyCodeButton'", TextView.class);
  }

  @Override
  public void unbind() {
    ProcessVoucherDialogController target = this.target;
    // A second unbind finds the target already null and throws instead of clearing again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling every field drops the controller's references to the views, so it must not touch
    // them again until it is bound anew.
    target.m_TopImage = null;
    target.m_Title = null;
    target.m_VoucherCodeEnter = null;
    target.m_VoucherCodeEnterPanel = null;
    target.m_VoucherCodeInfoPanel = null;
    target.m_VoucherCodeApplyingPanel = null;
    target.m_VoucherCodeDonePanel = null;
    target.m_VoucherCode = null;
    target.m_ApplyCodeProgressBar = null;
    target.m_CancelButton = null;
    target.m_CancelApplyButton = null;
    target.m_CheckButton = null;
    target.m_NotNowButton = null;
    target.m_ApplyCodeButton = null;
  }
}
