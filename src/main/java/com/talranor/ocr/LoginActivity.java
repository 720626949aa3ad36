/*
 * Drives the login screen: on creation it opens the local SQLite store, seeds a default row on
 * first run or restores the saved phone and password, sets the OCR data folder path on the shared
 * application object, and requests runtime permissions. Enter on either field or the login button
 * leads to login(). login() checks the phone against a pattern and posts the phone and password as
 * JSON to a login endpoint through OkHttp. On success it copies the user, worksite and validation
 * settings from the reply into the application object, saves the phone, saves or clears the
 * password according to the checkbox, opens MainActivity and closes itself.
 */
package com.talranor.ocr;

import android.Manifest;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.talranor.ocr.ext.AppCompatActivityWithNetCheck;
import com.talranor.ocr.util.DBUtils;
import com.talranor.ocr.util.MySQLite;
import com.talranor.ocr.util.PermissionUtils;
import com.talranor.ocr.util.SoundUtils;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.hb.dialog.dialog.LoadingDialog;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.regex.Pattern;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Holds the views, database helpers and dialog set up in onCreate; login() and the key listeners
 * read them, so none of them may be used before onCreate has run.
 */
public class LoginActivity extends AppCompatActivityWithNetCheck {

    /**
     * Application instance cast in onCreate; serves as the shared store for the session values
     * (token, worksite, patterns) that login() fills in.
     */
    private GlobData gd;
    private File defaultFile;
    private TextView appVersionView,trainedDataVersionView;
    private CheckBox rememberPassword;
    private EditText phone,psw;
    /**
     * Compiled once in onCreate and reused by both key listeners and login(): an 11-digit number
     * starting with 1 and an allowed second and third digit, e.g. 13812345678 matches (13 then
     * eight digits) while 14612345678 fails because 146 is not listed.
     */
    private Pattern phonePattern;
    private SQLiteDatabase db;
    private DBUtils dbUtils;
    private LoadingDialog loadingDialog;
    private SoundUtils soundUtils;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        gd = (GlobData) getApplication();

        // Opened writable and kept for the activity's life; DBUtils does all reads and writes
        // through this handle.
        db = new MySQLite(this, gd.getDbName(), null, gd.getDbVersion()).getWritableDatabase();
        dbUtils = new DBUtils(db);

        initSound();

        String localDataVersion = dbUtils.queryTrainedDataVersion();
        // A null version means no row exists yet, so a row is seeded with empty phone and
        // password, the default data version, 0 and the current speech rate, giving later
        // updatePhone and updatePassword calls a row to change.
        if (localDataVersion == null) {
            dbUtils.add("", "", "2020.07.06.1", 0, gd.getSpeechRate());
            gd.setLocalDataVersion("2020.07.06.1");
        } else {
            gd.setLocalDataVersion(localDataVersion);
            // Restored only on later runs; an empty stored password is how login() records an
            // unchecked remember box.
            gd.setPhone(dbUtils.queryPhone());
            gd.setPassword(dbUtils.queryPassword());
        }

        defaultFile = getExternalFilesDir(null);
        // Builds the path <external files dir>/Tess/tessdata for the OCR data.
        String tessFileFoldPath = defaultFile.getPath() + File.separator + "Tess" + File.separator + "tessdata";
        gd.setTessFileFoldPath(tessFileFoldPath);

        initPermission();

        appVersionView = findViewById(R.id.login_label);
        appVersionView.setText("校圆通 V3.21");
        trainedDataVersionView = findViewById(R.id.trainedData_version);
        rememberPassword = findViewById(R.id.rememberPassword);
        phonePattern = Pattern.compile("^((13[0-9])|(14[5,7,9])|(15[0-3,5-9])|(16[2,5,6,7])|(17[0-3,5-8])|(18[0-9])|(19[0,1,3,5-9]))\\d{8}$");
        phone = findViewById(R.id.phone);
        psw = findViewById(R.id.psw);

