// Stand-in for Lottie's LottieAnimationView (not served as a jar): shows its src drawable and runs its
// progress (given to the drawable as its level) on a ValueAnimator whose listeners hear the end.
package com.airbnb.lottie;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class LottieAnimationView extends ImageView {
    private final ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
    private float min = 0f;
    private float max = 1f;
    private float progress;

    public LottieAnimationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        animator.setDuration(1000);
        animator.addUpdateListener(a -> show((Float) a.getAnimatedValue()));
    }

    private void show(float value) {
        progress = value;
        setImageLevel((int) (value * 10000));
    }

    /** Plays from min to max. */
    public void playAnimation() {
        animator.setFloatValues(min, max);
        animator.start();
    }

    public void pauseAnimation() {
        animator.pause();
    }

    public void cancelAnimation() {
        animator.cancel();
    }

    public void removeAllAnimatorListeners() {
        animator.removeAllListeners();
    }

    public void addAnimatorListener(Animator.AnimatorListener listener) {
        animator.addListener(listener);
    }

    public void setMinAndMaxProgress(float min, float max) {
        this.min = min;
        this.max = max;
        setProgress(progress);
    }

    /**
     * A negative speed only sets the duration here and still plays from min to max, unlike Lottie,
     * where a negative speed plays the animation in reverse.
     */
    public void setSpeed(float speed) {
        animator.setDuration((long) (1000 / Math.abs(speed)));
    }

    public void setProgress(float value) {
        show(Math.max(min, Math.min(max, value)));
    }
}
