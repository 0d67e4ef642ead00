/*
 * Gives every screen the same start-up order: super.onCreate, the subclass's layout through the
 * setContentView() hook, action bar setup from the subclass's flags, then the title. After
 * creation the toolbar colours are reported and a posted task runs the delayed load. Subclasses
 * describe themselves through the abstract methods. ParentChecker reads the parent list to decide
 * about Up, and Home in the options menu just finishes the screen.
 */
package com.welnorex.hmidan;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the content view through the setContentView() hook, shows the
 * title on the action bar with Up when a parent screen is reachable, and tells the screen when
 * its toolbar colours are known and when late content such as ads may load.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Decides whether the Up arrow leads anywhere: only when the activity lists another screen of
     * this package among its parent classes. The key names the navigation style asking.
     */
    public static class ParentChecker {
        public ParentChecker() {
        }

        public boolean isAllowed(Activity activity, String key) {
            if (activity instanceof AndromoActivity) {
                String self = activity.getClass().getName();

                // A parent naming this same class doesn't count, and the first one naming another
                // class is enough. An empty array, or an activity that isn't an AndromoActivity,
                // gives false.
                for (String name : ((AndromoActivity) activity).getParentClassNamesArray()) {
                    if (!self.equals(activity.getPackageName() + "." + name)) {
                        return true;
                    }
                }
            }

            return false;
        }
    }

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /**
     * Sets the screen's layout; called by onCreate before the subclass looks its views up.
     */
    protected abstract void setContentView();

    /**
     * Called once the toolbar colours are known; -1 means no colour of its own.
     */
    protected abstract void onToolbarSwatchReady(int color, int headerColor);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs before the action bar is read and before the subclass's own onCreate code continues
        // after super, so the views it looks up already exist.
        setContentView();

        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            if (isToolbarEnabled()) {
                // Up shows only when isParentReachable says so. With the toolbar turned off, the
                // whole bar is hidden and Up never appears.
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            }
            else {
                actionBar.hide();
            }
        }

        // The string that names the screen for analytics is also the window title.
        setTitle(getActivityTitleForAnalytics());
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // The app has no header art to take a swatch from, so the theme's colours apply.
        onToolbarSwatchReady(-1, -1);

        // Posting to the decor view pushes onDelayedAdLoad to a later turn of the main thread's
        // message loop, after onPostCreate and the rest of the start-up calls have returned.
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                onDelayedAdLoad();
            }
        });
    }

    protected void setToolbarTitle(int titleResId) {
        setTitle(titleResId);
    }

    /**
     * Loads content that waits until the screen is up, such as ads.
     */
    public void onDelayedAdLoad() {
    }

    /**
     * The menu is already inflated by the caller; the flag asks for the base's own items, of which
     * there are none.
     */
    protected boolean onCreateOptionsMenu(MenuInflater menuInflater, Menu menu, boolean addBaseItems) {
        // Returns the platform's default, which is true, so the menu that was already inflated is
        // shown.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up just closes this screen and goes back to whatever started it; no parent intent is
            // built.
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
