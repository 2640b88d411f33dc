/*
 * AdManager never picks a helper whose priority equals NONE.
 */
package com.moe.ajnbe;

/**
 * Ad stand-in: the priority of an interstitial helper. NONE is never shown.
 */
final class InterstitialPriority
{
	static final int NONE = 0;
}
