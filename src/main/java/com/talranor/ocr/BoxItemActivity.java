/*
 * Shows the ten compartments of one parcel locker with their free-slot counts, and starts a batch
 * put-in for a chosen compartment. onCreate reads the "boxId" extra and binds the compartment and
 * count views in matching order. onResume reloads the list each time the screen becomes visible,
 * so the counts refresh after returning from PutinActivity. loadSubBoxes resets every tile to a
 * grey, untappable, untagged state before its GET, and initView then tags, labels and colours each
 * returned compartment. Tapping a compartment with free slots asks for confirmation;
 * gotoBatchPutin then calls the batch-open endpoint and, on success, opens PutinActivity with the
 * locker, compartment and count.
 */
package com.talranor.ocr;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talranor.ocr.ext.AppCompatActivityWithNetCheck;
import com.talranor.ocr.model.SubBox;
import com.talranor.ocr.util.Utils;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.hb.dialog.dialog.LoadingDialog;
import com.hb.dialog.myDialog.MyAlertDialog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class BoxItemActivity extends AppCompatActivityWithNetCheck {

    /**
     * Application object cast to GlobData; supplies the bearer token and the say method used for
     * messages.
     */
    private GlobData gd;

    public LoadingDialog loadingDialog;

    /**
     * Locker id taken from the launching intent; used in both the list URL and the batch-open URL.
     */
    private String boxId;

    /**
     * Compartment tiles: index n-1 holds compartment n.
     */
    private List<LinearLayout> subBoxList = new ArrayList<>();

    /**
     * Labels showing each compartment's free counts as big-mid-small, indexed exactly like
     * subBoxList.
     */
    private List<TextView> countList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        gd = (GlobData) this.getApplication();

        loadingDialog = new LoadingDialog(this);
        loadingDialog.setMessage("请稍候...");
        loadingDialog.setCanceledOnTouchOutside(false);

        setContentView(R.layout.activity_box_item);

        Utils.init(this);

        // 获取快递柜信息
        Intent intent = getIntent();
        boxId = intent.getStringExtra("boxId");


        // 绑定小柜子
        subBoxList.add(findViewById(R.id.subBox_1));
        subBoxList.add(findViewById(R.id.subBox_2));
        subBoxList.add(findViewById(R.id.subBox_3));
        subBoxList.add(findViewById(R.id.subBox_4));
        subBoxList.add(findViewById(R.id.subBox_5));
        subBoxList.add(findViewById(R.id.subBox_6));
        subBoxList.add(findViewById(R.id.subBox_7));
        subBoxList.add(findViewById(R.id.subBox_8));
        subBoxList.add(findViewById(R.id.subBox_9));
        subBoxList.add(findViewById(R.id.subBox_10));

        // Filled in the same order as subBoxList, so one index reaches both a compartment's tile
        // and its count label.
        countList.add(findViewById(R.id.count_1));
        countList.add(findViewById(R.id.count_2));
        countList.add(findViewById(R.id.count_3));
        countList.add(findViewById(R.id.count_4));
        countList.add(findViewById(R.id.count_5));
        countList.add(findViewById(R.id.count_6));
        countList.add(findViewById(R.id.count_7));
        countList.add(findViewById(R.id.count_8));
        countList.add(findViewById(R.id.count_9));
        countList.add(findViewById(R.id.count_10));
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Loading here instead of in onCreate refreshes the counts whenever the screen comes back,
        // including after PutinActivity; onCreate has already bound the views by this point.
        loadSubBoxes(boxId);

    }

    /**
     * 加载小盒子列表
     */
    public void loadSubBoxes(String boxId) {
        // The reset runs before each request, so a compartment missing from the reply stays grey,
        // untappable and labelled ?-?-?. Clearing the tag drops the SubBox from the previous load.
        for(int num=0; num<subBoxList.size(); num++) {
            LinearLayout subBox = subBoxList.get(num);
            subBox.setClickable(false);
            subBox.setBackgroundColor(Color.parseColor("#9f9f9f"));
            subBox.setTag(null);

            countList.get(num).setText("?-?-?");
        }

        // The dialog stays up until a callback dismisses it on the UI thread.
        loadingDialog.show();
        String url = "https://parcel-box.example/api/box/listItem/" + boxId;
        OkHttpClient okHttpClient = new OkHttpClient();
        Request request = new Request.Builder()
                .url(url)
                .addHeader("Authorization", "Bearer " + gd.getToken())
                .get()
                .build();
        okHttpClient.newCall(request).enqueue(new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        gd.say("网络请求失败，请重试或联系系统管理员");
                        loadingDialog.dismiss();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Any response closes the dialog first, whatever its status code or body.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadingDialog.dismiss();
                    }
                });

                // The body can be read only once; text that is not valid JSON raises JSONException
                // and takes the catch branch.
                String body = response.body().string();
                try {
                    JSONObject json = JSON.parseObject(body);
                    Boolean success = json.getBoolean("success");
                    String msg = json.getString("message");
                    final JSONArray data = json.getJSONArray("data");
                    // When success is false, the server's message is passed to gd.say and the
                    // tiles stay in their reset state.
                    if (success) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                initView(data);
                            }
                        });
                    } else {
                        gd.say(msg);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            gd.say("网络请求失败，请重试或联系系统管理员");
                            loadingDialog.dismiss();
                        }
                    });
                }
            }
        });
    }

    /**
     * 初始化界面
     */
    private void initView(JSONArray data) {
        // Example: the entry {no:4, bigAble:1, midAble:0, smallAble:2} gives ableCount 3 and the
        // label "1-0-2", and makes subBox_4 tappable with the available colour. With all three
        // counts at 0, the tile gets the other colour and stays untappable.
        for(int i=0; i<data.size(); i++) {
            JSONObject jobj = data.getJSONObject(i);
            //['bigAble', 'midAble', 'smallAble', '_id', 'no']
            Integer subBoxNo = jobj.getInteger("no");
            String _id = jobj.getString("_id");

            SubBox subBox = new SubBox();
            subBox.setId(_id);
            subBox.setNo(subBoxNo.toString());

            Integer bigAble = jobj.getInteger("bigAble");
            Integer midAble = jobj.getInteger("midAble");
            Integer smallAble = jobj.getInteger("smallAble");
            // All three counts are unboxed, so each must be present in the entry.
            final Integer ableCount = bigAble+midAble+smallAble;
            String countStr = bigAble+"-"+midAble+"-"+smallAble;

            subBox.setAbleCount(ableCount);

            // no is 1-based, valid from 1 to 10, and selects both the tile and its count label.
            LinearLayout subBoxView = subBoxList.get(subBoxNo-1);
            TextView countView = countList.get(subBoxNo-1);

            // Every returned compartment gets a tag and a label, including full ones.
            subBoxView.setTag(subBox);
            countView.setText(countStr);

            if (ableCount > 0) {
                subBoxView.setBackgroundColor(Color.parseColor("#009933"));
                subBoxView.setClickable(true);
                // The listener captures _id, subBoxNo and ableCount from this iteration, so each
                // tile confirms its own compartment.
                subBoxView.setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View v) {
                        confirmBatchPutin(_id, subBoxNo, ableCount);
                    }
                });
            } else {
                // Full compartments keep the clickable(false) set by loadSubBoxes, so a tap on
                // them does nothing.
                subBoxView.setBackgroundColor(Color.parseColor("#ff0000"));
            }
        }
    }

    /**
     * 确认执行批量投柜
     */
    private void confirmBatchPutin(String subBoxId, Integer subBoxNo, Integer ableCount) {
        // The same prompt goes to gd.say with a prefix and into the dialog; only the confirm
        // button goes on, and cancel just closes the dialog.
        String msg = "确认执行 "+subBoxNo+" 号箱批量投柜？";
        gd.say("是否"+msg);
        new MyAlertDialog(BoxItemActivity.this).builder().setTitle("温馨提示")
                .setMsg(msg)
                .setPositiveButton("确认", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Posting to the main looper runs gotoBatchPutin after the click handling
                        // has returned.
                        new Handler(getApplicationContext().getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                gotoBatchPutin(subBoxId, subBoxNo, ableCount);
                            }
                        });
                    }
                }).setNegativeButton("取消", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        }).show();
    }

    /**
     * 开始批量投柜
     */
    private void gotoBatchPutin(String subBoxId, Integer subBoxNo, Integer ableCount) {
        // The URL combines the activity's boxId field, not subBoxId, with the 1-based compartment
        // number; compartment 4 gives .../batchOpen/<boxId>/4.
        loadingDialog.show();

        String url = "https://parcel-box.example/api/box/batchOpen/" + boxId + "/" + subBoxNo;
        OkHttpClient okHttpClient = new OkHttpClient();
        Request request = new Request.Builder()
                .url(url)
                .addHeader("Authorization", "Bearer " + gd.getToken())
                .get()
                .build();
        okHttpClient.newCall(request).enqueue(new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                // A network failure only logs the trace and closes the dialog; the screen stays as
                // it is.
                e.printStackTrace();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadingDialog.dismiss();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadingDialog.dismiss();
                    }
                });

                String body = response.body().string();
                try {
                    JSONObject json = JSON.parseObject(body);
                    Boolean success = json.getBoolean("success");
                    // On success, PutinActivity receives boxId and subBoxId as String extras and
                    // subBoxNo and ableCount as Integer extras.
                    if (success) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Intent intent = new Intent();
                                intent.putExtra("boxId",boxId);
                                intent.putExtra("subBoxId",subBoxId);
                                intent.putExtra("subBoxNo",subBoxNo);
                                intent.putExtra("ableCount",ableCount);
                                intent.setClass(BoxItemActivity.this, PutinActivity.class);
                                startActivity(intent);
                            }
                        });
                    } else {
                        // The message is read only on this branch, then shown through gd.say and
                        // as a modal alert.
                        String msg = json.getString("message");
                        gd.say(msg);
                        // 显示消息提示
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The alert is posted once more to the main looper from inside
                                // runOnUiThread, so it is built after the current UI task ends.
                                new Handler(getApplicationContext().getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        alertMsg(msg);
                                    }
                                });
                            }
                        });
                    }
                } catch (JSONException e) {
                    // Unparseable JSON shows a failure message and closes the dialog.
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            gd.say("快递箱列表请求失败，请重试或联系系统管理员");
                            loadingDialog.dismiss();
                        }
                    });
                }
            }
        });

    }

    /**
     * Shows msg in a one-button dialog whose button only closes it; it builds views, so it has to
     * run on the UI thread.
     */
    public void alertMsg(String msg) {
        new MyAlertDialog(BoxItemActivity.this).builder().setTitle("温馨提示")
                .setMsg(msg)
                .setPositiveButton("确认", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                }).show();
    }

}
