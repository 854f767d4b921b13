/*
 * Keeps the circular reveal on Lollipop and later, and cross-fades the two views on older
 * platforms. The two-view constructor fixes the duration at 250 ms and removes the old view on
 * push.
 */
package com.eltatro.conversation.changehandlers;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.os.Build;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;

public class CircularRevealChangeHandlerCompat extends CircularRevealChangeHandler {

	public CircularRevealChangeHandlerCompat() {

	}

	public CircularRevealChangeHandlerCompat(View clickedView, View containerView) {
		super(clickedView, containerView, 250);
	}

	@Override
	protected Animator getAnimator(@NonNull ViewGroup container, View from, View to, boolean isPush, boolean toAddedToContainer) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			return super.getAnimator(container, from, to, isPush, toAddedToContainer);
		} else {
			AnimatorSet animator = new AnimatorSet();
			if (to != null) {
				// A freshly added view starts fully transparent. Otherwise the fade starts from
				// its current alpha, so a partly faded view continues from where it is.
				float alpha = toAddedToContainer ? 0 : to.getAlpha();
				animator.play(ObjectAnimator.ofFloat(to, View.ALPHA, alpha, 1));
			}

			if (from != null) {
				// The AnimatorSet has no ordering between its two plays, so the fade-out runs at
				// the same time as the fade-in.
				animator.play(ObjectAnimator.ofFloat(from, View.ALPHA, 0));
			}

			return animator;
		}
	}
}
