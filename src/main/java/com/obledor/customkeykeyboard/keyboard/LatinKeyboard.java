/*
 * Builds a letter keyboard from a locale-chosen layout resource and adjusts its rows and keys
 * through the modifyRow and modifyKey overrides. Row gaps and heights follow the number-row
 * setting and a size preference, key icons are tinted with theme colours, and some letters or the
 * comma are swapped by layout and input type. The constructor assigns every flag those hooks read
 * before it calls init. modifyKey also captures the shift and enter keys, which switchCapsLockIcon
 * and switchEnterKeyIcon later repaint; each method returns at once while its key is still null.
 */
package com.obledor.customkeykeyboard.keyboard;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.view.inputmethod.EditorInfo;

import androidx.core.content.ContextCompat;

import com.obledor.customkeykeyboard.LanguageManager;
import com.obledor.customkeykeyboard.R;
import com.obledor.customkeykeyboard.manager.ContextHolder;
import com.obledor.customkeykeyboard.manager.KeyMaster;
import com.obledor.customkeykeyboard.manager.ThemeManager;
import com.obledor.customkeykeyboard.util.Constants;
import com.obledor.customkeykeyboard.util.DisplayUtil;

import java.util.List;

public class LatinKeyboard extends Keyboard {

    private static final String TAG = "LatinKeyboard";

    /**
     * Layout code derived from the keyboard's locale string; modifyKey compares it against the
     * Constants layout values to decide which letters to swap.
     */
    private final int mKeyboardLayout;
    private final boolean mIsPortraitOrientation;
    private final boolean mShowNumberRow;
    /**
     * True for password fields even when the user setting hides the number row; hasNumberRow
     * returns it.
     */
    private final boolean mHasNumberRow;
    private final boolean mIsEmailInput;
    private final boolean mIsPasswordField;
    private final boolean mIsBrowserUri;

    /**
     * Assigned in modifyKey when a key with the matching code appears, so both stay null if the
     * layout has no such key.
     */
    private Key mEnterKey;
    private Key mShiftKey;
    /**
     * Last action drawn on the enter key; starting at NONE means a first call that resolves to
     * NONE returns early and leaves the layout's own icon in place.
     */
    private int mEnterKeyAction = EditorInfo.IME_ACTION_NONE;

    public LatinKeyboard(Context context, int keyboardId, boolean isBrowserUri, boolean isEmailInput, boolean isPasswordField) {
        super();

        // Raw list of customized bottom-row keys, or null when the bottom row is not customized;
        // handed to init with the layout resource.
        List customizedKeys = KeyMaster.isBottomRowCustomized(keyboardId)
                ? KeyMaster.getFrontKeysOrDefault(keyboardId)
                : null;

        mIsBrowserUri = isBrowserUri;
        mIsEmailInput = isEmailInput;
        mIsPasswordField = isPasswordField;
        mIsPortraitOrientation = DisplayUtil.isPortraitOrientation();

        mShowNumberRow = KeyMaster.getShowNumberRow();
        mHasNumberRow = isPasswordField || mShowNumberRow;

        final String localeString = KeyMaster.getLocaleString(keyboardId);
        mKeyboardLayout = KeyMaster.getKeyboardLayout(localeString);

        init(context, LanguageManager.getMainKeyboardResFromLocale(keyboardId), customizedKeys);
    }

    @Override
    protected void modifyRow(Row row, Resources res) {

        // Gap adjustments apply only when no number row is shown, that is when the setting is off
        // and the field is not a password field.
        if (!mShowNumberRow && !mIsPasswordField) {
            if (row.rowNumber == -1) { // A row number of -1 marks the top row
                row.verticalGap = (int) res.getDimension(R.dimen.top_row_vertical_gap_4_rows);
            } else if (row.rowNumber == 0) {
                row.mode = 12;
            } else if (row.rowNumber != Constants.BOTTOM_ROW_NUMBER && row.rowNumber != -99) {
                row.verticalGap = (int) res.getDimension(R.dimen.row_vertical_gap_4_rows);
            }
        }

        final int kbdSizeValue = KeyMaster.getKbdSizeValue(mIsPortraitOrientation);

        // Only rows numbered 0 or higher grow, so the top row (-1) and row -99 keep their height;
        // for example a default height of 50 plus a size value of 6 gives 56.
        if (row.rowNumber >= 0) {
            row.defaultHeight += kbdSizeValue;
        }
    }

