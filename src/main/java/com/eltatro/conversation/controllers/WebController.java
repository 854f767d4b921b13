/*
 * Shows a web page inside a titled screen. Both constructors store the title and URL in the
 * argument Bundle, and the Bundle constructor reads them back, so the controller can be rebuilt
 * from its saved arguments alone. Once the views are bound, onViewBound either loads the URL and
 * hides the progress bar when the page finishes, or hides the bar at once and reports a missing
 * connection. On attach, the base class reads getTitle, setTitleBar and getScreenName to set up
 * the title bar and log the screen.
 */
package com.eltatro.conversation.controllers;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import butterknife.BindView;

import com.eltatro.conversation.controllers.base.BaseController;
import com.eltatro.conversation.utils.BundleBuilder;
import com.eltatro.conversation.utils.ErrorHandlingUtils;
import com.eltatro.conversation.utils.Utils;
import com.eltatro.conversation.widgets.TitleBar;
import com.eltatro.v2vtranslate.R;

public class WebController extends BaseController {

    @BindView(R.id.web_view) WebView m_WebView;
    @BindView(R.id.progress_bar) ProgressBar m_ProgressBar;

    private final String m_TitleBar;
    private final String m_WebUrl;

    /**
     * Delegates to the Bundle constructor so both creation paths share one set of keys; the keys
     * written here must match the ones read there.
     */
    public WebController(String titleBar, String webUrl)
    {
        this(new BundleBuilder(new Bundle())
                .putString("title_bar", titleBar)
                .putString("web_url", webUrl)
                .build());
    }

    /**
     * The title falls back to an empty string, which still counts as a title for the base class,
     * while the URL falls back to null, which later skips loading.
     */
    public WebController(Bundle args)
    {
        super(args);

        m_TitleBar = args.getString("title_bar", "");
        m_WebUrl = args.getString("web_url", null);
    }

    @Override
    protected View inflateView(LayoutInflater inflater, ViewGroup container)
    {
        return inflater.inflate(R.layout.web, container, false);
    }

    @Override
    protected void onViewBound(View view)
    {
        super.onViewBound(view);

        Utils.setProgressBarColor(m_ProgressBar, R.color.textGray, getResources());
        // A null URL and a missing connection both hide the bar, but only the missing connection
        // shows an error, so a null URL while online leaves an empty page with no message.
        if(m_WebUrl == null || !ErrorHandlingUtils.haveInternet())
        {
            m_ProgressBar.setVisibility(View.GONE);
            if(!ErrorHandlingUtils.haveInternet()) {
                ErrorHandlingUtils.showError(R.string.missing_internet);
            }
        }
        else {
            m_WebView.loadUrl(m_WebUrl);
            // The client only hides the progress bar; the page itself is loaded by the call above.
            m_WebView.setWebViewClient(
                    new WebViewClient()
                    {
                        @Override
                        public void onPageFinished(WebView view, String url)
                        {
                            // The page can finish after the controller is destroyed or after
                            // unbinding has set the bar field to null, so both are checked before
                            // touching the view.
                            if (!isDestroyed() && m_ProgressBar != null)
                            {
                                m_ProgressBar.setVisibility(View.GONE);
                            }
                        }
                    });
        }
    }

    @Override
    protected void onAttach(View view)
    {
        super.onAttach(view);
    }

    @Override
    protected String getScreenName()
    {
        // Only the two known page URLs get an analytics name; every other URL, and an empty one,
        // returns null, which the base class treats as "do not log".
        if(TextUtils.isEmpty(m_WebUrl))
        {
            return null;
        }

        if(m_WebUrl.equals("https://translator-app.example/terms.html"))
            return "TermsOfUse";

        if(m_WebUrl.equals("https://translator-app.example/privacy.html"))
            return "PrivacyPolicy";

        return null;
    }

    @Override
    protected void onDetach(View view)
    {
        super.onDetach(view);
    }

    @Override
    protected String getTitle()
    {
        return m_TitleBar;
    }

    @Override
    protected void setTitleBar(TitleBar titleBar)
    {
        // The base class calls this only after it has set a non-null title, so the back arrow and
        // the cleared icon appear only together with the title.
        titleBar.backIcon(true);
        titleBar.setIcon(null);
    }

    @Override
    public void refreshView()
    {
        super.refreshView();
    }
}
