/*
 * Adds title-bar and analytics handling to controllers built on the view-binding base. On attach,
 * the title is set before the superclass attach runs, and then the screen is reported to analytics
 * when getScreenName returns a non-empty name. Subclasses override getTitle, setTitleBar and
 * getScreenName; the defaults return null or do nothing, so a plain subclass leaves the bar
 * untouched and logs nothing.
 */
package com.eltatro.conversation.controllers.base;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.bluelinelabs.conductor.Controller;
import com.eltatro.conversation.ActionBarProvider;
import com.eltatro.conversation.utils.FirebaseAnalyticsUtils;
import com.eltatro.conversation.widgets.TitleBar;

public abstract class BaseController extends ButterKnifeController {
    protected BaseController() {
    }

    protected BaseController(Bundle args) {
        super(args);
    }

    /**
     * Returns null while no activity is attached; the cast fails if the host activity does not
     * implement ActionBarProvider.
     */
    protected TitleBar getActionBar() {
        ActionBarProvider actionBarProvider = (ActionBarProvider) getActivity();
        TitleBar actionBar = null;
        if (actionBarProvider != null)
            actionBar = actionBarProvider.getTitleBar();

        return actionBar;
    }

    protected abstract String getScreenName();

    @Override
    protected void onAttach(View view) {
        setTitle();
        super.onAttach(view);

        String screenName = getScreenName();
        // A null or empty screen name skips logging, so subclasses opt out by returning null.
        if(!TextUtils.isEmpty(screenName)) {
            FirebaseAnalyticsUtils.instance(getApplicationContext()).openScreen(getActivity(), screenName);
        }

    }

    protected void setTitle() {
        // A parent controller with its own title takes precedence
        Controller controller = getParentController();
        // Walks every ancestor, not only the direct parent, so a titled grandparent also stops
        // this controller from setting its own title.
        while (controller != null) {
            if (controller instanceof BaseController && ((BaseController) controller).getTitle() != null)
                return;

            controller = controller.getParentController();
        }

        String title = getTitle();
        TitleBar titleBar = getActionBar();
        // setTitleBar runs only when a title was set, and an empty string still counts as a title
        // here.
        if (title != null && titleBar != null)
        {
            titleBar.setTitle(title);
            setTitleBar(titleBar);
        }

    }

    protected String getTitle()
    {
        return null;
    }

    public void refreshView()
    {
    }

    protected void setTitleBar(TitleBar titleBar) {
    }
}
