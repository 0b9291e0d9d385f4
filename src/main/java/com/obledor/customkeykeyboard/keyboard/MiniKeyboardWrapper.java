/*
 * Builds a mini Keyboard from a stub XML layout, replacing each stub key's codes and label with
 * those of the MiKey stored under that key's label, and giving every key the same width. Keys are
 * made as MiniKey, whose hit test is shifted for code -3. build must be called for each layout;
 * the key map and width are fixed at construction.
 */
package com.obledor.customkeykeyboard.keyboard;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;

import java.util.Map;

/*
 * build MiniKeyboard
 */
public final class MiniKeyboardWrapper {
    /**
     * Holds the most recently built keyboard.
     */
    private MiniKeyboard miniKeyboard;
    private Map<CharSequence, MiKey> keyMap;
    private int buttonWidth;

    public MiniKeyboardWrapper(Map<CharSequence, MiKey> keyMap, int buttonWidth) {
        this.keyMap = keyMap;
        this.buttonWidth = buttonWidth;
    }

    public MiniKeyboard build(Context context, int xmlLayoutResId) {
        miniKeyboard = new MiniKeyboard(context, xmlLayoutResId);

        return miniKeyboard;
    }

    final class MiniKeyboard extends Keyboard {

        public MiniKeyboard(Context context, int xmlLayoutResId) {
            super(context, xmlLayoutResId);
        }

        @Override
        protected Key createKeyFromXml(Resources res, Row parent, int x, int y, XmlResourceParser parser) {
            MiniKeyboardWrapper.MiniKey key = new MiniKey(res, parent, x, y, parser);
            // Every key takes the wrapper's width in place of the width parsed from XML.
            key.width = MiniKeyboardWrapper.this.buttonWidth;
            MiKey miKey = MiniKeyboardWrapper.this.keyMap.get(key.label);
            // A stub key whose label has no map entry keeps the codes and label from XML.
            if (miKey != null) {
                key.codes = miKey.getCodes();
                key.label = miKey.getLabel();
            }
            return key;
        }
    }

    private final class MiniKey extends Keyboard.Key {
        public MiniKey(Resources res, Keyboard.Row parent, int x, int y, XmlResourceParser parser) {
            super(res, parent, x, y, parser);
        }

        @Override
        public boolean isInside(int x, int y) {
            // For code -3 the point is tested 10 px higher, which moves the key's hit area 10 px
            // down; codes must be non-empty.
            if (this.codes[0] == -3) {
                return super.isInside(x, y - 10);
            }
            return super.isInside(x, y);
        }
    }
}
