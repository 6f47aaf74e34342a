package cn.allenex.naptime.utils;

import android.animation.Animator;
import android.support.annotation.Nullable;

/**
 * An AnimatorListener that does nothing, so subclasses override only what they need.
 * Marked nullable so Kotlin subclasses may take Animator?, as LockView does.
 */
public class DefAnimatorListener implements Animator.AnimatorListener {
    @Override
    public void onAnimationStart(@Nullable Animator animation) {
    }

    @Override
    public void onAnimationEnd(@Nullable Animator animation) {
    }

    @Override
    public void onAnimationCancel(@Nullable Animator animation) {
    }

    @Override
    public void onAnimationRepeat(@Nullable Animator animation) {
    }
}
