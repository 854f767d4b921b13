/*
 * Connects the view fields of SpeechController to a layout, and clears them again. The lookups
 * fall into a top group and a matching bottom group, each with a container, an active view, text,
 * a language button and panel, a read button, a progress bar, a translate animation and a
 * not-supported bubble. Three onboarding panels with their text and buttons follow. The
 * constructor fills every field from source, and unbind nulls the same fields and may run only
 * once.
 */
package com.eltatro.conversation.controllers;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.airbnb.lottie.LottieAnimationView;
import com.eltatro.v2vtranslate.R;

public class SpeechController_ViewBinding implements Unbinder {
  /**
   * The controller being filled; unbind sets it to null so that a second call can be detected.
   */
  private SpeechController target;

  public SpeechController_ViewBinding(SpeechController target, View source) {
    this.target = target;

    // Every lookup is required, so a layout missing any of these ids fails at binding time with an
    // exception naming the field.
    target.m_TopContainer = Utils.findRequiredViewAsType(source, R.id.top_view, "field 'm_TopContainer'", ViewGroup.class);
    // findRequiredView binds without casting, unlike the AsType lookups, which also cast the view
    // to the given class.
    target.m_TopViewActive = Utils.findRequiredView(source, R.id.top_view_active, "field 'm_TopViewActive'");
    target.m_TopText = Utils.findRequiredViewAsType(source, R.id.top_translated_text, "field 'm_TopText'", TextView.class);
    target.m_TopLanguageButton = Utils.findRequiredViewAsType(source, R.id.btn_top_language, "field 'm_TopLanguageButton'", TextView.class);
    target.m_TopLanguagePanel = Utils.findRequiredView(source, R.id.btn_top_language_panel, "field 'm_TopLanguagePanel'");
    // The dummy language view exists only for the top half; the bottom group has no counterpart.
    target.m_DummyTopLanguage = Utils.findRequiredViewAsType(source, R.id.dummy_top_language_view, "field 'm_DummyTopLanguage'", TextView.class);
    target.m_TopReadButton = Utils.findRequiredViewAsType(source, R.id.btn_top_read, "field 'm_TopReadButton'", ImageView.class);
    target.m_TopSpeakProgressBar = Utils.findRequiredViewAsType(source, R.id.top_speak_progress, "field 'm_TopSpeakProgressBar'", ProgressBar.class);
    target.m_TopTranslateAnimation = Utils.findRequiredViewAsType(source, R.id.top_translate_animation, "field 'm_TopTranslateAnimation'", LottieAnimationView.class);
    target.m_TopTtsNotSupportedBubble = Utils.findRequiredView(source, R.id.top_tts_not_supported_bubble, "field 'm_TopTtsNotSupportedBubble'");
    // The bottom fields repeat the top set against bottom_ ids, except for the dummy language
    // view.
    target.m_BottomContainer = Utils.findRequiredViewAsType(source, R.id.bottom_view, "field 'm_BottomContainer'", ViewGroup.class);
    target.m_BottomViewActive = Utils.findRequiredView(source, R.id.bottom_view_active, "field 'm_BottomViewActive'");
    target.m_BottomText = Utils.findRequiredViewAsType(source, R.id.bottom_translated_text, "field 'm_BottomText'", TextView.class);
    target.m_BottomLanguageButton = Utils.findRequiredViewAsType(source, R.id.btn_bottom_language, "field 'm_BottomLanguageButton'", TextView.class);
    target.m_BottomLanguagePanel = Utils.findRequiredView(source, R.id.btn_bottom_language_panel, "field 'm_BottomLanguagePanel'");
    target.m_BottomReadButton = Utils.findRequiredViewAsType(source, R.id.btn_bottom_read, "field 'm_BottomReadButton'", ImageView.class);
    target.m_BottomSpeakProgressBar = Utils.findRequiredViewAsType(source, R.id.bottom_speak_progress, "field 'm_BottomSpeakProgressBar'", ProgressBar.class);
    target.m_BottomTranslateAnimation = Utils.findRequiredViewAsType(source, R.id.bottom_translate_animation, "field 'm_BottomTranslateAnimation'", LottieAnimationView.class);
    target.m_BottomTtsNotSupportedBubble = Utils.findRequiredView(source, R.id.bottom_tts_not_supported_bubble, "field 'm_BottomTtsNotSupportedBubble'");
    // The no-onboarding panels and the three onboarding panels are bound as plain Views, while
    // their text and buttons are cast individually.
    target.m_TopNoOnboardingPanel = Utils.findRequiredView(source, R.id.top_no_onboarding_panel, "field 'm_TopNoOnboardingPanel'");
    target.m_BottomNoOnboardingPanel = Utils.findRequiredView(source, R.id.bottom_no_onboarding_panel, "field 'm_BottomNoOnboardingPanel'");
    // Onboarding panel 1 has Next and Skip, panel 2 has only Skip, and panel 3 has a microphone
    // Button instead.
    target.m_Onboarding1Panel = Utils.findRequiredView(source, R.id.bottom_onboarding1_panel, "field 'm_Onboarding1Panel'");
    target.m_Onboarding1Text = Utils.findRequiredViewAsType(source, R.id.bottom_onboarding1_text, "field 'm_Onboarding1Text'", TextView.class);
    target.m_Onboarding1Next = Utils.findRequiredViewAsType(source, R.id.btn_bottom_onboarding1_next, "field 'm_Onboarding1Next'", Button.class);
    target.m_Onboarding1Skip = Utils.findRequiredViewAsType(source, R.id.btn_bottom_onboarding1_skip, "field 'm_Onboarding1Skip'", TextView.class);
    target.m_Onboarding2Panel = Utils.findRequiredView(source, R.id.bottom_onboarding2_panel, "field 'm_Onboarding2Panel'");
    target.m_Onboarding2Text = Utils.findRequiredViewAsType(source, R.id.bottom_onboarding2_text, "field 'm_Onboarding2Text'", TextView.class);
    target.m_Onboarding2Skip = Utils.findRequiredViewAsType(source, R.id.btn_bottom_onboarding2_skip, "field 'm_Onboarding2Skip'", TextView.class);
    target.m_Onboarding3Panel = Utils.findRequiredView(source, R.id.bottom_onboarding3_panel, "field 'm_Onboarding3Panel'");
    target.m_Onboarding3Text = Utils.findRequiredViewAsType(source, R.id.bottom_onboarding3_text, "field 'm_Onboarding3Text'", TextView.class);
    target.m_Onboarding3Microphone = Utils.findRequiredViewAsType(source, R.id.btn_bottom_onboarding3_mic, "field 'm_Onboarding3Microphone'", Button.class);
  }

