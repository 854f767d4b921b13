/*
 * Image view for the title bar that remembers its icon resource id and spins continuously when
 * rotation is both allowed and requested. allowRotating sets the permission and setRotating
 * records the request. refreshRotatingState reconciles both flags with whether an animation is
 * attached.
 */
package com.eltatro.conversation.widgets;

import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;

public class TitleBarIcon extends AppCompatImageView {

    private Integer mResId;
    private boolean mAllowRotating;
    private boolean mRotating;

    public TitleBarIcon(Context context) {
        super(context);
    }

    public TitleBarIcon(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TitleBarIcon(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setIconResId(Integer res_id) {mResId = res_id;}

    /**
     * A null stored id never matches.
     */
    public boolean isIconWithResId(int res_id) {return mResId != null && mResId == res_id;}

    public void setRotating(boolean rotate) {
        if (rotate) mRotating = true;
        else mRotating = false;
        refreshRotatingState();
    }
    public void refreshRotatingState() {
        // A spin is started only when no animation is attached, so repeated refreshes don't
        // restart it. An attached animation is removed whenever rotation is not allowed or not
        // requested.
        if (mAllowRotating) {
            if (mRotating) {
                if (getAnimation() == null) startRotating();
            } else {
                if (getAnimation() != null) stopRotating();
            }
        } else {
            if (getAnimation() != null) stopRotating();
        }
    }

    private void startRotating() {
        // Turns from 360 to 0 degrees about the view's center, one turn every 700 ms at constant
        // speed, repeating forever.
        RotateAnimation rotateAnim = new RotateAnimation(360.f, 0.f,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        rotateAnim.setInterpolator(new LinearInterpolator());
        rotateAnim.setRepeatCount(Animation.INFINITE);
        rotateAnim.setDuration(700);
        startAnimation(rotateAnim);
    }

    public void stopRotating() {
        setAnimation(null);
    }

    public void allowRotating(boolean allow) {mAllowRotating = allow;}
}
