package com.talranor.ocr;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Drives the parcel-arrival screen under Robolectric. Each test logs in as staff, opens the
 * arrival screen from the home screen and starts its camera. It then feeds synthetic barcode or
 * text frames, or types values, and checks the fields, spoken prompts and dialogs. Helpers such as
 * feed, settle, waitForText and waitForSpoken come from ScannerTestBase.
 */
public class ArriveActivityTest extends ScannerTestBase {

    @Test
    public void scannedParcelAndPhoneArrive() throws Exception {
        MainActivity main = loginToMain(STAFF_PHONE);
        main.doArrive(null);
        final ArriveActivity arrive = open(ArriveActivity.class, waitForStarted(ArriveActivity.class));
        startCamera(arrive);
        final EditText express = arrive.findViewById(R.id.express_value);
        final EditText phone = arrive.findViewById(R.id.phone_value);

        // A barcode frame fills the express field. After settle, a text frame is fed over and over
        // until the phone field is filled.
        feed(arrive, barcodeFrame("YT2000000000002"));
        waitForText(express, "YT2000000000002");
        settle(1600);
        feedUntilFilled(arrive, textFrame(arrive, "Tel 13912345672"), phone);
        assertEquals("13912345672", phone.getText().toString());

        arrive.arrive(null);
        waitForSpoken("到站成功");
        // A successful arrival empties the express field for the next parcel.
        assertEquals("", express.getText().toString());
    }

    @Test
    public void typedValuesHintedThenArriveOnce() throws Exception {
        loginToMain(STAFF_PHONE).doArrive(null);
        ArriveActivity arrive = open(ArriveActivity.class, waitForStarted(ArriveActivity.class));
        startCamera(arrive);
        EditText express = arrive.findViewById(R.id.express_value);
        EditText phone = arrive.findViewById(R.id.phone_value);

        // Checks the order of validation. A short express number is refused first. Then, with a
        // well-formed express number, a ten-digit phone is refused. Only the full pair arrives.
        express.setText("SF10000");
        phone.setText("13812345671");
        arrive.arrive(null);
        assertEquals("请扫描或输入正确的物流单号", lastSpoken());
        express.setText("SF1000000001");
        phone.setText("1381234567");
        arrive.arrive(null);
        assertEquals("请识别或输入正确的手机号码", lastSpoken());

        phone.setText("13812345671");
        arrive.arrive(null);
        waitForSpoken("到站成功");
        // Submitting the same pair again must be refused as a duplicate, both spoken and shown in
        // an alert dialog.
        express.setText("SF1000000001");
        phone.setText("13812345671");
        arrive.arrive(null);
        waitForSpoken("该快递已到站，请勿重复操作");
        assertEquals("该快递已到站，请勿重复操作", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void scanOtherClearsAndShelfLabelIsNoParcel() throws Exception {
        loginToMain(STAFF_PHONE).doArrive(null);
        // Built through a controller instead of open, so the same controller can be handed to
        // assertCameraClosedAndReleased at the end.
        ActivityController<ArriveActivity> controller =
                Robolectric.buildActivity(ArriveActivity.class, waitForStarted(ArriveActivity.class)).setup();
        ArriveActivity arrive = controller.get();
        startCamera(arrive);
        EditText express = arrive.findViewById(R.id.express_value);
        EditText phone = arrive.findViewById(R.id.phone_value);

        feed(arrive, barcodeFrame("SF1000000001"));
        waitForText(express, "SF1000000001");
        // Once an express number is read the phone box is shown. scanOtherExpress must empty both
        // fields and show the express box again.
        assertEquals(View.VISIBLE, arrive.findViewById(R.id.phone_box).getVisibility());
        phone.setText("13812345671");
        arrive.scanOtherExpress(null);
        assertEquals("", express.getText().toString() + phone.getText());
        assertEquals(View.VISIBLE, arrive.findViewById(R.id.express_box).getVisibility());

        // A code in the HJ storage-number form is fed and must not be taken as an express number,
        // so the field stays empty.
        feed(arrive, barcodeFrame("HJ01-02-03"));
        settle(1500);
        assertEquals("", express.getText().toString());
        assertCameraClosedAndReleased(controller);
    }
}
