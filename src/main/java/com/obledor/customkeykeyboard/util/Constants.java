/*
 * Collects the keyboard's shared constant values. These include preference file names for each
 * language's front and back custom keys, internal key codes, layout ids, bottom-row defaults,
 * locale strings and dictionary export strings. The class holds no state and cannot be
 * instantiated.
 */
package com.obledor.customkeykeyboard.util;

public class Constants {

    /** The preference file for the shared preference */
    public static final String COMMON_PREF_FILE = "CommonPrefFile";

    /**
     * Each language has a pair of preference files, one for front keys and one for back keys. A
     * renamed string points to a different preference file, so values saved under the old name
     * would no longer be read.
     */
    public static final String CUSTOM_FR_FRONT_KEY_PREF_FILE = "CustomFrenchFrontKeyFile";
    public static final String CUSTOM_FR_BACK_KEY_PREF_FILE = "CustomFrenchBackKeyFile";

    public static final String CUSTOM_FR_CA_FRONT_KEY_PREF_FILE = "CustomFrenchCAFrontKeyFile";
    public static final String CUSTOM_FR_CA_BACK_KEY_PREF_FILE = "CustomFrenchCABackKeyFile";

    public static final String CUSTOM_FR_CH_FRONT_KEY_PREF_FILE = "CustomFrenchCHFrontKeyFile";
    public static final String CUSTOM_FR_CH_BACK_KEY_PREF_FILE = "CustomFrenchCHBackKeyFile";

    public static final String CUSTOM_DE_FRONT_KEY_PREF_FILE = "CustomGermanFrontKeyFile";
    public static final String CUSTOM_DE_BACK_KEY_PREF_FILE = "CustomGermanBackKeyFile";

    public static final String CUSTOM_DE_CH_FRONT_KEY_PREF_FILE = "CustomGermanCHFrontKeyFile";
    public static final String CUSTOM_DE_CH_BACK_KEY_PREF_FILE = "CustomGermanCHBackKeyFile";

    public static final String CUSTOM_EN_FRONT_KEY_PREF_FILE = "CustomEnglishFrontKeyFile";
    public static final String CUSTOM_EN_BACK_KEY_PREF_FILE = "CustomEnglishBackKeyFile";

    public static final String CUSTOM_IT_FRONT_KEY_PREF_FILE = "CustomItalianFrontKeyFile";
    public static final String CUSTOM_IT_BACK_KEY_PREF_FILE = "CustomItalianBackKeyFile";

    public static final String CUSTOM_ES_FRONT_KEY_PREF_FILE = "CustomSpanishFrontKeyFile";
    public static final String CUSTOM_ES_BACK_KEY_PREF_FILE = "CustomSpanishBackKeyFile";

    public static final String CUSTOM_ES_LAT_FRONT_KEY_PREF_FILE = "CustomSpanishLatFrontKeyFile";
    public static final String CUSTOM_ES_LAT_BACK_KEY_PREF_FILE = "CustomSpanishLatBackKeyFile";

    public static final String CUSTOM_PL_FRONT_KEY_PREF_FILE = "CustomPolishFrontKeyFile";
    public static final String CUSTOM_PL_BACK_KEY_PREF_FILE = "CustomPolishBackKeyFile";

    public static final String CUSTOM_NL_FRONT_KEY_PREF_FILE = "CustomDutchFrontKeyFile";
    public static final String CUSTOM_NL_BACK_KEY_PREF_FILE = "CustomDutchBackKeyFile";

    public static final String CUSTOM_DA_FRONT_KEY_PREF_FILE = "CustomDanishFrontKeyFile";
    public static final String CUSTOM_DA_BACK_KEY_PREF_FILE = "CustomDanishBackKeyFile";

    public static final String CUSTOM_PT_BR_FRONT_KEY_PREF_FILE = "CustomPortugueseFrontKeyFile";
    public static final String CUSTOM_PT_BR_BACK_KEY_PREF_FILE = "CustomPortugueseBackKeyFile";

