/*
 * Checks that Utils.loadTessApiPool shows the loading dialog while it fills the engine pool to 50,
 * refills a pool that is one short back to 50, and leaves the dialog closed when the pool is
 * already full.
 */
package com.talranor.ocr.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.hb.dialog.dialog.LoadingDialog;
import com.talranor.ocr.MainActivity;
import com.talranor.ocr.ScreenTestBase;

import org.junit.Test;

import java.util.concurrent.Callable;

public class UtilsTest extends ScreenTestBase {

    @Test
    public void tessPoolIsFilledUpToFiftyEngines() throws Exception {
        MainActivity main = loginToMain(STAFF_PHONE);
        final LoadingDialog dialog = new LoadingDialog(main);
        Callable<Boolean> closed = new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !dialog.isShowing();
            }
        };

        Utils.loadTessApiPool(gd, dialog, main);
        assertTrue(dialog.isShowing());
        waitFor(closed);
        assertEquals(50, gd.getTessApiPool().size());

        // Dropping one engine leaves 49, so the second call must add exactly one.
        gd.getTessApiPool().remove(0);
        Utils.loadTessApiPool(gd, dialog, main);
        waitFor(closed);
        assertEquals(50, gd.getTessApiPool().size());

        Utils.loadTessApiPool(gd, dialog, main);
        // Checked straight after the call with no wait: a full pool must not open the dialog at
        // all.
        assertFalse(dialog.isShowing());
    }
}
