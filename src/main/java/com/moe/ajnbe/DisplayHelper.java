/*
 * Reads two display settings from resources: whether column fitting is on, and the reference grid
 * width, which getDimensionPixelSize turns into whole pixels.
 */
package com.moe.ajnbe;

import android.content.Context;

/**
 * Display settings read from resources.
 */
final class DisplayHelper
{
	static boolean isColumnFittingEnabled(final Context context)
	{
		return context.getResources().getBoolean(R.bool.column_fitting_enabled);
	}

	/**
	 * The width, in pixels, that a grid of the given span count is laid out for.
	 */
	static int getReferenceGridWidth(final Context context)
	{
		return context.getResources().getDimensionPixelSize(R.dimen.reference_grid_width);
	}
}
