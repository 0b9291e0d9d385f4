/*
 * Records one touch sample of a gesture: its position, time, duration, distance and the key under
 * it. One constructor takes the key code and label directly. The other starts with code {-1} and
 * an empty label, then looks up the key under the point on the given keyboard.
 */
package com.obledor.customkeykeyboard.manager.gesture;

import com.obledor.customkeykeyboard.keyboard.Keyboard;

import java.util.List;

public class GesturePoint {

    /**
     * Holds at most one code once mapped, the key's first code; toString prints codes
     * space-separated, such as [97 98].
     */
    public int[] mKeyCode;
    public String mKeyLabel;
    /**
     * Only the coordinates are final; the other public fields can be changed after construction.
     */
    public final int mXPos;
    public final int mYPos;
    public long mTime;
    public long mDuration;
    public float mDistance;

    public GesturePoint(int[] keyCode, String keyLabel, int x, int y, long time, long duration,
                               float distance) {
        mKeyCode = keyCode;
        mKeyLabel = keyLabel;
        mXPos = x;
        mYPos = y;
        mTime = time;
        mDuration = duration;
        mDistance = distance;
    }

    public GesturePoint(int x, int y, long time, long duration, float distance, Keyboard keyboard) {
        mKeyCode = new int[]{-1};
        mKeyLabel = "";

        mXPos = x;
        mYPos = y;
        mTime = time;
        mDuration = duration;
        mDistance = distance;

        mapGesturePointToKeyCode(keyboard);
    }

    @Override
    public String toString() {
        StringBuilder keyCodeStr= new StringBuilder();
        for(int i = 0; i < mKeyCode.length; i++) {
            keyCodeStr.append(mKeyCode[i]);
            if(i != mKeyCode.length - 1) keyCodeStr.append(' ');
        }
        return "keyCode: ["+keyCodeStr+"], keyLabel: "+mKeyLabel+", x: "+mXPos+", y: "+mYPos+", time: "+mTime+", duration: "+mDuration+", distance: "+mDistance;
    }

    /**
     * Checks only the keys that getNearestKeys returns, and the first one whose bounds contain the
     * point wins. With a null keyboard or no containing key, the code stays {-1} and the label
     * stays "". A key with a null label keeps "".
     */
    private void mapGesturePointToKeyCode(Keyboard keyboard) {
        if (keyboard == null) return;
        List<Keyboard.Key> keys = keyboard.getKeys();
        int[] keyIndices = keyboard.getNearestKeys(mXPos, mYPos);
        for(final int index : keyIndices) {
            final Keyboard.Key key = keys.get(index);
            if (key.isInside(mXPos, mYPos)) {
                mKeyCode = new int[]{key.codes[0]};
                if(key.label != null)
                    mKeyLabel = key.label.toString();
                break;
            }
        }
    }
}
