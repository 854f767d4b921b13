package com.eltatro.conversation.changehandlers;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.transition.ChangeBounds;
import android.transition.ChangeClipBounds;
import android.transition.ChangeTransform;
import android.transition.Fade;
import android.transition.Transition;
import android.transition.TransitionSet;
import android.view.View;
import android.view.ViewGroup;

import com.bluelinelabs.conductor.changehandler.SharedElementTransitionChangeHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * Moves the views that share a transition name from one screen to the other and fades the rest.
 * The change waits until the incoming screen shows a view for every name, since some of them are
 * list rows that appear only once their data is loaded.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class SharedElementDelayingChangeHandler extends SharedElementTransitionChangeHandler {
    private static final String KEY_TRANSITION_NAMES = "SharedElementDelayingChangeHandler.transitionNames";

    private final ArrayList<String> m_TransitionNames;

    /**
     * Used when the handler is rebuilt from a bundle; the names then come from restoreFromBundle.
     */
    public SharedElementDelayingChangeHandler() {
        m_TransitionNames = new ArrayList<>();
    }

    public SharedElementDelayingChangeHandler(List<String> transitionNames) {
        m_TransitionNames = new ArrayList<>(transitionNames);
    }

    @Override
    public void configureSharedElements(@NonNull ViewGroup container, View from, View to, boolean isPush) {
        for (String name : m_TransitionNames) {
            addSharedElement(name);
            waitOnSharedElementNamed(name);
        }
    }

    @Override
    public Transition getExitTransition(@NonNull ViewGroup container, View from, View to, boolean isPush) {
        return new Fade(Fade.OUT);
    }

    @Override
    public Transition getSharedElementTransition(@NonNull ViewGroup container, View from, View to, boolean isPush) {
        return new TransitionSet()
                .addTransition(new ChangeBounds())
                .addTransition(new ChangeClipBounds())
                .addTransition(new ChangeTransform());
    }

    @Override
    public Transition getEnterTransition(@NonNull ViewGroup container, View from, View to, boolean isPush) {
        return new Fade(Fade.IN);
    }

    @Override
    public void saveToBundle(@NonNull Bundle bundle) {
        super.saveToBundle(bundle);
        bundle.putStringArrayList(KEY_TRANSITION_NAMES, m_TransitionNames);
    }

    @Override
    public void restoreFromBundle(@NonNull Bundle bundle) {
        super.restoreFromBundle(bundle);
        m_TransitionNames.clear();
        List<String> names = bundle.getStringArrayList(KEY_TRANSITION_NAMES);
        if (names != null) {
            m_TransitionNames.addAll(names);
        }
    }
}
