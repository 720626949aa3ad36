package com.talranor.ocr.util;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

/** A 4x4 frame, as Camera2Helper hands over its YUV_420_888 planes, becomes the same NV21. */
public class ImageUtilTest {

    private static final byte[] Y = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16};
    // luma, then V,U of the four 2x2 blocks
    private static final byte[] NV21 = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16,
            50, 40, 51, 41, 52, 42, 53, 43};

    @Test
    public void everyPlaneLayoutGivesTheSameNv21() {
        byte[] nv21 = new byte[24];
        // pixel stride 2 (ratio 2): each chroma buffer runs through the interleaved memory, last byte cut off
        ImageUtil.yuv422ToYuv420sp(Y, new byte[]{40, 50, 41, 51, 42, 52, 43},
                new byte[]{50, 40, 51, 41, 52, 42, 53}, nv21, 4, 4);
        assertArrayEquals(NV21, nv21);

        nv21 = new byte[24];
        // pixel stride 1 (ratio 4): quarter-size planes
        ImageUtil.yuv420ToYuv420sp(Y, new byte[]{40, 41, 42, 43}, new byte[]{50, 51, 52, 53}, nv21, 4, 4);
        assertArrayEquals(NV21, nv21);

        nv21 = new byte[24];
        // full-size chroma (ratio 1): every second pixel of every second row
        byte[] u = new byte[16];
        byte[] v = new byte[16];
        int[] at = {0, 2, 8, 10};
        for (int i = 0; i < 4; i++) {
            u[at[i]] = (byte) (40 + i);
            v[at[i]] = (byte) (50 + i);
        }
        ImageUtil.yuvToYuv420sp(Y, u, v, nv21, 4, 4);
        assertArrayEquals(NV21, nv21);
    }
}
