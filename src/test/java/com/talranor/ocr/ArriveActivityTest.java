package com.talranor.ocr;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;

import org.junit.Test;

import java.util.concurrent.Callable;

public class ArriveActivityTest extends ScannerTestBase {

    @Test
    public void scannedParcelAndPhoneArrive() throws Exception {
        MainActivity main = loginToMain(STAFF_PHONE);
        main.doArrive(null);
        final ArriveActivity arrive = open(ArriveActivity.class, waitForStarted(ArriveActivity.class));
        startCamera(arrive);
        final EditText express = arrive.findViewById(R.id.express_value);
        final EditText phone = arrive.findViewById(R.id.phone_value);

        feed(arrive, barcodeFrame("YT2000000000002"));
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "YT2000000000002".equals(express.getText().toString());
            }
        });
        settle(1600);
        final byte[] frame = textFrame(arrive, "Tel 13912345672");
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                feed(arrive, frame);
                return phone.getText().length() > 0;
            }
        });
        assertEquals("13912345672", phone.getText().toString());

        arrive.arrive(null);
        waitForSpoken("到站成功");
        assertEquals("", express.getText().toString());
    }
}
