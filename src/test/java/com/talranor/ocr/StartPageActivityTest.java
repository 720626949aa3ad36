package com.talranor.ocr;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import org.junit.Test;

public class StartPageActivityTest extends ScreenTestBase {

    @Test
    public void launcherFromManifestOpensLoginWhenNoNewerRelease() throws Exception {
        Intent launch = gd.getPackageManager().getLaunchIntentForPackage(gd.getPackageName());
        assertEquals(StartPageActivity.class.getName(), launch.getComponent().getClassName());

        open(StartPageActivity.class, launch);

        waitForStarted(LoginActivity.class);
        assertEquals("3.21", gd.getAppVersion());
    }
}
