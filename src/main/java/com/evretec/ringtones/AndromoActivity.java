/*
 * Base activity for the app's screens. onCreate lets the subclass set its layout, then shapes the
 * support action bar: the up arrow shows only when isParentReachable says so, and the bar is
 * hidden when the toolbar is disabled. It then posts the ad hook to run after layout. Up
 * navigation gets a parent class from getParentClass, which tries each name from
 * getParentClassNamesArray in order, starts that parent with CLEAR_TOP and finishes this screen.
 * Subclasses supply the layout, the toolbar flags, the parent names and the analytics strings.
 */
package com.evretec.ringtones;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the soundboard screens: sets the screen's layout and toolbar, navigates up to the parent
 * named by the screen, and gives the screen its ad hook once the screen is shown.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether a screen's parent can be reached: one of the class names the screen gives is
     * an activity of this app.
     */
    public static class ParentChecker {
        public boolean isReachable(AndromoActivity activity, String gridId) {
            // gridId plays no part in the answer; it depends only on whether getParentClass can
            // load one of the screen's parent names with Class.forName.
            return activity.getParentClass() != null;
        }
    }

    /** Sets the screen's layout; called from onCreate before the toolbar is set up. */
    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isDetailActivity();

    /** Class names of the activities up navigation may return to, first found wins. */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isParentReachable();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract void onToolbarSwatchReady(int color, int titleColor);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        // getSupportActionBar returns null when neither the theme nor the layout gives an action
        // bar; then the up arrow is not set and nothing is hidden.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            } else {
                actionBar.hide();
            }
        }
        // Ads load once the screen has been laid out, so they do not hold up its first frame.
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                // The posted runnable can run after finish(), for example when up navigation is
                // taken at once; this check keeps ads from loading for a screen that is going
                // away.
                if (!isFinishing()) {
                    onDelayedAdLoad();
                }
            }
        });
    }

    public void onDelayedAdLoad() {
    }

    /** Sets the screen's title, which the toolbar shows. */
    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /**
     * The screen has inflated its own items into the menu; handled tells whether it wants the menu
     * shown even if the base does not.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean handled) {
        // The menu is shown when either the base call returns true or handled is true.
        return super.onCreateOptionsMenu(menu) || handled;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            Class<?> parent = getParentClass();
            if (parent != null) {
                // With CLEAR_TOP, a parent instance already in the task has the activities above
                // it removed, and finish() drops this screen too, so up does not pile a second
                // copy above the old one.
                startActivity(new Intent(this, parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                finish();
                return true;
            }
        }
        // Other items, and home when no parent class loads, go to the framework's own handling.
        return super.onOptionsItemSelected(item);
    }

    /** The first class of getParentClassNamesArray that exists, or null. */
    Class<?> getParentClass() {
        String[] names = getParentClassNamesArray();
        if (names != null) {
            for (String name : names) {
                try {
                    // The first name that loads wins. With names [X, Y] where only Y exists in the
                    // build, X's ClassNotFoundException is swallowed and Y's class is returned. A
                    // null array, or no loadable name, gives null.
                    return Class.forName(name);
                } catch (ClassNotFoundException e) {
                    // not in this build; try the next one
                }
            }
        }
        return null;
    }
}
