/*
 * Static factories for Android view animations: a rotation about a fixed pixel pivot, an alpha
 * fade, and an AnimationSet that groups any of them. Each factory sets the duration before
 * returning, so callers only attach or start the result.
 */
package com.sh.robin.library.circleratemenu.util;

import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;

public class AnimationUtil {

    // The pivot is given in pixels (Animation.ABSOLUTE).
    public static RotateAnimation getRotateAnimationParent(float fromDegrees, float toDegrees,
                                                           float pivotX, float pivotY,
                                                           long durationMillis) {
        RotateAnimation rotateAnimation = new RotateAnimation(fromDegrees, toDegrees,
                Animation.ABSOLUTE, pivotX, Animation.ABSOLUTE, pivotY);
        rotateAnimation.setDuration(durationMillis);
        return rotateAnimation;
    }

    public static AlphaAnimation getAlphaAnimation(float fromAlpha, float toAlpha, long durationMillis) {
        AlphaAnimation alphaAnimation = new AlphaAnimation(fromAlpha, toAlpha);
        alphaAnimation.setDuration(durationMillis);
        return alphaAnimation;
    }

    public static AnimationSet getAnimationSet(Animation... animations) {
        // Passing false lets each child keep its own interpolator instead of sharing the set's.
        // With no arguments, the loop adds nothing and an empty set is returned.
        AnimationSet animationSet = new AnimationSet(false);
        for (Animation animation : animations) {
            animationSet.addAnimation(animation);
        }
        return animationSet;
    }
}
