package com.velnenor.notes.dashboard;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;

/**
 * Animations for the dashboard cards.
 */
public class DashboardAnimations {
    /**
     * Durations are in milliseconds.
     */
    private static final int DEFAULT_ALPHA_DURATION = 150;
    private static final int DEFAULT_RELEASED_DURATION = 100;
    private static final int DEFULT_PRESSED_DURATION = 100;

    /**
     * Decelerating press; the release eases in and out.
     */
    private static final DecelerateInterpolator sPressedInterpolator =
            new DecelerateInterpolator(1.5f);
    private static final AccelerateDecelerateInterpolator sReleasedInterpolator =
            new AccelerateDecelerateInterpolator();
    private static final AccelerateInterpolator sAlphaInterpolator =
            new AccelerateInterpolator();


    /**
     * Play the pressed animation. Will change the scale of the
     * view to the given scale.
     *
     * @param view The view on which the animation should be played.
     * @param scale The scale of the view.
     */
    public static void pressedAnimation(View view, float scale) {
        // Starts from the current scale, so a press that interrupts a running release continues
        // from where it is, without a jump.
        ObjectAnimator xScale =
                ObjectAnimator.ofFloat(view, "scaleX", view.getScaleX(), scale);

        ObjectAnimator yScale =
                ObjectAnimator.ofFloat(view, "scaleY", view.getScaleY(), scale);

        xScale.setInterpolator(sPressedInterpolator);
        yScale.setInterpolator(sPressedInterpolator);

        xScale.setDuration(DEFULT_PRESSED_DURATION);
        yScale.setDuration(DEFULT_PRESSED_DURATION);

        AnimatorSet as = new AnimatorSet();
        // Both axes run together with equal duration and interpolator, so the card scales
        // uniformly. For example, a scale of 0.95f shrinks it evenly to 95%.
        as.play(xScale).with(yScale);
        as.start();
    }

    /**
     * Plays the release animation, will return the scale of
     * the view back to normal (1.0f).
     *
     * @param view the view on which the animation is played.
     */
    public static void releaseAnimation(View view) {
        // Always returns to 1.0f, whatever scale the press left behind.
        ObjectAnimator xScaleOut =
                ObjectAnimator.ofFloat(view, "scaleX", view.getScaleX(), 1.0f);
        ObjectAnimator yScaleOut =
                ObjectAnimator.ofFloat(view, "scaleY", view.getScaleY(), 1.0f);

        xScaleOut.setDuration(DEFAULT_RELEASED_DURATION);
        yScaleOut.setDuration(DEFAULT_RELEASED_DURATION);

        xScaleOut.setInterpolator(sReleasedInterpolator);
        yScaleOut.setInterpolator(sReleasedInterpolator);

        AnimatorSet as = new AnimatorSet();
        as.play(xScaleOut).with(yScaleOut);
        as.start();
    }

    /**
     * Will change the alpha to 1.0f from the current alpha.
     * @param view the view on which the animation will be played.
     */
    public static void alphaInAnimation(View view) {
        // Starts from the current alpha, so a partly faded view fades in without a jump.
        ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(view, "alpha", view.getAlpha(), 1.0f);
        alphaAnimator.setDuration(DEFAULT_ALPHA_DURATION);
        alphaAnimator.setInterpolator(sAlphaInterpolator);
        alphaAnimator.start();
    }

}
