package com.obledor.customkeykeyboard.keyboard;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.util.TypedValue;
import android.util.Xml;

import com.obledor.customkeykeyboard.R;
import com.obledor.customkeykeyboard.manager.KeyMaster;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A keyboard built from a keyboard XML resource: &lt;Keyboard&gt; holds &lt;Row&gt; elements, each
 * holding &lt;Key&gt; elements, with the attributes of the Keyboard styleables. Sizes are pixels or
 * fractions of the display width ("10%p").
 */
public class Keyboard {

    private static final String TAG = "Keyboard";
    private static final String TAG_KEYBOARD = "Keyboard";
    private static final String TAG_ROW = "Row";
    private static final String TAG_KEY = "Key";

    private int mDefaultWidth;
    private int mDefaultHeight;
    private int mDefaultHorizontalGap;
    private int mDefaultVerticalGap;
    private int mDisplayWidth;
    private int mDisplayHeight;
    private int mTotalWidth;
    private int mTotalHeight;
    private final List<Key> mKeys = new ArrayList<>();

    /**
     * Builds nothing; a subclass sets its own fields first and then calls init().
     */
    public Keyboard() {
    }

    public Keyboard(Context context, int xmlLayoutResId) {
        init(context, xmlLayoutResId, null);
    }

    /**
     * Reads the keyboard XML, calling modifyRow for each row and modifyKey for each key. When
     * customizedBottomRow is not null, the keys of row 4 are made from it instead of the XML.
     */
    protected void init(Context context, int xmlLayoutResId, List<KeyMaster.KeyVal> customizedBottomRow) {
        final Resources res = context.getResources();
        mDisplayWidth = res.getDisplayMetrics().widthPixels;
        mDisplayHeight = res.getDisplayMetrics().heightPixels;
        // Defaults until the <Keyboard> attributes are read: ten square keys across, e.g. 108 by
        // 108 px on a 1080 px display.
        mDefaultWidth = mDisplayWidth / 10;
        mDefaultHeight = mDefaultWidth;

        final XmlResourceParser parser = res.getXml(xmlLayoutResId);
        Row row = null;
        // While false, every <Key> of the current row is skipped.
        boolean keysFromXml = true;
        int x = 0;
        int y = 0;
        try {
            int event;
            while ((event = parser.next()) != XmlPullParser.END_DOCUMENT) {
                if (event == XmlPullParser.START_TAG) {
                    final String tag = parser.getName();
                    if (TAG_KEYBOARD.equals(tag)) {
                        parseKeyboardAttributes(res, parser);
                    } else if (TAG_ROW.equals(tag)) {
                        // Row reads the keyboard defaults, so they must be parsed before the first
                        // <Row>.
                        row = new Row(res, this, parser);
                        modifyRow(row, res);
                        // x restarts with each row; y moves only at the row's end tag.
                        x = 0;
                        // No keyboard mode is ever chosen, so a row with a mode (12: the hidden
                        // number row) is left out and takes no space.
                        if (row.mode != 0) {
                            // With row null, the row's keys and its end tag are skipped, so y does
                            // not move.
                            row = null;
                        } else {
                            // Set again for each row, so only row 4 takes the custom keys.
                            keysFromXml = !(row.rowNumber == 4 && customizedBottomRow != null);
                            if (!keysFromXml) {
                                // The custom keys start at x 0 and share the row's y.
                                addBottomRowKeys(context, row, y, customizedBottomRow);
                            }
                        }
                    } else if (TAG_KEY.equals(tag) && row != null && keysFromXml) {
                        final Key key = createKeyFromXml(res, row, x, y, parser);
                        modifyKey(key);
                        mKeys.add(key);
                        // The width is read after createKeyFromXml, which a subclass may change.
                        x += key.gap + key.width;
                        mTotalWidth = Math.max(mTotalWidth, x);
                    }
                } else if (event == XmlPullParser.END_TAG && TAG_ROW.equals(parser.getName()) && row != null) {
                    // Only kept rows advance y, by their height plus the gap below.
                    y += row.defaultHeight + row.verticalGap;
                    row = null;
                }
            }
        } catch (XmlPullParserException | IOException e) {
            // A parse error keeps the keys read so far, with sizes up to that point.
            Log.e(TAG, "Fail to parse keyboard " + xmlLayoutResId, e);
        } finally {
            parser.close();
        }
        // Includes the gap below the last row.
        mTotalHeight = y;
    }

    private void parseKeyboardAttributes(Resources res, XmlResourceParser parser) {
        final TypedArray a = res.obtainAttributes(Xml.asAttributeSet(parser), R.styleable.Keyboard);
        // The display-based defaults above are kept when an attribute is absent.
        mDefaultWidth = getDimensionOrFraction(a, R.styleable.Keyboard_keyWidth, mDisplayWidth, mDefaultWidth);
        mDefaultHeight = getDimensionOrFraction(a, R.styleable.Keyboard_keyHeight, mDisplayHeight, mDefaultHeight);
        // Gaps default to 0 when absent.
        mDefaultHorizontalGap = getDimensionOrFraction(a, R.styleable.Keyboard_horizontalGap, mDisplayWidth, 0);
        mDefaultVerticalGap = getDimensionOrFraction(a, R.styleable.Keyboard_verticalGap, mDisplayHeight, 0);
        a.recycle();
    }