    public static final String CUSTOM_PT_PT_FRONT_KEY_PREF_FILE = "CustomPortuguesePTFrontKeyFile";
    public static final String CUSTOM_PT_PT_BACK_KEY_PREF_FILE = "CustomPortuguesePTBackKeyFile";

    public static final String CUSTOM_EN_UK_FRONT_KEY_PREF_FILE = "CustomEnglishUKFrontKeyFile";
    public static final String CUSTOM_EN_UK_BACK_KEY_PREF_FILE = "CustomEnglishUKBackKeyFile";

    public static final String CUSTOM_RU_FRONT_KEY_PREF_FILE = "CustomRussianFrontKeyFile";
    public static final String CUSTOM_RU_BACK_KEY_PREF_FILE = "CustomRussianBackKeyFile";

    public static final String CUSTOM_FI_FRONT_KEY_PREF_FILE = "CustomFinnishFrontKeyFile";
    public static final String CUSTOM_FI_BACK_KEY_PREF_FILE = "CustomFinnishBackKeyFile";

    public static final String CUSTOM_SV_FRONT_KEY_PREF_FILE = "CustomSwedishFrontKeyFile";
    public static final String CUSTOM_SV_BACK_KEY_PREF_FILE = "CustomSwedishBackKeyFile";

    public static final String CUSTOM_NB_FRONT_KEY_PREF_FILE = "CustomNorwegianNBFrontKeyFile";
    public static final String CUSTOM_NB_BACK_KEY_PREF_FILE = "CustomNorwegianNBBackKeyFile";

    /**
     * Special keys use negative codes, which cannot clash with any character's code point.
     */
    public static final int SHIFT_KEYCODE = -1;
    public static final int MODE_CHANGE_KEYCODE = -2;
    public static final int DELETE_KEYCODE = -5;
    /**
     * These three are the ASCII values of space, line feed and tab.
     */
    public static final int SPACE_KEYCODE = 32;
    public static final int ENTER_KEYCODE = 10;
    public static final int TAB_KEYCODE = 9;
    public static final int MIC_KEYCODE = -101;
    public static final int UPPER_OUTBOUND_KEYCODE = -103;
    public static final int LOWER_OUTBOUND_KEYCODE = -104;
    public static final int LANGUAGE_SWITCH_KEYCODE = -105;
    public static final int MAIN_KEYBOARD_KEYCODE = -106;
    public static final int CURSOR_MOVE_LEFT = -107;
    public static final int CURSOR_MOVE_RIGHT = -108;
    public static final int FORWARD_DELETE = -109;
    /**
     * -1000 and -1001 lie well outside the -1 to -110 range of the other special codes, so they
     * equal none of them.
     */
    public static final int EMPTY_KEYCODE = -1000;
    public static final int VOID_KEYCODE = -1001;

    /**
     * EMOJI_KEYCODE (-102) fills the gap between MIC (-101) and UPPER_OUTBOUND (-103). EMOJI_CHAR
     * takes -110, the next value after FORWARD_DELETE's -109.
     */
    public static final int EMOJI_CHAR_KEYCODE = -110;
    public static final int EMOJI_KEYCODE = -102;

    /**
     * Layout ids run from 0 to 15 without gaps. A stored id outside this range equals none of
     * these constants.
     */
    public static final int KB_LAYOUT_QWERTY = 0;
    public static final int KB_LAYOUT_QWERTY_TILDE = 1;
    public static final int KB_LAYOUT_QWERTZ = 2;
    public static final int KB_LAYOUT_AZERTY = 3;
    public static final int KB_LAYOUT_DVORAK = 4;
    public static final int KB_LAYOUT_COLEMAK = 5;
    public static final int KB_LAYOUT_QWERTY_DANISH = 6;
    public static final int KB_LAYOUT_QWERTY_SWEDISH = 7;
    public static final int KB_LAYOUT_QWERTY_APOS = 8;
    public static final int KB_LAYOUT_QWERTZ_GERMAN = 9;
    public static final int KB_LAYOUT_ALPHABETIC = 10;
    public static final int KB_LAYOUT_NUYKEH = 11;
    public static final int KB_LAYOUT_NUYKEH_COMPACT = 12;
    public static final int KB_LAYOUT_RBEPT = 13;
    public static final int KB_LAYOUT_RBEPT_COMPACT = 14;
    public static final int KB_LAYOUT_RWEPT = 15;

