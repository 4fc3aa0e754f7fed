/*
 * Stand-in for the circular reveal library (io.codetail), which no registry serves: Android's own
 * android.view.ViewAnimationUtils makes the reveal.
 */
package io.codetail.animation;

import android.animation.Animator;
import android.view.View;

public class ViewAnimationUtils {

    public static Animator createCircularReveal(View view, int centerX, int centerY, float startRadius, float endRadius) {
        return android.view.ViewAnimationUtils.createCircularReveal(view, centerX, centerY, startRadius, endRadius);
    }
}
