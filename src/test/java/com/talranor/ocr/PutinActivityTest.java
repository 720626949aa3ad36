/*
 * Tests PutinActivity, the screen that puts a parcel into a locker sub-box, reached through
 * BoxDesktopActivityTest.openBox and BoxItemActivityTest.confirmSubBox so the intent is built as
 * the app builds it. The remaining-cell tip text and colour follow the free count of the sub-box,
 * a barcode frame fills the express number, and the phone comes from the server lookup or, for
 * unknown parcels, from recognition of a text frame. Server failures are staged through the stub's
 * outage and closeEmpty admin calls and must be spoken. The controller field lets a test check
 * camera release after a put-in.
 */
package com.talranor.ocr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.concurrent.Callable;

public class PutinActivityTest extends ScannerTestBase {
    /**
     * Set by openPutin on each call, so it refers to the screen opened last.
     */
    private ActivityController<PutinActivity> controller;

    @Test
    public void syncedParcelIsPutInAndScreenReturnsToScanning() throws Exception {
        PutinActivity putin = openPutin(1);
        // Sub-box 1 starts with 6 free cells, shown in green.
        assertTip(putin, "1号箱还有 6 个可用格口", "#15ff63");
        TextView express = putin.findViewById(R.id.express_value);
        TextView phone = putin.findViewById(R.id.phone_value);

        // The outage makes the phone lookup for the first barcode fail.
        admin("/admin/outage", "{\"path\":\"/api/expressTosend/getPhoneByExpressNo\"}");
        feed(putin, barcodeFrame("SF1000000001"));
        waitForSpoken("网络请求失败，请重试或联系系统管理员");
        // a failed lookup leaves the barcode step open, so the label is read again
        feedUntilFilled(putin, barcodeFrame("SF1000000001"), phone);
        assertEquals("13812345671", phone.getText().toString());
        assertEquals("SF1000000001", express.getText().toString());

        // up sends the put-in; success lowers the count to 5, clears both fields and shows the
        // barcode box again.
        putin.up(null);
        waitForSpoken("投柜成功");
        assertTip(putin, "1号箱还有 5 个可用格口", "#15ff63");
        assertEquals("", express.getText().toString());
        assertEquals("", phone.getText().toString());
        assertEquals(View.VISIBLE, putin.findViewById(R.id.express_box).getVisibility());
        // The feedback flag on the stub's parcel record is set by a later call, so it is polled
        // rather than read once.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return JSON.parseObject(admin("/admin/parcel", "{\"expressNo\":\"SF1000000001\"}"))
                        .getJSONObject("data").getBooleanValue("feedback");
            }
        });
        assertCameraClosedAndReleased(controller);
    }

    @Test
    public void ocrPhoneIsPutInAndLastCellClosesScreen() throws Exception {
        final PutinActivity putin = openPutin(2);
        // Sub-box 2 has a single free cell left, shown in amber.
        assertTip(putin, "2号箱剩下 1 个可用格口", "#ffc900");
        final TextView phone = putin.findViewById(R.id.phone_value);

        feed(putin, barcodeFrame("YT2000000000099"));
        waitForText((TextView) putin.findViewById(R.id.express_value), "YT2000000000099");
        // An unknown parcel gets no phone from the lookup, so the phone box is shown for
        // recognition.
        assertEquals(View.VISIBLE, putin.findViewById(R.id.phone_box).getVisibility());
        // The screen runs for 1.6 seconds, with the main looper idled, before any text frame is
        // fed.
        settle(1600);
        feedUntilFilled(putin, textFrame(putin, "Tel 13912345678"), phone);
        assertEquals("13912345678", phone.getText().toString());

        // doPutin takes the last cell; the tip turns red and, after two seconds of looper time,
        // the screen is finishing.
        putin.doPutin(null);
        waitForSpoken("投柜成功，本柜箱已无可用格口");
        assertTip(putin, "2号箱所有格口已用完", "#ff0000");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(putin.isFinishing());
    }

    @Test
    public void cellClosedEmptyCountsDownAndRefusalsAreSpoken() throws Exception {
        PutinActivity putin = openPutin(5);
        final TextView express = putin.findViewById(R.id.express_value);
        final TextView phone = putin.findViewById(R.id.phone_value);
        // Closing an empty cell for this staff member lowers the open screen's count to 1, which
        // the test waits to see arrive.
        admin("/admin/locker/closeEmpty", "{\"boxId\":\"box001\",\"subBoxNo\":5,\"userId\":\"st001\"}");
        waitForText((TextView) putin.findViewById(R.id.able_count_label), "5号箱剩下 1 个可用格口");

        // the last cell is closed for another staff member's session: this screen still counts 1
        admin("/admin/locker/closeEmpty", "{\"boxId\":\"box001\",\"subBoxNo\":5,\"userId\":\"st002\"}");
        express.setText("SF1000000001");
        phone.setText("13812345671");
        // The screen still counts one cell, so it sends the put-in and speaks the server's
        // failure.
        putin.up(null);
        waitForSpoken("投柜失败");

        // This number is already put in by the stub data, so the server's duplicate message is
        // spoken.
        express.setText("SF1000000005");
        putin.up(null);
        waitForSpoken("该快递已投柜，请勿重复投递");

        // a put-in answer that is no JSON is spoken and closes the waiting dialog
        admin("/admin/outage", "{\"path\":\"/api/box/toPutin\"}");
        express.setText("SF1000000001");
        putin.up(null);
        waitForSpoken("网络请求失败，请重试或联系系统管理员");
        // loadingDialog is private, so it is read through reflection.
        final Dialog waiting = (Dialog) field(putin, "loadingDialog");
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !waiting.isShowing();
            }
        });
    }

    /** Opens sub-box n of box 1 as the app does, with the camera and the socket up. */
    private PutinActivity openPutin(int n) throws Exception {
        // openBox and confirmSubBox build the intents the app would pass; confirmSubBox returns
        // the intent for sub-box n of box 1.
        BoxItemActivity item = open(BoxItemActivity.class, BoxDesktopActivityTest.openBox(this, 1));
        controller = Robolectric.buildActivity(PutinActivity.class, BoxItemActivityTest.confirmSubBox(this, item, n));
        final PutinActivity putin = controller.setup().get();
        startCamera(putin);
        // isConnected turns true once the screen's socket is up; tests that wait for counts pushed
        // by the server need it.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return (Boolean) field(putin, "isConnected");
            }
        });
        return putin;
    }

    private static void assertTip(PutinActivity putin, String text, String color) {
        TextView tip = putin.findViewById(R.id.able_count_label);
        assertEquals(text, tip.getText().toString());
        // Colours are compared as parsed ints, so the hex string a caller gives must match the
        // exact colour set on the tip.
        assertEquals(Color.parseColor(color), tip.getCurrentTextColor());
    }

}
