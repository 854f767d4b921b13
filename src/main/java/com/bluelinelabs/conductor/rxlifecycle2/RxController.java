package com.bluelinelabs.conductor.rxlifecycle2;

import android.os.Bundle;

import com.bluelinelabs.conductor.Controller;
import com.trello.rxlifecycle2.LifecycleTransformer;
import com.trello.rxlifecycle2.RxLifecycle;

import io.reactivex.subjects.BehaviorSubject;

/**
 * Extend RxController instead of Controller in order to use
 * {@link com.trello.rxlifecycle2.RxLifecycle#bindUntilEvent(Observable, Object)} with
 * {@link ControllerEvent} to control observables.
 */
public abstract class RxController extends Controller {
    private final BehaviorSubject<ControllerEvent> lifecycleSubject;

    public RxController() {
        this(null);
    }

    public RxController(Bundle args) {
        super(args);

        // Built once per instance after super(args), so both constructors give bindUntilEvent a
        // subject to read.
        this.lifecycleSubject = ControllerLifecycleSubjectHelper.create(this);
    }

    /**
     * The returned transformer ends the stream when the subject emits the given event.
     */
    public final <T> LifecycleTransformer<T> bindUntilEvent(ControllerEvent event) {
        return RxLifecycle.bindUntilEvent(lifecycleSubject, event);
    }
}
