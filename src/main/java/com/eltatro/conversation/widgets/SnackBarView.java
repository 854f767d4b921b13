package com.eltatro.conversation.widgets;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.eltatro.v2vtranslate.R;

public class SnackBarView extends FrameLayout
{
    /*======================================================================*/
    // Constants
    /*======================================================================*/
    public enum SnackBarType { INFO, ALERT }

    /*======================================================================*/
    // View Binding
    /*======================================================================*/
    @BindView(R.id.warning_text) TextView m_WarningText;

    /*======================================================================*/
    // Attributes
    /*======================================================================*/
    private String              mText;
    private SnackBarType        mType;

    /*======================================================================*/
    // Constructors & Initialization
    /*======================================================================*/
    public SnackBarView(Context context) {super(context);}

    public SnackBarView(Context context, AttributeSet attrs) {super(context, attrs);}

    public SnackBarView(Context context, AttributeSet attrs, int defStyleAttr) {super(context, attrs, defStyleAttr);}

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Binding waits until inflation finishes, because before that warning_text is not a child
        // yet and the required-view lookup would fail.
        ButterKnife.bind(this);
    }

    /**
     * Initialize view
     * @param activity Activity performing the operation
     * @param root Root for the view
     * @param text Warning text
     * @param type Snackbar type
     * @return Newly created Snack bar view
     */
    public static SnackBarView make(Activity activity, String text, SnackBarType type, ViewGroup root) {
        LayoutInflater inflater = activity.getLayoutInflater();
        // With attachToRoot false, root only supplies layout params, and the caller must add the
        // returned view. The cast requires the layout's root element to be a SnackBarView.
        SnackBarView snackbar_view = (SnackBarView) inflater.inflate(R.layout.snackbar_view_warning, root, false);
        snackbar_view.setData(text, type);
        return snackbar_view;
    }

    /**
     * Set the data
     * @param text Snackbar text
     * @param type Snackbar type
     */
    private void setData(String text, SnackBarType type) {
        // Null text is shown as an empty string. Any other text has leading and trailing
        // whitespace trimmed.
        if (text != null) mText = text.trim();
        else              mText = "";
        mType = type;
        setView(mText, mType);
    }

    /**
     * Set the view text
     * @param text Text
     * @param type Warning type
     */
    private void setView(String text, SnackBarType type) {
        m_WarningText.setText(text);
    }
}
