/*
 * Runs a voucher dialog that either asks the user to type a code or shows a code it was given,
 * then hands the code to MainActivity for activation. The constructor picks an analytics prefix
 * from whether a code arrived. onViewBound wires buttons and input filters and opens the entry or
 * info panel. checkCode moves a complete typed code to the info panel, applyCode shows the
 * applying panel and calls activateVoucher, and showProcessVoucherDone shows the done panel and
 * closes after two seconds. onAttach subscribes the reformatter for typed text, and onDetach
 * disposes it.
 */
package com.eltatro.conversation.controllers;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;

import com.airbnb.lottie.LottieAnimationView;
import com.jakewharton.rxbinding2.widget.RxTextView;
import com.eltatro.conversation.MainActivity;
import com.eltatro.conversation.controllers.base.BaseController;
import com.eltatro.conversation.utils.BundleBuilder;
import com.eltatro.conversation.utils.ErrorHandlingUtils;
import com.eltatro.conversation.utils.FirebaseAnalyticsUtils;
import com.eltatro.conversation.utils.SharedData;
import com.eltatro.conversation.utils.Utils;
import com.eltatro.v2vtranslate.R;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.util.concurrent.TimeUnit;

public class ProcessVoucherDialogController extends BaseController{

    @BindView(R.id.top_image)
    ImageView m_TopImage;

    @BindView(R.id.voucher_code_title)
    TextView m_Title;

    @BindView(R.id.voucher_code_enter)
    EditText m_VoucherCodeEnter;
    @BindView(R.id.voucher_code_enter_panel)
    ViewGroup m_VoucherCodeEnterPanel;

    @BindView(R.id.voucher_code_info_panel)
    ViewGroup m_VoucherCodeInfoPanel;

    @BindView(R.id.voucher_code_applying_panel)
    ViewGroup m_VoucherCodeApplyingPanel;

    @BindView(R.id.voucher_code_done_panel)
    ViewGroup m_VoucherCodeDonePanel;

    @BindView(R.id.voucher_code)
    TextView m_VoucherCode;

    @BindView(R.id.applying_code_progress_bar)
    LottieAnimationView m_ApplyCodeProgressBar;

    @BindView(R.id.cancel_btn)
    TextView m_CancelButton;
    @BindView(R.id.cancel_apply_btn)
    TextView m_CancelApplyButton;
    @BindView(R.id.check_btn)
    TextView m_CheckButton;
    @BindView(R.id.not_now_btn)
    TextView m_NotNowButton;
    @BindView(R.id.apply_btn)
    TextView m_ApplyCodeButton;

    /**
     * Subscription that reformats the entry field; it is created in onAttach and disposed in
     * onDetach, so it exists only while the view is attached.
     */
    private Disposable m_EnterDisposable;
    /**
     * Pending two-second close timer. onDetach disposes it without clearing the field, so a
     * non-null value at onAttach means the done panel was showing and the timer must be restarted.
     */
    private Disposable m_DoneDisposable;
    /**
     * Length of the entry text right after the last reformat; the text listener compares against
     * it so that its own replace does not trigger a second reformat.
     */
    private int m_PreviousLength;
    private String m_Voucher;
    /**
     * Either "Manual" or "Branch"; it is prepended to every analytics screen name, giving for
     * example "BranchVoucherInfo".
     */
    private final String m_ScreenNamePrefix;

    @Override
    protected String getScreenName() { return null; }

    @Override
    protected String getTitle() { return null; }

    /**
     * Wraps the code in a Bundle under the "voucher" key, the same key the Bundle constructor
     * reads back.
     */
    public ProcessVoucherDialogController(String voucherCode)
    {
        this(new BundleBuilder(new Bundle()).putString("voucher", voucherCode).build());
    }

    public ProcessVoucherDialogController (Bundle args)
    {
        super(args);

        m_Voucher = args.getString("voucher", null);

        // Null and empty both count as no code, so the prefix is "Manual" in either case.
        if (TextUtils.isEmpty(m_Voucher))
            m_ScreenNamePrefix = "Manual";
        else
            m_ScreenNamePrefix = "Branch";
    }

    @Override
    protected View inflateView(LayoutInflater inflater, ViewGroup container)
    {
        return inflater.inflate(R.layout.process_voucher_from_branch_dialog, container, false);
    }

