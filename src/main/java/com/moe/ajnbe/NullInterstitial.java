/*
 * Placeholder interstitial helper that is never enabled, loaded, preloading or showable and has
 * NONE priority; it keeps the base class's getName because it does not override it.
 */
package com.moe.ajnbe;

import android.app.Activity;

public final class NullInterstitial extends InterstitialHelperBase {
    @Override
    protected final void release() {}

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
