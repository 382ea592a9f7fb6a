/*
 * Checks that the launcher lists one row per screen, and that tapping each row starts the screen
 * whose title string equals the row's text.
 */
package com.evretec.ringtones;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    @Test
    public void listsEveryScreenByTitleAndOpensTheOneTapped() throws Exception {
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        // The ListView is taken as the first child of the content frame, so the launcher's list
        // must be its top-level view.
        ListView list = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(89, list.getAdapter().getCount());
        for (int i = 0; i < 89; i++) {
            list.performItemClick(null, i, i);
            // The tapped title's screen, and a screen that is in the build.
            Class<?> screen = Class.forName(shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
            // The expected title is the string named after the started class's simple name plus
            // _activity_title.
            assertEquals(launcher.getString(launcher.getResources().getIdentifier(screen.getSimpleName() + "_activity_title", "string",
                    launcher.getPackageName())), list.getAdapter().getItem(i).toString());
        }
        // The last row must be the last screen, so the list keeps its order.
        assertEquals(launcher.getString(R.string.Audio266300_activity_title), list.getAdapter().getItem(88).toString());
    }
}
