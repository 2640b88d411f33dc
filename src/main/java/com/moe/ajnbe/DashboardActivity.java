/*
 * Base activity for dashboard screens. On create it either hides the up arrow or works out this
 * screen's position in the list of screen class names, then shows a content ad when the subclass
 * asks for one. It adds an always-shown share action to the options menu and sends item clicks to
 * sharing, then to MenuActions, then to the superclass.
 */
package com.moe.ajnbe;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.ImageView;

public abstract class DashboardActivity extends AndromoRecyclerActivity
{
	/**
	 * Index of this screen in getActivityClassNames; it stays -1 when the up arrow is hidden or no
	 * name matches.
	 */
	int navIndex = -1;

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		if(isHomeHidden())
		{
			ActionBar actionBar = getSupportActionBar();

			if(actionBar != null)
			{
				actionBar.setDisplayHomeAsUpEnabled(false);
			}
		}
		else if(navIndex==-1)
		{
			// Entries are short names joined to the package: an entry "HomeActivity" in package
			// com.moe.ajnbe matches com.moe.ajnbe.HomeActivity.
			String[] screenClassNames = getActivityClassNames();

			String className = this.getClass().getName();

			String packageName = getPackageName();

			String dotPackageName = packageName + ".";

			int length = screenClassNames.length;

			for(int i=0; i<length; ++i)
			{
				if
				(
					className.equals(dotPackageName+screenClassNames[i])
				)
				{
					navIndex = i;
					break;
				}
			}
		}

		if(showsAds())
		{
			AdManager.showContentAd(this, findViewById(R.id.contentAdLayout));
		}

		// Called whether or not an ad was shown.
		AdManager.onContentCreated();
	}

	protected abstract boolean isHomeHidden();

	protected abstract boolean showsAds();

	@Override
	public boolean onCreateOptionsMenu(Menu optionsMenu)
	{
		MenuInflater inflater = getMenuInflater();

		if(inflater != null)
		{
			inflater.inflate(R.menu.dashboard_options_menu, optionsMenu);
		}

		// Added in code after the inflated menu and shown always in the action bar with a share
		// icon.
		MenuItem shareItem = optionsMenu.add(0, R.id.share, 0, R.string.options_menu_share);

		if(shareItem != null)
		{
			shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

			shareItem.setIcon(R.drawable.ic_share_black_24dp);
		}

		return super.onCreateOptionsMenu(optionsMenu);
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();

		// Drops the view's image and background drawables and the reference to it, so they can be
		// freed once the activity is gone.
		if(backgroundView != null)
		{
			backgroundView.setImageDrawable(null);
			backgroundView.setBackgroundDrawable(null);
			backgroundView = null;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Tries share first, then MenuActions, then the superclass; the first that handles the
		// item wins.
		boolean result = false;

		final int itemId = item.getItemId();

		if(itemId == R.id.share)
		{
			startActivity(ShareHelper.createShareIntent(this));
			result = true;
		}
		else if
		(
			MenuActions.handle(this, item)
		)
		{
			result = true;
		}
		else
		{
			result = super.onOptionsItemSelected(item);
		}

		return result;
	}

	@Override
	public void onPause()
	{
		super.onPause();
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onStart()
	{
		super.onStart();
	}

	@Override
	public void onStop()
	{
		super.onStop();
	}

	private ImageView backgroundView;

}
