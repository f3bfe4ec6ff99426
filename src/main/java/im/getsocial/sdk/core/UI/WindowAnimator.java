package im.getsocial.sdk.core.UI;

import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;

/**
 * Brings the window in from below while the tint fades in, and takes both out the same way.
 */
public class WindowAnimator {
    private static final int DURATION = 256;

    private final int height;

    public WindowAnimator(int width, int height) {
        this.height = height;
    }

    public void animateIn(View modal, View window) {
        modal.startAnimation(fade(0f, 1f));
        TranslateAnimation slide = new TranslateAnimation(0, 0, height, 0);
        slide.setInterpolator(new DecelerateInterpolator());
        slide.setDuration(DURATION);
        window.startAnimation(slide);
    }

    /**
     * Starts the way out; the listener hears its end. Returns its duration in ms.
     */
    public int animateOut(View modal, View window, Animation.AnimationListener listener) {
        modal.startAnimation(fade(1f, 0f));
        TranslateAnimation slide = new TranslateAnimation(0, 0, 0, height);
        slide.setInterpolator(new AccelerateInterpolator());
        slide.setDuration(DURATION);
        slide.setFillAfter(true);
        slide.setAnimationListener(listener);
        window.startAnimation(slide);
        return DURATION;
    }

    private static AlphaAnimation fade(float from, float to) {
        AlphaAnimation fade = new AlphaAnimation(from, to);
        fade.setDuration(DURATION);
        fade.setFillAfter(true);
        return fade;
    }
}
