/*
 * Holds one emoji entry, either a start..end code-point range or an explicit code-point sequence.
 * UnicodeTable tells the two apart by whether multiUnicode is null.
 */
package com.obledor.customkeykeyboard.manager.emoji;

import android.text.TextUtils;

public class RangeInt {
    private static final String VARIANT_FEMALE_TYPE_1 = "F1";
    private static final String VARIANT_MALE_TYPE_1 = "M1";

    public int start;
    public int end;
    /**
     * Stays null for range entries and is set for sequence entries.
     */
    public int[] multiUnicode;

    public RangeInt(int[] sequence) {
        multiUnicode = sequence;
    }

    /**
     * For variant "M1" or "F1", three code points are appended to a copy. For example, a 1-element
     * sequence becomes 4 elements. Any other variant keeps the given array as it is.
     */
    public RangeInt(int[] sequence, String variant) {
        int[] variantCode = getVariantCode(variant);
        if (variantCode != null) {
            int sequenceLen = sequence.length;
            int variantLen = variantCode.length;
            int[] amendSequence = new int[sequenceLen+variantLen];
            System.arraycopy(sequence, 0, amendSequence, 0, sequenceLen);
            System.arraycopy(variantCode, 0, amendSequence, sequenceLen, variantLen);
            multiUnicode = amendSequence;
        } else {
            multiUnicode = sequence;
        }
    }

    public RangeInt(int rangeStart, int rangeEnd) {
        start = rangeStart;
        end = rangeEnd;
    }

    /**
     * Returns null for empty, null or unrecognised variant strings, and the comparison is
     * case-sensitive.
     */
    private int[] getVariantCode(String variant) {
        int[] code = null;

        if (TextUtils.isEmpty(variant)){
            // do nothing
        }
        else if (VARIANT_MALE_TYPE_1.equals(variant)) {
            code = new int[] {0x200D, 0x2642, 0xFE0F};
        }
        else if (VARIANT_FEMALE_TYPE_1.equals(variant)) {
            code = new int[] {0x200D, 0x2640, 0xFE0F};
        }

        return code;
    }
}
