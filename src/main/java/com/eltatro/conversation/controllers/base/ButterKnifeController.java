package com.eltatro.conversation.controllers.base;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.bluelinelabs.conductor.rxlifecycle2.RxController;

/**
 * Inflates the screen's view, binds its fields with ButterKnife and releases them with the view.
 */
public abstract class ButterKnifeController extends RxController {

    private Unbinder m_Unbinder;

    protected ButterKnifeController() {
    }

    protected ButterKnifeController(Bundle args) {
        super(args);
    }

    protected abstract View inflateView(LayoutInflater inflater, ViewGroup container);

    @NonNull
    @Override
    protected View onCreateView(@NonNull LayoutInflater inflater, @NonNull ViewGroup container) {
        View view = inflateView(inflater, container);
        m_Unbinder = ButterKnife.bind(this, view);
        onViewBound(view);
        return view;
    }

    /**
     * Runs once per view, right after its fields are bound.
     */
    protected void onViewBound(View view) {
    }

    @Override
    protected void onDestroyView(@NonNull View view) {
        super.onDestroyView(view);
        m_Unbinder.unbind();
        m_Unbinder = null;
    }
}