  @Override
  public void unbind() {
    SpeechController target = this.target;
    // A second unbind throws here, since the target was already cleared.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Fields are nulled in the same order as they were bound, releasing every view reference the
    // controller held.
    target.m_TopContainer = null;
    target.m_TopViewActive = null;
    target.m_TopText = null;
    target.m_TopLanguageButton = null;
    target.m_TopLanguagePanel = null;
    target.m_DummyTopLanguage = null;
    target.m_TopReadButton = null;
    target.m_TopSpeakProgressBar = null;
    target.m_TopTranslateAnimation = null;
    target.m_TopTtsNotSupportedBubble = null;
    target.m_BottomContainer = null;
    target.m_BottomViewActive = null;
    target.m_BottomText = null;
    target.m_BottomLanguageButton = null;
    target.m_BottomLanguagePanel = null;
    target.m_BottomReadButton = null;
    target.m_BottomSpeakProgressBar = null;
    target.m_BottomTranslateAnimation = null;
    target.m_BottomTtsNotSupportedBubble = null;
    target.m_TopNoOnboardingPanel = null;
    target.m_BottomNoOnboardingPanel = null;
    target.m_Onboarding1Panel = null;
    target.m_Onboarding1Text = null;
    target.m_Onboarding1Next = null;
    target.m_Onboarding1Skip = null;
    target.m_Onboarding2Panel = null;
    target.m_Onboarding2Text = null;
    target.m_Onboarding2Skip = null;
    target.m_Onboarding3Panel = null;
    target.m_Onboarding3Text = null;
    target.m_Onboarding3Microphone = null;
  }
}
