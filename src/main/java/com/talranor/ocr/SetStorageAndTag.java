/*
 * Dialog with storage and tag inputs plus cancel and save buttons, sized to 80% of the host screen
 * width. Both buttons share the one listener passed to the constructor, so the caller tells them
 * apart by view id and reads the public EditText fields, which are set only after onCreate has
 * run.
 */
package com.talranor.ocr;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

public class SetStorageAndTag extends Dialog {
    private Button btnCancel;
    private Button btnSave;
    public EditText storageET;
    public EditText tagET;

    Activity context;
    private View.OnClickListener mClickListener;

    public SetStorageAndTag(Activity context, View.OnClickListener clickListener) {
        super(context);
        this.context = context;
        this.mClickListener = clickListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.set_storage_tag);

        btnCancel = findViewById(R.id.set_no);
        btnSave = findViewById(R.id.set_ok);

        storageET = findViewById(R.id.storage_input);
        tagET = findViewById(R.id.tag_input);

        Window dialogWindow = this.getWindow();

        WindowManager m = context.getWindowManager();
        DisplayMetrics dm = new DisplayMetrics();
        Display d = m.getDefaultDisplay();
        d.getMetrics(dm);

        WindowManager.LayoutParams p = dialogWindow.getAttributes();
        // Width comes from the default display, e.g. 1080 pixels gives (int)(1080 * 0.8) = 864;
        // height stays at the window default.
        p.width = (int) (dm.widthPixels * 0.8);

        dialogWindow.setAttributes(p);

        btnCancel.setOnClickListener(mClickListener);
        btnSave.setOnClickListener(mClickListener);

        // Back press or outside touch can dismiss the dialog without either button.
        setCancelable(true);
    }
}
