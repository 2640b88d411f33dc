/*
 * Builds the intent a screen starts to share the app as text.
 */
package com.moe.ajnbe;

import android.app.Activity;
import android.content.Intent;

final class ShareHelper
{
	/**
	 * A chooser for sharing the app's name and share text as plain text.
	 */
	static Intent createShareIntent(final Activity activity)
	{
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.app_name));
		intent.putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.share_text));
		// Wrapping the intent in a chooser makes the system offer the list of apps every time.
		return Intent.createChooser(intent, activity.getString(R.string.options_menu_share));
	}
}