    /**
     * One key per front key of the user's bottom row, keySize percent of the display wide, with
     * the icon of getBottomRowIcon, or else its character as its label.
     */
    private void addBottomRowKeys(Context context, Row row, int y, List<KeyMaster.KeyVal> keyVals) {
        int x = 0;
        for (KeyMaster.KeyVal keyVal : keyVals) {
            final Key key = new Key(row);
            key.x = x;
            key.y = y;
            // keySize 15 on a 1080 px display gives 162 px; the division truncates.
            key.width = keyVal.keySize * mDisplayWidth / 100;
            key.codes = new int[]{keyVal.keyCode};
            // -5, shown with the backspace icon, is the only bottom row key that repeats.
            key.repeatable = keyVal.keyCode == -5;
            final int iconResId = getBottomRowIcon(keyVal.keyCode, keyVal.keySize);
            if (iconResId != 0) {
                key.icon = context.getDrawable(iconResId);
            } else {
                // The label is the code cast to a single char.
                key.label = String.valueOf((char) keyVal.keyCode);
            }
            modifyKey(key);
            mKeys.add(key);
            // Bottom row keys have no gap between them; height comes from the row.
            x += key.width;
        }
        mTotalWidth = Math.max(mTotalWidth, x);
    }

    /**
     * The icon of a bottom row key, as the keyboard and the custom key settings show it; 0 for a
     * key that shows its character.
     */
    public static int getBottomRowIcon(int keyCode, int keySize) {
        switch (keyCode) {
            case -105:
                return R.drawable.svg_ic_globe;
            case -5:
                return R.drawable.svg_ic_backspace;
            case -102:
                return R.drawable.svg_ic_smily_face;
            case -101:
                return R.drawable.svg_ic_mic;
            case -2:
                // Only -2 changes its icon by width: the dialpad at exactly 10%, the "?123" image
                // at any other size.
                return keySize == 10 ? R.drawable.svg_ic_dialpad : R.drawable.svg_q123;
            case -1:
                return R.drawable.svg_apple_keyboard_shift;
            case -109:
                return R.drawable.svg_ic_forward;
            case -108:
                return R.drawable.svg_ic_arrow_right;
            case -107:
                return R.drawable.svg_ic_arrow_left;
            case 10:
                return R.drawable.svg_ic_keyboard_return;
            case 9:
                return R.drawable.svg_ic_keyboard_tab;
            default:
                return 0;
        }
    }

    /**
     * Called for each row once its attributes are read, before its keys; a subclass may change
     * its gap and height, or give it a mode to leave it out.
     */
    protected void modifyRow(Row row, Resources res) {
    }

    /**
     * Called for each key once its codes, label and icon are loaded.
     */
    protected void modifyKey(Key key) {
    }

    protected Key createKeyFromXml(Resources res, Row parent, int x, int y, XmlResourceParser parser) {
        return new Key(res, parent, x, y, parser);
    }

    /**
     * The keys in layout order, row by row.
     */
    public List<Key> getKeys() {
        return mKeys;
    }

    /**
     * The width of the widest row.
     */
    public int getMinWidth() {
        return mTotalWidth;
    }

    public int getHeight() {
        return mTotalHeight;
    }

    public int getVerticalGap() {
        return mDefaultVerticalGap;
    }

    /**
     * Indices into getKeys() of the keys no further than one key width from the point; the caller
     * checks which of them holds it.
     */
    public int[] getNearestKeys(int x, int y) {
        // Sized for every key, then trimmed to the count found.
        final int[] indices = new int[mKeys.size()];
        int count = 0;
        for (int i = 0; i < mKeys.size(); i++) {
            final Key key = mKeys.get(i);
            // Distance from the point to the key's rectangle along each axis; 0 when the point is
            // within it.
            final int dx = Math.max(0, Math.max(key.x - x, x - (key.x + key.width)));
            final int dy = Math.max(0, Math.max(key.y - y, y - (key.y + key.height)));
            // Compared squared to avoid a square root; mDefaultWidth is the keyboard's default key
            // width.
            if (dx * dx + dy * dy <= mDefaultWidth * mDefaultWidth) {
                indices[count++] = i;
            }
        }
        return Arrays.copyOf(indices, count);
    }

