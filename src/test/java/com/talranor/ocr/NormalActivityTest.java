/*
 * Tests NormalActivity, the shelving screen started from MainActivity's doNormalUp, by feeding it
 * synthetic camera frames and typed fields. A shelf and a starting tag are set through the
 * screen's own dialog, a barcode frame fills the express field and a rendered text frame fills the
 * phone by recognition. upHandle then shelves the parcel, and the spoken result carries the next
 * tag number. The second test also checks the refusal without a shelf, that the batch checkbox
 * does not survive a reopen while the shelf does, and that the camera is closed and released.
 */
package com.talranor.ocr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Dialog;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.Callable;

public class NormalActivityTest extends ScannerTestBase {

    @Test
    public void scannedParcelShelvedOnTheSetShelf() throws Exception {
        // doNormalUp only queues the start, so the test builds NormalActivity itself from the
        // intent it queued.
        loginToMain(STAFF_PHONE).doNormalUp(null);
        final NormalActivity normal = open(NormalActivity.class, waitForStarted(NormalActivity.class));
        startCamera(normal);
        EditText express = normal.findViewById(R.id.express_value);
        final EditText phone = normal.findViewById(R.id.phone_value);
        TextView tag = normal.findViewById(R.id.tag_label);

        // An empty tag leaves numbering to the stub data; the label then shows 5, and the parcel
        // shelved next gets 6.
        setShelf(normal, "A1-1", "");
        assertEquals("架：A1-1", ((TextView) normal.findViewById(R.id.storage_label)).getText().toString());
        waitForText(tag, "号：5");

        feed(normal, barcodeFrame("SF1000000001"));
        waitForText(express, "SF1000000001");
        // Recognition may need several frames, so the same frame is fed until the phone field
        // fills.
        feedUntilFilled(normal, textFrame(normal, "Tel 13812345671"), phone);
        assertEquals("13812345671", phone.getText().toString());

        normal.upHandle(null);
        waitForSpoken("成功，编号 6");
        assertEquals("号：6", tag.getText().toString());
        // After a success both fields are cleared, which is checked in one step by joining them.
        assertEquals("", express.getText().toString() + phone.getText());
    }

    @Test
    public void noShelfRefusedTypedTagResetsAndBatchBoxKept() throws Exception {
        MainActivity main = loginToMain(STAFF_PHONE);
        main.doNormalUp(null);
        // A controller is kept here, unlike with open, so the test can later drive pause, stop and
        // destroy itself.
        ActivityController<NormalActivity> controller =
                Robolectric.buildActivity(NormalActivity.class, waitForStarted(NormalActivity.class)).setup();
        final NormalActivity normal = controller.get();
        startCamera(normal);
        ((EditText) normal.findViewById(R.id.express_value)).setText("YT2000000000002");
        ((EditText) normal.findViewById(R.id.phone_value)).setText("13912345672");
        // Without a shelf, upHandle refuses at once and speaks the prompt, so the spoken line is
        // read without waiting.
        normal.upHandle(null);
        assertEquals("请先配置您的货架编号", lastSpoken());

        // Typing tag 20 makes the next parcel get 21; saving shows a loading dialog that must
        // close before shelving.
        setShelf(normal, "B-2", "20");
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !normal.loadingDialog.isShowing();
            }
        });
        // The batch box is ticked for this parcel, and the stub's parcel record is then checked
        // for batchIn.
        normal.findViewById(R.id.batchUp).performClick();
        normal.upHandle(null);
        waitForSpoken("成功，编号 21");
        assertFalse(JSON.parseObject(admin("/admin/parcel", "{\"expressNo\":\"YT2000000000002\"}"))
                .getJSONObject("data").getBooleanValue("batchIn"));
        // Checks camera release on the controller kept above.
        assertCameraClosedAndReleased(controller);

        // Reopening checks that the shelf is remembered while the batch checkbox starts unticked
        // again.
        main.doNormalUp(null);
        NormalActivity again = open(NormalActivity.class, waitForStarted(NormalActivity.class));
        assertFalse(((CheckBox) again.findViewById(R.id.batchUp)).isChecked());
        assertEquals("架：B-2", ((TextView) again.findViewById(R.id.storage_label)).getText().toString());
    }

    /** Fills the shelf/tag dialog as staff would and saves it. */
    private static void setShelf(NormalActivity normal, String shelf, String tag) {
        // Passing null as the view, as the other handlers here do, opens the dialog, which is then
        // taken as the latest dialog shown.
        normal.setStorageNoAndTag(null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.storage_input)).setText(shelf);
        ((EditText) dialog.findViewById(R.id.tag_input)).setText(tag);
        dialog.findViewById(R.id.set_ok).performClick();
    }
}
