package com.obledor.customkeykeyboard.dictionary;

/**
 * A keyboard key as the suggestion engine sees it: its code and its bounds. The gaps are already
 * counted in the key's x, so the centre is taken from the bounds alone.
 */
public class KKey {
    private final int mCode;
    private final int mX;
    private final int mY;
    private final int mWidth;
    private final int mHeight;

    /**
     * The gaps are taken but not stored.
     */
    public KKey(final int code, final int x, final int y, final int width, final int height,
            final int horizontalGap, final int verticalGap) {
        mCode = code;
        mX = x;
        mY = y;
        mWidth = width;
        mHeight = height;
    }

    public int getCode() {
        return mCode;
    }

    public int getCenterX() {
        // Integer division rounds down: x 10 and width 25 give 22.
        return mX + mWidth / 2;
    }

    public int getCenterY() {
        return mY + mHeight / 2;
    }
}