    @Override
    protected void modifyKey(Key key) {

        // Tints icons by the key's first code; only shift and enter are also remembered, and keys
        // with unlisted codes keep their icon untinted.
        switch (key.codes[0]) {
            case Constants.LANGUAGE_SWITCH_KEYCODE:
                key.icon.setColorFilter(ThemeManager.get().getFrontKeyTextColor(), PorterDuff.Mode.SRC_ATOP);
                break;
            case Constants.DELETE_KEYCODE:
                key.icon.setColorFilter(ThemeManager.get().getFrontKeyTextColor(Constants.DELETE_KEYCODE), PorterDuff.Mode.SRC_ATOP);
                break;
            case Constants.EMOJI_KEYCODE:
            case Constants.MIC_KEYCODE:
                key.icon.setColorFilter(ThemeManager.get().getFrontKeyTextColor(), PorterDuff.Mode.SRC_ATOP);
                break;
            case Constants.MODE_CHANGE_KEYCODE:
                key.icon.setColorFilter(ThemeManager.get().getFrontKeyTextColor(Constants.MODE_CHANGE_KEYCODE), PorterDuff.Mode.SRC_ATOP);
                break;
            case Constants.SHIFT_KEYCODE:
                mShiftKey = key;
                key.icon.setColorFilter(ThemeManager.get().getFrontKeyTextColor(Constants.SHIFT_KEYCODE), PorterDuff.Mode.SRC_ATOP);
                break;
            case Constants.TAB_KEYCODE:
                key.icon.setColorFilter(ThemeManager.get().getFrontKeyTextColor(), PorterDuff.Mode.SRC_ATOP);
                break;
            case Constants.ENTER_KEYCODE:
                mEnterKey = key;
                key.icon.setColorFilter(ThemeManager.get().getFrontKeyTextColor(Constants.ENTER_KEYCODE), PorterDuff.Mode.SRC_ATOP);
                break;
            case Constants.FORWARD_DELETE:
            case Constants.CURSOR_MOVE_RIGHT:
            case Constants.CURSOR_MOVE_LEFT:
                key.icon.setColorFilter(ThemeManager.get().getFrontKeyTextColor(), PorterDuff.Mode.SRC_ATOP);
                break;
        }

        // Change some of the default keys
        if (mKeyboardLayout == Constants.KB_LAYOUT_QWERTZ) {
            if (key.codes[0] == 'y') {
                key.codes = new int[]{'z'};
                key.label = "z";
            } else if (key.codes[0] == 'z') {
                key.codes = new int[]{'y'};
                key.label = "y";
            }
        } else if (mKeyboardLayout == Constants.KB_LAYOUT_QWERTY_APOS) {
            // A key whose code is 241 becomes an apostrophe key.
            if (key.codes[0] == 241) {
                key.codes = new int[]{'\''};
                key.label = "'";
            }
        } else if (mKeyboardLayout == Constants.KB_LAYOUT_QWERTY_SWEDISH) {
            if (key.codes[0] == 230) {
                key.codes = new int[]{'ö'};
                key.label = "ö";
            } else if (key.codes[0] == 248) {
                key.codes = new int[]{'ä'};
                key.label = "ä";
            }
        }

        // Browser URI input is checked first, so when both flags are set the comma becomes a slash
        // rather than an at sign.
        if (mIsBrowserUri) {
            if (key.codes[0] == ',') {
                key.codes = new int[]{'/'};
                key.label = "/";
            }
        } else if (mIsEmailInput) {
            if (key.codes[0] == ',') {
                key.codes = new int[]{'@'};
                key.label = "@";
            }
        }
    }

