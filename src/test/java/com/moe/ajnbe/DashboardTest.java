/*
 * Checks the dashboard screens and their helpers under Robolectric. It covers MainActivity's
 * action bar, grid, ad area and options menu, the home/up index, column fitting in
 * ColumnGridLayoutManager, the wrapping checkbox preference, AnimationStarter and the interstitial
 * stubs. Most tests launch MainActivity fully through launch(). The grid tests instead build a
 * RecyclerView on a context whose resources fitting() overrides, and they drive layout and
 * attachment by hand in a set order.
 */
package com.moe.ajnbe;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceScreen;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.LinearLayout;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest {

    /** A screen that shows home/up, listed second among the app's screens. */
    public static class ShownScreen extends DashboardActivity {
        @Override protected boolean isHomeHidden() { return false; }
        @Override protected boolean showsAds() { return false; }
        /**
         * The test expects navIndex to be this class's position in the list, which is 1 here.
         */
        @Override protected String[] getActivityClassNames() {
            return new String[] {"MainActivity", "DashboardTest$ShownScreen"};
        }
    }

    public static class Settings extends PreferenceFragmentCompat {
        /**
         * Kept so the test can compare the shown title with the preference's own title.
         */
        CustomCheckboxPreference preference;

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(getPreferenceManager().getContext());
            preference = new CustomCheckboxPreference(getPreferenceManager().getContext());
            preference.setTitle("A title long enough to wrap onto a second line");
            screen.addPreference(preference);
            setPreferenceScreen(screen);
        }
    }

    private static MainActivity launch() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void launcherOpensWithActionBarGridAndEmptyAdArea() {
        MainActivity activity = launch();
        assertNotNull(activity.getSupportActionBar());
        RecyclerView grid = activity.findViewById(R.id.recycler);
        assertTrue(grid.getLayoutManager() instanceof ColumnGridLayoutManager);
        // The first grid cell is expected to show the app name, and clicking it is expected to
        // start MainActivity.
        assertEquals(activity.getString(R.string.app_name), ((TextView) grid.getChildAt(0)).getText().toString());
        grid.getChildAt(0).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // No ads are expected to be added, so the ad layout stays empty.
        assertEquals(0, ((LinearLayout) activity.findViewById(R.id.contentAdLayout)).getChildCount());
    }

    @Test
    public void navIndexIsFoundOnlyWhenHomeIsShown() {
        ShownScreen shown = Robolectric.buildActivity(ShownScreen.class).create().get();
        assertEquals(1, shown.navIndex);
        // Masks the display options down to the home-as-up bit. It is nonzero when the screen
        // shows home/up, and zero for MainActivity, whose navIndex stays -1.
        assertNotEquals(0, shown.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);

        MainActivity hidden = launch();
        assertEquals(-1, hidden.navIndex);
        assertEquals(0, hidden.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
    }

    @Test
    public void shareStartsTheShareChooser() {
        MainActivity activity = launch();
        // A standalone MenuBuilder lets the test inflate and query the options menu directly.
        MenuBuilder menu = new MenuBuilder(activity);
        assertTrue(activity.onCreateOptionsMenu(menu));
        MenuItem share = menu.findItem(R.id.share);
        assertEquals(activity.getString(R.string.options_menu_share), share.getTitle().toString());

        assertTrue(activity.onOptionsItemSelected(share));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real ACTION_SEND intent in EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals(activity.getString(R.string.share_text), send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void menuActionsHandleHomeAndPassOtherItemsOn() {
        MainActivity activity = launch();
        // An id the activity does not handle returns false and leaves the activity running; home
        // returns true and finishes it.
        assertFalse(activity.onOptionsItemSelected(new RoboMenuItem(R.id.recycler)));
        assertFalse(activity.isFinishing());
        assertTrue(activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        assertTrue(activity.isFinishing());
    }

    /** A context whose resources give the fitting switch and a reference grid width of 1200 px. */
    private static Context fitting(final boolean enabled) {
        Context app = RuntimeEnvironment.getApplication();
        Resources base = app.getResources();
        // Only these two lookups are replaced. Every other id falls through to the application's
        // real resources, which share its assets, metrics and configuration.
        final Resources resources = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
            @Override public boolean getBoolean(int id) { return id == R.bool.column_fitting_enabled ? enabled : super.getBoolean(id); }
            @Override public int getDimensionPixelSize(int id) { return id == R.dimen.reference_grid_width ? 1200 : super.getDimensionPixelSize(id); }
        };
        // The wrapper hands out the patched resources, while every other context call reaches the
        // application.
        return new ContextWrapper(app) {
            @Override public Resources getResources() { return resources; }
        };
    }

    /**
     * Lays the grid out at the given width before attaching it and dispatching a global layout, so
     * the manager sees a measured width when it fits columns. With fitting enabled and a width of
     * 1600, the tests expect 4 columns instead of the 3 asked for.
     */
    private static ColumnGridLayoutManager attach(boolean enabled, int width) {
        Context context = fitting(enabled);
        RecyclerView grid = new RecyclerView(context);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(context, 3);
        grid.setLayoutManager(manager);
        grid.layout(0, 0, width, 800);
        manager.onAttachedToWindow(grid);
        grid.getViewTreeObserver().dispatchOnGlobalLayout();
        return manager;
    }

    @Test
    public void columnFittingRaisesTheSpanCountOnlyWhenEnabledAndLaidOut() {
        assertEquals(4, attach(true, 1600).getSpanCount());
        assertEquals(3, attach(false, 1600).getSpanCount());

        Context context = fitting(true);
        RecyclerView grid = new RecyclerView(context);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(context, 3);
        grid.setLayoutManager(manager);
        manager.onAttachedToWindow(grid);
        // The grid is attached before any layout and has no width yet, so the asked count of 3
        // stands.
        assertEquals("not laid out yet", 3, manager.getSpanCount());
        grid.layout(0, 0, 1600, 800);
        grid.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals("fitted once laid out", 4, manager.getSpanCount());
        // Attaching again must start from the asked 3, not from the fitted 4, so the result is 4
        // again.
        manager.onAttachedToWindow(grid);
        assertEquals("fitted again from the asked count", 4, manager.getSpanCount());
    }

    @Test
    public void checkboxPreferenceTitleMayWrap() {
        MainActivity activity = launch();
        Settings settings = new Settings();
        // commitNow adds the fragment synchronously, so its list view exists on the next line.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, settings).commitNow();
        RecyclerView list = settings.getListView();
        // Measuring and laying out at 480 by 800 makes the RecyclerView bind its first row;
        // without this, getChildAt(0) returns null.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        TextView title = list.getChildAt(0).findViewById(android.R.id.title);
        assertEquals(settings.preference.getTitle(), title.getText());
        // The long title is expected to wrap, so the title view must not be single line.
        assertFalse(title.isSingleLine());
    }

    @Test
    public void animationStartsOnlyOnAVisibleView() {
        Context context = RuntimeEnvironment.getApplication();
        Animation animation = new AlphaAnimation(0f, 1f);
        View visible = new View(context);
        new AnimationStarter(visible, animation).run();
        assertSame(animation, visible.getAnimation());

        View gone = new View(context);
        gone.setVisibility(View.GONE);
        // The same animation is expected not to be set at all on a GONE view.
        new AnimationStarter(gone, animation).run();
        assertNull(gone.getAnimation());
    }

    @Test
    public void interstitialsNeverEnableLoadOrShow() {
        MainActivity activity = launch();
        // Both interstitial implementations are expected to report that they are disabled, not
        // preloading, not loaded and unable to show. onContentCreated is expected to return null.
        for (InterstitialHelperBase interstitial : new InterstitialHelperBase[] {new AppBrainInterstitial(), new NullInterstitial()}) {
            assertFalse(interstitial.isEnabled() || interstitial.isPreloading()
                    || interstitial.isLoaded(activity) || interstitial.canShow(activity));
        }
        assertNull(AdManager.onContentCreated());
    }
}
