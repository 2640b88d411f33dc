/*
 * A grid layout manager that raises the span count to suit the RecyclerView's width, so each cell
 * comes close to a reference width. The requested count is kept in columns. A fit is computed when
 * the manager is attached, and again after the first layout if the view had no width yet. Fitting
 * only ever adds columns, and it is skipped when DisplayHelper reports column fitting as off.
 */
package com.moe.ajnbe;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager
{
	protected int columns;
	/**
	 * Weak, so the manager does not keep the view alive; it is cleared on detach, after which
	 * fitSpanCount returns the request unchanged.
	 */
	protected WeakReference<RecyclerView> recyclerRef = new WeakReference<>(null);

	public ColumnGridLayoutManager(final Context context, final int spanCount)
	{
		super(context, spanCount);
	}

	/**
	 * Picks the span count, from spanCount up to spanCount + 8, whose cell width is nearest the
	 * reference width divided by spanCount. For example, with width 1080, reference 720 and
	 * request 2, the target is 360: a count of 2 gives a diff of 180, 3 gives 0, and 4 gives 90,
	 * which is worse than the last, so the loop stops and 3 is returned.
	 */
	protected final int fitSpanCount(final int spanCount)
	{
		final RecyclerView recyclerView = recyclerRef.get();

		if(recyclerView==null)
		{
			return spanCount;
		}

		if(recyclerView.getWidth()==0)
		{
			// Not laid out yet: fit the span count once the width is known.
			recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new GlobalLayoutListener(recyclerView));
			return spanCount;
		}

		final Context context = recyclerView.getContext();

		if(!DisplayHelper.isColumnFittingEnabled(context))
		{
			return spanCount;
		}
		else
		{
			final int measuredWidth = recyclerView.getWidth();

			final int desiredChildWidth = DisplayHelper.getReferenceGridWidth(context) / spanCount;

			int desiredWidthDiff = Integer.MAX_VALUE;
			int lastWidthDiff = Integer.MAX_VALUE;

			int newSpanCount = spanCount;

			// Try larger span counts until the child width stops getting closer to the desired one.
			for(int i = 0; i < 9; ++i)
			{
				final int trialSpanCount = spanCount + i;

				final int trialWidthDiff = Math.abs((measuredWidth / trialSpanCount) - desiredChildWidth);

				if(trialWidthDiff < desiredWidthDiff)
				{
					desiredWidthDiff = trialWidthDiff;

					newSpanCount = trialSpanCount;
				}
				else if(trialWidthDiff > lastWidthDiff)
				{
					break;
				}

				lastWidthDiff = trialWidthDiff;
			}

			return newSpanCount;
		}
	}

	@Override
	public void onAttachedToWindow(final RecyclerView recyclerView)
	{
		super.onAttachedToWindow(recyclerView);

		recyclerRef = new WeakReference<>(recyclerView);

		super.setSpanCount(fitSpanCount(columns));
	}

	@Override
	public void onDetachedFromWindow(final RecyclerView recyclerView, RecyclerView.Recycler recycler)
	{
		super.onDetachedFromWindow(recyclerView, recycler);

		recyclerRef = new WeakReference<>(null);
	}

	protected final class GlobalLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener
	{
		private final RecyclerView recyclerView;

		public GlobalLayoutListener(final RecyclerView recyclerView)
		{
			this.recyclerView = recyclerView;
		}

		@Override
		public final void onGlobalLayout()
		{
			// The listener is removed first so the fit runs once; the removal method was renamed
			// at Jelly Bean.
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
			{
				recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			}
			else
			{
				recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			}

			// Calls super.setSpanCount directly so columns keeps the requested count.
			ColumnGridLayoutManager.super.setSpanCount
			(
				fitSpanCount(columns)
			);
		}
	}

	@Override
	public void setSpanCount(final int spanCount)
	{
		super.setSpanCount(spanCount);

		// columns keeps the count asked for. Fits start from it and are applied through
		// super.setSpanCount, so they leave it unchanged.
		columns = spanCount;
	}
}
