/*
 * Shows a grid of ten parcel-locker tiles for the current work site, asks the server which lockers
 * exist, and opens the detail screen for a tapped locker. onCreate sets up the shared application
 * state, the loading dialog and the layout, then calls loadBoxes. loadBoxes binds the ten tile
 * views in order, sends an asynchronous authenticated GET and, on a successful reply, hands the
 * data array to initView on the UI thread. initView turns each entry into a Box stored as that
 * tile's tag, then colours and enables the tile. The tile's click handler starts BoxItemActivity
 * with the box id as the "boxId" extra.
 */
package com.talranor.ocr;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.talranor.ocr.ext.AppCompatActivityWithNetCheck;
import com.talranor.ocr.model.Box;
import com.talranor.ocr.util.Utils;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.hb.dialog.dialog.LoadingDialog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class BoxDesktopActivity extends AppCompatActivityWithNetCheck {

    /**
     * Application object cast to GlobData; supplies the work site id and bearer token for requests
     * and the say method for user messages.
     */
    private GlobData gd;

    public LoadingDialog loadingDialog;

    /**
     * Tile views in layout order: index i holds box_(i+1), so a locker numbered n maps to index
     * n-1.
     */
    private List<TextView> boxList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        gd = (GlobData) this.getApplication();

        loadingDialog = new LoadingDialog(this);
        loadingDialog.setMessage("请稍候...");
        loadingDialog.setCanceledOnTouchOutside(false);

        setContentView(R.layout.activity_box_desktop);

        Utils.init(this);

        // 加载快递柜列表
        loadBoxes();
    }

    /**
     * 加载快递柜列表
     */
    public void loadBoxes() {
        // The order of these adds fixes the number-to-tile mapping that initView relies on; a
        // second call would append ten more entries but leave indices 0 to 9 unchanged.
        boxList.add(findViewById(R.id.box_1));
        boxList.add(findViewById(R.id.box_2));
        boxList.add(findViewById(R.id.box_3));
        boxList.add(findViewById(R.id.box_4));
        boxList.add(findViewById(R.id.box_5));
        boxList.add(findViewById(R.id.box_6));
        boxList.add(findViewById(R.id.box_7));
        boxList.add(findViewById(R.id.box_8));
        boxList.add(findViewById(R.id.box_9));
        boxList.add(findViewById(R.id.box_10));

        // The dialog is shown before the call is enqueued, and each callback path dismisses it on
        // the UI thread.
        loadingDialog.show();
        String url = "https://parcel-box.example/api/box/list/" + gd.getWorkSiteId();
        OkHttpClient okHttpClient = new OkHttpClient();
        Request request = new Request.Builder()
                .url(url)
                .addHeader("Authorization", "Bearer " + gd.getToken())
                .get()
                .build();
        // enqueue runs the request off the main thread, so every view or dialog change in the
        // callbacks goes through runOnUiThread.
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

                // string() consumes the body and can be read only once; a body that is not valid
                // JSON raises JSONException and leads to the failure message below.
                String body = response.body().string();
                try {
                    JSONObject json = JSON.parseObject(body);
                    Boolean success = json.getBoolean("success");
                    String msg = json.getString("message");
                    final JSONArray data = json.getJSONArray("data");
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
                            gd.say("快递柜列表请求失败，请重试或联系系统管理员");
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
        // Only lockers present in the reply are enabled; tiles without a matching entry keep their
        // layout defaults. Example: data [{_id:"a", no:3}] colours and enables only box_3, at
        // index 2.
        for(int i=0; i<data.size(); i++) {
            JSONObject jobj = data.getJSONObject(i);
            Box box = new Box();
            box.setId(jobj.getString("_id"));
            box.setNo(jobj.getString("no"));

            // no is 1-based and must lie between 1 and 10 to select a tile.
            TextView tvBox = boxList.get(jobj.getInteger("no")-1);
            tvBox.setBackgroundColor(Color.parseColor("#F3751A"));
            tvBox.setClickable(true);
            // Storing the Box as the tag lets the one listener shape find the tapped locker from v
            // alone.
            tvBox.setTag(box);
            tvBox.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    loadingDialog.show();
                    Box box = (Box) v.getTag();
                    String boxId = box.getId();
                    Intent intent = new Intent();
                    intent.putExtra("boxId",boxId);
                    intent.setClass(BoxDesktopActivity.this, BoxItemActivity.class);
                    startActivity(intent);
                    loadingDialog.dismiss();
                }
            });
        }
    }
}
