/*
 * A checkbox preference whose title may wrap over several lines instead of being cut to one;
 * everything else comes from CheckBoxPreference.
 */
package com.moe.ajnbe;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

public class CustomCheckboxPreference extends CheckBoxPreference
{
	public CustomCheckboxPreference(Context context)
	{
		super(context);
	}

	public CustomCheckboxPreference(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
	}

	public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
	{
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	/**
	 * Runs each time the row is bound, so the setting is re-applied to recycled views; the null
	 * check allows layouts without a title view.
	 */
	@Override
	public final void onBindViewHolder(PreferenceViewHolder holder)
	{
		super.onBindViewHolder(holder);

		TextView titleView = (TextView) holder.findViewById(android.R.id.title);

		if(titleView!=null)
		{
			titleView.setSingleLine(false);
		}
	}
}