        // Focus goes to the first field that still needs input; the checkbox is ticked only when a
        // non-empty password was stored, matching what login() saves.
        if (TextUtils.isEmpty(gd.getPhone())) {
            phone.setFocusable(true);
            phone.setFocusableInTouchMode(true);
            phone.requestFocus();
        } else {
            phone.setText(gd.getPhone());
            if (TextUtils.isEmpty(gd.getPassword())) {
                psw.setFocusable(true);
                psw.setFocusableInTouchMode(true);
                psw.requestFocus();
            } else {
                rememberPassword.setChecked(true);
                psw.setText(gd.getPassword());
            }
        }

        phone.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Acts only on key-up of Enter so one press triggers once; returning true consumes
                // it, while other keys return false and reach the field normally.
                if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP) {
                    String phoneVal = phone.getText().toString();
                    String pswVal = psw.getText().toString();
                    if (phonePattern.matcher(phoneVal).find()) {
                        // Stricter than login(): from the phone field a password shorter than six
                        // characters moves focus to the password field instead of submitting.
                        if (pswVal.length()>=6){
                            login();
                        }else{
                            psw.requestFocus();
                        }
                    } else {
                        gd.say("请输入正确的手机号码");
                    }
                    return true;
                }
                return false;
            }
        });

        psw.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP) {
                    String phoneVal = phone.getText().toString();
                    if (phonePattern.matcher(phoneVal).find()) {
                        String pswVal = psw.getText().toString();
                        // From the password field an empty password does nothing and any non-empty
                        // one submits.
                        if (!TextUtils.isEmpty(pswVal)) {
                            login();
                        }
                    } else {
                        gd.say("请输入正确的手机号码");
                        phone.requestFocus();
                    }
                    return true;
                }
                return false;
            }
        });

        Button btnLogin = findViewById(R.id.btnLogin);
        btnLogin.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                login();
            }
        });

        loadingDialog = new LoadingDialog(LoginActivity.this);
        loadingDialog.setMessage("loading");
        loadingDialog.setCanceledOnTouchOutside(false);
    }

    private void initSound() {
        soundUtils = SoundUtils.getInstance();
        soundUtils.init(this);
    }

    /**
     * All requested together under request code 100; the same array is passed back in
     * onRequestPermissionsResult.
     */
    private static String[] NEEDED_PERMISSIONS = {Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_NETWORK_STATE,
            Manifest.permission.INTERNET};

    private void initPermission() {
        PermissionUtils.requestPermissions(this, 100, NEEDED_PERMISSIONS
                , new PermissionUtils.OnPermissionListener() {
                    @Override
                    public void onPermissionGranted() {

                    }

                    @Override
                    public void onPermissionDenied(String[] deniedPermissions) {
                        // If any permission is refused the activity closes after a 1000 ms delay.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                finish();
                            }
                        }, 1000);
                    }
                });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The incoming requestCode and permissions are not used; the fixed code 100 and
        // NEEDED_PERMISSIONS are handed to PermissionUtils together with the grant results.
        PermissionUtils.onRequestPermissionsResult(this, 100, NEEDED_PERMISSIONS, grantResults);
    }

    public void login() {

        String phoneVal = phone.getText().toString();
        String pswVal = psw.getText().toString();

        // The phone is validated first, then a non-empty password; each failure passes a message
        // to gd.say and sends nothing.
        if (phonePattern.matcher(phoneVal).find()) {

            if (TextUtils.isEmpty(pswVal)) {
                gd.say("密码不能为空");
            } else {

                // Shown before the request and dismissed on every outcome of the callback below.
                loadingDialog.show();

                OkHttpClient client = new OkHttpClient();

                JSONObject jsonObj = new JSONObject();
                jsonObj.put("phone", phoneVal);
                jsonObj.put("password", pswVal);

                RequestBody body =
                        RequestBody.create(
                                MediaType.parse("application/json; charset=utf-8"),
                                jsonObj.toString());

                String url = "https://api.campus-service.example/auth/employee/pdaLogin";
                Request request = new Request.Builder().url(url).post(body).build();
                Call call = client.newCall(request);
                // enqueue runs the request off the main thread and the callbacks run on an OkHttp
                // worker thread, which is why the failure message is posted with runOnUiThread.
                call.enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        // Only transport errors such as no connection or a timeout land here; an
                        // HTTP error status still arrives in onResponse.
                        e.printStackTrace();
                        loadingDialog.dismiss();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                gd.say("网络请求失败，请重试或联系系统管理员");
                            }
                        });
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        String str = response.body().string();
                        JSONObject jsonObj;
                        try {
                            jsonObj = JSON.parseObject(str);
                            Boolean success = jsonObj.getBoolean("success");
                            String token = jsonObj.getString("token");
                            // Boolean.TRUE.equals treats a missing or null success field as
                            // failure, giving the wrong-credentials branch rather than an
                            // exception.
                            if (Boolean.TRUE.equals(success)) {
                                soundUtils.ok();

                                // The user fields come from data and the site fields from its
                                // nested worksite object; all are copied into gd for the rest of
                                // the session.
                                JSONObject data = jsonObj.getJSONObject("data");

                                String name = data.getString("nameZH");
                                String phone = data.getString("phone");
                                JSONObject workSite = data.getJSONObject("worksite");
                                // the validation settings come from the top level of the response, not from "data"
                                String mobileReg = jsonObj.getString("mobileReg");
                                String storageNoReg = jsonObj.getString("storageNoReg");
                                String storageNoPrefies = jsonObj.getString("storageNoPrefies");
                                gd.setUserId(data.getString("_id"));
                                gd.setName(name);
                                gd.setPhone(phone);
                                gd.setToken(token);
                                gd.setWorkSiteId(workSite.getString("_id"));
                                gd.setWorkSiteCode(workSite.getString("siteCode"));
                                gd.setWorkSiteSmsAble(workSite.getBoolean("worksiteSmsAble"));
                                gd.setSchoolCode(workSite.getString("schoolCode"));
                                gd.setWorkSiteInfo(workSite.getString("shortName") + "-" + workSite.getString("schoolCampus"));
                                gd.setMobileReg(mobileReg);
                                gd.setStorageNoReg(storageNoReg);
                                // The comma-separated string becomes the prefix list, e.g. "A1,B2"
                                // gives [A1, B2]; spaces are not trimmed, so "A1, B2" keeps " B2".
                                String[] pres = storageNoPrefies.split(",");
                                gd.setStorageNoPrefies(Arrays.asList(pres));

                                // The phone saved is the one returned by the server, not the typed
                                // one; an empty password is stored when the box is unchecked so
                                // that onCreate will not refill it.
                                dbUtils.updatePhone(phone);
                                if (rememberPassword.isChecked()) {
                                    dbUtils.updatePassword(pswVal);
                                } else {
                                    dbUtils.updatePassword("");
                                }

                                // finish() after starting MainActivity removes the login screen
                                // from the back stack, so Back from MainActivity does not return
                                // here.
                                Intent mainIntent = new Intent(LoginActivity.this, MainActivity.class);
                                startActivity(mainIntent);
                                loadingDialog.dismiss();
                                finish();
                            } else {
                                loadingDialog.dismiss();
                                gd.say("账号或密码不正确");
                            }
                        } catch(JSONException e){
                            // Reached when the body is not valid JSON; handled the same way as a
                            // network failure.
                            loadingDialog.dismiss();
                            e.printStackTrace();
                            gd.say("网络请求失败，请重试或联系系统管理员");
                        }
                    }
                });
            }
        } else {
            gd.say("请输入正确的手机号码");
        }


    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshed on every resume rather than once, so the label shows whatever version gd holds
        // when the screen returns.
        trainedDataVersionView.setText("字库版本 - " + gd.getLocalDataVersion());
    }
}
