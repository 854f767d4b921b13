/*
 * Runs a two-sided voice translation screen in which each half of the layout belongs to one
 * language. Holding a half starts speech recognition in its language, and releasing it stops
 * recognition after a short delay. The recognized text is translated into the other half's
 * language, shown and saved there, and then spoken by the text-to-speech synthesizer. The id of
 * the half that started recognition, kept in m_StartedFrom, is the shared state that picks the
 * source and target language, the text views that are written and the indicator that is hidden. A
 * Handler whose callback is this class runs the delayed UI steps by message code, and
 * m_Recognizing blocks a new recognition until speech or a reset has finished. Onboarding panels
 * gate the screen, since touches act only while the bottom no-onboarding panel is visible.
 */
package com.eltatro.conversation.controllers;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.BindView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.airbnb.lottie.LottieAnimationView;
import com.bluelinelabs.conductor.RouterTransaction;
import com.bluelinelabs.conductor.rxlifecycle2.ControllerEvent;
import com.eltatro.conversation.changehandlers.CircularRevealChangeHandlerCompat;
import com.eltatro.conversation.controllers.base.BaseController;
import com.eltatro.conversation.models.HttpError;
import com.eltatro.conversation.models.LanguageItem;
import com.eltatro.conversation.recognizer.SpeechRecognizer;
import com.eltatro.conversation.utils.ErrorHandlingUtils;
import com.eltatro.conversation.utils.FirebaseAnalyticsUtils;
import com.eltatro.conversation.utils.FirebaseRemoteConfigUtils;
import com.eltatro.conversation.utils.GoogleTranslateUtils;
import com.eltatro.conversation.utils.SharedData;
import com.eltatro.conversation.utils.TextToSpeechSynthetizer;
import com.eltatro.conversation.utils.Utils;
import com.eltatro.conversation.widgets.TitleBar;
import com.eltatro.v2vtranslate.R;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import retrofit2.HttpException;

/**
 * One object serves as handler callback, click and touch listener, recognizer listener and TTS
 * callback, so every callback reads and writes the same fields below.
 */