    public void switchEnterKeyIcon(int imeOptions, LatinKeyboardView view) {
        if (mEnterKey == null) {
            return;
        }

        int action;

        // The no-enter-action flag overrides whatever action bits are set.
        if ((imeOptions & EditorInfo.IME_FLAG_NO_ENTER_ACTION) != 0) {
            action = EditorInfo.IME_ACTION_NONE;
        } else {
            // Masking keeps only the action bits; for example SEARCH combined with other flags
            // yields SEARCH, while unlisted actions such as PREVIOUS fall to NONE.
            action = (imeOptions & EditorInfo.IME_MASK_ACTION);
            action = switch (action) {
                case EditorInfo.IME_ACTION_GO, EditorInfo.IME_ACTION_SEARCH, EditorInfo.IME_ACTION_SEND,
                     EditorInfo.IME_ACTION_NEXT, EditorInfo.IME_ACTION_DONE -> action;
                default -> EditorInfo.IME_ACTION_NONE;
            };
        }

        // Skipping an unchanged action avoids reloading the drawable and redrawing the whole
        // keyboard.
        if (action == mEnterKeyAction) {
            return;
        }
        mEnterKeyAction = action;

        switch (action) {
            case EditorInfo.IME_ACTION_GO:
                mEnterKey.icon = ContextCompat.getDrawable(ContextHolder.get(), R.drawable.svg_ic_chevron_right_circle);
                break;
            case EditorInfo.IME_ACTION_SEARCH:
                mEnterKey.icon = ContextCompat.getDrawable(ContextHolder.get(), R.drawable.svg_ic_search);
                break;
            case EditorInfo.IME_ACTION_SEND:
                mEnterKey.icon = ContextCompat.getDrawable(ContextHolder.get(), R.drawable.svg_ic_send_circle);
                break;
            case EditorInfo.IME_ACTION_NEXT:
                // NEXT shares the chevron icon used for GO.
                mEnterKey.icon = ContextCompat.getDrawable(ContextHolder.get(), R.drawable.svg_ic_chevron_right_circle);
                break;
            case EditorInfo.IME_ACTION_DONE:
                mEnterKey.icon = ContextCompat.getDrawable(ContextHolder.get(), R.drawable.svg_ic_check_circle);
                break;
            default:
                mEnterKey.icon = ContextCompat.getDrawable(ContextHolder.get(), R.drawable.svg_ic_keyboard_return);
                break;
        }

        // Show only the new icon on the enter key
        mEnterKey.iconPreview = null;
        mEnterKey.label = null;

        // The freshly loaded drawable carries no tint, so the theme colour is applied again.
        mEnterKey.icon.setColorFilter(ThemeManager.get().getFrontKeyTextColor(Constants.ENTER_KEYCODE), PorterDuff.Mode.SRC_ATOP);
        // Redraws every key so the new enter icon becomes visible.
        view.invalidateAllKeys();
    }

    /**
     * Swaps the shift icon for the given caps state but does not invalidate the view.
     */
    public void switchCapsLockIcon(LatinKeyboardView.CapsState capsState) {
        if (mShiftKey == null) return;

        switch (capsState) {
            case CAPS_OFF:
                mShiftKey.icon = ContextCompat.getDrawable(ContextHolder.get(), R.drawable.svg_apple_keyboard_shift);
                break;
            case CAPS_ON:
                mShiftKey.icon = ContextCompat.getDrawable(ContextHolder.get(), R.drawable.svg_apple_keyboard_shift_solid);
                break;
            case CAPS_LOCK:
                mShiftKey.icon = ContextCompat.getDrawable(ContextHolder.get(), R.drawable.svg_apple_keyboard_caps_solid);
                break;
        }

        // ContextCompat.getDrawable may return null, so tinting is guarded.
        if (mShiftKey.icon != null) {
            mShiftKey.icon.setColorFilter(ThemeManager.get().getFrontKeyTextColor(Constants.SHIFT_KEYCODE), PorterDuff.Mode.SRC_ATOP);
        }
    }

    public boolean hasNumberRow() {
        return mHasNumberRow;
    }
}
