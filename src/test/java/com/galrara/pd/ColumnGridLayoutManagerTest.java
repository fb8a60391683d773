/*
 * Checks that ColumnGridLayoutManager raises its column count on a large landscape screen and
 * leaves it alone on a normal one.
 */
package com.galrara.pd;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {

    /**
     * Lays out an empty RecyclerView filling a default activity, with a manager asked for 3
     * columns, and returns the span count it ends up with.
     */
    private static int spanCountOnceLaidOut() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView view = new RecyclerView(activity);
        ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager(activity, 3);
        view.setLayoutManager(layoutManager);
        activity.setContentView(view);
        // Runs the pending layout pass, so the view gets its size and the manager its final span
        // count.
        shadowOf(Looper.getMainLooper()).idle();
        // With no density qualifier 1dp is 1px, so a width of 1280dp fills 1280 pixels.
        assertEquals(1280, view.getWidth());
        return layoutManager.getSpanCount();
    }

    @Test
    @Config(qualifiers = "w1280dp-h800dp-large-land")
    public void aLargeLandscapeScreenGetsColumnsOfTheUprightWidth() {
        // Upright the screen is 800 wide: 3 columns of 266. Across 1280, 5 columns of 256 come
        // nearest.
        assertEquals(5, spanCountOnceLaidOut());
    }

    @Test
    @Config(qualifiers = "w1280dp-h800dp-normal-land")
    public void aNormalScreenKeepsItsColumns() {
        // A normal screen keeps the 3 columns it was asked for, even at 1280 wide.
        assertEquals(3, spanCountOnceLaidOut());
    }
}
