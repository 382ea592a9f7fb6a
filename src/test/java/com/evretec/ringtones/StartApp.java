/*
 * Drives the app's start the way a user would and prints what each screen shows, without asserting
 * anything. Because Robolectric runs no service on bind, one SoundboardService is created first
 * and its binder is registered for every bind to that component. Only then is the launcher built,
 * its list printed and its first item clicked. The activity that the click started is built from
 * the recorded intent. Its RecyclerView is measured and laid out by hand, so that view holders
 * exist to read titles from.
 */
package com.evretec.ringtones;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start under Robolectric (not part of the test run): launches the launcher, prints what
 * it shows, taps its first screen and prints that screen's tracks. Run with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        // Robolectric runs no service on bind: the player is created here and handed to the screens' binds.
        SoundboardService player = Robolectric.buildService(SoundboardService.class).create().get();
        // Must come before any activity is built, so that each bindService call to this component
        // gets the player's binder.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), SoundboardService.class), player.onBind(null));
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        // The launcher's list is the first child of the content frame.
        ListView list = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        System.out.println(launcher.getTitle());
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            System.out.println("  " + list.getAdapter().getItem(i));
        }

        // A click on position 0 with no view; the launcher's resulting activity start is recorded,
        // not run.
        list.performItemClick(null, 0, 0);
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        // The class comes from the recorded intent, so whichever screen the first item opens is
        // built with that intent as its starting intent.
        Activity screen = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        // Without a measure and a layout pass the RecyclerView binds no rows, and
        // findViewHolderForAdapterPosition returns null.
        recycler.measure(0, 0);
        recycler.layout(0, 0, 480, 800);
        System.out.println(screen.getTitle());
        for (int i = 0; i < recycler.getAdapter().getItemCount(); i++) {
            System.out.println("  " + ((TextView) recycler.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.title)).getText());
        }
    }
}
