/*
 * Runs a circular reveal animation for a controller change, centred on the middle of a clicked
 * view and measured in the container's coordinates. The four-argument constructor records that
 * centre and the container size at click time. getAnimator grows the incoming view outward on push
 * and shrinks the outgoing view on pop. saveToBundle and restoreFromBundle persist the same four
 * ints. With the no-argument constructor, all fields stay zero until restoreFromBundle fills them.
 */
package com.eltatro.conversation.changehandlers;

import android.animation.Animator;
import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;

import com.bluelinelabs.conductor.changehandler.AnimatorChangeHandler;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class CircularRevealChangeHandler extends AnimatorChangeHandler {
	private int centerY;
	private int centerX;
	private int containerWidth = 0;
	private int containerHeight = 0;

	public CircularRevealChangeHandler() {
	}

	/**
	 * Both views must already be laid out: their window positions and sizes are read once, here,
	 * and never refreshed.
	 */
	public CircularRevealChangeHandler(View clickedView, View containerView, long duration, boolean removesFromViewOnPush) {
		super(duration, removesFromViewOnPush);
		int[] clickLocation = new int[2];
		clickedView.getLocationInWindow(clickLocation);
		int[] containerLocation = new int[2];
		containerView.getLocationInWindow(containerLocation);
		// The offset of the clicked view's top-left corner from the container's. For example, a
		// click view at window (150, 400) in a container at (0, 100) gives dx=150 and dy=300.
		int dx = clickLocation[0] - containerLocation[0];
		int dy = clickLocation[1] - containerLocation[1];
		containerWidth = containerView.getWidth();
		containerHeight = containerView.getHeight();
		// Adding half the clicked view's size moves the point to its middle. With the example
		// above and an 80x80 view, the centre is (190, 340).
		centerX = dx + clickedView.getWidth() / 2;
		centerY = dy + clickedView.getHeight() / 2;
	}

	public CircularRevealChangeHandler(View clickedView, View containerView, long duration) {
		this(clickedView, containerView, duration, true);
	}

	@Override
	protected Animator getAnimator(@NonNull ViewGroup container, View from, View to, boolean isPush, boolean toAddedToContainer) {
		// The radius reaches the container corner farthest from the centre, so the circle covers
		// every pixel. For centre (100, 300) in a 400x800 container: hypot(max(100,300),
		// max(300,500)) = hypot(300,500) ≈ 583.
		float finalRadius = (float) Math.hypot(Math.max(centerX, containerWidth - centerX), Math.max(centerY, containerHeight - centerY));

		if (isPush && to != null) {
			return ViewAnimationUtils.createCircularReveal(to, centerX, centerY, 0, finalRadius);
		} else if (!isPush && from != null) {
			return ViewAnimationUtils.createCircularReveal(from, centerX, centerY, finalRadius, 0);
		}
		// Reached on a push with no incoming view or a pop with no outgoing view.
		return null;
	}

	@Override
	protected void resetFromView(@NonNull View from) {
	}

	/**
	 * The keys are prefixed with the class name so they do not clash with the superclass's entries
	 * in the same bundle.
	 */
	@Override
	public void saveToBundle(@NonNull Bundle bundle) {
		super.saveToBundle(bundle);
		bundle.putInt("CircularRevealChangeHandler.cx", centerX);
		bundle.putInt("CircularRevealChangeHandler.cy", centerY);
		bundle.putInt("CircularRevealChangeHandler.cw", containerWidth);
		bundle.putInt("CircularRevealChangeHandler.ch", containerHeight);
	}

	@Override
	public void restoreFromBundle(@NonNull Bundle bundle) {
		super.restoreFromBundle(bundle);
		centerX = bundle.getInt("CircularRevealChangeHandler.cx");
		centerY = bundle.getInt("CircularRevealChangeHandler.cy");
		containerWidth = bundle.getInt("CircularRevealChangeHandler.cw");
		containerHeight = bundle.getInt("CircularRevealChangeHandler.ch");
	}
}
