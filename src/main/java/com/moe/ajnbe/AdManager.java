/*
 * Chooses the interstitial helper a screen would show once its content is created, from a fixed
 * list, and offers showContentAd, which leaves the given layout as it is.
 */
package com.moe.ajnbe;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Ad stand-in: no ad service is built into this app. The content ad area stays empty and the
 * interstitial helpers are never enabled, so none is loaded or shown.
 */
final class AdManager
{
	private static final InterstitialHelperBase[] INTERSTITIALS =
			{ new AppBrainInterstitial(), new NullInterstitial() };

	static void showContentAd(final Activity activity, final LinearLayout contentAdLayout)
	{
		// No ad is placed.
	}

	/**
	 * Returns the enabled interstitial helper that would be shown, or null: never one here.
	 */
	static InterstitialHelperBase onContentCreated()
	{
		for(InterstitialHelperBase interstitial : INTERSTITIALS)
		{
			// The first match in array order wins, so earlier helpers shadow later ones.
			if(interstitial.isEnabled() && interstitial.getPriority() != InterstitialPriority.NONE)
			{
				return interstitial;
			}
		}
		return null;
	}
}
