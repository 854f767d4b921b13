/*
 * Title bar that switches between a title text and a search field, with a back icon and an action
 * icon that can spin. Child views are looked up once inflation finishes, so the other methods
 * depend on onFinishInflate having run. Showing search turns the icon into close, focuses the
 * field and opens the keyboard. Hiding it clears the text and restores the search icon and title.
 */
package com.eltatro.conversation.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.firebase.R;
import com.jakewharton.rxbinding2.widget.RxTextView;
import com.eltatro.conversation.utils.Utils;

import io.reactivex.ObservableTransformer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;

import java.util.concurrent.TimeUnit;

public class TitleBar extends FrameLayout {

    private TitleBarIcon m_Icon;
    private ImageView m_BackIcon;
    private TextView m_Title;
    private EditText m_Search;

    public TitleBar(Context context) {
        super(context);
    }

    public TitleBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TitleBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The title id comes from the Firebase R class and the others from the app's R. Any id
        // missing from the inflated layout leaves its field null.
        m_Title = findViewById(R.id.title);
        m_Icon = findViewById(com.eltatro.v2vtranslate.R.id.titleBarIcon);
        m_BackIcon = findViewById(com.eltatro.v2vtranslate.R.id.titleBarBackIcon);
        m_Search = findViewById(com.eltatro.v2vtranslate.R.id.search);
    }

    public void setTitle(int resId) {
        m_Title.setText(resId);
        m_Title.setVisibility(View.VISIBLE);
        // Setting a title ends an open search by hiding the field and dismissing the keyboard, but
        // unlike hideSearchComponent it leaves the typed text in place.
        if (m_Search.getVisibility() == View.VISIBLE) {
            m_Search.setVisibility(View.GONE);
            hideKeyboard();
        }
    }

    public void setTitle(String title){
        m_Title.setText(title);
        m_Title.setVisibility(View.VISIBLE);
        if (m_Search.getVisibility() == View.VISIBLE) {
            m_Search.setVisibility(View.GONE);
            hideKeyboard();
        }
    }

    public void setSearchListener(Consumer<String> consumer, ObservableTransformer<String, String> observableTransformer) {
        // The field is emptied before subscribing, so the stream starts from an empty string. A
        // 200 ms debounce turns quickly typed "abc" into one "abc", which is observed on the main
        // thread and then passed through the caller's transformer.
        m_Search.setText("");
        RxTextView.textChanges(m_Search)
                .debounce(200, TimeUnit.MILLISECONDS)
                .map(CharSequence::toString)
                .observeOn(AndroidSchedulers.mainThread())
                .compose(observableTransformer)
                .subscribe(consumer);
    }

    private void hideKeyboard() {
        Utils.hideKeyboard(m_Search);
    }

    public void setIcon(Integer res) {setIcon(res, false);}

    /**
     * The id is stored even when null. A null id hides the icon; otherwise the image is set and
     * rotation starts only if rotate is true and a rotation request is already recorded.
     */
    public void setIcon(Integer res, boolean rotate) {
        m_Icon.setIconResId(res);
        m_Icon.allowRotating(rotate);
        if (res == null)
            m_Icon.setVisibility(View.GONE);
        else {
            m_Icon.setImageResource(res);
            m_Icon.setVisibility(View.VISIBLE);
            if (rotate) m_Icon.refreshRotatingState();
            else m_Icon.stopRotating();
        }
    }

    public void backIcon(boolean visible) {m_BackIcon.setVisibility(visible ? View.VISIBLE : View.GONE);}

    public void setTitleOnClickListener(OnClickListener l) {m_Title.setOnClickListener(l);}

    public void setIconOnClickListener(OnClickListener l) {m_Icon.setOnClickListener(l);}

    public void setRotatingIcon(boolean rotating) {m_Icon.setRotating(rotating);}

    public boolean allowBack() {return m_BackIcon.getVisibility() == VISIBLE;}

    public void showSearchComponent() {
        setIcon(com.eltatro.conversation.R.drawable.close);
        m_Search.setVisibility(VISIBLE);
        // INVISIBLE rather than GONE keeps the title's space in the layout while search is shown.
        m_Title.setVisibility(INVISIBLE);
        m_Search.requestFocus();
        Utils.showKeyboard(m_Search);
    }

    public void hideSearchComponent() {
        m_Search.setText("");
        setIcon(com.eltatro.conversation.R.drawable.search);
        hideKeyboard();
        m_Search.setVisibility(GONE);
        m_Title.setVisibility(VISIBLE);
    }

    public void setIconBackOnClickListener(OnClickListener l) {m_BackIcon.setOnClickListener(l);}
}
