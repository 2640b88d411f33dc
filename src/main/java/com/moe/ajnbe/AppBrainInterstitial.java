/*
 * Interstitial helper named "appbrain" that stays disabled: every check returns false and its
 * priority is NONE, so it never reports an ad as loaded or showable.
 */
package com.moe.ajnbe;

import android.app.Activity;

public final class AppBrainInterstitial extends InterstitialHelperBase {

    /**
     * It holds no resources, so release has nothing to free.
     */
    @Override
    protected final void release() {

    }

    @Override
    public final String getName() {
        return "appbrain";
    }

    @Override
    protected final boolean canShow(Activity activity) {
        return false;
    }

    @Override
    protected final boolean isLoaded(Activity activity) {
        return false;
    }

    @Override
    protected final boolean isPreloading() {
        return false;
    }

    @Override
    protected final boolean isEnabled() {
        return false;
    }

    @Override
    protected final int getPriority() {
        return InterstitialPriority.NONE;
    }
}
