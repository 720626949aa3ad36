/*
 * Home screen: on creation it opens the local SQLite settings store, restores or seeds the speech
 * settings, prepares the Tess data folder and sound effects, and wires the text-to-speech switch
 * and speech-rate seek bar. Changes to those controls are written back through DBUtils and pushed
 * to the text-to-speech engine held by the shared GlobData. Navigation buttons go through
 * checkAndGoto, which asks the server whether the work site may handle parcels before starting the
 * target activity. onCreate also requests the box count, and onResume re-syncs the controls with
 * GlobData and refreshes the pending-notification count. Every server call is an asynchronous
 * OkHttp request whose callback hops to the UI thread through runOnUiThread before touching views.
 */
package com.talranor.ocr;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.talranor.ocr.ext.AppCompatActivityWithNetCheck;
import com.talranor.ocr.util.DBUtils;
import com.talranor.ocr.util.MySQLite;
import com.talranor.ocr.util.SoundUtils;
import com.talranor.ocr.util.Utils;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.hb.dialog.dialog.LoadingDialog;
import com.hb.dialog.myDialog.MyAlertDialog;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class MainActivity extends AppCompatActivityWithNetCheck {
    private static final String TAG = "MainActivity";

    /**
     * Application-wide state cast from getApplication(); it supplies the token, work site id,
     * phone, shared loading dialog, text-to-speech engine and speech settings used by every method
     * here.
     */
    private GlobData gd;
    private SoundUtils soundUtils;
    private SQLiteDatabase db;
    private String tessLibPath;
    private File defaultFile;
    /**
     * Created in onCreate, then shut down and cleared in onDestroy.
     */
    private ExecutorService imageProcessExecutor;
    private Switch aSwitch;
    private SeekBar seekBar;
    private TextView toSendMsg;
    private TextView speechRate;

    private TextView putinBoxLabel;
    private LinearLayout putinBoxBtn;
    private ImageView putinBoxImg;

    /**
     * Pending pickup-notification count. initToSendMsg sets it from the server on the callback
     * thread, and confirm resets it to 0 after a successful send. doSendMsg does nothing while it
     * is 0 or less.
     */
    private int toSendMsgCount = 0;
    private DBUtils dbUtils;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        gd = (GlobData) getApplication();

        db = new MySQLite(this, gd.getDbName(), null, gd.getDbVersion()).getWritableDatabase();
        dbUtils = new DBUtils(db);

        // The loading dialog is stored in GlobData so the network callbacks below can reuse and
        // dismiss the same instance. Touching outside it does not close it.
        gd.setLoading(new LoadingDialog(this));
        gd.getLoading().setCanceledOnTouchOutside(false);
        gd.getLoading().setMessage("资源加载ing...");
        gd.getLoading().show();

        Utils.updateTrainedData(gd, dbUtils);

        // A stored rate of 0 is taken to mean no saved settings row. In that case speech is turned
        // off and a row is added with TTS flag 0 and the current GlobData rate. Otherwise the
        // stored rate and TTS flag are copied into GlobData.
        float storedRate = dbUtils.queryRate();
        if(storedRate == 0){
            gd.setTtsAble(false);
            dbUtils.add(gd.getPhone(), gd.getPassword(), "2020.07.06.1", 0, gd.getSpeechRate());
        }else{
            gd.setSpeechRate(storedRate);

            if(dbUtils.queryTTS() == 0){
                gd.setTtsAble(false);
            }else{
                gd.setTtsAble(true);
                // The loading dialog is shown again here, and gd.say is passed the tag "initTTS",
                // the same pairing used wherever a rate is applied to the engine.
                gd.getLoading().setMessage("语音准备中"); gd.getLoading().show();

                gd.getTextToSpeech().setSpeechRate(storedRate);
                gd.say("语音播报已打开，语速 13000000000", "initTTS");
            }
        }

        // The Tess path sits under the app's external files directory and is published to GlobData
        // for other screens.
        defaultFile = getExternalFilesDir(null);
        tessLibPath = defaultFile.getPath() + File.separator + "Tess";
        gd.setTessLibPath(tessLibPath);

        setContentView(R.layout.activity_main);

        imageProcessExecutor = Executors.newSingleThreadExecutor();
        Utils.init(this);

        this.toSendMsg = findViewById(R.id.to_send_smg);
        this.aSwitch = findViewById(R.id.tts_able);
        this.seekBar = findViewById(R.id.seekBar);

        // Seek bar steps are 0.5 of rate starting at 1.0, so progress = (rate - 1) * 2. For
        // example, rate 1.5 gives progress 1 and rate 2.0 gives progress 2; Math.round absorbs
        // float error.
        int seekVal = Math.round((gd.getSpeechRate() - 1) * 2);
        this.seekBar.setProgress(seekVal);

        this.speechRate = findViewById(R.id.speechRate);
        this.speechRate.setText(String.valueOf(gd.getSpeechRate()));

        this.putinBoxBtn = findViewById(R.id.putin_box_btn);
        this.putinBoxImg = findViewById(R.id.putin_box_img);
        this.putinBoxLabel = findViewById(R.id.putin_box_label);

        // Listeners are attached only when the engine is supported; otherwise both controls are
        // disabled and stay inert.
        if(gd.isTtsSupport()){
            this.aSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if(isChecked){
                        gd.setTtsAble(true);
                        dbUtils.updateTTS( 1);

                        // Besides enabling the bar, this re-snaps its thumb to the rate stored in
                        // GlobData.
                        setSeekBarClickAble(true);

                        // The rate is derived from the thumb position, e.g. progress 3 gives 3 / 2
                        // + 1 = 2.5. It is applied to the engine but not written to GlobData or
                        // the database here.
                        float newRate = (float) seekBar.getProgress() / 2 + 1;

                        gd.getTextToSpeech().setSpeechRate(newRate);
                        gd.getLoading().setMessage("语音准备中"); gd.getLoading().show();
                        gd.say("语音播报已打开，语速 13000000000", "initTTS");
                    }else{
                        gd.setTtsAble(false);
                        dbUtils.updateTTS(0);
                        setSeekBarClickAble(false);
                        gd.say("语音播报已关闭");
                    }
                }
            });

            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {}

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {}

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    int currentProgress = seekBar.getProgress();
                    // If the thumb was released on the step matching the current rate (rate 2.0
                    // and progress 2), nothing is saved or announced again.
                    if(currentProgress == (gd.getSpeechRate() - 1) * 2){return;}
                    float newRate = (float) currentProgress / 2 + 1;
                    // GlobData, the database, the label and the engine are all updated before the
                    // announcement, so the announcement uses the new rate.
                    gd.setSpeechRate(newRate);
                    dbUtils.updateRate(newRate);

                    speechRate.setText(String.valueOf(newRate));

                    gd.getTextToSpeech().setSpeechRate(newRate);
                    gd.getLoading().setMessage("语音准备中"); gd.getLoading().show();

                    gd.say("语速 13000000000", "initTTS");
                }
            });

        }else{
            this.aSwitch.setEnabled(false);
            this.seekBar.setEnabled(false);
        }

        // The box count request runs only here, not on resume, so the box button state is set once
        // per activity creation.
        initSound();
        initTessLib();

        getBoxCount();
    }


    /**
     * SoundUtils is a shared singleton; init binds it to this activity before confirm plays its
     * success sound.
     */
    private void initSound(){

        soundUtils = SoundUtils.getInstance();
        soundUtils.init(this);
    }



    /**
     * Makes sure the Tess folder exists, logging whether mkdirs succeeded. It then copies
     * xyt.traineddata from the app assets when the file is not already present, so the copy
     * happens only on the first run or after the file is removed.
     */
    private void initTessLib() {
        File TessFileFold = new File(gd.getTessFileFoldPath());
        if (!TessFileFold.exists()) {
            Log.i(TAG, "Tess-Two 字库目录不存在");
            Boolean b = TessFileFold.mkdirs();
            if (b) {
                Log.i(TAG, "Tess-Two 创建成功");
            } else {
                Log.i(TAG, "Tess-Two 创建失败");
            }
        }

        String fileName = gd.getTessFileFoldPath() + File.separator + "xyt.traineddata";
        File file = new File(fileName);

        // The empty file is created first and then filled by copyToSdCard.
        if (!file.exists()) {
            try {
                file.createNewFile();
                Utils.copyToSdCard(getAssets(), getApplicationContext(), "xyt.traineddata", file);

            } catch (IOException e) {
                Log.e(TAG, e.toString());
                // Removing the partial file on IOException means the exists() check fails next
                // launch and the copy is retried.
                file.delete();
            }
        }
    }

    /**
     * Toggles all interaction flags together and re-snaps progress to the stored rate. It also
     * colours the rate label red when enabled and grey when disabled.
     */
    private void setSeekBarClickAble(Boolean yes){
        this.seekBar.setClickable(yes);
        this.seekBar.setEnabled(yes);
        this.seekBar.setSelected(yes);
        this.seekBar.setFocusable(yes);

        int currentProgress = Math.round((gd.getSpeechRate() - 1) * 2);
        this.seekBar.setProgress(currentProgress);

        if(yes){
            speechRate.setTextColor(Color.parseColor("#ff0000"));
        }else{
            speechRate.setTextColor(Color.parseColor("#9f9f9f"));
        }
    }

    /**
     * These three handlers all go through checkAndGoto, so the target screen opens only after the
     * server check succeeds.
     */
    public void doArrive(View view){
        this.checkAndGoto(ArriveActivity.class);
    }

    public void doNormalUp(View view){
        this.checkAndGoto(NormalActivity.class);
    }

    public void doShopUp(View view){
        this.checkAndGoto(ShopActivity.class);
    }


    @Override
    protected void onDestroy() {
        // The null check and reset keep a repeated onDestroy from touching a shut-down executor.
        if(null != this.imageProcessExecutor){
            this.imageProcessExecutor.shutdown();
            this.imageProcessExecutor = null;

        }

        super.onDestroy();
    }

    /**
     * Shows the loading dialog, then sends a GET with the bearer token for the current work site.
     * Failure speaks an error. A reply carries "success" and "message": true starts clz, and false
     * shows walletEmpty with the server message. A body that is not JSON is reported with the same
     * spoken text as a network failure.
     */
    public void checkAndGoto(final Class<?> clz){
        this.gd.getLoading().setMessage("请稍候..."); this.gd.getLoading().show();

        String url = "https://api.parcel.example/api/worksite/checkExpressHandleAbleOrNot/" + this.gd.getWorkSiteId();
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder().url(url)
                .addHeader("Authorization", "Bearer " + this.gd.getToken())
                .get().build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                gd.say("获取网点信息失败，请检查设备网络连接");
                gd.getLoading().dismiss();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                gd.getLoading().dismiss();

                // The body is read on OkHttp's callback thread; string() consumes the stream, so
                // it is read once into res.
                String res = response.body().string();
                try {
                    JSONObject json = JSON.parseObject(res);
                    final Boolean status = json.getBoolean("success");
                    final String message = json.getString("message");

                    // Starting activities and building dialogs must happen on the UI thread, not
                    // the callback thread.
                    MainActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if(status){
                                Intent intent = new Intent(MainActivity.this, clz);
                                startActivity(intent);
                            }else{
                                walletEmpty(message);
                            }
                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                    gd.say("获取网点信息失败，请检查设备网络连接");
                }

            }
        });
    }

    /**
     * Speaks the server message and shows it in an alert whose only button calls gd.say with an
     * empty string.
     */
    public void walletEmpty(String message){
        gd.say(message);

        new MyAlertDialog(this).builder()
                .setTitle("温馨提示")
                .setMsg(message)
                .setNegativeButton("确认", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        gd.say("");
                    }
                }).show();

    }

    /**
     * Asks for confirmation, showing the logged-in phone. Confirming clears the phone in GlobData,
     * opens LoginActivity and finishes this activity so Back does not return here.
     */
    public void logout(View v){
        gd.say("是否确认退出登录");

        new MyAlertDialog(this).builder()
            .setTitle("温馨提示")
            .setMsg("是否确认退出 [ " + gd.getPhone() + " ] 的登录")
            .setPositiveButton("确认", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    gd.say("");
                    gd.setPhone("");
                    Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                    startActivity(intent);
                    finish();
                }
            }).setNegativeButton("取消", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    gd.say("");
                }
            }).show();
    }

    public void doSendMsg(View v){
        // Guard against sending when nothing is pending.
        if(this.toSendMsgCount <= 0){return;}
        this.gd.say("是否确认通知客户取件");

        new MyAlertDialog(this).builder()
                .setTitle("温馨提示")
                .setMsg("是否确认通知客户取件？")
                .setPositiveButton("确认", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        MainActivity.this.confirm();
                    }
                })
                .setNegativeButton("取消", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                    }
                }).show();
    }

    /**
     * Sends a PUT with body {"smsTemplate":0}. On success it plays the ok sound, announces the
     * result and resets the pending count and its label to 0 on the UI thread. On failure it
     * speaks the server message.
     */
    public void confirm(){
        OkHttpClient client = new OkHttpClient();

        JSONObject json = new JSONObject();
        json.put("smsTemplate",0);
        // In this OkHttp form the media type comes first and the string body second.
        RequestBody reqBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json.toString());

        Request request = new Request.Builder().url("https://api.parcel.example/api/expressTosend/confirmBatch")
                .addHeader("Authorization", "Bearer " + gd.getToken())
                .put(reqBody).build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                gd.say("请检查设备网络连接");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String res = response.body().string();

                try {
                    JSONObject json = JSON.parseObject(res);
                    final Boolean status = json.getBoolean("success");
                    final String message = json.getString("message");

                    MainActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if(status){
                                soundUtils.ok();
                                gd.say("取件通知发送成功");
                                toSendMsgCount = 0;
                                toSendMsg.setText("待通知(" + toSendMsgCount + ")");
                            }else{
                                gd.say("取件通知发送失败，" + message);
                            }
                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                    gd.say("取件通知发送失败，请查看网络连接");
                }
            }
        });
    }

    public void doFoodUp(View view){
        Intent intent = new Intent(MainActivity.this, LiveActivity.class);
        startActivity(intent);
    }


    /**
     * Runs after onCreate and on every return to this screen, so the controls reflect settings
     * changed elsewhere.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if(this.gd.isTtsSupport()){
            // setChecked fires the change listener only when the state actually changes; a
            // mismatch here would write the TTS flag and speak again.
            this.aSwitch.setChecked(this.gd.isTtsAble());

            setSeekBarClickAble(this.gd.isTtsAble());

        }else{
            this.aSwitch.setEnabled(false);
            this.seekBar.setEnabled(false);
        }

        // Refreshes the pending count each time the screen becomes visible.
        initToSendMsg();
    }

    /**
     * Fetches the pending-notification sum with a GET. When "success" is true it takes the count
     * from "data" and updates the "待通知(n)" label on the UI thread. Otherwise it speaks the server
     * message.
     */
    private void initToSendMsg(){
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder().url("https://api.parcel.example/api/expressTosend/toConfirmSum")
                .addHeader("Authorization", "Bearer " + gd.getToken())
                .get().build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                gd.say("获取待发取件通知的数量失败，请检查设备网络连接");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String res = response.body().string();

                try {
                    JSONObject json = JSON.parseObject(res);
                    final Boolean status = json.getBoolean("success");

                    final String message = json.getString("message");
                    if(status){
                        // The field is assigned on the callback thread before the UI update is
                        // posted, so the posted Runnable reads the new value.
                        toSendMsgCount = json.getInteger("data");

                        MainActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                toSendMsg.setText("待通知(" + toSendMsgCount + ")");
                            }
                        });
                    }else{
                        gd.say("获取待发取件通知的数量失败，" + message);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    gd.say("获取待发取件通知的数量失败，请检查设备网络连接");
                }
            }
        });
    }



    /**
     * Fetches the number of boxes at the work site. A positive "count" makes the box button
     * clickable, routing it through checkAndGoto to BoxDesktopActivity. A count of 0 or less greys
     * out the button's background, image and label and makes it unclickable.
     */
    public void getBoxCount(){
        String url = "https://api.parcel.example/api/box/count/" + gd.getWorkSiteId();
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder().url(url)
                .addHeader("Authorization", "Bearer " + this.gd.getToken())
                .get().build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                gd.say("获取快递柜数量失败，请检查设备网络连接");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String res = response.body().string();
                try {
                    JSONObject json = JSON.parseObject(res);
                    final Boolean status = json.getBoolean("success");
                    final Integer count = json.getInteger("count");
                    final String message = json.getString("message");

                    if(status){
                        // Only a positive count installs the click listener; otherwise the button
                        // keeps whatever handler the layout gave it.
                        if(count > 0){
                            MainActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    putinBoxBtn.setClickable(true);

                                    putinBoxBtn.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            checkAndGoto(BoxDesktopActivity.class);
                                        }
                                    });
                                }
                            });

                        }else{
                            MainActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    putinBoxBtn.setBackgroundResource(R.drawable.area_border_unable);
                                    putinBoxBtn.setClickable(false);

                                    putinBoxImg.setImageResource(R.drawable.box_unable);
                                    putinBoxLabel.setTextColor(Color.parseColor("#9f9f9f"));
                                }
                            });

                        }
                    }else{
                        gd.say("获取快递柜数量失败，" + message);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    gd.say("获取快递柜数量失败，请检查设备网络连接");
                }
            }
        });
    }




}
