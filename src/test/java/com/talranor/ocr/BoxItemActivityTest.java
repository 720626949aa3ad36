/*
 * Tests the sub-box screen of a locker box. Each sub-box shows a count text and a background
 * colour: 2-1-3 shows green, 0-0-0 shows red and cannot be clicked, and ?-?-? shows grey and
 * cannot be clicked. A confirmed sub-box starts the put-in screen with the box id, sub-box id,
 * number and free count. A second test checks that a refused open is shown and spoken, and that
 * counts reload on resume. The static helpers find views by generated id names and poll until the
 * expected text appears.
 */
package com.talranor.ocr;

import static com.talranor.ocr.BoxDesktopActivityTest.color;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.Callable;

public class BoxItemActivityTest extends ScreenTestBase {

    @Test
    public void subBoxesShowFreeCellsAndConfirmedOneStartsPutin() throws Exception {
        BoxItemActivity item = open(BoxItemActivity.class, BoxDesktopActivityTest.openBox(this, 1));
        // Waits until sub-box 1 shows 2-1-3 before checking colours and the other counts.
        waitForCount(item, 1, "2-1-3");
        assertEquals(Color.parseColor("#009933"), color(subBox(item, 1)));
        assertEquals("0-0-0", count(item, 3));
        assertEquals(Color.parseColor("#ff0000"), color(subBox(item, 3)));
        assertFalse(subBox(item, 3).isClickable());
        assertEquals("?-?-?", count(item, 9));
        assertEquals(Color.parseColor("#9f9f9f"), color(subBox(item, 9)));
        assertFalse(subBox(item, 9).isClickable());

        // The intent carries the box id, a sub-box id made of the box id, a dash and the number,
        // the number itself, and an ableCount of 3 for sub-box 4.
        Intent putin = confirmSubBox(this, item, 4);
        assertEquals("box001", putin.getStringExtra("boxId"));
        assertEquals("box001-4", putin.getStringExtra("subBoxId"));
        assertEquals(4, putin.getIntExtra("subBoxNo", 0));
        assertEquals(3, putin.getIntExtra("ableCount", 0));
    }

    @Test
    public void refusedOpenIsShownAndSpokenAndComingBackReloads() throws Exception {
        ActivityController<BoxItemActivity> controller =
                Robolectric.buildActivity(BoxItemActivity.class, BoxDesktopActivityTest.openBox(this, 1)).setup();
        BoxItemActivity item = controller.get();
        waitForCount(item, 2, "0-0-1");
        // meanwhile the locker reports sub-box 2's last cell closed empty
        admin("/admin/locker/closeEmpty", "{\"boxId\":\"box001\",\"subBoxNo\":2,\"userId\":\"st001\"}");

        // The click still goes through because the screen shows the old count 0-0-1. After
        // confirmation the refusal text must appear in a new alert dialog and also be spoken.
        subBox(item, 2).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "该箱格已无可用格口".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
            }
        });
        assertEquals("该箱格已无可用格口", lastSpoken());

        // Pausing and resuming through the controller reloads the counts, so sub-box 2 now shows
        // 0-0-0 and turns red.
        controller.pause().resume();
        waitForCount(item, 2, "0-0-0");
        assertEquals(Color.parseColor("#ff0000"), color(subBox(item, 2)));
    }

    /** Clicks sub-box n, confirms the question, and returns the started put-in intent. */
    static Intent confirmSubBox(ScreenTestBase test, BoxItemActivity item, int n) throws Exception {
        // The spoken question and the dialog message are checked separately because their wording
        // differs slightly; both contain the sub-box number n.
        BoxDesktopActivityTest.waitClickable(subBox(item, n)).performClick();
        assertEquals("是否确认执行 " + n + " 号箱批量投柜？", test.lastSpoken());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("确认执行 " + n + " 号箱批量投柜？", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return test.waitForStarted(PutinActivity.class);
    }

    static View subBox(BoxItemActivity item, int n) {
        // Resolves subBox_n by name at run time; getIdentifier returns 0 when no such name exists.
        return item.findViewById(item.getResources().getIdentifier("subBox_" + n, "id", item.getPackageName()));
    }

    static String count(BoxItemActivity item, int n) {
        int id = item.getResources().getIdentifier("count_" + n, "id", item.getPackageName());
        return ((TextView) item.findViewById(id)).getText().toString();
    }

    static void waitForCount(final BoxItemActivity item, final int n, final String text) throws Exception {
        // Polls through waitFor until count_n's text equals the expected string, for example 0-0-0
        // for a full sub-box.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text.equals(count(item, n));
            }
        });
    }
}
