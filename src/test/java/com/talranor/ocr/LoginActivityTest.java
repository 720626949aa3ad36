/*
 * Tests the login screen using the GlobData and helpers of ScreenTestBase. A correct login opens
 * the home screen and fills GlobData with the user, token, work site and validation patterns. Bad
 * inputs are refused with spoken prompts, checked one by one. The phone is always stored, but the
 * password only when the remember box is checked. A refused permission finishes the screen. The
 * helpers text and enter read a label, or type both fields and press the login button.
 */
package com.talranor.ocr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.Arrays;

public class LoginActivityTest extends ScreenTestBase {

    @Test
    public void rightLoginOpensMainWithTheSessionInGlobData() throws Exception {
        // The mobile pattern checked below takes 11 digits: a 1, then a digit from 3 to 9, then
        // nine more digits, for example 13812345671.
        login(STAFF_PHONE, PASSWORD);

        waitForStarted(MainActivity.class);
        assertEquals("张三", gd.getName());
        assertNotNull(gd.getToken());
        assertEquals("ws001", gd.getWorkSiteId());
        assertEquals("XY001", gd.getWorkSiteCode());
        assertEquals("星苑驿站-东校区", gd.getWorkSiteInfo());
        assertEquals("^1[3-9]\\d{9}$", gd.getMobileReg());
        // Storage numbers are HJ or SJ, optional digits, then two dash-separated groups of one to
        // four digits. HJ01-02-03 is an example; the arrival test feeds this code as a shelf
        // label.
        assertEquals("^(HJ|SJ)\\d*-\\d{1,4}-\\d{1,4}$", gd.getStorageNoReg());
        assertEquals(Arrays.asList("HJ", "SJ"), gd.getStorageNoPrefies());
    }

    @Test
    public void labelsAndRefusedInputs() throws Exception {
        // 12345678901 has 2 as its second digit, so it fails the mobile pattern, and that prompt
        // is spoken.
        LoginActivity login = login("12345678901", PASSWORD);
        assertEquals("校圆通 V3.21", text(login, R.id.login_label));
        assertEquals("字库版本 - 2020.07.06.1", text(login, R.id.trainedData_version));
        waitForSpoken("请输入正确的手机号码");

        enter(login, STAFF_PHONE, "");
        waitForSpoken("密码不能为空");

        enter(login, STAFF_PHONE, "654321");
        waitForSpoken("账号或密码不正确");
        // A wrong password must not start any activity; getNextStartedActivity returns null when
        // none was started.
        assertNull(shadowOf((Application) gd).getNextStartedActivity());
    }

    @Test
    public void phoneIsStoredAndPasswordOnlyWhenRemembered() throws Exception {
        login(STAFF_PHONE, PASSWORD);
        waitForStarted(MainActivity.class);

        // A freshly built screen reads the stored settings: the phone comes back, but the password
        // stays empty because remember was off.
        LoginActivity next = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals(STAFF_PHONE, text(next, R.id.phone));
        assertEquals("", text(next, R.id.psw));
        ((CheckBox) next.findViewById(R.id.rememberPassword)).setChecked(true);
        enter(next, STAFF_PHONE, PASSWORD);
        waitForStarted(MainActivity.class);

        next = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals(STAFF_PHONE, text(next, R.id.phone));
        assertEquals(PASSWORD, text(next, R.id.psw));
        assertTrue(((CheckBox) next.findViewById(R.id.rememberPassword)).isChecked());
    }

    @Test
    public void refusedPermissionsCloseTheLoginScreen() throws Exception {
        // With the camera permission denied, the screen asks for its permissions under request
        // code 100.
        shadowOf((Application) gd).denyPermissions(Manifest.permission.CAMERA);
        LoginActivity granted = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ShadowActivity.PermissionsRequest asked = shadowOf(granted).getLastRequestedPermission();
        assertEquals(100, asked.requestCode);
        int[] results = new int[asked.requestedPermissions.length];
        // A new int array is all zeros, and zero equals PERMISSION_GRANTED, so the first screen
        // gets full success and stays open.
        granted.onRequestPermissionsResult(100, asked.requestedPermissions, results);

        LoginActivity refused = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The second screen gets its first permission denied, which must finish it.
        results[0] = PackageManager.PERMISSION_DENIED;
        refused.onRequestPermissionsResult(100, asked.requestedPermissions, results);

        // Runs the main looper for a second so that any posted finish has run before isFinishing
        // is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertFalse(granted.isFinishing());
        assertTrue(refused.isFinishing());
    }

    private static String text(LoginActivity login, int id) {
        return ((TextView) login.findViewById(id)).getText().toString();
    }

    private static void enter(LoginActivity login, String phone, String password) {
        ((EditText) login.findViewById(R.id.phone)).setText(phone);
        ((EditText) login.findViewById(R.id.psw)).setText(password);
        // The button is pressed through performClick, so validation and login run as they would on
        // a real tap.
        login.findViewById(R.id.btnLogin).performClick();
    }
}
