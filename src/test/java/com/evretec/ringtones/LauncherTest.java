package com.evretec.ringtones;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    @Test
    public void listsEveryScreenByTitleAndOpensTheOneTapped() {
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        ListView list = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(89, list.getAdapter().getCount());
        assertEquals(launcher.getString(R.string.Audio266200_activity_title), list.getAdapter().getItem(0).toString());
        assertEquals(launcher.getString(R.string.Audio266300_activity_title), list.getAdapter().getItem(88).toString());

        list.performItemClick(null, 5, 5);
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        assertEquals("com.evretec.ringtones.Audio266205", intent.getComponent().getClassName());
    }
}