    /**
     * Reads a size given in pixels or as a fraction of base; defValue when it is absent.
     */
    private static int getDimensionOrFraction(TypedArray a, int index, int base, int defValue) {
        final TypedValue value = a.peekValue(index);
        if (value == null) {
            return defValue;
        }
        if (value.type == TypedValue.TYPE_FRACTION) {
            // base serves as both base and parent base, so "10%" and "10%p" give the same; 10% of
            // 1080 is 108.
            return Math.round(a.getFraction(index, base, base, defValue));
        }
        // A dimension with units, converted to whole pixels.
        return a.getDimensionPixelOffset(index, defValue);
    }

    /**
     * A row of keys with the sizes its keys default to. rowNumber: -1 top row, 0 number row, 1 to
     * 3 letter rows, 4 bottom row, -99 when not given.
     */
    public static class Row {
        int defaultWidth;
        int defaultHeight;
        int defaultHorizontalGap;
        /** The gap below the row. */
        int verticalGap;
        int rowNumber;
        /** 0; a subclass gives a row another mode to leave it out. */
        int mode;

        private final Keyboard parent;

        public Row(Resources res, Keyboard parent, XmlResourceParser parser) {
            this.parent = parent;
            TypedArray a = res.obtainAttributes(Xml.asAttributeSet(parser), R.styleable.Keyboard);
            // Each size falls back to the keyboard's default when the row gives none.
            defaultWidth = getDimensionOrFraction(a, R.styleable.Keyboard_keyWidth, parent.mDisplayWidth, parent.mDefaultWidth);
            defaultHeight = getDimensionOrFraction(a, R.styleable.Keyboard_keyHeight, parent.mDisplayHeight, parent.mDefaultHeight);
            defaultHorizontalGap = getDimensionOrFraction(a, R.styleable.Keyboard_horizontalGap, parent.mDisplayWidth, parent.mDefaultHorizontalGap);
            verticalGap = getDimensionOrFraction(a, R.styleable.Keyboard_verticalGap, parent.mDisplayHeight, parent.mDefaultVerticalGap);
            a.recycle();
            a = res.obtainAttributes(Xml.asAttributeSet(parser), R.styleable.Keyboard_Row);
            // -99 when the attribute is absent.
            rowNumber = a.getInt(R.styleable.Keyboard_Row_rowNumber, -99);
            a.recycle();
        }
    }

    /**
     * A key: the codes it sends (the first is its main code), its label or icon, and its place.
     * x already includes the gap before the key.
     */
    public static class Key {
        public int[] codes;
        public CharSequence label;
        public Drawable icon;
        public Drawable iconPreview;
        public int x;
        public int y;
        public int width;
        public int height;
        public int gap;
        /** Sent again and again while held, as the delete key is. */
        boolean repeatable;

        /**
         * For keys built in code; the caller sets x, y and codes.
         */
        Key(Row parent) {
            width = parent.defaultWidth;
            height = parent.defaultHeight;
            gap = parent.defaultHorizontalGap;
        }

        /**
         * Reads the key's attributes; without codes, the key sends its label's first character.
         */
        public Key(Resources res, Row parent, int x, int y, XmlResourceParser parser) {
            this(parent);
            TypedArray a = res.obtainAttributes(Xml.asAttributeSet(parser), R.styleable.Keyboard);
            // Key attributes override the row's defaults.
            width = getDimensionOrFraction(a, R.styleable.Keyboard_keyWidth, parent.parent.mDisplayWidth, width);
            height = getDimensionOrFraction(a, R.styleable.Keyboard_keyHeight, parent.parent.mDisplayHeight, height);
            gap = getDimensionOrFraction(a, R.styleable.Keyboard_horizontalGap, parent.parent.mDisplayWidth, gap);
            a.recycle();
            // x given is the previous key's right edge, so the key starts after its gap.
            this.x = x + gap;
            this.y = y;

            a = res.obtainAttributes(Xml.asAttributeSet(parser), R.styleable.Keyboard_Key);
            // A plain String, since labels are looked up as map keys.
            label = a.getString(R.styleable.Keyboard_Key_keyLabel);
            icon = a.getDrawable(R.styleable.Keyboard_Key_keyIcon);
            repeatable = a.getBoolean(R.styleable.Keyboard_Key_isRepeatable, false);
            final String codesString = a.getString(R.styleable.Keyboard_Key_codes);
            a.recycle();

            if (codesString != null) {
                // A list such as "-5,8"; a part that is not a number throws NumberFormatException,
                // which init does not catch.
                final String[] parts = codesString.split(",");
                codes = new int[parts.length];
                for (int i = 0; i < parts.length; i++) {
                    codes[i] = Integer.parseInt(parts[i].trim());
                }
            } else if (label != null && label.length() > 0) {
                // The label's first code point.
                codes = new int[]{Character.codePointAt(label, 0)};
            } else {
                // A key with neither codes nor label sends 0.
                codes = new int[]{0};
            }
        }

        public boolean isInside(int x, int y) {
            // Right and bottom edges belong to the next key, so adjacent keys never both hold a
            // point.
            return x >= this.x && x < this.x + width && y >= this.y && y < this.y + height;
        }
    }
}
