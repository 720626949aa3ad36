/*
 * Tests ShopActivity, the storage-location shelving screen reached through MainActivity's
 * doShopUp, with synthetic camera frames and typed fields. A known parcel's phone comes from the
 * server lookup and an unknown parcel's from recognition, the storage code is read from a second
 * barcode, and upShopHandle then shelves the parcel. An occupied storage code raises a confirm
 * dialog, and fields that fail their checks are refused with a spoken hint. The three EditText
 * fields are set by openShop and shared by the tests and helpers.
 */
package com.talranor.ocr;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.Callable;

public class ShopActivityTest extends ScannerTestBase {
    private EditText express;
    private EditText phone;
    private EditText storage;

    /**
     * Starts the camera and caches the three input fields, so it must run before a test touches
     * express, phone or storage.
     */
    private ShopActivity openShop(ActivityController<ShopActivity> controller) throws Exception {
        ShopActivity shop = controller.get();
        startCamera(shop);
        express = shop.findViewById(R.id.express_value);
        phone = shop.findViewById(R.id.phone_value);
        storage = shop.findViewById(R.id.storage_value);
        return shop;
    }

    /**
     * Logs in, taps shelving by storage code and builds the screen from the queued intent; the
     * controller is returned so camera release can be checked.
     */
    private ActivityController<ShopActivity> startShop() throws Exception {
        loginToMain(STAFF_PHONE).doShopUp(null);
        return Robolectric.buildActivity(ShopActivity.class, waitForStarted(ShopActivity.class)).setup();
    }

    @Test
    public void knownParcelShelvedByScans() throws Exception {
        final ShopActivity shop = openShop(startShop());
        // The outage makes the phone lookup for the first barcode fail.
        admin("/admin/outage", "{\"path\":\"/api/expressTosend/getPhoneByExpressNo\"}");
        feed(shop, barcodeFrame("SF1000000001"));
        waitForSpoken("网络请求失败，请重试或联系系统管理员");
        // a failed lookup leaves the express step open, so the label is read again
        feedUntilFilled(shop, barcodeFrame("SF1000000001"), phone);
        assertEquals("13812345671", phone.getText().toString());
        assertEquals("SF1000000001", express.getText().toString());
        // Once the phone is filled the storage box shows, so the storage barcode is fed next.
        assertEquals(View.VISIBLE, shop.findViewById(R.id.storage_box).getVisibility());

        // The storage code is read from a Code 128 frame in the same way as the express number.
        feedUntilFilled(shop, barcodeFrame("A1-01-03"), storage);
        assertEquals("A1-01-03", storage.getText().toString());
        shop.upShopHandle(null);
        waitForSpoken("上架成功");
        assertEquals("", express.getText().toString() + phone.getText() + storage.getText());

        // the next parcel typed in is shelved as itself, not under the looked-up parcel's record
        express.setText("YT2999999999999");
        phone.setText("13612345678");
        storage.setText("A1-01-04");
        shop.upShopHandle(null);
        // Shelving completes on a network thread, so the stub's record is polled until the new
        // storage code appears.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                JSONObject parcel = parcel("YT2999999999999");
                return parcel != null && "A1-01-04".equals(parcel.getString("storageNo"));
            }
        });
        assertEquals("A1-01-03", parcel("SF1000000001").getString("storageNo"));
    }

    private static JSONObject parcel(String expressNo) throws Exception {
        // Returns the stub's data object for the number, which the poll above treats as absent
        // when it is null.
        return JSON.parseObject(admin("/admin/parcel", "{\"expressNo\":\"" + expressNo + "\"}")).getJSONObject("data");
    }

    @Test
    public void unknownParcelReadByOcrAndOccupiedCodeSetOut() throws Exception {
        final ShopActivity shop = openShop(startShop());
        feed(shop, barcodeFrame("YT2999999999999"));
        waitForText(express, "YT2999999999999");
        assertEquals(View.VISIBLE, shop.findViewById(R.id.phone_box).getVisibility());
        feedUntilFilled(shop, textFrame(shop, "Tel 13612345678"), phone);
        assertEquals("13612345678", phone.getText().toString());
        assertEquals(View.VISIBLE, shop.findViewById(R.id.storage_box).getVisibility());

        // A1-01-01 still holds one parcel not picked up in the stub data, so the server asks
        // before shelving.
        storage.setText("A1-01-01");
        shop.upShopHandle(null);
        // The dialog appears only after the server answers, so the test waits for any alert dialog
        // to exist.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowAlertDialog.getLatestAlertDialog() != null;
            }
        });
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("库位 A1-01-01 还有 1 件快递未取，是否设为已取件后继续上架？", shadowOf(ask).getMessage());
        // Confirming continues the shelving, which ends in the spoken success.
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitForSpoken("上架成功");
    }

    @Test
    public void badFieldsHintedAndCameraReleased() throws Exception {
        ActivityController<ShopActivity> controller = startShop();
        ShopActivity shop = openShop(controller);
        // Each check refuses at once and speaks its hint, so lastSpoken is read without waiting;
        // the fields are fixed one at a time to reach the next check: an empty express, a
        // ten-digit phone, then a storage code of another shape.
        shop.upShopHandle(null);
        assertEquals("请扫描或输入正确的物流单号", lastSpoken());
        express.setText("SF1000000001");
        phone.setText("1381234567");
        shop.upShopHandle(null);
        assertEquals("请识别或输入正确的手机号码", lastSpoken());
        phone.setText("13812345671");
        storage.setText("HJ01-02-03");
        shop.upShopHandle(null);
        assertEquals("请扫描或输入正确的库位编号", lastSpoken());
        // Camera release is checked even though no parcel was shelved.
        assertCameraClosedAndReleased(controller);
    }
}