public class SpeechController extends BaseController
        implements Handler.Callback, View.OnClickListener, View.OnTouchListener, SpeechRecognizer.Listener,
        TextToSpeechSynthetizer.Callbacks {

    /**
     * The two halves that take the touches; their view ids are what m_StartedFrom holds and what
     * every top/bottom branch compares against.
     */
    @BindView(R.id.top_view) ViewGroup m_TopContainer;
    @BindView(R.id.bottom_view) ViewGroup m_BottomContainer;
    /**
     * Overlays shown with a circular reveal while recognition runs in that half and hidden again
     * when it stops.
     */
    @BindView(R.id.top_view_active) View m_TopViewActive;
    @BindView(R.id.bottom_view_active) View m_BottomViewActive;
    @BindView(R.id.top_no_onboarding_panel) View m_TopNoOnboardingPanel;
    @BindView(R.id.bottom_no_onboarding_panel) View m_BottomNoOnboardingPanel;
    /**
     * Lottie animations shown on the target side while a translation request is pending;
     * resetTranslateProgress cancels and hides both.
     */
    @BindView(R.id.top_translate_animation) LottieAnimationView m_TopTranslateAnimation;
    @BindView(R.id.bottom_translate_animation) LottieAnimationView m_BottomTranslateAnimation;
    /**
     * Hints shown when the side's TTS language is not initialized; the hide messages (4941 top,
     * 4942 bottom) remove them after 5000 ms.
     */
    @BindView(R.id.top_tts_not_supported_bubble) View m_TopTtsNotSupportedBubble;
    @BindView(R.id.bottom_tts_not_supported_bubble) View m_BottomTtsNotSupportedBubble;
    @BindView(R.id.top_translated_text) TextView m_TopText;
    @BindView(R.id.bottom_translated_text) TextView m_BottomText;
    /**
     * Each bar takes the place of its side's read button while speech is in progress; clicking it
     * stops the speech.
     */
    @BindView(R.id.top_speak_progress) ProgressBar m_TopSpeakProgressBar;
    @BindView(R.id.bottom_speak_progress) ProgressBar m_BottomSpeakProgressBar;

    @BindView(R.id.btn_top_language_panel) View m_TopLanguagePanel;
    @BindView(R.id.btn_top_language) TextView m_TopLanguageButton;
    @BindView(R.id.btn_bottom_language_panel) View m_BottomLanguagePanel;
    @BindView(R.id.btn_bottom_language) TextView m_BottomLanguageButton;
    @BindView(R.id.btn_top_read) ImageView m_TopReadButton;
    @BindView(R.id.btn_bottom_read) ImageView m_BottomReadButton;
    /**
     * Receives the same text as the top language button and serves as the anchor of the circular
     * reveal when the top language picker is pushed or popped.
     */
    @BindView(R.id.dummy_top_language_view) TextView m_DummyTopLanguage;

    /**
     * Three onboarding steps: step 1 has skip and next, step 2 has skip and leads to the bottom
     * language picker, and step 3 asks for the microphone permission.
     */
    @BindView(R.id.bottom_onboarding1_panel) View m_Onboarding1Panel;
    @BindView(R.id.bottom_onboarding1_text) TextView m_Onboarding1Text;
    @BindView(R.id.btn_bottom_onboarding1_skip) TextView m_Onboarding1Skip;
    @BindView(R.id.btn_bottom_onboarding1_next) Button m_Onboarding1Next;
    @BindView(R.id.bottom_onboarding2_panel) View m_Onboarding2Panel;
    @BindView(R.id.bottom_onboarding2_text) TextView m_Onboarding2Text;
    @BindView(R.id.btn_bottom_onboarding2_skip) TextView m_Onboarding2Skip;
    @BindView(R.id.bottom_onboarding3_panel) View m_Onboarding3Panel;
    @BindView(R.id.bottom_onboarding3_text) TextView m_Onboarding3Text;
    @BindView(R.id.btn_bottom_onboarding3_mic) Button m_Onboarding3Microphone;

    private final SoundPool m_SoundPool;
    /**
     * Boxed so that null means the sound has not been loaded yet; it is loaded once, on the first
     * attach.
     */
    private Integer m_ErrorSound;
    /**
     * Null between onDetach and the next attach, which is why stopRecognition checks it before
     * use.
     */
    SpeechRecognizer m_Recognizer;
    /**
     * Set only in startRecognition; until then it holds 0, which matches neither half, so the
     * top/bottom branches do nothing.
     */
    private int m_StartedFrom;
    /**
     * True from the touch that starts recognition, or from readText, until resetRecognition clears
     * it; while true, a press does not start a new recognition.
     */
    boolean m_Recognizing = false;
    private final TextToSpeechSynthetizer m_TtsSynthetizer;
    /**
     * Chooses which side's progress bar the delayed show-progress message (9317) reveals; speak
     * sets it.
     */
    private boolean m_ShowTopSpeakProgressBar = true;
    private Disposable m_TranslateDisposable;
    /**
     * Compared with the time at which the no-text hint fires, so that the error sound plays only
     * after a recognition that lasted longer than 2000 ms.
     */
    private long m_StartRecognizingInMillis = 0;
    /**
     * Created in onViewBound with this class as the callback, so every posted message code ends up
     * in handleMessage.
     */
    private Handler m_Handler;
    private String m_LastUsedTtsLongCode;
    /**
     * Touch position inside the starting half, used as the centre of both reveal animations; it
     * follows the finger while recognizing, so the close animation shrinks toward the last touch
     * point.
     */
    private float m_LastX;
    private float m_LastY;
    /**
     * Set once a close animation has started, so a second hide call does not start another;
     * showActiveViewIndicator clears it on the animated path.
     */
    private boolean m_CloseAnimYet;
    /**
     * Kept so onDetach can dismiss the dialog.
     */
    private MaterialDialog m_MissingTtsEngineDialog;

    private LanguageItem m_TopLangItem;
    private LanguageItem m_BottomLangItem;

    /**
     * The synthesizer and the sound pool are built once per controller, so they outlive every
     * detach/attach cycle until onDestroy releases them.
     */
    public SpeechController() {
        super();
        m_TtsSynthetizer = new TextToSpeechSynthetizer();
        m_SoundPool = Utils.createSoundPool();
    }

    /**
     * Both native resources are released before the base class finishes destruction.
     */
    @Override
    protected void onDestroy() {
        m_TtsSynthetizer.destroy();
        m_SoundPool.release();
        super.onDestroy();
    }

    @Override
    protected View inflateView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_speech, container, false);
    }

    /**
     * The handler has to exist before setupUi registers the touch listeners, because onTouch posts
     * and removes messages on it.
     */
    @Override
    protected void onViewBound(View view) {
        super.onViewBound(view);

        m_Handler = new Handler(this);
        setupUi();
    }

    @Override
    protected void onAttach(View view) {
        super.onAttach(view);

        // A recognizer is created on every attach and released in onDetach. The synthesizer, by
        // contrast, lives from the constructor to onDestroy and is only re-initialized here with
        // both TTS codes. The error sound is loaded on the first attach and released with the
        // sound pool in onDestroy.
        m_Recognizer = new SpeechRecognizer(getActivity(), this);
        // Calling load on every attach would add another copy of the sound to the pool each time.
        if (m_ErrorSound == null)
            m_ErrorSound = m_SoundPool.load(getActivity(), R.raw.error5, 1);
        // Must run before the synthesizer init and the button texts below, since it is what sets
        // both language items; it throws instead of leaving them null.
        loadLanguageItems(getActivity());
        m_TtsSynthetizer.init(getActivity(), this, m_TopLangItem.ttsCode, m_BottomLangItem.ttsCode);

        // Names may be null, so an empty string is used, and the top name is copied into the dummy
        // anchor view as well.
        m_TopLanguageButton.setText(m_TopLangItem.name != null ? m_TopLangItem.name : "");
        m_DummyTopLanguage.setText(m_TopLangItem.name != null ? m_TopLangItem.name : "");
        m_BottomLanguageButton.setText(m_BottomLangItem.name != null ? m_BottomLangItem.name : "");
        // An icon id of -1 means no icon; resource id 0 makes the platform draw no drawable on
        // that side.
        m_TopLanguageButton.setCompoundDrawablesWithIntrinsicBounds(m_TopLangItem.iconId != -1 ? m_TopLangItem.iconId : 0, 0, 0, 0);
        m_BottomLanguageButton.setCompoundDrawablesWithIntrinsicBounds(m_BottomLangItem.iconId != -1 ? m_BottomLangItem.iconId : 0, 0, 0, 0);

        // onDetach does not clear this flag, so a session cut off by detaching would otherwise
        // block every press after the next attach.
        m_Recognizing = false;
        m_LastUsedTtsLongCode = null;

        // Chooses between the onboarding steps and the main panels, which in turn decides whether
        // onTouch reacts.
        updateOnboarding();
    }

    /**
     * Reads the stored long codes for both halves and rejects any code shorter than five
     * characters: a stored "en" for the top half becomes "uk-UA". The items are then looked up in
     * the remote config; when one is missing or has no short code, the fallback below fills the
     * gap and writes the chosen codes back to preferences, so later loads find them directly.
     */
    private void loadLanguageItems(Activity activity) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        String topCode = preferences.getString("key.preferences.lang.code.top", "uk-UA");
        if (topCode.length() < 5) {
            topCode = "uk-UA";
        }
        String bottomCode = preferences.getString("key.preferences.lang.code.bottom", "en-GB");
        if (bottomCode.length() < 5) {
            bottomCode = "en-GB";
        }

        m_TopLangItem = FirebaseRemoteConfigUtils.instance().getLanguageItem(topCode);
        m_BottomLangItem = FirebaseRemoteConfigUtils.instance().getLanguageItem(bottomCode);
        if (m_TopLangItem == null || m_BottomLangItem == null || m_TopLangItem.shortCode == null || m_BottomLangItem.shortCode == null) {
            // Missing items and items without a short code are replaced, in the map's iteration
            // order.
            for (LanguageItem item : FirebaseRemoteConfigUtils.instance().getLanguageMap().values()) {
                // Each map item fills the top slot first, and the next items fill the bottom slot;
                // a slot given an item without a short code is filled again by the following item,
                // and the loop stops once both slots hold a short code.
                if (m_TopLangItem == null || m_TopLangItem.shortCode == null) {
                    m_TopLangItem = item;
                } else if (m_BottomLangItem == null || m_BottomLangItem.shortCode == null) {
                    m_BottomLangItem = item;
                } else {
                    break;
                }
            }

            // Happens when the map runs out before a slot gets any item, for example when it is
            // empty; only null is checked here, so an item without a short code can remain when
            // the map is exhausted.
            if (m_TopLangItem == null || m_BottomLangItem == null) {
                throw new IllegalStateException("Missing language item");
            } else {
                preferences
                        .edit()
                        .putString("key.preferences.lang.code.top", m_TopLangItem.longCode)
                        .putString("key.preferences.lang.code.bottom", m_BottomLangItem.longCode)
                        .apply();
            }
        }
    }

    @Override
    protected void onDetach(View view) {

        // Disposed first, so a translation finishing later cannot write into the views or start
        // speaking after detach.
        if (m_TranslateDisposable != null && !m_TranslateDisposable.isDisposed()) {
            m_TranslateDisposable.dispose();
        }
        m_TranslateDisposable = null;

        // The recognizer is released and dropped; a delayed stop message that arrives afterwards
        // sees null in stopRecognition.
        m_Recognizer.cleanUp();
        m_Recognizer = null;

        // hideActiveViewIndicator hides at once instead of animating when the controller is no
        // longer attached.
        hideActiveIndicator();

        // Clears both texts and stops both translate animations, so the next attach starts from an
        // empty screen.
        resetTranslateProgress(true);

        // The synthesizer itself stays alive until onDestroy; only this controller's listener is
        // removed.
        m_TtsSynthetizer.removeListener();

        // The next attach checks the engine again and shows the dialog anew if it is still missing.
        if (m_MissingTtsEngineDialog != null) {
            m_MissingTtsEngineDialog.dismiss();
            m_MissingTtsEngineDialog = null;
        }

        super.onDetach(view);
    }

    @Override
    protected void onDestroyView(View view) {
        // Clearing the listeners drops the views' references to this controller when its view is
        // destroyed.
        m_TopContainer.setOnTouchListener(null);
        m_BottomContainer.setOnTouchListener(null);
        super.onDestroyView(view);
    }

    private void setupUi() {


        // The read buttons, progress bars and TTS hint bubbles all go through onClick, which
        // dispatches on the view id.
        m_TopReadButton.setOnClickListener(this);
        m_BottomReadButton.setOnClickListener(this);
        m_TopSpeakProgressBar.setOnClickListener(this);
        m_BottomSpeakProgressBar.setOnClickListener(this);

        m_TopTtsNotSupportedBubble.setOnClickListener(this);
        m_BottomTtsNotSupportedBubble.setOnClickListener(this);

        // Both halves share onTouch, which tells them apart by view id.
        m_TopContainer.setOnTouchListener(this);
        m_BottomContainer.setOnTouchListener(this);

        Utils.setProgressBarColor(m_TopSpeakProgressBar, android.R.color.white, getResources());
        Utils.setProgressBarColor(m_BottomSpeakProgressBar, android.R.color.white, getResources());

        setupLangPanel();

        m_Onboarding1Skip.setOnClickListener(skipOnboardingListener);
        m_Onboarding2Skip.setOnClickListener(skipOnboardingListener);
        // Moves from step 1 to step 2 and records 2, so updateOnboarding reopens step 2 rather
        // than step 1 after the view is attached again.
        m_Onboarding1Next.setOnClickListener(v -> {
            m_Onboarding1Panel.setVisibility(View.INVISIBLE);
            m_Onboarding2Panel.setVisibility(View.VISIBLE);
            m_BottomLanguagePanel.setVisibility(View.VISIBLE);
            SharedData.instance().lastOnboading = 2;
        });

        // Requests the microphone permission only when it has not been granted yet; with the
        // permission already granted the click does nothing here, and refreshView is what moves
        // the screen on while step 3 is visible.
        m_Onboarding3Microphone.setOnClickListener(v -> {
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(getActivity(), new String[] {Manifest.permission.RECORD_AUDIO}, 965);
            }
        });
    }

    /**
     * Skipping from step 1 or 2 turns onboarding off in the activity's private preferences and
     * clears the step, then lets updateOnboarding choose between the permission step and the main
     * panels.
     */
    private View.OnClickListener skipOnboardingListener = v -> {
        SharedData.instance().lastOnboading = 0;
        SharedData.instance().setOnboardingOn(false, getActivity().getPreferences(Context.MODE_PRIVATE));
        updateOnboarding();
    };

    /**
     * Picks one of four layouts. With onboarding on it shows step 2 when the last step was 2 and
     * step 1 otherwise. With onboarding off it shows step 3 while the microphone permission is
     * missing, and the main panels once it is granted.
     */
    private void updateOnboarding() {
        Activity activity = getActivity();
        // A null activity passes null preferences to isOnboardingOn.
        boolean onboardingOn = SharedData.instance().isOnboardingOn(activity != null ? activity.getPreferences(Context.MODE_PRIVATE) : null);
        if (onboardingOn) {
            if (SharedData.instance().lastOnboading == 2) {
                m_Onboarding1Panel.setVisibility(View.INVISIBLE);
                m_Onboarding2Panel.setVisibility(View.VISIBLE);
                m_BottomLanguagePanel.setVisibility(View.VISIBLE);
            } else {
                // The start event is logged only when step 1 is not already on screen, so
                // re-running this method while step 1 is showing does not log it twice.
                if (m_Onboarding1Panel.getVisibility() != View.VISIBLE) {
                    FirebaseAnalyticsUtils.instance(getApplicationContext()).onboardingStart();
                }
                m_Onboarding1Panel.setVisibility(View.VISIBLE);
                m_Onboarding2Panel.setVisibility(View.INVISIBLE);
                m_BottomLanguagePanel.setVisibility(View.INVISIBLE);
            }
            m_Onboarding3Panel.setVisibility(View.INVISIBLE);
            m_TopNoOnboardingPanel.setVisibility(View.INVISIBLE);
            m_BottomNoOnboardingPanel.setVisibility(View.INVISIBLE);
        } else {
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                m_Onboarding1Panel.setVisibility(View.INVISIBLE);
                m_Onboarding2Panel.setVisibility(View.INVISIBLE);
                m_Onboarding3Panel.setVisibility(View.VISIBLE);
                m_BottomNoOnboardingPanel.setVisibility(View.INVISIBLE);
                m_TopNoOnboardingPanel.setVisibility(View.INVISIBLE);
            } else {
                // A value of 3 is set when the user leaves step 2 through the bottom language
                // picker; the first time the main panels appear after that, completion is logged
                // and the final tap hint is shown in the bottom text.
                if (SharedData.instance().lastOnboading == 3) {
                    FirebaseAnalyticsUtils.instance(getApplicationContext()).onboardingCompleted();
                    m_BottomText.setText(R.string.onboarding_final_tap_hint);
                }
                m_Onboarding1Panel.setVisibility(View.INVISIBLE);
                m_Onboarding2Panel.setVisibility(View.INVISIBLE);
                m_Onboarding3Panel.setVisibility(View.INVISIBLE);
                m_BottomNoOnboardingPanel.setVisibility(View.VISIBLE);
                m_TopNoOnboardingPanel.setVisibility(View.VISIBLE);
                m_BottomLanguagePanel.setVisibility(View.VISIBLE);
            }
        }
    }

    private void setupLangPanel() {
        m_TopLanguagePanel.setOnClickListener(v -> openLanguagePanel(true));
        m_BottomLanguagePanel.setOnClickListener(v -> openLanguagePanel(false));
    }

    /**
     * Opening the bottom picker while step 2 is visible ends onboarding and records step 3, so the
     * completion branch of updateOnboarding runs when this screen is attached again. The picker is
     * pushed with a circular reveal anchored on the tapped language view, and the same anchor is
     * used on pop, so the reveal runs back into it.
     */
    private void openLanguagePanel(boolean top) {
        if (!top && m_Onboarding2Panel.getVisibility() == View.VISIBLE) {
            SharedData.instance().setOnboardingOn(false, getActivity().getPreferences(Context.MODE_PRIVATE));
            SharedData.instance().lastOnboading = 3;
        }

        getRouter().pushController(
                RouterTransaction.with(new ChooseLangController(top))
                        .pushChangeHandler(new CircularRevealChangeHandlerCompat(
                                top ? m_DummyTopLanguage : m_BottomLanguageButton,
                                getView()))
                        .popChangeHandler(new CircularRevealChangeHandlerCompat(
                                top ? m_DummyTopLanguage : m_BottomLanguageButton,
                                getView()))
        );
    }

    /**
     * Touches are consumed in every case, but they act only while the main panel is visible;
     * resetting the step to 0 here keeps the final onboarding hint from coming back. A press
     * starts recognition when none is running, and a release posts the stop message with a 200 ms
     * delay. Touches on the other half during recognition are ignored.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (m_BottomNoOnboardingPanel != null && m_BottomNoOnboardingPanel.getVisibility() == View.VISIBLE) {
            SharedData.instance().lastOnboading = 0;

            // Only the half that started recognition updates the touch point, so the close
            // animation centres on where that finger last was.
            if (m_Recognizing && v.getId() == m_StartedFrom) {
                m_LastX = event.getX();
                m_LastY = event.getY();
            }

            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                if (!m_Recognizing) {
                    if (!ErrorHandlingUtils.haveInternet()) {
                        ErrorHandlingUtils.showError(R.string.missing_internet);
                    } else {
                        m_LastX = event.getX();
                        m_LastY = event.getY();
                        startRecognition(v.getId());
                    }
                } else if (v.getId() == m_StartedFrom && m_Handler.hasMessages(45643)) {
                    m_Handler.removeMessages(45643);
                }
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                if (m_Recognizing && v.getId() == m_StartedFrom) {
                    m_Handler.sendEmptyMessageDelayed(45643, 200);
                }
            }

            return true;
        } else {
            return true;
        }
    }

    /**
     * Records the origin half and the start time, clears both texts so that onRecognized writes
     * into an empty view, and starts the recognizer with the origin half's long code.
     */
    private void startRecognition(int viewId) {
        m_StartedFrom = viewId;
        m_Recognizing = true;
        m_StartRecognizingInMillis = System.currentTimeMillis();
        if (m_StartedFrom == R.id.bottom_view) {
            m_TopText.setText("");
            m_BottomText.setText("");
            m_Recognizer.startRecognition(m_BottomLangItem.longCode);
            showActiveViewIndicator(m_BottomViewActive);
        } else if (m_StartedFrom == R.id.top_view) {
            m_TopText.setText("");
            m_BottomText.setText("");
            m_Recognizer.startRecognition(m_TopLangItem.longCode);
            showActiveViewIndicator(m_TopViewActive);
        }

        Log.d("S2S", "startRecognition");
    }

    /**
     * The reveal grows from the touch point to max(width, height); a 1080 x 900 view gets a final
     * radius of 1080. Pending bubble-hide messages are removed because both bubbles are hidden
     * here anyway.
     */
    private void showActiveViewIndicator(View view) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            int finalRadius = Math.max(view.getWidth(), view.getHeight());
            Animator anim = ViewAnimationUtils.createCircularReveal(view, (int) m_LastX, (int) m_LastY, 0, finalRadius);
            anim.setDuration(150);
            anim.setInterpolator(new AccelerateInterpolator());
            view.setVisibility(View.VISIBLE);
            anim.start();

            m_CloseAnimYet = false;
        } else {
            view.setVisibility(View.VISIBLE);
        }

        m_Handler.removeMessages(4941);
        m_Handler.removeMessages(4942);

        m_TopTtsNotSupportedBubble.setVisibility(View.INVISIBLE);
        m_BottomTtsNotSupportedBubble.setVisibility(View.INVISIBLE);
    }

    @SuppressLint("NewApi")
    private void hideActiveViewIndicator(final View view) {
        // The platform reveal animator cannot start on a detached view, so after detach, during
        // destruction or below Lollipop the indicator is hidden at once.
        if (!isAttached() || isBeingDestroyed() || Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            view.setVisibility(View.INVISIBLE);
            return;
        }

        // stopRecognition and onRecognitionStopped both reach this method, and the flag keeps the
        // second call from starting another animation.
        if (m_CloseAnimYet) {
            return;
        }

        // The circle starts at the view's width and shrinks to zero around the last touch point;
        // the view becomes invisible only when the animation ends.
        int initialRadius = view.getWidth();
        Animator anim = ViewAnimationUtils.createCircularReveal(view, (int) m_LastX, (int) m_LastY, initialRadius, 0);
        anim.setDuration(150);
        anim.setInterpolator(new DecelerateInterpolator());
        anim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                view.setVisibility(View.INVISIBLE);
            }
        });
        anim.start();
        m_CloseAnimYet = true;
    }

    /**
     * Runs from the delayed release message. The indicator is hidden before the recognizer is told
     * to stop.
     */
    private void stopRecognition() {
        if (m_Recognizer == null) {
            return;
        }

        if (m_StartedFrom == R.id.bottom_view) {
            hideActiveViewIndicator(m_BottomViewActive);
        } else if (m_StartedFrom == R.id.top_view) {
            hideActiveViewIndicator(m_TopViewActive);
        }

        m_Recognizer.stopRecognition();
    }

    /**
     * The origin half's text view holds the recognized text; a later call replaces an earlier one,
     * and onRecognitionStopped reads the text back from this view.
     */
    @Override
    public void onRecognized(String text) {
        if (m_StartedFrom == R.id.bottom_view) {
            m_BottomText.setText(text);
        } else if (m_StartedFrom == R.id.top_view) {
            m_TopText.setText(text);
        }
    }

    /**
     * May run off the main thread, so the indicator hiding is posted to the main thread and
     * dropped if the controller detaches first. Without translation, recognition is reset after
     * 300 ms. With no text, both texts are cleared and the no-text hint appears after 500 ms.
     * Otherwise the text read from the origin view is translated.
     */
    @Override
    public void onRecognitionStopped(boolean shouldTranslate) {
        if (Looper.getMainLooper() != Looper.myLooper()) {
            Observable.empty()
                    .observeOn(AndroidSchedulers.mainThread())
                    .compose(bindUntilEvent(ControllerEvent.DETACH))
                    .doOnComplete(this::hideActiveIndicator)
                    .subscribe();
        } else {
            hideActiveIndicator();
        }

        String text = null;
        if (m_StartedFrom == R.id.bottom_view) {
            text = m_BottomText.getText().toString();
        } else if (m_StartedFrom == R.id.top_view) {
            text = m_TopText.getText().toString();
        }

        if (!shouldTranslate) {
            m_Handler.sendEmptyMessageDelayed(5641, 300);
            if (text == null || text.length() == 0) {
                resetTranslateProgress(true);
                m_Handler.sendEmptyMessageDelayed(16824, 500);
            }
            return;
        }

        if (text != null && text.length() > 0) {
            translate(text);
        } else {
            resetTranslateProgress(true);
            m_Handler.sendEmptyMessageDelayed(5641, 300);
            m_Handler.sendEmptyMessageDelayed(16824, 500);
        }
    }

    private void hideActiveIndicator() {
        if (m_StartedFrom == R.id.bottom_view) {
            hideActiveViewIndicator(m_BottomViewActive);
        } else if (m_StartedFrom == R.id.top_view) {
            hideActiveViewIndicator(m_TopViewActive);
        }
    }

    /**
     * Blank text or incomplete language items end the session: progress is cleared and recognition
     * is reset after 300 ms. The same happens without internet, with an error shown as well.
     */
    private void translate(String text) {
        if (text.length() == 0
                || m_TopLangItem == null
                || TextUtils.isEmpty(m_TopLangItem.shortCode)
                || TextUtils.isEmpty(m_TopLangItem.longCode)
                || m_BottomLangItem == null
                || TextUtils.isEmpty(m_BottomLangItem.shortCode)
                || TextUtils.isEmpty(m_BottomLangItem.longCode)
                ) {
            resetTranslateProgress(true);
            m_Handler.sendEmptyMessageDelayed(5641, 300);
            return;
        }

        if (!ErrorHandlingUtils.haveInternet()) {
            ErrorHandlingUtils.showError(R.string.missing_internet);
            resetTranslateProgress(true);
            m_Handler.sendEmptyMessageDelayed(5641, 300);
            return;
        }

        // A still-running earlier translation is disposed, so only the newest result can reach the
        // views.
        if (m_TranslateDisposable != null && !m_TranslateDisposable.isDisposed()) {
            m_TranslateDisposable.dispose();
        }

        String languageCodeFrom;
        String languageCodeTo;
        String languageCodeToLong;
        String languageCodeFromLong;
        // The origin half gives the source language and the other half the target. Short codes are
        // lowercased, so codes that differ only in letter case count as equal below.
        if (m_StartedFrom == R.id.bottom_view) {
            languageCodeFrom = m_BottomLangItem.shortCode.toLowerCase();
            languageCodeFromLong = m_BottomLangItem.longCode;
            languageCodeTo = m_TopLangItem.shortCode.toLowerCase();
            languageCodeToLong = m_TopLangItem.longCode;
        } else {
            languageCodeFrom = m_TopLangItem.shortCode.toLowerCase();
            languageCodeFromLong = m_TopLangItem.longCode;
            languageCodeTo = m_BottomLangItem.shortCode.toLowerCase();
            languageCodeToLong = m_BottomLangItem.longCode;
        }

        Observable<String> observable;
        // Equal source and target pass the text through unchanged, with no request and no
        // animation.
        if (languageCodeFrom.equals(languageCodeTo)) {
            observable = Observable.just(text);
        } else {
            if (m_StartedFrom == R.id.bottom_view) {
                m_TopTranslateAnimation.setVisibility(View.VISIBLE);
                m_TopTranslateAnimation.playAnimation();
            } else {
                m_BottomTranslateAnimation.setVisibility(View.VISIBLE);
                m_BottomTranslateAnimation.playAnimation();
            }

            // The elapsed time is sent to analytics in milliseconds: 250,000,000 ns / 1,000,000
            // gives 250.0.
            long nanoTranslateStart = System.nanoTime();
            observable = GoogleTranslateUtils.instance().getTranslate(text, languageCodeFrom, languageCodeTo)
                    .map(reponse -> {
                        // An empty response or an empty first translation throws, so the failure
                        // goes to the error handler of the subscription instead of the success
                        // path.
                        if (reponse != null && reponse.data != null && reponse.data.translations != null && reponse.data.translations.size() != 0) {
                            String translatedText = reponse.data.translations.getFirst().translatedText;
                            if (translatedText == null || translatedText.length() == 0) {
                                throw new IllegalStateException();
                            } else {
                                long nanoTranslateEnd = System.nanoTime();
                                FirebaseAnalyticsUtils.instance(getApplicationContext()).translation(text, (nanoTranslateEnd - nanoTranslateStart) / 1000000d, languageCodeFromLong, languageCodeToLong);
                                return translatedText;
                            }
                        } else {
                            throw new IllegalStateException();
                        }
                    })
                    .map(translatedText -> {
                        // This step runs on the computation thread, so resetTranslateProgress
                        // posts itself to the main thread. The translation here is never null, so
                        // the texts are kept and only the animations stop.
                        resetTranslateProgress(translatedText == null);
                        return translatedText;
                    });
        }

        // The work runs on the computation thread, including the database save of each non-empty
        // result; the boolean passed to the save says whether the top half was the origin.
        m_TranslateDisposable = observable
                .map(translatedText -> {
                    if (!TextUtils.isEmpty(translatedText)) {
                        Utils.saveTranslationToDatabase(getActivity(), m_TopLangItem, m_BottomLangItem, m_StartedFrom == R.id.top_view, text, translatedText);
                    }
                    return translatedText;
                })
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(translatedText -> {
                    // The translation goes into the half opposite the origin and is spoken in that
                    // half's language.
                    final boolean isTopTextView = m_StartedFrom == R.id.bottom_view;
                    if (translatedText != null) {
                        if (isTopTextView) {
                            m_TopText.setText(translatedText);
                        } else {
                            m_BottomText.setText(translatedText);
                        }
                    }
                    speak(translatedText, isTopTextView);
                }, error -> {
                    // An HTTP 400 whose message contains "API key not valid" re-initializes the
                    // remote config; every error then clears the texts and calls speak(null),
                    // which shows the translation error and resets recognition.
                    if (error instanceof HttpException) {
                        HttpError httpError = HttpError.getHttpError((HttpException) error);
                        if (httpError.code == 400 && httpError.message != null && httpError.message.contains("API key not valid")) {
                            translateUnauthorized();
                        }
                    }
                    resetTranslateProgress(true);
                    speak(null, false);
                });
    }

    private void translateUnauthorized() {
        // Calls the remote config init again with true.
        FirebaseRemoteConfigUtils.instance().init(getActivity(), true);
    }

    /**
     * Posts itself to the main thread when called elsewhere; the post is bound to detach and so
     * dropped once the controller detaches. When removeText is false, the texts are kept and only
     * the two animations are stopped and hidden.
     */
    private void resetTranslateProgress(boolean removeText) {
        if (Looper.getMainLooper() != Looper.myLooper()) {

            Observable.just(removeText)
                    .observeOn(AndroidSchedulers.mainThread())
                    .compose(bindUntilEvent(ControllerEvent.DETACH))
                    .subscribe(this::resetTranslateProgress);

        } else {
            if (removeText) {
                m_TopText.setText("");
                m_BottomText.setText("");
            }
            m_TopTranslateAnimation.cancelAnimation();
            m_BottomTranslateAnimation.cancelAnimation();
            m_TopTranslateAnimation.setVisibility(View.INVISIBLE);
            m_BottomTranslateAnimation.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Null text shows the translation error, and null or empty text resets recognition so the next
     * press can start. On success the progress bar is scheduled for 500 ms later;
     * resetSpeakProgress removes that message, so the bar stays hidden when TTS starts or ends
     * sooner.
     */
    private void speak(String text, boolean top) {
        if (text == null) {
            ErrorHandlingUtils.showError(R.string.translation_problem);
        }
        if (text == null || text.length() == 0) {
            resetRecognition();
            return;
        }

        // Removes a progress message still pending from an earlier speak before scheduling a new
        // one.
        m_Handler.removeMessages(9317);

        final LanguageItem item = top ? m_TopLangItem : m_BottomLangItem;
        boolean success = m_TtsSynthetizer.speak(text, item.ttsCode);
        if (success) {
            FirebaseAnalyticsUtils.instance(getApplicationContext()).clickReadAgain();
            m_ShowTopSpeakProgressBar = top;
            m_Handler.sendEmptyMessageDelayed(9317, 500);
        } else {
            resetRecognition();
        }
    }

    /**
     * Clearing m_Recognizing is what lets the next press start recognition; it runs on the main
     * thread, posting itself there when needed.
     */
    private void resetRecognition() {
        if (Looper.getMainLooper() != Looper.myLooper()) {
            Observable.empty()
                    .observeOn(AndroidSchedulers.mainThread())
                    .compose(bindUntilEvent(ControllerEvent.DETACH))
                    .doOnComplete(this::resetRecognition)
                    .subscribe();
        } else {
            resetSpeakProgress();
            m_Recognizing = false;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_top_read:
                readText(true);
                break;
            case R.id.btn_bottom_read:
                readText(false);
                break;
            case R.id.top_tts_not_supported_bubble:
                m_Handler.removeMessages(4941);
                m_TopTtsNotSupportedBubble.setVisibility(View.INVISIBLE);
                break;
            case R.id.bottom_tts_not_supported_bubble:
                m_Handler.removeMessages(4942);
                m_BottomTtsNotSupportedBubble.setVisibility(View.INVISIBLE);
                break;
            case R.id.top_speak_progress:
                stopReadText(true);
                break;
            case R.id.bottom_speak_progress:
                stopReadText(false);
                break;
        }
    }

    /**
     * Stops speech for the side's TTS code.
     */
    private void stopReadText(boolean top) {
        final LanguageItem item = top ? m_TopLangItem : m_BottomLangItem;
        m_TtsSynthetizer.stopSpeaking(item.ttsCode);
    }

    /**
     * A side whose TTS language is not initialized shows its hint bubble for 5000 ms; removing the
     * pending message first restarts that timer on each click. Empty text does nothing. Otherwise
     * m_Recognizing is set, so touches are ignored until speak or a TTS callback resets it.
     */
    private void readText(boolean top) {
        String text;
        if (top) {
            if (m_TopLangItem == null || !m_TtsSynthetizer.isLanguageInitialize(m_TopLangItem.ttsCode)) {
                m_TopTtsNotSupportedBubble.setVisibility(View.VISIBLE);
                m_Handler.removeMessages(4941);
                m_Handler.sendEmptyMessageDelayed(4941, 5000);
                return;
            }
            text = m_TopText.getText().toString();
        } else {
            if (m_BottomLangItem == null || !m_TtsSynthetizer.isLanguageInitialize(m_BottomLangItem.ttsCode)) {
                m_BottomTtsNotSupportedBubble.setVisibility(View.VISIBLE);
                m_Handler.removeMessages(4942);
                m_Handler.sendEmptyMessageDelayed(4942, 5000);
                return;
            }
            text = m_BottomText.getText().toString();
        }
        if (text.length() == 0) {
            return;
        }

        m_Recognizing = true;
        speak(text, top);
    }

    /**
     * Finishing or failing speech both end the session through resetRecognition.
     */
    @Override
    public void onDoneTts() {
        resetRecognition();
    }

    @Override
    public void onErrorTts() {
        resetRecognition();
    }

    /**
     * Speech has started, so the pending show-progress message is removed and both read buttons
     * are shown.
     */
    @Override
    public void onStartTts() {
        resetSpeakProgress();
    }

    /**
     * Posts itself to the main thread when needed. The pending progress message is removed before
     * the attach check, so it cannot fire later even when the views are left as they are.
     */
    private void resetSpeakProgress() {
        if (Looper.getMainLooper() != Looper.myLooper()) {
            Observable.empty()
                    .observeOn(AndroidSchedulers.mainThread())
                    .compose(bindUntilEvent(ControllerEvent.DETACH))
                    .doOnComplete(this::resetSpeakProgress)
                    .subscribe();
        } else {
            m_Handler.removeMessages(9317);

            if (!isAttached()) {
                return;
            }

            m_TopReadButton.setVisibility(View.VISIBLE);
            m_TopSpeakProgressBar.setVisibility(View.INVISIBLE);

            m_BottomReadButton.setVisibility(View.VISIBLE);
            m_BottomSpeakProgressBar.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Recognition is reset so the screen does not stay blocked behind the dialog. The dialog
     * cannot be cancelled and offers only the install button, which opens the engine's store page
     * through the market scheme and falls back to the web page when no activity handles that
     * scheme.
     */
    @Override
    public void missingTtsEngine(String ttsEngine) {
        resetRecognition();
        m_MissingTtsEngineDialog = new MaterialDialog.Builder(getActivity())
                .title(R.string.missing_tts_title)
                .content(R.string.missing_tts_content)
                .cancelable(false)
                .positiveText(R.string.missing_tts_btn_install)
                .onPositive((dialog, which) -> {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + ttsEngine)));
                    } catch (ActivityNotFoundException anfe) {
                        startActivity(new Intent(
                                Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + ttsEngine)));
                    }
                })
                .show();
    }

    /**
     * Old hide messages are removed first, so an earlier timer cannot hide a freshly shown bubble
     * before its own 5000 ms have passed. Each side then gets the normal or the not-supported icon
     * depending on whether its TTS language is initialized.
     */
    @Override
    public void updateTtsLanguages() {
        m_Handler.removeMessages(4941);
        m_Handler.removeMessages(4942);
        if (m_TopLangItem != null && m_TtsSynthetizer.isLanguageInitialize(m_TopLangItem.ttsCode)) {
            m_TopReadButton.setImageResource(com.eltatro.conversation.R.drawable.ic_speak_voice);
            m_TopTtsNotSupportedBubble.setVisibility(View.INVISIBLE);
        } else {
            m_TopReadButton.setImageResource(com.eltatro.conversation.R.drawable.ic_speak_voice_not_supported);
            m_TopTtsNotSupportedBubble.setVisibility(View.VISIBLE);
            m_Handler.sendEmptyMessageDelayed(4941, 5000);
        }
        if (m_BottomLangItem != null && m_TtsSynthetizer.isLanguageInitialize(m_BottomLangItem.ttsCode)) {
            m_BottomReadButton.setImageResource(com.eltatro.conversation.R.drawable.ic_speak_voice);
            m_BottomTtsNotSupportedBubble.setVisibility(View.INVISIBLE);
        } else {
            m_BottomReadButton.setImageResource(com.eltatro.conversation.R.drawable.ic_speak_voice_not_supported);
            m_BottomTtsNotSupportedBubble.setVisibility(View.VISIBLE);
            m_Handler.sendEmptyMessageDelayed(4942, 5000);
        }
    }

    /**
     * Messages arriving while detached are reported as not handled and change nothing, which keeps
     * delayed steps from touching views after detach.
     */
    @Override
    public boolean handleMessage(Message msg) {
        if (msg == null || !isAttached()) {
            return false;
        }

        switch (msg.what) {
            case 4942: // hide bottom TTS hint
                m_BottomTtsNotSupportedBubble.setVisibility(View.INVISIBLE);
                return true;
            case 4941: // hide top TTS hint
                m_TopTtsNotSupportedBubble.setVisibility(View.INVISIBLE);
                return true;
            case 9317: // show speak progress
                if (m_ShowTopSpeakProgressBar) {
                    m_TopReadButton.setVisibility(View.INVISIBLE);
                    m_TopSpeakProgressBar.setVisibility(View.VISIBLE);
                } else {
                    m_BottomReadButton.setVisibility(View.INVISIBLE);
                    m_BottomSpeakProgressBar.setVisibility(View.VISIBLE);
                }
                return true;
            case 16824: // show missing text hint
                // With recognition started at 10,000 ms, a hint firing at 11,500 gives 1,500 and
                // stays silent, while one firing at 12,500 gives 2,500 and plays the sound. The
                // play arguments are both volumes 1, priority 0, no loop and rate 1.
                long recogntionDiff = System.currentTimeMillis() - m_StartRecognizingInMillis;
                if (m_SoundPool != null && m_ErrorSound != null && recogntionDiff > 2000) {
                    m_SoundPool.play(
                            m_ErrorSound,
                            1,
                            1,
                            0,
                            0,
                            1
                    );
                }
                // Any origin other than the bottom half, including none, writes the hint into the
                // top text.
                if (m_StartedFrom == R.id.bottom_view) {
                    m_BottomText.setText(R.string.no_text_recognize_hint);
                } else {
                    m_TopText.setText(R.string.no_text_recognize_hint);
                }
                return true;
            case 45643: // finger lifted: stop recognition
                stopRecognition();
                return true;
            case 5641: // reset recognition
                resetRecognition();
                return true;
        }

        return false;
    }


    @Override
    protected String getTitle() {
        // Resources can be null when no activity is attached, and the title is empty then.
        Resources res = getResources();
        return res != null ? res.getString(R.string.title) : "";
    }

    @Override
    protected void setTitleBar(TitleBar titleBar) {
        titleBar.backIcon(false);
        titleBar.setIcon(com.eltatro.conversation.R.drawable.conversation);
    }

    @Override
    protected String getScreenName() {
        return "Conversation";
    }

    /**
     * Re-runs the onboarding choice only while the microphone step is visible, so a permission
     * granted meanwhile switches the screen to the main panels.
     */
    @Override
    public void refreshView() {
        super.refreshView();

        if (m_Onboarding3Panel != null && m_Onboarding3Panel.getVisibility() == View.VISIBLE) {
            updateOnboarding();
        }
    }
}
