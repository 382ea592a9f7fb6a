/*
 * Robolectric tests that build AspectRatioImageView and SlidingPanel from attribute sets, much as
 * layout inflation would, and check the results. The measuring tests all give the view a 100x50
 * drawable, so the expected sizes keep a 2:1 width-to-height ratio. Each test creates its view
 * with image(), then sizes it with measure() using specs made by exactly() or atMost().
 */
package com.evretec.ringtones;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {
    /**
     * JUnit makes a new instance of the class for each test, so every test gets a fresh activity
     * and its content view is not shared.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /** An AspectRatioImageView showing a 100x50 drawable, measured in the given specs. */
    private AspectRatioImageView measure(AspectRatioImageView view, int widthSpec, int heightSpec) {
        // The 100x50 size gives the drawable an intrinsic 2:1 shape for the view to follow.
        GradientDrawable drawable = new GradientDrawable();
        drawable.setSize(100, 50);
        view.setImageDrawable(drawable);
        view.measure(widthSpec, heightSpec);
        return view;
    }

    /**
     * Every view built here gets heightRatio 1.0, so only adjust, widthRatio and ratioParent
     * change between tests.
     */
    private AspectRatioImageView image(String adjust, String widthRatio, String ratioParent) {
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjust, adjust)
                .addAttribute(R.attr.widthRatio, widthRatio)
                .addAttribute(R.attr.heightRatio, "1.0")
                .addAttribute(R.attr.ratioParent, ratioParent)
                .build();
        return new AspectRatioImageView(activity, attrs);
    }

    private static int exactly(int size) {
        return MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
    }

    private static int atMost(int size) {
        return MeasureSpec.makeMeasureSpec(size, MeasureSpec.AT_MOST);
    }

    @Test
    public void aspectRatioImageViewMeasuresToItsDrawableRatio() {
        // Adjusting the width with an exact width of 200 gives a height of 200 / 2 = 100.
        AspectRatioImageView width = measure(image("width", "1.0", "@id/recycler"), exactly(200), atMost(1000));
        assertEquals(200, width.getMeasuredWidth());
        assertEquals(100, width.getMeasuredHeight());

        // Adjusting the height with an exact height of 100 gives a width of 100 * 2 = 200.
        AspectRatioImageView height = measure(image("height", "1.0", "@id/recycler"), atMost(1000), exactly(100));
        assertEquals(200, height.getMeasuredWidth());
        assertEquals(100, height.getMeasuredHeight());

        // With both bounds at most 300x200, the full width of 300 gives a height of 150, which
        // fits under 200, so 300x150 is expected.
        AspectRatioImageView both = measure(image("width|height", "1.0", "@id/recycler"), atMost(300), atMost(200));
        assertEquals(300, both.getMeasuredWidth());
        assertEquals(150, both.getMeasuredHeight());
    }

    @Test
    public void aspectRatioImageViewIsCappedByItsRatioParent() {
        FrameLayout parent = new FrameLayout(activity);
        parent.setId(R.id.recycler);
        // The expected width of 200 is the widthRatio of 0.5 times this parent's size of 400, even
        // though the measure specs allow up to 1000.
        activity.setContentView(parent, new FrameLayout.LayoutParams(400, 400));
        AspectRatioImageView view = image("width|height", "0.5", "@id/recycler");
        parent.addView(view);

        measure(view, atMost(1000), atMost(1000));
        assertEquals(200, view.getMeasuredWidth());
        assertEquals(100, view.getMeasuredHeight());
    }

    @Test
    public void aspectRatioImageViewWithoutThatAncestorIsNotCapped() {
        FrameLayout parent = new FrameLayout(activity);
        activity.setContentView(parent);
        AspectRatioImageView view = image("width|height", "0.5", "@id/recycler");
        parent.addView(view);

        // The search walks up past the window's root view without finding the id.
        measure(view, atMost(1000), atMost(1000));
        // With no cap, the whole 1000 is used and the height is half of it.
        assertEquals(1000, view.getMeasuredWidth());
        assertEquals(500, view.getMeasuredHeight());
    }

    @Test
    public void slidingPanelReadsItsDuration() throws Exception {
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.duration, "500").build();
        SlidingPanel panel = new SlidingPanel(activity, attrs);

        // The test reads the private field by reflection, so renaming the duration field breaks
        // this test.
        Field duration = SlidingPanel.class.getDeclaredField("duration");
        duration.setAccessible(true);
        assertEquals(500, duration.getInt(panel));
    }
}
