/*
 * Splash screen that, on every resume, pings for network access and either blocks with an
 * exit-only error dialog or, on a worker thread, asks Utils for the latest app and trained-data
 * versions and then polls the shared GlobData once a second. When both versions are present, the
 * app version is compared with the built-in 3.21. A newer forced version shows a blocking install
 * dialog, a newer optional one offers update or skip, and otherwise the user is sent to login or
 * main. Updating shows download progress, installs on success, and offers retry or a browser
 * download on failure.
 */
package com.talranor.ocr;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.talranor.ocr.util.DownloadUtil;
import com.talranor.ocr.util.NetworkUtils;
import com.talranor.ocr.util.SoundUtils;
import com.talranor.ocr.util.Utils;
import com.hb.dialog.dialog.LoadingDialog;
import com.hb.dialog.myDialog.MyAlertDialog;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

public class StartPageActivity extends AppCompatActivity {

    /**
     * Application object shared across screens; the poller reads both versions and the
     * force-update flag from it, and gotoLoginOrMain reads the phone.
     */
    private GlobData gd;
    private TimerTask mTimerTask;
    /**
     * Replaced on each timeLoop call and cancelled in onDestroy, so at most one poller belongs to
     * this activity.
     */
    private Timer mTimer;
    /**
     * Activity reference for the anonymous listeners, where this would mean the listener.
     */
    private Activity self;
    private SoundUtils soundUtils;
    /**
     * Reassigned by every updateApp call; the download callbacks use whichever dialog is current.
     */
    private LoadingDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate( savedInstanceState );

        gd = (GlobData) getApplication();

        soundUtils = SoundUtils.getInstance();
        soundUtils.init(this);

