/*
 * Tells express numbers from shelf codes by prefix.
 */
package com.talranor.ocr.util;

import java.util.List;

/**
 * 通用校验
 */
public class CommonUtil {

    /**
     * 扫描到的条码是否为物流单号：以编码前缀开头的是货架编码，不是物流单号。空前缀忽略。
     */
    public static boolean validateExpressNo(List<String> prefixes, String code) {
        // A null prefix list accepts every code.
        if (prefixes == null) {
            return true;
        }
        for (String prefix : prefixes) {
            if (prefix == null || prefix.trim().length() == 0) {
                continue;
            }
            // Only the prefix is trimmed: prefix " HJ " rejects "HJ001".
            if (code.startsWith(prefix.trim())) {
                return false;
            }
        }
        return true;
    }
}