    @Override
    protected void onViewBound(View view)
    {
        super.onViewBound(view);

        m_NotNowButton.setOnClickListener(ignored -> closeDialog());
        m_ApplyCodeButton.setOnClickListener(ignored -> applyCode());
        m_CancelButton.setOnClickListener(ignored -> closeDialog());

        // Passes the code shown on the info panel and the activity's private preferences to
        // SharedData.voucherCodeProcessDone before closing; with any other host activity the
        // dialog just closes.
        m_CancelApplyButton.setOnClickListener(ignored -> {
            Activity activity = getActivity();
            if (activity != null && activity instanceof MainActivity)
            {
                SharedData.instance().voucherCodeProcessDone(m_VoucherCode.getText().toString(), activity.getPreferences(Context.MODE_PRIVATE));
            }
            closeDialog();
        });

        m_CheckButton.setOnClickListener(ignored -> checkCode());

        m_VoucherCodeEnter.setInputType(
                InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS |
                InputType.TYPE_TEXT_VARIATION_PASSWORD);
        m_VoucherCodeEnter.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                // The keyboard is hidden and focus cleared for every editor action, but only Send
                // runs checkCode and consumes the event.
                Utils.hideKeyboard(m_VoucherCodeEnter);
                m_VoucherCodeEnter.clearFocus();
                if (actionId == EditorInfo.IME_ACTION_SEND)
                {
                    checkCode();
                    return true;
                }
                return false;
            }
        });

        // Only dashes, digits and latin letters may be typed
        InputFilter filter = (CharSequence src, int start, int end, Spanned dst, int dstart, int dend) -> {
            // Rejects the whole inserted chunk if any one character is outside the set, so pasting
            // "AB C" inserts nothing; returning null keeps the input unchanged.
            for (int i = start; i < end; ++i)
            {
                if ("-0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ".indexOf(src.charAt(i)) == -1)
                    return "";
            }
            return null;
        };

        // Fourteen is twelve code characters plus the two dashes inserted by updateVoucherCode.
        InputFilter.LengthFilter lengthFilter = new InputFilter.LengthFilter(14);

        m_VoucherCodeEnter.setFilters(new InputFilter[]{filter, lengthFilter});

        // A code passed in skips the entry panel and goes straight to the info panel.
        if (m_Voucher != null && m_Voucher.length() > 0)
        {
            setVoucherCode(m_Voucher);
            showProcessVoucherDialog();
        }
        else
            showEnterVoucherDialog();
    }

    private void closeDialog()
    {
        // The router pops this controller first; then MainActivity, if it is the host, gets
        // restoreRefreshState.
        dismiss();
        Activity activity = this.getActivity();
        if (activity != null && activity instanceof MainActivity)
        {
            ((MainActivity) activity).restoreRefreshState();
        }
    }

    // Formats the input as XXXX-XXXX-XXXX
    private String updateVoucherCode(String s)
    {
        // Dashes are stripped first, so formatting already formatted text gives the same result.
        // Example: "ab12cd34ef56gh" becomes "AB12CD34EF56GH", is cut to "AB12CD34EF56" and returns
        // "AB12-CD34-EF56"; "ABCDE" returns "ABCD-E", while exactly 4 or 8 characters get no
        // trailing dash.
        String buffer = s.replace("-","").toUpperCase();
        if(buffer.length() > 12) {
            buffer = buffer.substring(0, 12);
        }
        if(buffer.length() > 8)
            buffer = buffer.substring(0, 4) + "-" + buffer.substring(4, 8) + "-" + buffer.substring(8);
        else if(buffer.length() > 4)
            buffer = buffer.substring(0, 4) + "-" + buffer.substring(4);

        return buffer;
    }

    private void checkCode()
    {
        String buffer = m_VoucherCodeEnter.getText().toString().toUpperCase();

        // Only a full XXXX-XXXX-XXXX reaches 14 characters, because the filter caps the field at
        // 14 and the reformatter inserts the dashes. Anything shorter shows an error and stays on
        // the entry panel.
        if (buffer.length() != 14)
        {
            ErrorHandlingUtils.showError(R.string.process_voucher_error_enter_invalid_code);
            return;
        }

        // Once a typed code is accepted, the Not now button is hidden.
        m_NotNowButton.setVisibility(View.INVISIBLE);

        setVoucherCode(buffer);

        showProcessVoucherDialog();
    }

    private void applyCode()
    {
        Activity activity = getActivity();
        // Without a MainActivity host, nothing changes and the click has no effect.
        if (activity != null && activity instanceof MainActivity)
        {
            // The applying panel replaces the info panel. The code sent below is the text on the
            // info panel, set either from the constructor argument or by checkCode.
            m_VoucherCodeInfoPanel.setVisibility(View.INVISIBLE);
            m_VoucherCodeApplyingPanel.setVisibility(View.VISIBLE);
            m_VoucherCodeEnterPanel.setVisibility(View.INVISIBLE);
            m_VoucherCodeDonePanel.setVisibility(View.INVISIBLE);

            FirebaseAnalyticsUtils.instance(getApplicationContext()).openScreen(getActivity(), m_ScreenNamePrefix + "VoucherApplying");

            m_ApplyCodeProgressBar.playAnimation();

            ((MainActivity) activity).activateVoucher(m_VoucherCode.getText().toString());
        }
    }

    @Override
    protected void onAttach(View view)
    {
        super.onAttach(view);

        // The keyboard is opened only while the entry panel is showing.
        if (m_VoucherCodeEnterPanel.getVisibility() == View.VISIBLE) {
            m_VoucherCodeEnter.requestFocus();
            Utils.showKeyboard(m_VoucherCodeEnter);
        }

        m_EnterDisposable = RxTextView.textChanges(m_VoucherCodeEnter)
                .map(CharSequence::length)
                .subscribe(length ->
                        {
                            String buffer;
                            // Example: typing a fifth character gives "ABCD5", length 5 against 4.
                            // It becomes "ABCD-5", and the stored length is set to 6 before
                            // replacing. The replace emits length 6, which matches and is skipped.
                            // Deleting "5" gives "ABCD-" (5 against 6), which is reformatted to
                            // "ABCD".
                            if(length != m_PreviousLength)
                            {
                                buffer = updateVoucherCode(m_VoucherCodeEnter.getText().toString());
                                m_PreviousLength = buffer.length();
                                // length is the current text length from this emission, so the
                                // whole text is swapped for the formatted one.
                                m_VoucherCodeEnter.getText().replace(0, length, buffer);
                            }
                        }
                );

        // A timer left over from before detaching means the done panel was showing, so it is shown
        // again with a fresh two-second countdown.
        if (m_DoneDisposable != null)
            showProcessVoucherDone();
    }

    public void dismiss()
    {
        // Removes the current controller from the router; closeDialog calls this and then restores
        // MainActivity state.
        getRouter().popCurrentController();
    }

    public void setVoucherCode(String buffer)
    {
        m_VoucherCode.setText(buffer);
    }

    public void showEnterVoucherDialog()
    {
        m_TopImage.setImageResource(com.eltatro.conversation.R.drawable.gift_closed);
        m_Title.setText(R.string.process_voucher_enter_code);
        m_VoucherCodeEnter.setText("");
        // Reset together with clearing the field, so the length comparison in the text listener
        // starts from zero.
        m_PreviousLength = 0;
        m_VoucherCodeEnterPanel.setVisibility(View.VISIBLE);
        m_VoucherCodeInfoPanel.setVisibility(View.INVISIBLE);
        m_VoucherCodeApplyingPanel.setVisibility(View.INVISIBLE);
        m_VoucherCodeDonePanel.setVisibility(View.INVISIBLE);

        FirebaseAnalyticsUtils.instance(getApplicationContext()).openScreen(getActivity(), m_ScreenNamePrefix + "VoucherEnter");
    }

    public void showProcessVoucherDialog()
    {
        m_TopImage.setImageResource(com.eltatro.conversation.R.drawable.gift_all);
        m_Title.setText(R.string.process_voucher_12_month_subs_title);
        m_VoucherCodeInfoPanel.setVisibility(View.VISIBLE);
        m_VoucherCodeApplyingPanel.setVisibility(View.INVISIBLE);
        m_VoucherCodeEnterPanel.setVisibility(View.INVISIBLE);
        m_VoucherCodeDonePanel.setVisibility(View.INVISIBLE);

        FirebaseAnalyticsUtils.instance(getApplicationContext()).openScreen(getActivity(), m_ScreenNamePrefix + "VoucherInfo");
    }

    public void showProcessVoucherDone()
    {
        // Any earlier timer is cancelled, so repeated calls restart the countdown rather than
        // closing twice.
        if (m_DoneDisposable != null) {
            m_DoneDisposable.dispose();
            m_DoneDisposable = null;
        }

        m_DoneDisposable = Observable.just(true)
                .delay(2000, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(ignored -> {
                    // Cleared before closing, so a later onAttach does not treat the finished
                    // timer as pending.
                    m_DoneDisposable = null;
                    closeDialog();
                });

        m_VoucherCodeInfoPanel.setVisibility(View.INVISIBLE);
        m_VoucherCodeApplyingPanel.setVisibility(View.INVISIBLE);
        m_VoucherCodeEnterPanel.setVisibility(View.INVISIBLE);
        m_VoucherCodeDonePanel.setVisibility(View.VISIBLE);

        FirebaseAnalyticsUtils.instance(getApplicationContext()).openScreen(getActivity(), m_ScreenNamePrefix + "VoucherApplied");
    }

    @Override
    public boolean handleBack()
    {
        // Reports back presses as handled, so this dialog closes only through its buttons or the
        // done timer.
        return true;
    }

    @Override
    protected void onDetach(View view)
    {
        // Set in onAttach, so disposing it here stops reformatting until the next attach. The done
        // timer is disposed but its field is kept, which onAttach uses to restart it.
        m_EnterDisposable.dispose();

        if (m_DoneDisposable != null)
            m_DoneDisposable.dispose();

        super.onDetach(view);
    }
}
