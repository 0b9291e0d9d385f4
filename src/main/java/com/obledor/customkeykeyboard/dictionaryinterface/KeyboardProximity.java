/*
 * Builds key geometry for proximity-aware suggestions from a newly loaded keyboard layout: the
 * keyboard's size, a typical key width and height, and one entry per key with its code, position,
 * size and gaps. A map from each key's code, and from that code's uppercase form, to the key's
 * index lets createEvent place a synthetic keypress at the center of the key that produces a given
 * code.
 */
package com.obledor.customkeykeyboard.dictionaryinterface;

import android.content.Context;

import com.obledor.customkeykeyboard.dictionary.Event;
import com.obledor.customkeykeyboard.dictionary.KKey;
import com.obledor.customkeykeyboard.keyboard.Keyboard;
import com.obledor.customkeykeyboard.keyboard.LatinKeyboard;
import com.obledor.customkeykeyboard.manager.KeyMaster;
import com.obledor.customkeykeyboard.util.Constants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class KeyboardProximity {
    private static final String TAG = KeyboardProximity.class.getSimpleName();
    /**
     * Grid dimensions read by callers when they build proximity info.
     */
    public final int GRID_WIDTH = 32;
    public final int GRID_HEIGHT = 16;

    private final int mKeyboardWidth, mKeyboardHeight;
    private final int mMostCommonKeyWidth, mMostCommonKeyHeight;
    private final List<KKey> mKeyList;
    private final Map<Integer, Integer> mKeyCodeHashMap;

    public KeyboardProximity(final Context context, final int keyboardId, final String locale) {

        final LatinKeyboard keyboard;
        final List<Keyboard.Key> keys;

        keyboard = new LatinKeyboard(context, keyboardId, false, false, false);
        keys = keyboard.getKeys();

        mKeyboardWidth   = keyboard.getMinWidth();
        mKeyboardHeight  = keyboard.getHeight();

        mMostCommonKeyWidth  = getMostCommonKeyWidth(keys, locale);
        // Key height always comes from the 11th key, so the layout needs at least 11 keys or this
        // get throws.
        mMostCommonKeyHeight = keys.get(10).height;

        mKeyList = generateKeyList(keys, keyboard.getVerticalGap());
        mKeyCodeHashMap = generateKeyCodeHashMap(mKeyList);
    }

    public int getKeyboardWidth()         { return mKeyboardWidth; }
    public int getKeyboardHeight()        { return mKeyboardHeight; }
    public int getMostCommonKeyWidth()    { return mMostCommonKeyWidth; }
    public int getMostCommonKeyHeight()   { return mMostCommonKeyHeight; }
    public List<KKey> getKeyList()        { return mKeyList; }

    private int getMostCommonKeyWidth(final List<Keyboard.Key> keys, final String locale) {
        int keyboardStyle = KeyMaster.getKeyboardLayout(locale);

        // these layouts take the width of the 11th key instead of the first
        switch (keyboardStyle) {
            case Constants.KB_LAYOUT_QWERTY_DANISH:
            case Constants.KB_LAYOUT_QWERTY_SWEDISH:
            case Constants.KB_LAYOUT_QWERTZ_GERMAN:
            case Constants.KB_LAYOUT_NUYKEH:
            case Constants.KB_LAYOUT_RBEPT:
            case Constants.KB_LAYOUT_RWEPT: {
                return keys.get(10).width;
            }
        }

        // All other layouts use the first key's width.
        return keys.get(0).width;
    }

    private List<KKey> generateKeyList(final List<Keyboard.Key> keyboardKeys, int verticalGap) {
        List<KKey> keys = new ArrayList<>();

        for(Keyboard.Key key : keyboardKeys) {
            // Only each key's first code is kept, so other codes on the same key get no map entry,
            // and every key shares the keyboard's vertical gap.
            keys.add(new KKey(key.codes[0], key.x, key.y, key.width, key.height, key.gap, verticalGap));
        }

        return keys;
    }

    private Map<Integer, Integer> generateKeyCodeHashMap(final List<KKey> keys) {
        final Map<Integer, Integer> keyCodeMap = new HashMap<>();

        for (int keyIndex = 0; keyIndex < keys.size(); keyIndex++) {
            int code = keys.get(keyIndex).getCode();
            int uppercaseCode = Character.toUpperCase(code);

            // The uppercase entry lets a capital letter find its lowercase key; for example, "a"
            // at index 5 maps both "a" and "A" to 5. When two keys share a code or an uppercase
            // form, the later index replaces the earlier one.
            keyCodeMap.put(code, keyIndex);
            keyCodeMap.put(uppercaseCode, keyIndex);
        }

        return keyCodeMap;
    }

    public Event createEvent(final int code, final int keyCode) {
        int x = -1, y = -1;

        // A code with no mapped key leaves the coordinates at (-1, -1), and the size check bounds
        // the index before it is used.
        if(mKeyCodeHashMap.get(keyCode) != null && mKeyCodeHashMap.get(keyCode) < mKeyList.size()) {
            x = mKeyList.get(mKeyCodeHashMap.get(keyCode)).getCenterX();
            y = mKeyList.get(mKeyCodeHashMap.get(keyCode)).getCenterY();
        }

        return Event.createSoftwareKeypressEvent(code, keyCode, x, y, false);
    }
}
