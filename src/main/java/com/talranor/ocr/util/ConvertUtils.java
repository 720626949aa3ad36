/*
 * Converts dp to px with the density of Utils' stored context, rounding half up: 10 dp at density
 * 2.75 gives 28 px.
 */
package com.talranor.ocr.util;

/**
 * 单位转换
 */
public class ConvertUtils {

    /**
     * dp转px，按Utils.init保存的context的屏幕密度
     */
    public static int dp2px(int dp) {
        float density = Utils.getContext().getResources().getDisplayMetrics().density;
        return (int) (dp * density + 0.5f);
    }
}
