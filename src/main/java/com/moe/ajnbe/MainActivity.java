/*
 * Launch screen that answers true to both isHomeHidden and showsAds.
 */
package com.moe.ajnbe;

/**
 * The app's start: the dashboard, which is home itself and so hides home/up.
 */
public class MainActivity extends DashboardActivity
{
	@Override
	protected boolean isHomeHidden()
	{
		return true;
	}

	@Override
	protected boolean showsAds()
	{
		return true;
	}
}
