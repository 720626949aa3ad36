package com.talranor.ocr;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.Locale;
import java.util.concurrent.Callable;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Shared steps of the screen tests: a clean stub server, the speech engine and the permissions as
 * the device gives them, waiting for the app's network answers, and logging in through the app.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ScreenTestBase {
    public static final String STAFF_PHONE = "13800138000";
    public static final String POOR_STAFF_PHONE = "13900139000";
    public static final String NO_BOX_STAFF_PHONE = "13700137000";
    public static final String PASSWORD = "123456";

    protected GlobData gd;

    @Before
    public void startDevice() throws Exception {
        admin("/admin/reset", "{}");
        gd = (GlobData) RuntimeEnvironment.getApplication();
        shadowOf((Application) gd).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.INTERNET);
        // The speech engine connects as the device's engine would, with Chinese installed.
        ShadowTextToSpeech.addLanguageAvailability(Locale.CHINA);
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
    }

    /** A call to the stub server's admin side, which the app does not drive. */
    public static String admin(String path, String json) throws Exception {
        Request request = new Request.Builder().url("https://app-downloads.example" + path)
                .post(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json)).build();
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            return response.body().string();
        }
    }

    /** Runs the main looper until the condition holds, while the app's network threads answer. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        assertTrue("condition not met in time", false);
    }

    /** Lets the app work for a while, for things that must not happen. */
    public static void settle(long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    public static void waitForText(final TextView view, final String text) throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text.equals(view.getText().toString());
            }
        });
    }

    public String lastSpoken() {
        return shadowOf(gd.getTextToSpeech()).getLastSpokenText();
    }

    public void waitForSpoken(final String text) throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text.equals(lastSpoken());
            }
        });
    }

    /** The activity the app started last, once it has started one. */
    public Intent waitForStarted(final Class<?> clz) throws Exception {
        final Intent[] started = new Intent[1];
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Intent intent = shadowOf((Application) gd).getNextStartedActivity();
                if (intent != null && intent.getComponent().getClassName().equals(clz.getName())) {
                    started[0] = intent;
                }
                return started[0] != null;
            }
        });
        return started[0];
    }

    public static <T extends Activity> T open(Class<T> clz, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(clz, intent);
        return controller.setup().get();
    }

    /** Logs in through LoginActivity, as staff would. */
    public LoginActivity login(String phone, String password) throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.phone)).setText(phone);
        ((EditText) login.findViewById(R.id.psw)).setText(password);
        login.findViewById(R.id.btnLogin).performClick();
        return login;
    }

    /** Logs in and opens the screen the app opens next. */
    public MainActivity loginToMain(String phone) throws Exception {
        login(phone, PASSWORD);
        Intent intent = waitForStarted(MainActivity.class);
        return open(MainActivity.class, intent);
    }
}
