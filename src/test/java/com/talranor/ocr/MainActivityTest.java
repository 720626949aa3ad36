/*
 * Drives MainActivity through Robolectric after a real login against the stub server. The tests
 * cover speech settings kept across restarts, the shipped and downloaded recognition model,
 * sending pickup notices, opening the work screens, a site the server refuses, a site without
 * lockers, and logout. Each test starts from loginToMain, acts on views found by id or by their
 * shown label, and waits with the inherited helpers, which idle the main looper while network
 * threads answer. Dialogs are read back through ShadowAlertDialog, speech through the last spoken
 * text, and started screens through the application shadow's queue of started intents.
 */
package com.talranor.ocr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class MainActivityTest extends ScreenTestBase {

    @Test
    public void speechSwitchAndRateAreStoredAndRestoredOnTheNextStart() throws Exception {
        MainActivity main = loginToMain(STAFF_PHONE);
        Switch speech = main.findViewById(R.id.tts_able);
        SeekBar bar = main.findViewById(R.id.seekBar);
        // A first login starts with speech off and the rate bar at 6, so the later checks can tell
        // stored values from defaults.
        assertFalse(speech.isChecked());
        assertEquals(6, bar.getProgress());

        // Turning speech on is announced together with the rate text, so the spoken line shows
        // that the switch listener ran.
        speech.performClick();
        assertEquals("语音播报已打开，语速 13000000000", lastSpoken());
        bar.setProgress(2);
        // Moving the bar in code does not run the drag callbacks, so the test fires
        // onStopTrackingTouch itself, as a finished drag would, before reading the label that
        // shows progress 2 as 2.0.
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        assertEquals("2.0", text(main, R.id.speechRate));
        assertEquals("语速 13000000000", lastSpoken());

        // Opening a fresh MainActivity without an intent stands for the next start, so the switch
        // and the bar must come back from stored settings and not from the old views.
        main = open(MainActivity.class, null);
        speech = main.findViewById(R.id.tts_able);
        assertTrue(speech.isChecked());
        assertEquals(2, ((SeekBar) main.findViewById(R.id.seekBar)).getProgress());
        assertEquals("2.0", text(main, R.id.speechRate));
        // Switching off here and reopening once more checks that the off state is stored as well.
        speech.performClick();
        assertEquals("语音播报已关闭", lastSpoken());

        main = open(MainActivity.class, null);
        assertFalse(((Switch) main.findViewById(R.id.tts_able)).isChecked());
    }

    @Test
    public void shippedModelIsCopiedAndTheLoadingDialogCloses() throws Exception {
        loginToMain(STAFF_PHONE);

        File model = new File(gd.getTessFileFoldPath(), "xyt.traineddata");
        // The copy in the tess folder must match the asset's length as soon as loginToMain
        // returns, while the version is read only after the loading dialog closes.
        assertEquals(new File("src/main/assets/xyt.traineddata").length(), model.length());
        waitForLoadingClosed();
        assertEquals("2020.07.06.1", gd.getLocalDataVersion());
    }

    @Test
    public void newerModelIsDownloadedStoredAndShownOnLogin() throws Exception {
        // Publishing a newer version through the stub server's admin side before login makes the
        // app fetch that version instead of keeping the shipped copy.
        admin("/admin/trainedData/publish", "{\"version\":\"2020.08.01.1\"}");
        loginToMain(STAFF_PHONE);

        waitForLoadingClosed();
        assertTrue(new File(gd.getTessFileFoldPath(), "xyt.traineddata").length() > 0);
        // A new LoginActivity shows the stored version, so the download must have been recorded
        // and not only written to disk.
        LoginActivity next = open(LoginActivity.class, null);
        assertEquals("字库版本 - 2020.08.01.1", text(next, R.id.trainedData_version));
    }

    @Test
    public void pickupNoticesAreSentOnConfirm() throws Exception {
        MainActivity main = loginToMain(STAFF_PHONE);
        final TextView toSend = main.findViewById(R.id.to_send_smg);
        // The count arrives from the server after the screen opens, so the test waits for the
        // label; the reset stub data holds two notices.
        waitForText(toSend, "待通知(2)");

        toSend.performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("是否确认通知客户取件？", shadowOf(ask).getMessage().toString());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitForSpoken("取件通知发送成功");
        assertEquals("待通知(0)", toSend.getText().toString());
        // The count is also asked of the server directly with the logged-in token, so a label
        // changed only on the device would not pass.
        Request sum = new Request.Builder().url("https://api.parcel.example/api/expressTosend/toConfirmSum")
                .addHeader("Authorization", "Bearer " + gd.getToken()).build();
        try (Response response = new OkHttpClient().newCall(sum).execute()) {
            assertEquals(0, JSON.parseObject(response.body().string()).getIntValue("data"));
        }

        // With nothing left to send, a second tap must open no new dialog and speak nothing new:
        // the latest dialog is still the first one and the last spoken line is unchanged.
        toSend.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(ask, ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("取件通知发送成功", lastSpoken());
    }

    @Test
    public void allowedSiteOpensEachScreenFromItsButton() throws Exception {
        // Every button is clicked on the same MainActivity, and waitForStarted takes intents off
        // the queue until one matches, so each check sees the screen just opened.
        MainActivity main = loginToMain(STAFF_PHONE);
        click(main, "到站");
        waitForStarted(ArriveActivity.class);
        click(main, "普通上架");
        waitForStarted(NormalActivity.class);
        click(main, "库位上架");
        waitForStarted(ShopActivity.class);
        // The locker button gets its listener only after the site's boxes load, so clickLocker
        // waits for it before clicking.
        clickLocker(main);
        waitForStarted(BoxDesktopActivity.class);
        click(main, "外卖");
        waitForStarted(LiveActivity.class);
    }

    @Test
    public void refusedSiteShowsAndSpeaksTheServerMessage() throws Exception {
        String message = "网点钱包余额已用完，请充值后再使用";
        MainActivity main = loginToMain(POOR_STAFF_PHONE);
        click(main, "到站");
        waitForSpoken(message);
        AlertDialog refusal = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(message, shadowOf(refusal).getMessage().toString());
        // The first dialog is dismissed with its negative button, so the second refusal must open
        // a fresh one, which assertNotSame checks.
        refusal.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();

        clickLocker(main);
        waitForSpoken(message);
        assertNotSame(refusal, ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(message, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Neither refused button may start a screen, so no intent is left on the queue after the
        // MainActivity one that loginToMain took.
        assertNull(shadowOf((Application) gd).getNextStartedActivity());
    }

    @Test
    public void lockerButtonIsGreyedAndInertWithoutBoxes() throws Exception {
        MainActivity main = loginToMain(NO_BOX_STAFF_PHONE);
        final TextView label = main.findViewById(R.id.putin_box_label);
        // For a site without boxes the label turns grey once the box answer arrives; the test
        // waits for that colour before checking the button.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return label.getCurrentTextColor() == Color.parseColor("#9f9f9f");
            }
        });
        View locker = main.findViewById(R.id.putin_box_btn);
        assertFalse(locker.isClickable());
        // performClick returns false when no click listener ran, so the button is both unclickable
        // and without a listener.
        assertFalse(locker.performClick());
    }

    @Test
    public void logoutAsksThenOpensLogin() throws Exception {
        MainActivity main = loginToMain(STAFF_PHONE);
        click(main, "退出登录");
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        // The confirm text names the logged-in staff phone.
        assertEquals("是否确认退出 [ 13800138000 ] 的登录", shadowOf(ask).getMessage().toString());

        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitForStarted(LoginActivity.class);
        // Confirming starts LoginActivity and finishes the main screen.
        assertTrue(main.isFinishing());
    }

    private void waitForLoadingClosed() throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The loading dialog is held by the application object, so it is read through gd
                // rather than from an activity.
                return !gd.getLoading().isShowing();
            }
        });
    }

    /** The locker button works once the app knows the site's boxes. */
    private void clickLocker(MainActivity main) throws Exception {
        final View locker = main.findViewById(R.id.putin_box_btn);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // hasOnClickListeners turns true once the app has set the listener, which happens
                // after the site's boxes are known.
                return locker.hasOnClickListeners();
            }
        });
        locker.performClick();
    }

    private static void click(Activity activity, String label) {
        ArrayList<View> found = new ArrayList<>();
        // findViewsWithText matches a case-insensitive substring of the shown text across the
        // whole window and the first match is clicked; with no match, get(0) throws and the test
        // fails.
        activity.getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
    }

    private static String text(Activity activity, int id) {
        // Reads a TextView's text by id, for short equality checks.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
