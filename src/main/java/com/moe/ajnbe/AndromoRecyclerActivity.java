/*
 * Lays out a dashboard screen: onCreate sets the layout, turns on home/up when an action bar
 * exists, and fills the RecyclerView with a two-column grid of tiles from ScreenAdapter.
 * Subclasses may override getActivityClassNames to change the screens offered, while the titles
 * always come from activity_titles. Tapping a tile starts the activity named by the package name,
 * a dot and the matching class name.
 */
package com.moe.ajnbe;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Base of the app's screens: shows the dashboard layout, a grid with one tile per screen listed in
 * getActivityClassNames(), laid out by ColumnGridLayoutManager. Home/up is shown; a screen may
 * turn it off.
 */
public abstract class AndromoRecyclerActivity extends AppCompatActivity
{
	@Override
	protected void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.dashboard_activity);

		ActionBar actionBar = getSupportActionBar();

		// Themes without an action bar give null here, and the grid still works.
		if(actionBar != null)
		{
			actionBar.setDisplayHomeAsUpEnabled(true);
		}

		RecyclerView recyclerView = findViewById(R.id.recycler);
		recyclerView.setLayoutManager(new ColumnGridLayoutManager(this, 2));
		// Titles are matched to class names by index, so activity_titles needs at least as many
		// entries as there are class names.
		recyclerView.setAdapter(new ScreenAdapter(getActivityClassNames(),
				getResources().getStringArray(R.array.activity_titles)));
	}

	/**
	 * The app's screens, as class names relative to the package name.
	 */
	protected String[] getActivityClassNames()
	{
		return getResources().getStringArray(R.array.activity_class_names);
	}

	private final class ScreenAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
	{
		private final String[] classNames;
		private final String[] titles;

		ScreenAdapter(final String[] classNames, final String[] titles)
		{
			this.classNames = classNames;
			this.titles = titles;
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType)
		{
			TextView tile = new TextView(parent.getContext());
			tile.setPadding(32, 64, 32, 64);
			return new RecyclerView.ViewHolder(tile) {};
		}

		@Override
		public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position)
		{
			TextView tile = (TextView) holder.itemView;
			tile.setText(titles[position]);
			tile.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(final View view)
				{
					// The position is read at click time, not captured at bind; with package
					// com.moe.ajnbe and entry "Foo", this starts com.moe.ajnbe.Foo.
					startActivity(new Intent().setClassName(AndromoRecyclerActivity.this,
							getPackageName() + "." + classNames[holder.getAdapterPosition()]));
				}
			});
		}

		@Override
		public int getItemCount()
		{
			return classNames.length;
		}
	}
}
