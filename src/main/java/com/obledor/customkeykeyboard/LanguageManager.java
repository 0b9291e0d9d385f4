package com.obledor.customkeykeyboard;

import android.content.Context;

import com.obledor.customkeykeyboard.keyboard.MiKey;
import com.obledor.customkeykeyboard.manager.KeyMaster;
import com.obledor.customkeykeyboard.util.Constants;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds the main keyboard layout and the back keys of the language in a locale slot (1 or 2).
 */
public class LanguageManager {

    /**
     * Main keyboard XML by keyboard layout number (KeyMaster.getKeyboardLayout). Layouts 2, 7 and
     * 8 share the file of 0, 6 and 1; LatinKeyboard.modifyKey changes their few keys.
     */
    private static final int[] MAIN_KEYBOARDS = {
            R.xml.main_kb_qwerty, R.xml.main_kb_qwerty_tilde, R.xml.main_kb_qwerty,
            R.xml.main_kb_azerty, R.xml.main_kb_dvorak, R.xml.main_kb_colemak,
            R.xml.main_kb_qwerty_danish, R.xml.main_kb_qwerty_danish, R.xml.main_kb_qwerty_tilde,
            R.xml.main_kb_qwertz_german, R.xml.main_kb_alphabetic, R.xml.main_kb_nuykeh,
            R.xml.main_kb_nuykeh_compact, R.xml.main_kb_rbept, R.xml.main_kb_rbept_compact,
            R.xml.main_kb_rwept};

    /**
     * Back key asset by keyboard layout number; each lines up with the keys of the layout above.
     */
    private static final String[] BACK_KEY_FILES = {
            "back_keys_qwerty.json", "back_keys_qwerty_tilde.json", "back_keys_qwerty.json",
            "back_keys_azerty.json", "back_keys_dvorak.json", "back_keys_colemak.json",
            "back_keys_qwerty_danish.json", "back_keys_qwerty_danish.json", "back_keys_qwerty_tilde.json",
            "back_keys_qwertz_german.json", "back_keys_alphabetic.json", "back_keys_nuykeh.json",
            "back_keys_nuykeh_compact.json", "back_keys_rbept.json", "back_keys_rbept_compact.json",
            "back_keys_rwept.json"};

    private LanguageManager() {
    }

    /**
     * Layout numbers run from 0 to 15; any other number throws ArrayIndexOutOfBoundsException.
     */
    public static int getMainKeyboardResFromLocale(int localeIndex) {
        return MAIN_KEYBOARDS[KeyMaster.getKeyboardLayout(KeyMaster.getLocaleString(localeIndex))];
    }

    /**
     * One group of back keys per front key, row by row from the number row; the bottom row has one
     * group per bottom row key, and the user's own back keys replace the prime keys. Empty when the
     * asset cannot be read.
     */
    public static ArrayList<ArrayList<MiKey>> getBackKeysFromLocale(Context context, int localeIndex) {
        final String locale = KeyMaster.getLocaleString(localeIndex);
        // BACK_KEY_FILES must keep the same length and order as MAIN_KEYBOARDS, or a layout gets
        // back keys that do not match its front keys.
        final String fileName = BACK_KEY_FILES[KeyMaster.getKeyboardLayout(locale)];
        ArrayList<ArrayList<MiKey>> backKeys = BackKeyJsonParser.parseJson(context, fileName, getCurrency(locale));
        if (backKeys == null) {
            return new ArrayList<>();
        }

        // The bottom row may have been given more or fewer keys than the file has groups; an
        // added key has an empty back key.
        final int bottomRowSize = KeyMaster.getBottomRowNumber(localeIndex);
        // Bottom-row groups are the trailing run whose first key lies in row 4; every group must
        // hold at least one key.
        int bottomRowStart = backKeys.size();
        while (bottomRowStart > 0 && backKeys.get(bottomRowStart - 1).get(0).getRow() == 4) {
            bottomRowStart--;
        }
        // Extra groups are dropped from the end, so the rightmost bottom keys go first: 6 groups
        // in the file and a bottom row of 5 drops the sixth.
        while (backKeys.size() - bottomRowStart > bottomRowSize) {
            backKeys.remove(backKeys.size() - 1);
        }
        // Starts after the groups already there: with 5 present and a bottom row of 7, columns 5
        // and 6 get a void key of priority 0.
        for (int col = backKeys.size() - bottomRowStart; col < bottomRowSize; col++) {
            final ArrayList<MiKey> group = new ArrayList<>();
            group.add(new MiKey("", new int[]{Constants.VOID_KEYCODE}, 0, Constants.BOTTOM_ROW_NUMBER, col, false));
            backKeys.add(group);
        }

        final String customFileName = KeyMaster.getCustomBackKeyFileNameByLocale(localeIndex);
        // Only the prime key of each group can be overridden, matched by its row and column; a key
        // code wins over a code string, and when both are empty the key from the file stays.
        for (ArrayList<MiKey> group : backKeys) {
            final MiKey primeKey = getPrimeKey(group);
            final KeyMaster.KeyVal keyVal = KeyMaster.getKey(customFileName, primeKey.getRow(), primeKey.getCol());
            if (keyVal.keyCode != Constants.EMPTY_KEYCODE) {
                primeKey.setCodes(new int[]{keyVal.keyCode});
                primeKey.setLabel(keyVal.keyLabel);
            } else if (!keyVal.keyCodeStr.isEmpty()) {
                primeKey.setCodes(keyVal.keyCodeStr);
                primeKey.setLabel(keyVal.keyLabel);
            }
        }
        return backKeys;
    }

    /**
     * The key of the group with the highest priority, the first one on a tie.
     */
    public static MiKey getPrimeKey(List<MiKey> keys) {
        // An empty group throws here.
        MiKey primeKey = keys.get(0);
        for (MiKey key : keys) {
            if (key.getPriority() > primeKey.getPriority()) {
                primeKey = key;
            }
        }
        return primeKey;
    }

    /**
     * The language code in upper case, for example "EN" for en_US.
     */
    public static String getLanguageIconName(int localeIndex) {
        return KeyMaster.getLocale(KeyMaster.getLocaleString(localeIndex)).getLanguage().toUpperCase();
    }

    /**
     * The currency symbol of the locale, for the back keys and the number page; empty keeps the
     * symbol of the back key file or of the page's layout.
     */
    static String getCurrency(String locale) {
        // Matched on the whole locale string, so an unlisted one such as en_AU gets the euro; a
        // null locale throws.
        switch (locale) {
            case "en_GB":
                return "£";
            case "en_US":
            case "fr_CA":
            case "es_MX":
            case "pt_BR":
                return "";
            case "ru_RU":
                return "₽";
            default:
                return "€";
        }
    }
}
