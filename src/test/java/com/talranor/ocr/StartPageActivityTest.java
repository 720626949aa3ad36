/*
 * Runs the start screen under Robolectric through its version check: without a newer release it
 * goes on to login, or to the main screen when a phone is logged in. A published release brings up
 * an optional or a forced update dialog, and its update button downloads the package and opens the
 * system installer. The @Before step clears FileProvider's cache ahead of each test.
 */
package com.talranor.ocr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.view.View;

import androidx.core.content.FileProvider;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.Callable;

public class StartPageActivityTest extends ScreenTestBase {

    /**
     * The field is looked up by its private name, so if androidx renames sCache, getDeclaredField
     * throws and every test fails in setup.
     */
    @Before
    public void forgetFileProviderRoots() throws Exception {
        // FileProvider keeps the files folder of the first test for good; Robolectric gives each test its own.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    @Test
    public void launcherFromManifestOpensLoginWhenNoNewerRelease() throws Exception {
        Intent launch = gd.getPackageManager().getLaunchIntentForPackage(gd.getPackageName());
        assertEquals(StartPageActivity.class.getName(), launch.getComponent().getClassName());

        open(StartPageActivity.class, launch);

        waitForStarted(LoginActivity.class);
        assertEquals("3.21", gd.getAppVersion());
    }

    @Test
    public void resumedAgainBeforeTheVersionsArriveOpensLoginOnce() throws Exception {
        // setup() runs create, start and resume; the extra pause and resume fire a second onResume
        // while the version reply is still pending.
        Robolectric.buildActivity(StartPageActivity.class).setup().pause().resume();

        waitForStarted(LoginActivity.class);
        // Once settle(2500) has passed, no further start may be queued, so a second login launch
        // caused by the repeated resume fails here.
        settle(2500);
        assertNull(shadowOf((Application) gd).getNextStartedActivity());
    }

    @Test
    public void startOpensMainWhenTheAppHoldsALoggedInPhone() throws Exception {
        login(STAFF_PHONE, PASSWORD);
        waitForStarted(MainActivity.class);

        open(StartPageActivity.class, null);

        waitForStarted(MainActivity.class);
    }

    @Test
    public void newerReleaseCanBeSkippedOrDownloadedAndInstalled() throws Exception {
        admin("/admin/app/publish", "{\"version\":\"3.30\",\"forceUpdate\":false}");
        open(StartPageActivity.class, null);
        AlertDialog tips = waitForDialog("发现新版本 V3.30 建议更新使用。");
        assertEquals("暂不更新", tips.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
        tips.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        waitForStarted(LoginActivity.class);

        open(StartPageActivity.class, null);
        tips = waitForDialog("发现新版本 V3.30 建议更新使用。");
        assertEquals("现在更新", tips.getButton(AlertDialog.BUTTON_POSITIVE).getText());
        tips.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        assertInstallerOpened("3.30");
        // findViewsWithText matches text that contains the string, ignoring case; a single match
        // for 已下载 100% shows the progress reached full size.
        ArrayList<View> shown = new ArrayList<>();
        ShadowDialog.getLatestDialog().getWindow().getDecorView()
                .findViewsWithText(shown, "已下载 100%", View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, shown.size());
    }

    @Test
    public void forcedReleaseMustBeDownloadedAndInstalled() throws Exception {
        admin("/admin/app/publish", "{\"version\":\"3.30\",\"forceUpdate\":true}");
        open(StartPageActivity.class, null);

        AlertDialog force = waitForDialog("请安装新版本 V3.30 后使用。");
        assertEquals(View.GONE, force.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
        assertEquals("确认", force.getButton(AlertDialog.BUTTON_POSITIVE).getText());
        force.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        assertInstallerOpened("3.30");
    }

    /**
     * Polls until the newest AlertDialog is showing with exactly this message, then returns it; an
     * open dialog with any other message keeps the wait going.
     */
    private AlertDialog waitForDialog(final String message) throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
                return dialog != null && dialog.isShowing()
                        && message.equals(shadowOf(dialog).getMessage().toString());
            }
        });
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** The next screen the app opens is the system installer, on the whole downloaded package. */
    private void assertInstallerOpened(String version) throws Exception {
        // One-element array so the anonymous Callable can hand back the intent, since captured
        // locals must be final.
        final Intent[] started = new Intent[1];
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // getNextStartedActivity removes the intent from Robolectric's queue, so each poll
                // consumes one start and the first non-null one is kept.
                started[0] = shadowOf((Application) gd).getNextStartedActivity();
                return started[0] != null;
            }
        });
        Intent install = started[0];
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("com.talranor.ocr.fileprovider", install.getData().getAuthority());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        File apk = new File(gd.getExternalFilesDir(null), install.getData().getLastPathSegment());
        // The package must be exactly 64 * 1024 = 65536 bytes, so a download cut short fails here,
        // and its name must carry the version, e.g. 3.30.
        assertEquals(64 * 1024, apk.length());
        assertTrue(apk.getName().contains(version));
    }
}
