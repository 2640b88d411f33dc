/*
 * Contract for an interstitial helper: whether it is enabled, its priority, its load and preload
 * state, whether it can show for an activity, and how to release it. getName defaults to "none".
 */
package com.moe.ajnbe;

import android.app.Activity;

/**
 * Ad stand-in: the base of the interstitial helpers, with only the members they override. No ad
 * service is built into this app.
 */
public abstract class InterstitialHelperBase
{
	protected abstract void release();

	public String getName()
	{
		return "none";
	}

	protected abstract boolean canShow(Activity activity);

	protected abstract boolean isLoaded(Activity activity);

	protected abstract boolean isPreloading();

	protected abstract boolean isEnabled();

	protected abstract int getPriority();
}