        self = this;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Keeps the version calls off the UI thread; if either throws, the exception is only
        // printed and timeLoop is never reached for this resume.
        Thread thread = new Thread(){
            @Override
            public void run() {
                try {

                    Utils.getLatestAppVersion(gd);
                    Utils.getLatestTrainedDataVersion(gd);
                    timeLoop();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        if(!NetworkUtils.isAvailableByPing()){
            //warning
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    soundUtils.netError();
                }
            }, 1000);


            MyAlertDialog dialog =
                    new MyAlertDialog(this).builder()
                            .setTitle("温馨提示")
                            .setMsg("数据传输异常，请检查设备网络连接或重启APP再试。")
                            .setNegativeButton("好的，我知道了", new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    StartPageActivity.this.finish();
                                    // Exits the whole process, not only this activity.
                                    System.exit(0);
                                }
                            });

            // Outside touches cannot close the dialog, so the button is the only way out.
            dialog.setCanceledOnTouchOutside(false);

            dialog.show();
        } else {
            // onResume runs every time the screen returns to the foreground, so each return starts
            // a new thread and poller.
            thread.start();
        }
    }

    // Polls every second until both latest versions are known, then decides where to go.
    private synchronized void timeLoop() {
        // Cancelling the previous timer stops repeated resumes from leaving several pollers;
        // synchronized keeps two threads from swapping mTimer at once.
        if (mTimer != null) {
            mTimer.cancel();
        }
        mTimer = new Timer();

        mTimerTask = new TimerTask() {
            @Override
            public void run() {
                // Until both values are non-null the task does nothing and runs again 1000 ms
                // later, with no retry limit.
                if(gd.getTrainedDataVersion() != null && gd.getAppVersion() != null){

                    // Stops later runs; the current run still finishes this branch.
                    mTimer.cancel();

                    // Versions compare as floats, so "3.3" gives 3.3 > 3.21 and an update, while
                    // "3.21" is equal and falls through to gotoLoginOrMain.
                    if (Float.parseFloat("3.21") < Float.parseFloat(gd.getAppVersion())
                            && gd.getForceUpdate()) {

                        // The timer runs on its own thread, so dialogs are posted to the main
                        // looper to be shown there.
                        new Handler(getApplicationContext().getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                forceExit(gd.getAppVersion());
                            }
                        });
                    } else if (Float.parseFloat("3.21") < Float.parseFloat(gd.getAppVersion())
                            && !gd.getForceUpdate()) {

                        new Handler(getApplicationContext().getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                showNewVersionTips(gd.getAppVersion());
                            }
                        });
                    } else {

                        // Unlike the dialog branches, this is called directly on the timer thread.
                        gotoLoginOrMain();
                    }
                }
            }
        };

        mTimer.schedule(mTimerTask, 0, 1000);
    }

    /**
     * Shows a dialog with only a confirm button, so the user cannot continue without starting the
     * update.
     */
    public void forceExit(final String version){
        try {
            MyAlertDialog dialog =
                    new MyAlertDialog(this).builder()
                            .setTitle("温馨提示")
                            .setMsg("请安装新版本 V" + version + " 后使用。")
                            .setPositiveButton("确认", new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Click handlers already run on the UI thread, where
                                    // runOnUiThread runs the action at once.
                                    StartPageActivity.this.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {

                                            updateApp(version);
                                        }
                                    });
                                }
                            });

            dialog.setCanceledOnTouchOutside(false);

            dialog.show();
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * The user may update now or skip and continue to login or main.
     */
    public void showNewVersionTips(final String version){
        try {
            MyAlertDialog dialog =
                    new MyAlertDialog(this).builder()
                            .setTitle("温馨提示")
                            .setMsg("发现新版本 V" + version + " 建议更新使用。")
                            .setPositiveButton("现在更新", new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    updateApp(version);
                                }
                            })
                            .setNegativeButton("暂不更新", new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                    gotoLoginOrMain();
                                }
                            });

            dialog.setCanceledOnTouchOutside(false);

            dialog.show();
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    public void updateApp(final String version){
        // A fresh dialog is built on every call, including retries from the failure dialog.
        loadingDialog = new LoadingDialog(this);
        loadingDialog.setMessage(" " + "已下载 " + "0" + "% ");

        loadingDialog.setCanceledOnTouchOutside(false);
        loadingDialog.show();

        // Download progress, success and failure all come back through this listener.
        DownloadUtil.get().download(self, version, new DownloadUtil.OnDownloadListener() {
            @Override
            public void onDownloadSuccess(File file) {
                loadingDialog.dismiss();
                // The progress dialog is closed before the installer is started.
                DownloadUtil.get().installAPK();
            }

            @Override
            public void onDownloading(final int progress) {
                // Progress updates are moved onto the UI thread before the dialog message is
                // changed.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadingDialog.setMessage(" " + "已下载 " + progress + "% ");
                    }
                });
            }

            @Override
            public void onDownloadFailed(Exception e) {
                // The warning sound plays here and again inside the runnable, so a failure plays
                // it twice.
                soundUtils.warn();
                StartPageActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        soundUtils.warn();
                        loadingDialog.dismiss();

                        MyAlertDialog dialog =
                                new MyAlertDialog(self).builder()
                                        .setTitle("温馨提示")
                                        .setMsg("新版APP下载失败")
                                        .setNegativeButton("手动下载", new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                // The manual option opens a download page in a
                                                // browser, then ends this activity and the process.
                                                Uri uri = Uri.parse("http://app-downloads.example/download.html");
                                                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                                startActivity(intent);
                                                StartPageActivity.this.finish();
                                                System.exit(0);
                                            }
                                        })
                                        .setPositiveButton("重新下载", new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                // Retrying restarts the whole download with a new
                                                // loading dialog.
                                                updateApp(version);
                                            }
                                        });

                        dialog.setCanceledOnTouchOutside(false);

                        dialog.show();
                    }
                });
            }
        });
    }

    public void gotoLoginOrMain(){
        Intent intent;
        // A null or empty phone sends the user to login; any stored phone goes to main.
        if(TextUtils.isEmpty(gd.getPhone())) {
            intent = new Intent(this.getApplicationContext(), LoginActivity.class);
        }else{
            intent = new Intent(this.getApplicationContext(), MainActivity.class);
        }

        startActivity(intent);
        // Finishing removes the splash screen, so back does not return to it.
        finish();
    }

    @Override
    protected void onDestroy() {
        // Stops polling once the activity is gone, so no later tick navigates or shows dialogs.
        if (mTimer != null) {
            mTimer.cancel();
        }
        super.onDestroy();
    }
}
