/*
 * A screen can call handle from onOptionsItemSelected and fall back to its own handling when
 * handle returns false.
 */
package com.moe.ajnbe;

import android.app.Activity;
import android.view.MenuItem;

/**
 * The options-menu handler shared by screens.
 */
final class MenuActions
{
	/**
	 * Home/up finishes the screen. Returns false for items it does not handle.
	 */
	static boolean handle(final Activity activity, final MenuItem item)
	{
		if(item.getItemId() == android.R.id.home)
		{
			activity.finish();
			return true;
		}
		return false;
	}
}
