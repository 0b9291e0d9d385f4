/*
 * Finds which emoji code points the device cannot draw and then walks the emoji list while
 * skipping them. The constructor renders a fixed reference string once, builds a UnicodeTable
 * cursor over the given ranges, and can fill a set of missing glyphs at once. Each missing-glyph
 * check uses Paint.hasGlyph on Android M and later; on older versions it renders the text and
 * compares its pixels with the reference rendering. The cursor is shared between the missing-glyph
 * scan and getNextUnicode, so the scan resets it when it finishes.
 */
package com.obledor.customkeykeyboard.manager.emoji;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;

import com.obledor.customkeykeyboard.util.StringUtil;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

public class EmojiGlyphUtil {

    /**
     * Pixels of the reference string drawn by drawBitmap; single code points on pre-M devices
     * whose rendering matches these bytes exactly count as missing.
     */
    private final byte[] mMissingGlyphPixels;
    /**
     * Both rendered bitmaps use RGB_565, which takes 2 bytes per pixel, so each pixel array is 26
     * * 20 * 2 = 1040 bytes long.
     */
    private final int BITMAP_WIDTH = 26;
    private final int BITMAP_HEIGHT = 20;
    private UnicodeTable mUnicodeTable;
    /**
     * Strings judged undrawable; getNextUnicode skips any entry found here.
     */
    private HashSet<String> mMissingGlyphTable = new HashSet<>();

    public EmojiGlyphUtil(List<RangeInt> ranges, boolean generateMissingGlyphs){
        // The reference pixels are set before the optional scan, because isCharacterMissingInFont
        // compares against them.
        mMissingGlyphPixels = getPixels(drawBitmap("\uD809\uDFF0"));
        mUnicodeTable = new UnicodeTable(ranges);
        if (generateMissingGlyphs) {
            generateMissingGlyphHashSet();
        }
    }
    /**
     * Walks every entry until the cursor returns {0}, so a code point of 0 or below ends the scan.
     * It then rewinds the cursor so the next getNextUnicode call starts from the first entry.
     */
    public void generateMissingGlyphHashSet() {
        int[] codePoints = mUnicodeTable.getNextUnicode();

        while(codePoints[0] > 0) {
            String emojiStr = StringUtil.convertUnicodeIntToString(codePoints);
            if (isGlyphMissing(emojiStr, codePoints.length)) {
                mMissingGlyphTable.add(emojiStr);
            }
            codePoints = mUnicodeTable.getNextUnicode();
        }
        mUnicodeTable.resetTable();
    }

    /**
     * Skips entries that the scan marked missing; the {0} end marker comes through once the ranges
     * run out.
     */
    public int[] getNextUnicode() {
        int[] codePoints = mUnicodeTable.getNextUnicode();
        String emojiStr = StringUtil.convertUnicodeIntToString(codePoints);

        while(mMissingGlyphTable.contains(emojiStr)) {
            codePoints = mUnicodeTable.getNextUnicode();
            emojiStr = StringUtil.convertUnicodeIntToString(codePoints);
        }

        return codePoints;
    }

    public void resetTable() {
        mUnicodeTable.resetTable();
    }

    /**
     * Before M, any sequence of more than one code point counts as missing. A single code point is
     * checked by comparing its pixels.
     */
    private boolean isGlyphMissing(String emojiStr, int length) {
        boolean isMissing = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            isMissing = !new Paint().hasGlyph(emojiStr);
        } else if (length > 1 || isCharacterMissingInFont(emojiStr)) {
            isMissing = true;
        } else {
            isMissing = false;
        }

        return isMissing;
    }

    private boolean isCharacterMissingInFont(String emojiStr) {
        byte[] currentPixels = getPixels(drawBitmap(emojiStr));

        return Arrays.equals(currentPixels, mMissingGlyphPixels);
    }

    /**
     * Copies the raw bitmap bytes into a buffer sized by getByteCount, so both renderings produce
     * arrays of equal length that Arrays.equals can compare.
     */
    private byte[] getPixels(Bitmap bitmap) {
        ByteBuffer byteBuffer = ByteBuffer.allocate(bitmap.getByteCount());
        bitmap.copyPixelsToBuffer(byteBuffer);
        return byteBuffer.array();
    }

    /**
     * The first drawPaint fills the whole bitmap with the default Paint. The red 22px text is then
     * drawn at baseline (2, 18). Every string goes through these same steps, so equal bytes mean
     * identical renderings.
     */
    private Bitmap drawBitmap(String emojiStr) {
        Paint emojiPaint = new Paint();
        Bitmap bitmap = Bitmap.createBitmap(BITMAP_WIDTH, BITMAP_HEIGHT, Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawPaint(emojiPaint);
        emojiPaint.setColor(Color.RED);
        emojiPaint.setTextSize(22f);
        canvas.drawText(emojiStr, 2f, 18f, emojiPaint);

        return bitmap;
    }

    /**
     * Cursor over the range list. mIndex picks the entry and mPosition is the offset inside a
     * start..end range. A sequence entry is returned whole, and the cursor then moves to the next
     * entry.
     */
    private class UnicodeTable {
        private final List<RangeInt> mUnicodeRanges;
        private int mIndex;
        private int mPosition;

        public UnicodeTable(List<RangeInt> ranges){
            mUnicodeRanges = ranges;
            mIndex = 0;
            mPosition = 0;
        }

        /**
         * Returns {0} once all entries are used. For example, ranges [0x10..0x12] and one sequence
         * {5,6} yield 0x10, 0x11, 0x12, then {5,6}, then {0} from then on.
         */
        public int[] getNextUnicode() {
            int[] unicode = {0};
            if (mIndex >= mUnicodeRanges.size()) return unicode;
            if (mUnicodeRanges.get(mIndex).multiUnicode == null) {
                if (mPosition <= mUnicodeRanges.get(mIndex).end - mUnicodeRanges.get(mIndex).start) {
                    unicode = new int[1];
                    unicode[0] = mUnicodeRanges.get(mIndex).start + mPosition;
                    mPosition++;
                } else if (mIndex + 1 < mUnicodeRanges.size()) {
                    if (mUnicodeRanges.get(++mIndex).multiUnicode == null) {
                        unicode = new int[] {mUnicodeRanges.get(mIndex).start};
                        mPosition = 1;
                    } else {
                        unicode = mUnicodeRanges.get(mIndex++).multiUnicode;
                        mPosition = 0;
                    }
                }
            } else {
                unicode = mUnicodeRanges.get(mIndex++).multiUnicode;
                mPosition = 0;
            }
            return unicode;
        }

        public void resetTable() {
            mIndex = 0;
            mPosition = 0;
        }
    }
}
