/*
 * Base activity that pings for network on every resume and, when the ping fails, plays a
 * network-error sound and shows a long toast.
 */
package com.talranor.ocr.ext;

import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.talranor.ocr.util.NetworkUtils;
import com.talranor.ocr.util.SoundUtils;

/**
 * 页面回到前台时检查网络，网络不通时提示
 */
public class AppCompatActivityWithNetCheck extends AppCompatActivity {

    @Override
    protected void onResume() {
        super.onResume();

        if (!NetworkUtils.isAvailableByPing()) {
            SoundUtils soundUtils = SoundUtils.getInstance();
            // init is called with this activity before each playback.
            soundUtils.init(this);
            soundUtils.netError();
            Toast.makeText(this, "网络连接异常，请检查设备网络连接", Toast.LENGTH_LONG).show();
        }
    }
}