    /**
     * A bottom row holds 3 to 7 keys and starts with 5, the number of non-zero entries in the
     * default arrays below.
     */
    public static final int MIN_BOTTOM_ROW_KEYS = 3;
    public static final int MAX_BOTTOM_ROW_KEYS = 7;
    public static final int DEFAULT_BOTTOM_ROW_BUTTON_NUMBER = 5;

    public static final int BOTTOM_ROW_NUMBER = 4;

    /**
     * The default widths below are all multiples of this 10 percent minimum.
     */
    public static final int MIN_BUTTON_SIZE_PCT = 10;

    // command broadcast used to restart the keyboard
    public static final String CMD_RESTART_KEYBOARD = "com.obledor.customkeykeyboard.restartKeyboard";

    /**
     * Has seven slots, one for each possible key up to MAX_BOTTOM_ROW_KEYS. The first five are
     * mode change, comma (44), space (32), period (46) and enter (10). The last two are 0, past
     * the default count of five.
     */
    public static final int[] DEFAULT_KEY_CODES = new int[] {
            MODE_CHANGE_KEYCODE, ',', SPACE_KEYCODE, '.', ENTER_KEYCODE, 0, 0};

    /**
     * Widths line up with DEFAULT_KEY_CODES slot by slot. 20 + 10 + 40 + 10 + 20 = 100, so the
     * five default keys sum to 100 percent, with space taking 40; the two unused slots get 0.
     */
    public static final int[] DEFAULT_SIZE_PCT = new int[] {
            2*MIN_BUTTON_SIZE_PCT, MIN_BUTTON_SIZE_PCT, 4*MIN_BUTTON_SIZE_PCT,
            MIN_BUTTON_SIZE_PCT, 2*MIN_BUTTON_SIZE_PCT, 0, 0 };

    /**
     * An upper limit of 50 for vibration length, in milliseconds as the name states.
     */
    public static final int MAX_VIBRATION_MS = 50;

    /**
     * Locale strings are language_COUNTRY pairs, except Italian, which is the bare language code.
     * Latin American Spanish is stored under the Mexican country code.
     */
    public static final String ENGLISH = "en_US";
    public static final String ENGLISH_UK = "en_GB";
    public static final String ITALIAN = "it";
    public static final String FRENCH_FR = "fr_FR";
    public static final String FRENCH_CA = "fr_CA";
    public static final String FRENCH_CH = "fr_CH";
    public static final String GERMAN_DE = "de_DE";
    public static final String GERMAN_CH = "de_CH";
    public static final String SPANISH = "es_ES";
    public static final String SPANISH_LAT = "es_MX";
    public static final String POLISH = "pl_PL";
    public static final String DUTCH_NL = "nl_NL";
    public static final String DANISH = "da_DK";
    public static final String PORTUGUESE_BR = "pt_BR";
    public static final String RUSSIAN = "ru_RU";
    public static final String PORTUGUESE_PT = "pt_PT";
    public static final String FINNISH = "fi_FI";
    public static final String SWEDISH = "sv_SE";
    public static final String NORWEGIAN_NB = "nb_NO";

    private Constants() {
        // prevent instantiation
    }

    /**
     * Header strings for exported dictionary files, together with the file name used for this
     * keyboard's own export.
     */
    public static final String GBOARD_EXPORT_DICTIONARY_HEADER = "# Gboard Dictionary version:1";
    public static final String CUSTOMKEY_EXPORT_DICTIONARY_FILE_NAME = "Customkey_user_dictionary.txt";
    public static final String CUSTOMKEY_EXPORT_DICTIONARY_HEADER = "### Customkey user dictionary:";

    /**
     * Caps the number of languages at 2.
     */
    public static final int MAX_LANGUAGES_ALLOWED = 2;
}
