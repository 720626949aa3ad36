package com.talranor.ocr;

import com.talranor.ocr.ext.AppCompatActivityWithNetCheck;

/**
 * 外卖上架（暂无内容）
 */
public class LiveActivity extends AppCompatActivityWithNetCheck {
}
