/*
 * Checks CommonUtil.validateExpressNo with a prefix list holding an empty entry: an ordinary
 * parcel number passes, while strings starting with a listed shelf prefix are rejected.
 */
package com.talranor.ocr.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;

public class CommonUtilTest {

    @Test
    public void shelfLabelsAreNotParcelNumbersAndEmptyPrefixesAreIgnored() {
        List<String> prefixes = Arrays.asList("HJ", "", "SJ");
        assertTrue(CommonUtil.validateExpressNo(prefixes, "SF1000000001"));
        assertFalse(CommonUtil.validateExpressNo(prefixes, "HJ01-02-03"));
        assertFalse(CommonUtil.validateExpressNo(prefixes, "SJ1-1-1"));
    }
}
