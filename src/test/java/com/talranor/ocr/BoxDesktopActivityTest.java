/*
 * Tests the locker overview screen reached through the home screen's locker button. Boxes 1 to 3
 * show orange, and box 4 is not clickable. Clicking a box starts the sub-box screen with that
 * box's id. The static helpers openDesktop, openBox, waitClickable and color are reused by the
 * sub-box tests.
 */
package com.talranor.ocr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;

import org.junit.Test;

import java.util.concurrent.Callable;

public class BoxDesktopActivityTest extends ScreenTestBase {

    @Test
    public void siteBoxesTurnOrangeAndOpenTheirSubBoxes() throws Exception {
        BoxDesktopActivity desktop = openDesktop(this);
        // Waits until box 2 is clickable and has a listener before any colour is checked.
        View box2 = waitClickable(desktop.findViewById(R.id.box_2));
        assertEquals(Color.parseColor("#F3751A"), color(desktop.findViewById(R.id.box_1)));
        assertEquals(Color.parseColor("#F3751A"), color(desktop.findViewById(R.id.box_3)));
        assertFalse(desktop.findViewById(R.id.box_4).isClickable());

        box2.performClick();
        assertEquals("box002", waitForStarted(BoxItemActivity.class).getStringExtra("boxId"));
    }

    /** Logs in and opens the box screen through the home screen's locker button. */
    static BoxDesktopActivity openDesktop(ScreenTestBase test) throws Exception {
        MainActivity main = test.loginToMain(STAFF_PHONE);
        waitClickable(main.findViewById(R.id.putin_box_btn)).performClick();
        return open(BoxDesktopActivity.class, test.waitForStarted(BoxDesktopActivity.class));
    }

    /** Clicks box n's slot and returns the intent it starts. */
    static Intent openBox(ScreenTestBase test, int n) throws Exception {
        BoxDesktopActivity desktop = openDesktop(test);
        // Finds the view id from the name box_n at run time, so n must match a box_ id in the
        // layout. For example, n = 1 finds box_1.
        int id = desktop.getResources().getIdentifier("box_" + n, "id", desktop.getPackageName());
        waitClickable(desktop.findViewById(id)).performClick();
        return test.waitForStarted(BoxItemActivity.class);
    }

    static View waitClickable(final View view) throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The view counts as ready only when it is clickable and has a click listener;
                // waitFor polls until both hold.
                return view.isClickable() && view.hasOnClickListeners();
            }
        });
        return view;
    }

    static int color(View view) {
        // Assumes the background is a plain ColorDrawable; any other drawable type makes the cast
        // throw ClassCastException.
        return ((ColorDrawable) view.getBackground()).getColor();
    }
}
