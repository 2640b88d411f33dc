/*
 * Runnable that starts a stored Animation on a View when run; the View is held weakly so a pending
 * task doesn't keep it in memory.
 */
package com.moe.ajnbe;

import android.view.View;
import android.view.animation.Animation;

import java.lang.ref.WeakReference;

final class AnimationStarter implements Runnable {
    private final WeakReference<View> viewRef;
    private final Animation animation;

    public AnimationStarter(View view, Animation anim) {
        viewRef = new WeakReference<>(view);
        this.animation = anim;
    }

    @Override
    public final void run() {
        View view = viewRef.get();
        if (view != null && animation != null) {
            // A GONE view is skipped, but an INVISIBLE one still starts the animation.
            if (view.getVisibility() == View.GONE) {
                return;
            }
            view.startAnimation(animation);
        }
    }
}
