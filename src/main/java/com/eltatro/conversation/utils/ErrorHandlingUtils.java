/*
 * Holds an Activity and a content ViewGroup in static fields shared by the whole process, then
 * uses them to check connectivity and to show error messages as Crouton alerts that wrap a
 * SnackBarView. initContext must run before haveInternet or either showError, since all three
 * dereference m_Activity. initContent supplies the parent view that is passed to SnackBarView.
 */
package com.eltatro.conversation.utils;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.ViewGroup;

import com.eltatro.conversation.widgets.SnackBarView;
import com.eltatro.v2vtranslate.R;

import de.keyboardsurfer.android.widget.crouton.Configuration;
import de.keyboardsurfer.android.widget.crouton.Crouton;

public class ErrorHandlingUtils
{
    static Activity m_Activity;
    static ViewGroup m_Content;

    public static void initContext(Activity activity)
    {
        m_Activity = activity;
    }

    public static void initContent(ViewGroup content)
    {
        m_Content = content;
    }

    public static boolean haveInternet()
    {
        // A connecting network counts as well as a connected one; with no active network
        // getActiveNetworkInfo returns null and the result is false.
        ConnectivityManager connManager = (ConnectivityManager) m_Activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connManager.getActiveNetworkInfo();
        return activeNetwork != null &&
                activeNetwork.isConnectedOrConnecting();
    }

    public static void showError(String error)
    {
        makeCrouton(error);
    }

    private static void makeCrouton(String error)
    {
        // Display time grows with message length at 70 ms per character, so a 20-character message
        // shows for 1400 ms; the message must not be null because error.length() is read here.
        final Configuration configuration = new Configuration.Builder()
                .setDuration(error.length() * 70)
                .setInAnimation(R.anim.slide_in_top)
                .setOutAnimation(R.anim.slide_out_bottom)
                .build();

        Crouton
                .make(m_Activity,
                        SnackBarView.make(m_Activity,error, SnackBarView.SnackBarType.ALERT, m_Content),
                        R.id.coordinator_container,
                        configuration)
                .show();
    }

    public static void showError(int id)
    {
        makeCrouton(m_Activity.getResources().getString(id));
    }
}
