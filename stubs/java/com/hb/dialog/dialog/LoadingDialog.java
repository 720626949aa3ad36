// Stand-in for com.hb.dialog.dialog.LoadingDialog (a dialog library no registry here serves):
// a real Android dialog, built in code, that shows a spinner and a message.
package com.hb.dialog.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public class LoadingDialog extends Dialog {

    private final TextView messageView;
    // 创建对话框的线程（界面线程）的 Handler
    private final Handler handler = new Handler();

    public LoadingDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        int pad = (int) (16 * context.getResources().getDisplayMetrics().density);

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        layout.setPadding(pad, pad, pad, pad);
        layout.addView(new ProgressBar(context));

        messageView = new TextView(context);
        messageView.setPadding(pad, 0, 0, 0);
        layout.addView(messageView);

        setContentView(layout);
    }

    public void setMessage(String message) {
        messageView.setText(message);
    }

    // 其他线程调用时交给界面线程显示（dismiss 由 Dialog 自己处理）
    @Override
    public void show() {
        if (Looper.myLooper() == handler.getLooper()) {
            super.show();
        } else {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    LoadingDialog.super.show();
                }
            });
        }
    }
}
