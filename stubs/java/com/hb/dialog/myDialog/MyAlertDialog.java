// Stand-in for com.hb.dialog.myDialog.MyAlertDialog (a dialog library no registry here serves):
// a real Android AlertDialog with a title, a message and only the buttons that were set.
package com.hb.dialog.myDialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class MyAlertDialog {

    private final AlertDialog dialog;

    public MyAlertDialog(Context context) {
        dialog = new AlertDialog.Builder(context).create();
    }

    public MyAlertDialog builder() {
        return this;
    }

    public MyAlertDialog setTitle(String title) {
        dialog.setTitle(title);
        return this;
    }

    public MyAlertDialog setMsg(String msg) {
        dialog.setMessage(msg);
        return this;
    }

    public MyAlertDialog setPositiveButton(String text, View.OnClickListener listener) {
        setButton(AlertDialog.BUTTON_POSITIVE, text, listener);
        return this;
    }

    public MyAlertDialog setNegativeButton(String text, View.OnClickListener listener) {
        setButton(AlertDialog.BUTTON_NEGATIVE, text, listener);
        return this;
    }

    public void setCanceledOnTouchOutside(boolean cancel) {
        dialog.setCanceledOnTouchOutside(cancel);
    }

    public void show() {
        dialog.show();
    }

    // 按钮先执行监听器，然后 AlertDialog 自己关闭
    private void setButton(final int which, String text, final View.OnClickListener listener) {
        dialog.setButton(which, text, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int w) {
                listener.onClick(dialog.getButton(which));
            }
        });
    }
}
