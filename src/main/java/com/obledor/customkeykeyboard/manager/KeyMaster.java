/*
 * Stores and reads the keyboard's settings and per-locale key customizations in Android
 * SharedPreferences. General settings, layout choices and change flags share one preferences file
 * named CommonPrefFile. Custom keys go into separate files per locale, whose names are derived
 * from the locale held in the first or second locale slot. Many setters set one of the public
 * change flags to true after writing, which other code can then read with getPrefUpdateFlag, and
 * two getters rewrite out-of-range stored values. init should run first, because it sets the
 * default language that getLocaleString falls back to and extends the domain-name list.
 */
package com.obledor.customkeykeyboard.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.view.ViewConfiguration;

import com.obledor.customkeykeyboard.R;
import com.obledor.customkeykeyboard.manager.gesture.GestureConstants;
import com.obledor.customkeykeyboard.util.Constants;
import com.obledor.customkeykeyboard.util.StringUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Static-only holder, so the private constructor allows no instances. Every method opens its
 * SharedPreferences through ContextHolder.get() at the time of the call, and no preferences object
 * is kept in a field, so that context must be available whenever any method runs.
 */
public class KeyMaster {
    private static final String TAG = "KeyMaster";
    /**
     * Suffixes are appended to a position prefix of the form row<r>_column<c>. For row 2, column 3
     * the int code is stored under row2_column3_keyCode and the string code under
     * row2_column3_keyCodeString. Changing a suffix leaves entries already saved under the old
     * name unreachable.
     */
    private static final String KEY_CODE_NAME_SUFFIX = "_keyCode";
    private static final String KEY_CODE_STRING_NAME_SUFFIX = "_keyCodeString";
    private static final String KEY_LABEL_NAME_SUFFIX = "_keyLabel";
    private static final String KEY_SIZE_NAME_SUFFIX = "_keySize";

    /**
     * These are key names inside CommonPrefFile, not stored values. Renaming any of them makes
     * previously saved settings unreachable, and the getters then fall back to their defaults.
     */
    private static final String mCurrLanguage = "CurrLanguage";
    private static final String mFirstLocale = "CurrentLocale";
    private static final String mSecondLocale = "SecondLocale";
    /**
     * There is one layout key per supported locale. setKeyboardLayout(String, int) and
     * getKeyboardLayout choose among these with the same locale strings, so a new locale needs a
     * branch in both methods.
     */
    private static final String mEnglishKeyboardLayout = "EnglishKbLayout";
    private static final String mEnglishUKKeyboardLayout = "EnglishUKKbLayout";
    private static final String mFrenchKeyboardLayout = "FrenchKbLayout";
    private static final String mFrenchCHKeyboardLayout = "FrenchCHKbLayout";
    private static final String mFrenchCAKeyboardLayout = "FrenchCAKbLayout";
    private static final String mGermanKeyboardLayout = "GermanKbLayout";
    private static final String mGermanCHKeyboardLayout = "GermanCHKbLayout";
    private static final String mItalianKeyboardLayout = "ItalianKbLayout";
    private static final String mSpanishKeyboardLayout = "SpanishKbLayout";
    private static final String mSpanishLatKeyboardLayout = "SpanishLatKbLayout";
    private static final String mPortugueseBRKeyboardLayout = "PortugueseBRKbLayout";
    private static final String mPortuguesePTKeyboardLayout = "PortuguesePTKbLayout";
    private static final String mRussianKeyboardLayout = "RussianKbLayout";
    private static final String mDutchKeyboardLayout = "DutchKbLayout";
    private static final String mPolishKeyboardLayout = "PolishKbLayout";
    private static final String mDanishKeyboardLayout = "DanishKbLayout";
    private static final String mSwedishKeyboardLayout = "SwedishKbLayout";
    private static final String mFinnishKeyboardLayout = "FinnishKbLayout";
    private static final String mNorwegianNBKeyboardLayout = "NorwegianNBKbLayout";

    private static final String mCurrentTheme = "CurrentTheme";
    private static final String mCurrentThemeButtonStyle = "CurrentThemeButtonStyle";
    private static final String mLongPressDelay = "LongPressDelay";
	/**
	 * Public and mutable. It starts as en_US and is replaced by initDefaultLanguage during init.
	 * getLocaleString uses it as the first slot's fallback, so any read before init sees en_US.
	 */
	public static String mDefaultLanguage = "en_US";
    private static final String mAutoSpace = "AutoSpace";
    private static final String mAutoCapitalization = "AutoCapitalization";
    private static final String mAutoPeriod = "AutoPeriod";
    private static final String mAutoCorrection = "AutoCorrect";
    private static final String mNextWordPrediction = "NextWordPredict";
    private static final String mWordExpansion = "WordExpand";
    private static final String mReadContacts = "ReadContacts";
    private static final String mShowNumberRow = "ShowNumberRow";
	private static final String mShowSuggestionBar = "ShowSuggestionBar";

	private static final String mShowPopupKey = "ShowPopupKey";
    private static final String mEnableUndo = "EnableUndo";
    private static final String mKbdSizePortValue = "KbdSizePortValue";
    private static final String mKbdSizeLandValue = "KbdSizeLandValue";

    private static final String mEnableAudio = "EnableAudio";
    private static final String mAudioVolume = "AudioVolume";
    private static final String mSoundEffectType = "SoundEffectType";
    private static final String mEnableVibration = "EnableVibration";
    private static final String mVibrationTimeMs  = "VibrationTimeMs";
    private static final String mEnableGesture = "EnableGesture";
    private static final String mGestureTrail = "GestureTrail";
    private static final String mGestureSpeed = "GestureSpeed";
    private static final String mCursorSpeed = "CursorSpeed";
    private static final String mGestureUseNumberRowBackKeys = "GestureUseNumRow";
    public static final String mVersionCode = "VersionCode";
    private static final String mEmojiHistory = "EmojiHistory";
    private static final String mEmailProviders = "EmailProviders";

	/**
	 * The stored value is clamped to the range 0 to 4 by setLastSecKbTabPos.
	 */
	private static final String mLastSecKbTabPos = "mLastSecKbTabPos";

    /**
     * Fallback returned by loadEmailProviders when nothing is stored. The same list instance is
     * handed out each time, so a caller that changes the returned list also changes every later
     * result.
     */
    private static final List<String> mDefaultEmailProviders =
            new ArrayList<>(Arrays.asList("gmail.com", "gmx.com", "pm.me", "outlook.com", "yahoo.com"));
    /**
     * Kept mutable so that initDomainNames can insert country domains at index 1 while com/ stays
     * first. getTopDomainNames returns this same instance.
     */
    private static final List<String> mTopDomainNames =
            new ArrayList<>(Arrays.asList("com/", "org/", "net/", "edu/", "gov/"));

    // Flags for update preferences.
    public static final String mKeyboardChange = "KeyboardChange";
    /**
     * Each flag is a boolean in CommonPrefFile that setters here set to true through
     * setPrefUpdateFlag. No method in this class sets them back to false, so clearing a flag is
     * left to the code that reacts to it.
     */
    public static final String mKeyboardLayoutChange = "KbLayoutChange";
    public static final String mLongPressDelayChange = "LongPressDelayChange";
    public static final String mEnableAudioChange = "EnableAudioChange";

    public static final String mLocaleChange = "CurrentLocaleChange";
    public static final String mThemeChange = "ThemeChange";
    public static final String mNextWordPredictionChange = "NextWordPredictChange";
    public static final String mPermissionAsked = "PermissionAsked";
    public static final String mContactsPermissionChange = "ContactsPermChange";
	public static final String mEmailProvidersChange = "EmailProvidersChange";
	public static final String mShowAllEmoji = "ShowAllEmoji";

    private KeyMaster() {

    }

    /**
     * Sets mDefaultLanguage from the device locale, then extends mTopDomainNames, then trims the
     * stored vibration duration. initDomainNames inserts into the static list, so each extra call
     * to init adds the country entries again.
     */
    public static void init() {
        initDefaultLanguage();
        initDomainNames();

        // Caps any stored vibration time above MAX_VIBRATION_MS to MAX_VIBRATION_MS on every init.
        int vibrationTimeMs = getVibrationDuration();
        if (vibrationTimeMs > Constants.MAX_VIBRATION_MS) {
            setVibrationDuration(Constants.MAX_VIBRATION_MS);
        }
    }

    /**
     * Generic boolean reader for CommonPrefFile that returns false when the key is absent. It
     * reads the change flags and also any toggle stored through setPrefUpdateFlag.
     */
    public static boolean getPrefUpdateFlag(String key) {
        SharedPreferences sharedPref = ContextHolder.get().getSharedPreferences("CommonPrefFile",
                Context.MODE_PRIVATE);
        return sharedPref.getBoolean(key, false);
    }

    /**
     * Writes with apply(), which updates the in-memory preferences at once and persists to disk in
     * the background. Many toggle setters below reuse this method, so feature switches and change
     * flags share one key space.
     */
    public static void setPrefUpdateFlag(String key, boolean update) {
        SharedPreferences sharedPref = ContextHolder.get().getSharedPreferences("CommonPrefFile",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean(key, update);
        editor.apply();
    }

    /**
     * Integer.MIN_VALUE marks a missing key, so callers can tell an unset entry from any real
     * stored number.
     */
    public static int getPrefInt(String key) {
        SharedPreferences sharedPref = ContextHolder.get().getSharedPreferences("CommonPrefFile",
                Context.MODE_PRIVATE);
        return sharedPref.getInt(key, Integer.MIN_VALUE);
    }

    public static void setPrefInt(String key, int value) {
        SharedPreferences sharedPref = ContextHolder.get().getSharedPreferences("CommonPrefFile",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt(key, value);
        editor.apply();
    }

    /**
     * Stores a key, given by its numeric code, at a row and column in the named file, then raises
     * mKeyboardChange. A label is kept only when code is greater than 0; with code 0 or a negative
     * code the stored label is empty.
     */
    public static void setKey(String fileName, int row,int col, int code, String label) {
        SharedPreferences sharedPref = ContextHolder.get().getSharedPreferences(fileName,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();

        String keyPos = ("row" + row + "_column" + col);
        // Example: code 0 with label x stores an empty label, while code 65 with label x stores x.
        String sLabel = code > 0 ? label : "";
        String keyid = keyPos + KEY_CODE_NAME_SUFFIX;
        String keycodeStr = keyPos + KEY_CODE_STRING_NAME_SUFFIX;
        String keyLabel = keyPos + KEY_LABEL_NAME_SUFFIX;

        editor.putInt(keyid, code);
        // Resetting the string code means that getKey no longer returns a string left over from an
        // earlier setKeyString at the same position.
        editor.putString(keycodeStr, "");
        editor.putString(keyLabel, sLabel);
        editor.apply();

        setPrefUpdateFlag(mKeyboardChange, true);
    }

    /**
     * Counterpart of setKey for keys given as a string. The int code is forced to
     * Constants.EMPTY_KEYCODE and the label is stored unchanged, with no condition on its value.
     * getKey then returns EMPTY_KEYCODE together with the stored string. Raises mKeyboardChange.
     */
    public static void setKeyString(String fileName, int row,int col, String code, String label) {
        SharedPreferences sharedPref = ContextHolder.get().getSharedPreferences(fileName,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        String keyPos = ("row" + row + "_column" + col);
        String keyid = keyPos + KEY_CODE_NAME_SUFFIX;
        String keycodeStr = keyPos + KEY_CODE_STRING_NAME_SUFFIX;
        String keyLabel = keyPos + KEY_LABEL_NAME_SUFFIX;

        editor.putInt(keyid, Constants.EMPTY_KEYCODE);
        editor.putString(keycodeStr, code);
        editor.putString(keyLabel, label);
        editor.apply();

        setPrefUpdateFlag(mKeyboardChange, true);
    }

    /**
     * Deletes the three entries of one position so that getKey falls back to its defaults. A
     * _keySize entry written by setFrontKey under the same prefix is left in place.
     */
    public static void removeKey(String fileName, int row,int col) {
        SharedPreferences sharedPref = ContextHolder.get().getSharedPreferences(fileName,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();

        String keyPos = ("row" + row + "_column" + col);
        String keyid = keyPos + KEY_CODE_NAME_SUFFIX;
        String keycodeStr = keyPos + KEY_CODE_STRING_NAME_SUFFIX;
        String keyLabel = keyPos + KEY_LABEL_NAME_SUFFIX;
        editor.remove(keyid);
        editor.remove(keycodeStr);
        editor.remove(keyLabel);
        editor.apply();

        setPrefUpdateFlag(mKeyboardChange, true);
    }

    /**
     * Builds a KeyVal from the three entries and uses EMPTY_KEYCODE and empty strings for any that
     * are missing. keySize is not read here, so it keeps the KeyVal default of -1.
     */
    public static KeyVal getKey(String fileName, int row, int col) {
        SharedPreferences sharedPref = ContextHolder.get().getSharedPreferences(fileName,
                Context.MODE_PRIVATE);

        String keyPos = ("row" + row + "_column" + col);
        String keyid = keyPos + KEY_CODE_NAME_SUFFIX;
        String keycodeStr = keyPos + KEY_CODE_STRING_NAME_SUFFIX;
        String keyLabel = keyPos + KEY_LABEL_NAME_SUFFIX;

        KeyVal keyVal = new KeyVal(row, col);
        keyVal.keyCode = sharedPref.getInt(keyid, Constants.EMPTY_KEYCODE);

        keyVal.keyCodeStr = sharedPref.getString(keycodeStr, "");
        keyVal.keyLabel = sharedPref.getString(keyLabel, "");
        return keyVal;
    }

    /**
     * Bottom-row entry. The code shares the row/column prefix with setKey but adds a _keySize
     * entry. This method raises mKeyboardLayoutChange rather than mKeyboardChange.
     */
    public static void setFrontKey(String fileName, int row,int col, int key, int size) {
        SharedPreferences sharedPref = ContextHolder.get().getSharedPreferences(fileName,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();

        String keyPos = ("row" + row + "_column" + col);
        String keyid = keyPos + KEY_CODE_NAME_SUFFIX;
        String keySize = keyPos + KEY_SIZE_NAME_SUFFIX;

        editor.putInt(keyid, key);
        editor.putInt(keySize, size);
        editor.apply();

        setPrefUpdateFlag(mKeyboardLayoutChange, true);
    }

    /**
     * A missing code reads as EMPTY_KEYCODE and a missing size reads as 0. That 0 is what lets
     * getFrontKeyOrDefault detect a column that was never set.
     */
    public static KeyVal getFrontKey(String fileName, int row, int col) {
        SharedPreferences sharedPref = ContextHolder.get().getSharedPreferences(fileName,
                Context.MODE_PRIVATE);

        String keyPos = ("row" + row + "_column" + col);
        String keyid = keyPos + KEY_CODE_NAME_SUFFIX;
        String keySize = keyPos + KEY_SIZE_NAME_SUFFIX;

        KeyVal keyVal = new KeyVal(row, col);
        keyVal.keyCode = sharedPref.getInt(keyid, Constants.EMPTY_KEYCODE);
        keyVal.keySize = sharedPref.getInt(keySize, 0);
        return keyVal;
    }

    /**
     * Replaces the stored values with the column defaults when either the code is 0 or the size is
     * 0. For a column that was never customized the size reads as 0, so the defaults apply even
     * though the code read back is EMPTY_KEYCODE. col indexes DEFAULT_KEY_CODES and
     * DEFAULT_SIZE_PCT directly, so it must lie within both arrays.
     */
    public static KeyVal getFrontKeyOrDefault(int localeIndex, int row, int col) {
        String fileName = getCustomFrontKeyFileNameByLocale(localeIndex);
        KeyVal keyVal = getFrontKey(fileName, row, col);
        if (keyVal.keyCode == 0 || keyVal.keySize == 0) {
            // Code and size are replaced together, so a stored custom size is dropped when only
            // the code is 0.
            keyVal.keyCode = Constants.DEFAULT_KEY_CODES[col];
            keyVal.keySize = Constants.DEFAULT_SIZE_PCT[col];
        }
        return keyVal;
    }

    /**
     * Returns one entry per column of row BOTTOM_ROW_NUMBER, with the column count read from
     * bottom_row_size in the same locale's front-key file. Example: a stored count of 5 yields
     * columns 0 to 4, each either customized or defaulted.
     */
    public static List<KeyVal> getFrontKeysOrDefault(int localeIndex) {
        List<KeyVal> keyValList = new ArrayList<>();
        int row = Constants.BOTTOM_ROW_NUMBER;
        int columns = getBottomRowNumber(localeIndex);
        for (int col=0; col< columns; col++) {
            keyValList.add(getFrontKeyOrDefault(localeIndex, row, col));
        }
        return keyValList;
    }

    /**
     * Drops the code and size of one position, so the next getFrontKeyOrDefault for that position
     * returns the column defaults. Raises mKeyboardLayoutChange.
     */
    public static void removeFrontKey(String fileName, int row, int col) {
        SharedPreferences sharedPref = ContextHolder.get().getSharedPreferences(fileName,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();

        String keyPos = ("row" + row + "_column" + col);
        String keyid = keyPos + KEY_CODE_NAME_SUFFIX;
        String keySize = keyPos + KEY_SIZE_NAME_SUFFIX;
        editor.remove(keyid);
        editor.remove(keySize);
        editor.apply();

        setPrefUpdateFlag(mKeyboardLayoutChange, true);
    }

    /**
     * Stores the column count under bottom_row_size in the locale's front-key file, the same file
     * that holds the keys. This entry alone is enough to make isBottomRowCustomized true.
     */
    public static void setBottomRowNumber(int localeIndex, int numberOfKeys) {
        String fileName = getCustomFrontKeyFileNameByLocale(localeIndex);
        SharedPreferences sharedPref = ContextHolder.get().getSharedPreferences(fileName,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();

        String key = "bottom_row_size";
        editor.putInt(key, numberOfKeys);
        editor.apply();

        setPrefUpdateFlag(mKeyboardLayoutChange, true);
    }

    /**
     * Falls back to DEFAULT_BOTTOM_ROW_BUTTON_NUMBER when no count is stored.
     */
    public static int getBottomRowNumber(int localeIndex) {
        String fileName = getCustomFrontKeyFileNameByLocale(localeIndex);
        SharedPreferences sharedPref = ContextHolder.get().getSharedPreferences(fileName,
                Context.MODE_PRIVATE);
        String key = "bottom_row_size";
        return sharedPref.getInt(key, Constants.DEFAULT_BOTTOM_ROW_BUTTON_NUMBER);
    }

    /**
     * True when the front-key file holds any entry at all, including a lone bottom_row_size.
     * Stored values are not compared with the defaults, so saving a value equal to a default still
     * counts as customized.
     */
    public static boolean isBottomRowCustomized(int localeIndex) {
        String fileName = getCustomFrontKeyFileNameByLocale(localeIndex);
        SharedPreferences sharedPref = ContextHolder.get().getSharedPreferences(fileName,
                Context.MODE_PRIVATE);
        Map<String, ?> prefMap = sharedPref.getAll();
        return !prefMap.isEmpty();
    }

    /**
     * Empties the whole back-key file of the locale in the given slot, every position at once, and
     * raises mKeyboardChange.
     */
    public static void clearCurrLocCustomBackKeys(int localeIndex) {
        String fileName = getCustomBackKeyFileNameByLocale(localeIndex);
        SharedPreferences sharedPref = ContextHolder.get().getSharedPreferences(fileName,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.clear();
        editor.apply();

        setPrefUpdateFlag(mKeyboardChange, true);
    }

    /**
     * Empties the front-key file in the same way. This also removes bottom_row_size, so the column
     * count returns to the default and isBottomRowCustomized becomes false.
     */
    public static void clearCurrLocCustomFrontKeys(int localeIndex) {
        String fileName = getCustomFrontKeyFileNameByLocale(localeIndex);
        SharedPreferences sharedPref = ContextHolder.get().getSharedPreferences(fileName,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.clear();
        editor.apply();

        setPrefUpdateFlag(mKeyboardLayoutChange, true);
    }

    /**
     * Maps a layout display name to its layout constant. Matching is exact and case-sensitive,
     * including for the accented and Cyrillic names. An unmatched name leaves kbType at -1, so
     * nothing is stored and no flag is raised.
     */
    public static void setKeyboardLayout(String currentGuiLanguage, String layoutName) {
        int kbType = -1;
        switch (layoutName) {
            case "QWERTY":
                kbType = Constants.KB_LAYOUT_QWERTY;
                break;
            case "QWERTY + ñ":
                kbType = Constants.KB_LAYOUT_QWERTY_TILDE;
                break;
            case "QWERTZ":
                kbType = Constants.KB_LAYOUT_QWERTZ;
                break;
            case "AZERTY":
                kbType = Constants.KB_LAYOUT_AZERTY;
                break;
            case "Dvorak":
                kbType = Constants.KB_LAYOUT_DVORAK;
                break;
            case "Colemak":
                kbType = Constants.KB_LAYOUT_COLEMAK;
                break;
            case "QWERTY + å æ ø":
                kbType = Constants.KB_LAYOUT_QWERTY_DANISH;
                break;
            case "QWERTY + å ä ö":
                kbType = Constants.KB_LAYOUT_QWERTY_SWEDISH;
                break;
            case "QWERTY + '":
                kbType = Constants.KB_LAYOUT_QWERTY_APOS;
                break;
            case "QWERTZ + ä ö ü ß":
                kbType = Constants.KB_LAYOUT_QWERTZ_GERMAN;
                break;
            case "Alphabetic":
                kbType = Constants.KB_LAYOUT_ALPHABETIC;
                break;
            case "ЙЦУКЕН":
                kbType = Constants.KB_LAYOUT_NUYKEH;
                break;
            case "Compact ЙЦУКЕН":
                kbType = Constants.KB_LAYOUT_NUYKEH_COMPACT;
                break;
            case "ЯВЕРТ":
                kbType = Constants.KB_LAYOUT_RBEPT;
                break;
            case "Compact ЯВЕРТ":
                kbType = Constants.KB_LAYOUT_RBEPT_COMPACT;
                break;
            case "ЯШЕРТ":
                kbType = Constants.KB_LAYOUT_RWEPT;
                break;
        }
        if (kbType >= 0) {
            setKeyboardLayout(currentGuiLanguage, kbType);
        }
    }

    /**
     * Stores the layout under the key of the given locale. Only the nineteen locale strings that
     * isValidLocale accepts are handled. Any other value writes no entry, but apply() still runs
     * and mKeyboardLayoutChange is still raised.
     */
    public static void setKeyboardLayout(String currentGuiLanguage, int kbType) {
        SharedPreferences sharedPref = ContextHolder.get().getSharedPreferences("CommonPrefFile",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        if (currentGuiLanguage.equals("en_US")) {
            editor.putInt(mEnglishKeyboardLayout, kbType);
        } else if (currentGuiLanguage.equals("en_GB")) {
            editor.putInt(mEnglishUKKeyboardLayout, kbType);
        } else if (currentGuiLanguage.equals("fr_FR")) {
            editor.putInt(mFrenchKeyboardLayout, kbType);
        } else if (currentGuiLanguage.equals("fr_CH")) {
            editor.putInt(mFrenchCHKeyboardLayout, kbType);
        } else if (currentGuiLanguage.equals("fr_CA")) {
            editor.putInt(mFrenchCAKeyboardLayout, kbType);
        } else if (currentGuiLanguage.equals("de_DE")) {
            editor.putInt(mGermanKeyboardLayout, kbType);
        } else if (currentGuiLanguage.equals("de_CH")) {
            editor.putInt(mGermanCHKeyboardLayout, kbType);
        } else if (currentGuiLanguage.equals("it")) {
            editor.putInt(mItalianKeyboardLayout, kbType);
        } else if (currentGuiLanguage.equals("es_ES")) {
            editor.putInt(mSpanishKeyboardLayout, kbType);
        } else if (currentGuiLanguage.equals("es_MX")) {
            editor.putInt(mSpanishLatKeyboardLayout, kbType);
        } else if (currentGuiLanguage.equals("pt_BR")) {
            editor.putInt(mPortugueseBRKeyboardLayout, kbType);
        } else if (currentGuiLanguage.equals("pt_PT")) {
            editor.putInt(mPortuguesePTKeyboardLayout, kbType);
        }  else if (currentGuiLanguage.equals("ru_RU")) {
            editor.putInt(mRussianKeyboardLayout, kbType);
        } else if (currentGuiLanguage.equals("nl_NL")) {
            editor.putInt(mDutchKeyboardLayout, kbType);
        } else if (currentGuiLanguage.equals("pl_PL")) {
            editor.putInt(mPolishKeyboardLayout, kbType);
        } else if (currentGuiLanguage.equals("da_DK")) {
            editor.putInt(mDanishKeyboardLayout, kbType);
        } else if (currentGuiLanguage.equals("sv_SE")) {
            editor.putInt(mSwedishKeyboardLayout, kbType);
        } else if (currentGuiLanguage.equals("fi_FI")) {
            editor.putInt(mFinnishKeyboardLayout, kbType);
        } else if (currentGuiLanguage.equals("nb_NO")) {
            editor.putInt(mNorwegianNBKeyboardLayout, kbType);
        }
        editor.apply();

        setPrefUpdateFlag(mKeyboardLayoutChange, true);
    }

    /**
     * Resolves the layout through getKeyboardLayout, which can rewrite the stored value, and then
     * returns the localized resource name. A layout constant with no case here yields an empty
     * string.
     */
    public static String getKeyboardLayoutString(String currentGuiLanguage) {
        Resources res = ContextHolder.get().getResources();
        int kbType = getKeyboardLayout(currentGuiLanguage);
        switch (kbType) {
            case Constants.KB_LAYOUT_QWERTY:
                return res.getString(R.string.keyboard_layout_QWERTY);
            case Constants.KB_LAYOUT_QWERTY_TILDE:
                return res.getString(R.string.keyboard_layout_QWERTY_tilde);
            case Constants.KB_LAYOUT_QWERTZ:
                return res.getString(R.string.keyboard_layout_QWERTZ);
            case Constants.KB_LAYOUT_AZERTY:
                return res.getString(R.string.keyboard_layout_AZERTY);
            case Constants.KB_LAYOUT_DVORAK:
                return res.getString(R.string.keyboard_layout_Dvorak);
            case Constants.KB_LAYOUT_COLEMAK:
                return res.getString(R.string.keyboard_layout_Colemak);
            case Constants.KB_LAYOUT_QWERTY_DANISH:
                return res.getString(R.string.keyboard_layout_QWERTY_danish);
            case Constants.KB_LAYOUT_QWERTY_SWEDISH:
                return res.getString(R.string.keyboard_layout_QWERTY_swedish);
            case Constants.KB_LAYOUT_QWERTY_APOS:
                return res.getString(R.string.keyboard_layout_QWERTY_apos);
            case Constants.KB_LAYOUT_QWERTZ_GERMAN:
                return res.getString(R.string.keyboard_layout_QWERTZ_german);
            case Constants.KB_LAYOUT_ALPHABETIC:
                return res.getString(R.string.keyboard_layout_Alphabetic);
            case Constants.KB_LAYOUT_NUYKEH:
                return res.getString(R.string.keyboard_layout_NUYKEH);
            case Constants.KB_LAYOUT_NUYKEH_COMPACT:
                return res.getString(R.string.keyboard_layout_NUYKEH_compact);
            case Constants.KB_LAYOUT_RBEPT:
                return res.getString(R.string.keyboard_layout_RBEPT);
            case Constants.KB_LAYOUT_RBEPT_COMPACT:
                return res.getString(R.string.keyboard_layout_RBEPT_compact);
            case Constants.KB_LAYOUT_RWEPT:
                return res.getString(R.string.keyboard_layout_RWEPT);
        }
        return "";
    }

    /**
     * Reads the stored layout with a default per locale. The defaults are AZERTY for fr_FR; QWERTZ
     * for fr_CH, de_DE and de_CH; QWERTY + ñ for es_ES and es_MX; ЙЦУКЕН for ru_RU; and QWERTY for
     * the rest. A locale outside the list returns QWERTY without reading preferences.
     */
    public static int getKeyboardLayout(String currentGuiLanguage) {
        Context context = ContextHolder.get();
        SharedPreferences sharedPref = context.getSharedPreferences("CommonPrefFile",
                Context.MODE_PRIVATE);
        // This starting value is returned only when the locale matches no branch.
        int kbType = Constants.KB_LAYOUT_QWERTY;
        if (currentGuiLanguage.equals("en_US")) {
            kbType = sharedPref.getInt(mEnglishKeyboardLayout, Constants.KB_LAYOUT_QWERTY);
            // Only the English, French, German, Italian and Dutch branches pass through
            // checkValidKbLayoutType. The Spanish, Portuguese, Russian, Polish, Danish, Swedish,
            // Finnish and Norwegian branches return the stored value unchanged, so QWERTY + ñ
            // survives there.
            kbType = checkValidKbLayoutType(currentGuiLanguage, kbType);
        } else if (currentGuiLanguage.equals("en_GB")) {
            kbType = sharedPref.getInt(mEnglishUKKeyboardLayout, Constants.KB_LAYOUT_QWERTY);
            kbType = checkValidKbLayoutType(currentGuiLanguage, kbType);
        } else if (currentGuiLanguage.equals("fr_FR")) {
            kbType = sharedPref.getInt(mFrenchKeyboardLayout, Constants.KB_LAYOUT_AZERTY);
            kbType = checkValidKbLayoutType(currentGuiLanguage, kbType);
        } else if (currentGuiLanguage.equals("fr_CH")) {
            kbType = sharedPref.getInt(mFrenchCHKeyboardLayout, Constants.KB_LAYOUT_QWERTZ);
            kbType = checkValidKbLayoutType(currentGuiLanguage, kbType);
        } else if (currentGuiLanguage.equals("fr_CA")) {
            kbType = sharedPref.getInt(mFrenchCAKeyboardLayout, Constants.KB_LAYOUT_QWERTY);
            kbType = checkValidKbLayoutType(currentGuiLanguage, kbType);
        } else if (currentGuiLanguage.equals("de_DE")) {
            kbType = sharedPref.getInt(mGermanKeyboardLayout, Constants.KB_LAYOUT_QWERTZ);
            kbType = checkValidKbLayoutType(currentGuiLanguage, kbType);
        } else if (currentGuiLanguage.equals("de_CH")) {
            kbType = sharedPref.getInt(mGermanCHKeyboardLayout, Constants.KB_LAYOUT_QWERTZ);
            kbType = checkValidKbLayoutType(currentGuiLanguage, kbType);
        } else if (currentGuiLanguage.equals("it")) {
            kbType = sharedPref.getInt(mItalianKeyboardLayout, Constants.KB_LAYOUT_QWERTY);
            kbType = checkValidKbLayoutType(currentGuiLanguage, kbType);
        } else if (currentGuiLanguage.equals("es_ES")) {
            kbType = sharedPref.getInt(mSpanishKeyboardLayout, Constants.KB_LAYOUT_QWERTY_TILDE);
        } else if (currentGuiLanguage.equals("es_MX")) {
            kbType = sharedPref.getInt(mSpanishLatKeyboardLayout, Constants.KB_LAYOUT_QWERTY_TILDE);
        } else if (currentGuiLanguage.equals("pt_BR")) {
            kbType = sharedPref.getInt(mPortugueseBRKeyboardLayout, Constants.KB_LAYOUT_QWERTY);
        } else if (currentGuiLanguage.equals("pt_PT")) {
            kbType = sharedPref.getInt(mPortuguesePTKeyboardLayout, Constants.KB_LAYOUT_QWERTY);
        } else if (currentGuiLanguage.equals("ru_RU")) {
            kbType = sharedPref.getInt(mRussianKeyboardLayout, Constants.KB_LAYOUT_NUYKEH);
        } else if (currentGuiLanguage.equals("nl_NL")) {
            kbType = sharedPref.getInt(mDutchKeyboardLayout, Constants.KB_LAYOUT_QWERTY);
            kbType = checkValidKbLayoutType(currentGuiLanguage, kbType);
        } else if (currentGuiLanguage.equals("pl_PL")) {
            kbType = sharedPref.getInt(mPolishKeyboardLayout, Constants.KB_LAYOUT_QWERTY);
        } else if (currentGuiLanguage.equals("da_DK")) {
            kbType = sharedPref.getInt(mDanishKeyboardLayout, Constants.KB_LAYOUT_QWERTY);
        } else if (currentGuiLanguage.equals("sv_SE")) {
            kbType = sharedPref.getInt(mSwedishKeyboardLayout, Constants.KB_LAYOUT_QWERTY);
        } else if (currentGuiLanguage.equals("fi_FI")) {
            kbType = sharedPref.getInt(mFinnishKeyboardLayout, Constants.KB_LAYOUT_QWERTY);
        } else if (currentGuiLanguage.equals("nb_NO")) {
            kbType = sharedPref.getInt(mNorwegianNBKeyboardLayout, Constants.KB_LAYOUT_QWERTY);
        }
        return kbType;
    }

    /**
     * Rejects QWERTY_TILDE: it is replaced by QWERTY and written back through setKeyboardLayout,
     * which also raises mKeyboardLayoutChange, so a plain read can set that flag. Example: fr_FR
     * holding QWERTY_TILDE returns QWERTY and stores QWERTY for fr_FR from then on.
     */
    private static int checkValidKbLayoutType(String currentGuiLanguage, int kbType) {
        if (kbType == Constants.KB_LAYOUT_QWERTY_TILDE) {
            kbType = Constants.KB_LAYOUT_QWERTY;
            setKeyboardLayout(currentGuiLanguage, kbType);
        }
        return kbType;
    }

    /**
     * Index 1 writes the first slot, and every other index, not only 2, writes the second slot.
     * Raises mLocaleChange.
     */
    public static void setLocale(String locale, int localeIndex) {
        SharedPreferences sharedPref = ContextHolder.get().getSharedPreferences("CommonPrefFile",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        if (localeIndex == 1) {
            editor.putString(mFirstLocale, locale);
        } else {
            editor.putString(mSecondLocale, locale);
        }
        editor.apply();

        setPrefUpdateFlag(mLocaleChange, true);
    }

    /**
     * The first slot falls back to mDefaultLanguage and the second to an empty string. A stored
     * value that isValidLocale rejects is replaced by that fallback in the returned value only;
     * the stored entry is left as it is. Example: slot 2 holding xx_YY returns an empty string.
     */
    public static String getLocaleString(int localeIndex) {
        SharedPreferences sharedPref = ContextHolder.get().getSharedPreferences("CommonPrefFile",
                Context.MODE_PRIVATE);
        // Example: with slot 1 never set on a French device after init, fr_FR is returned.
        String defaultLocaleStr = localeIndex == 1 ? mDefaultLanguage: "";
        String key = localeIndex == 1 ? mFirstLocale: mSecondLocale;
        String locale = sharedPref.getString(key, defaultLocaleStr);
        if (!isValidLocale(locale)) {
            if (localeIndex == 1) {
                locale = mDefaultLanguage;
            } else {
                locale = "";
            }
        }
        return locale;
    }

    /**
     * Splits the string on underscores. en_US becomes language en with country US, and it becomes
     * a language alone. A three-part string adds a variant, and four or more parts keep only the
     * language.
     */
    public static Locale getLocale(String locale) {
        Locale result;
        String[] parts = locale.split("_");
        switch (parts.length) {
            case 1:
                result = new Locale(parts[0]);
                break;
            case 2:
                result = new Locale(parts[0], parts[1]);
                break;
            case 3:
                result = new Locale(parts[0], parts[1], parts[2]);
                break;
            default:
                result = new Locale(parts[0]);
        }
        return result;
    }

    /**
     * Exact, case-sensitive match against the nineteen supported locale strings. For example,
     * en_us and en are both rejected.
     */
    private static boolean isValidLocale(String locale) {
        if (locale.equals("en_US") || locale.equals("en_GB") || locale.equals("fr_FR") ||
                locale.equals("fr_CH") || locale.equals("fr_CA") || locale.equals("de_DE") ||
                locale.equals("de_CH") || locale.equals("it") || locale.equals("es_ES") ||
                locale.equals("es_MX") || locale.equals("pt_BR") || locale.equals("pt_PT") ||
                locale.equals("ru_RU") || locale.equals("nl_NL") || locale.equals("pl_PL") ||
                locale.equals("da_DK") || locale.equals("sv_SE") || locale.equals("fi_FI") ||
                locale.equals("nb_NO")) {
            return true;
        }
        return false;
    }

    /**
     * Chooses the back-key file from the locale currently held in the slot. An unset second slot
     * yields an empty string, which reaches the default branch, so that slot then shares
     * CustomEnglishBackKeyFile with en_US.
     */
    public static String getCustomBackKeyFileNameByLocale(int localeIndex) {
        String fileName;
        String locale = getLocaleString(localeIndex);
        switch (locale) {
            case "en_US":
                fileName = "CustomEnglishBackKeyFile";
                break;
            case "en_GB":
                fileName = "CustomEnglishUKBackKeyFile";
                break;
            case "fr_FR":
                fileName = "CustomFrenchBackKeyFile";
                break;
            case "fr_CH":
                fileName = "CustomFrenchCHBackKeyFile";
                break;
            case "fr_CA":
                fileName = "CustomFrenchCABackKeyFile";
                break;
            case "de_DE":
                fileName = "CustomGermanBackKeyFile";
                break;
            case "de_CH":
                fileName = "CustomGermanCHBackKeyFile";
                break;
            case "it":
                fileName = "CustomItalianBackKeyFile";
                break;
            case "es_ES":
                fileName = "CustomSpanishBackKeyFile";
                break;
            case "es_MX":
                fileName = "CustomSpanishLatBackKeyFile";
                break;
            case "pt_BR":
                fileName = "CustomPortugueseBackKeyFile";
                break;
            case "pt_PT":
                fileName = "CustomPortuguesePTBackKeyFile";
                break;
            case "ru_RU":
                fileName = "CustomRussianBackKeyFile";
                break;
            case "nl_NL":
                fileName = "CustomDutchBackKeyFile";
                break;
            case "pl_PL":
                fileName = "CustomPolishBackKeyFile";
                break;
            case "da_DK":
                fileName = "CustomDanishBackKeyFile";
                break;
            case "sv_SE":
                fileName = "CustomSwedishBackKeyFile";
                break;
            case "fi_FI":
                fileName = "CustomFinnishBackKeyFile";
                break;
            case "nb_NO":
                fileName = "CustomNorwegianNBBackKeyFile";
                break;
            default:
                fileName = "CustomEnglishBackKeyFile";
        }
        return fileName;
    }

    /**
     * Front-key counterpart with the same fallback: an empty second slot maps to
     * CustomEnglishFrontKeyFile, the same file en_US uses.
     */
    public static String getCustomFrontKeyFileNameByLocale(int localeIndex) {
        String fileName;
        String locale = getLocaleString(localeIndex);
        switch (locale) {
            case "en_US":
                fileName = "CustomEnglishFrontKeyFile";
                break;
            case "en_GB":
                fileName = "CustomEnglishUKFrontKeyFile";
                break;
            case "fr_FR":
                fileName = "CustomFrenchFrontKeyFile";
                break;
            case "fr_CH":
                fileName = "CustomFrenchCHFrontKeyFile";
                break;
            case "fr_CA":
                fileName = "CustomFrenchCAFrontKeyFile";
                break;
            case "de_DE":
                fileName = "CustomGermanFrontKeyFile";
                break;
            case "de_CH":
                fileName = "CustomGermanCHFrontKeyFile";
                break;
            case "it":
                fileName = "CustomItalianFrontKeyFile";
                break;
            case "es_ES":
                fileName = "CustomSpanishFrontKeyFile";
                break;
            case "es_MX":
                fileName = "CustomSpanishLatFrontKeyFile";
                break;
            case "pt_BR":
                fileName = "CustomPortugueseFrontKeyFile";
                break;
            case "pt_PT":
                fileName = "CustomPortuguesePTFrontKeyFile";
                break;
            case "ru_RU":
                fileName = "CustomRussianFrontKeyFile";
                break;
            case "nl_NL":
                fileName = "CustomDutchFrontKeyFile";
                break;
            case "pl_PL":
                fileName = "CustomPolishFrontKeyFile";
                break;
            case "da_DK":
                fileName = "CustomDanishFrontKeyFile";
                break;
            case "sv_SE":
                fileName = "CustomSwedishFrontKeyFile";
                break;
            case "fi_FI":
                fileName = "CustomFinnishFrontKeyFile";
                break;
            case "nb_NO":
                fileName = "CustomNorwegianNBFrontKeyFile";
                break;
            default:
                fileName = "CustomEnglishFrontKeyFile";
        }
        return fileName;
    }

    /**
     * Raises mThemeChange after storing the theme name.
     */
    public static void setTheme(String theme) {
        SharedPreferences sharedPref = ContextHolder.get().getSharedPreferences("CommonPrefFile",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(mCurrentTheme, theme);
        editor.apply();

        setPrefUpdateFlag(mThemeChange, true);
    }

    /**
     * Defaults to ThemeManager.DEFAULT_THEME. The stored string is returned as is, with no check
     * that it names a known theme.
     */
    public static String getTheme() {
        SharedPreferences sharedPref = ContextHolder.get().getSharedPreferences("CommonPrefFile",
                Context.MODE_PRIVATE);
        return sharedPref.getString(mCurrentTheme, ThemeManager.DEFAULT_THEME);
    }

    /**
     * Persists the style as its int value, and getThemeButtonStyle converts it back through
     * valueOf. The int mapping of ThemeButtonStyle therefore has to stay stable for saved values
     * to keep their meaning.
     */
    public static void setThemeButtonStyle(ThemeManager.ThemeButtonStyle themeButtonStyle) {
        SharedPreferences sharedPref = ContextHolder.get().getSharedPreferences("CommonPrefFile",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt(mCurrentThemeButtonStyle, themeButtonStyle.value());
        editor.apply();
        setPrefUpdateFlag(mThemeChange, true);
    }

    public static ThemeManager.ThemeButtonStyle getThemeButtonStyle() {
        SharedPreferences sharedPref = ContextHolder.get().getSharedPreferences("CommonPrefFile",
                Context.MODE_PRIVATE);
        int value = sharedPref.getInt(mCurrentThemeButtonStyle, ThemeManager.ThemeButtonStyle.DEFAULT.value());
        return ThemeManager.ThemeButtonStyle.valueOf(value);
    }

    /**
     * Stores the delay without bounds; getLongPressDelay caps it on the next read.
     */
    public static void setLongPressDelay(int delay) {
        SharedPreferences sharedPref = ContextHolder.get().getSharedPreferences("CommonPrefFile",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt(mLongPressDelay, delay);
        editor.apply();

        setPrefUpdateFlag(mLongPressDelayChange, true);
    }

    /**
     * The system long-press timeout is both the default and the upper limit. A larger stored value
     * is saved back as the timeout, which raises mLongPressDelayChange, and the timeout is
     * returned. Example: with a system timeout of 400 and 600 stored, 400 is saved and returned,
     * while a stored 250 is returned unchanged.
     */
    public static int getLongPressDelay() {
        SharedPreferences sharedPref = ContextHolder.get().getSharedPreferences("CommonPrefFile",
                Context.MODE_PRIVATE);
        int longPressDelay = ViewConfiguration.getLongPressTimeout();
        int value = sharedPref.getInt(mLongPressDelay, longPressDelay);
        if (value > longPressDelay) {
            setLongPressDelay(longPressDelay);
            value  = longPressDelay;
        }
        return value;
    }

    /**
     * The Boolean toggles from here on are plain booleans in CommonPrefFile written through
     * setPrefUpdateFlag. Unboxing makes a null argument throw NullPointerException. This setter
     * raises no change flag.
     */
    public static void setAutoSpace(Boolean enable) {
        setPrefUpdateFlag(mAutoSpace, enable);
    }

    /**
     * Defaults to true, as most toggles here do; only read contacts and undo default to false.
     */
    public static Boolean getAutoSpace() {
        SharedPreferences sharedPref = ContextHolder.get().getSharedPreferences("CommonPrefFile",
                Context.MODE_PRIVATE);
        return sharedPref.getBoolean(mAutoSpace, true);
    }

    public static void setAutoCapitalization(Boolean enable) {
        setPrefUpdateFlag(mAutoCapitalization, enable);
    }

    public static Boolean getAutoCapitalization() {
        SharedPreferences sharedPref = ContextHolder.get().getSharedPreferences("CommonPrefFile",
                Context.MODE_PRIVATE);
        return sharedPref.getBoolean(mAutoCapitalization, true);
    }

    public static void setAutoPeriod(Boolean enable) {
        setPrefUpdateFlag(mAutoPeriod, enable);
    }

    public static Boolean getAutoPeriod() {
        SharedPreferences sharedPref = ContextHolder.get().getSharedPreferences("CommonPrefFile",
                Context.MODE_PRIVATE);
        return sharedPref.getBoolean(mAutoPeriod, true);
    }

    public static void setAutoCorrection(Boolean enable) {
        setPrefUpdateFlag(mAutoCorrection, enable);
    }

    public static Boolean getAutoCorrection() {
        SharedPreferences sharedPref = ContextHolder.get().getSharedPreferences("CommonPrefFile",
                Context.MODE_PRIVATE);
        return sharedPref.getBoolean(mAutoCorrection, true);
    }

    /**
     * Besides storing the toggle, this sets mNextWordPredictionChange to true.
     */
    public static void setNextWordPrediction(Boolean enable) {
        setPrefUpdateFlag(mNextWordPrediction, enable);
        setPrefUpdateFlag(mNextWordPredictionChange, true);
    }

    public static Boolean getNextWordPrediction() {
        SharedPreferences sharedPref = ContextHolder.get().getSharedPreferences("CommonPrefFile",
                Context.MODE_PRIVATE);
        return sharedPref.getBoolean(mNextWordPrediction, true);
    }

    public static void setWordExpansion(Boolean enable) {
        setPrefUpdateFlag(mWordExpansion, enable);
    }

    public static Boolean getWordExpansion() {
        SharedPreferences sharedPref = ContextHolder.get().getSharedPreferences("CommonPrefFile",
                Context.MODE_PRIVATE);
        return sharedPref.getBoolean(mWordExpansion, true);
    }

    /**
     * Stores the toggle and sets mContactsPermissionChange; it does not request any permission
     * itself.
     */
    public static void setReadContacts(Boolean enable) {
        setPrefUpdateFlag(mReadContacts, enable);
        setPrefUpdateFlag(mContactsPermissionChange, true);
    }

    public static Boolean getReadContacts() {
        SharedPreferences sharedPref = ContextHolder.get().getSharedPreferences("CommonPrefFile",
                Context.MODE_PRIVATE);
        return sharedPref.getBoolean(mReadContacts, false);
    }

    public static void setShowPopupKey(Boolean enable) {
        setPrefUpdateFlag(mShowPopupKey, enable);
    }

    public static Boolean getShowPopupKey() {
        SharedPreferences sharedPref = ContextHolder.get().getSharedPreferences("CommonPrefFile",
                Context.MODE_PRIVATE);
        return sharedPref.getBoolean(mShowPopupKey, true);
    }

    public static void setUndoEnable(boolean enable) {
        setPrefUpdateFlag(mEnableUndo, enable);
    }

    public static boolean getUndoEnable() {
        SharedPreferences sharedPref = ContextHolder.get().getSharedPreferences("CommonPrefFile",
                Context.MODE_PRIVATE);
        return sharedPref.getBoolean(mEnableUndo, false);
    }

    public static boolean getShowNumberRow() {
        SharedPreferences sharedPref = ContextHolder.get().getSharedPreferences("CommonPrefFile",
                Context.MODE_PRIVATE);
        return sharedPref.getBoolean(mShowNumberRow, true);
    }

    /**
     * Also sets mKeyboardLayoutChange.
     */
    public static void setShowNumberRow(boolean showNumberRow) {
        setPrefUpdateFlag(mShowNumberRow, showNumberRow);

        setPrefUpdateFlag(mKeyboardLayoutChange, true);
    }

    /**
     * Returns 0 when no size has been stored for that orientation. Portrait and landscape sizes
     * are kept under separate keys.
     */
    public static int getKbdSizeValue(boolean isPortrait) {
        SharedPreferences sharedPref = ContextHolder.get().getSharedPreferences("CommonPrefFile",
                Context.MODE_PRIVATE);
        String portOrLand = isPortrait ? mKbdSizePortValue : mKbdSizeLandValue;
        return sharedPref.getInt(portOrLand, 0);
    }

    public static void setKbdSizeValue(int value, boolean isPortrait) {
        SharedPreferences sharedPref = ContextHolder.get().getSharedPreferences("CommonPrefFile",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        if (isPortrait) {
            editor.putInt(mKbdSizePortValue, value);
        } else {
            editor.putInt(mKbdSizeLandValue, value);
        }
        editor.apply();

        setPrefUpdateFlag(mKeyboardLayoutChange, true);

    }

	public static boolean getShowSuggestionBar() {
		SharedPreferences sharedPref = ContextHolder.get().getSharedPreferences("CommonPrefFile",
           Context.MODE_PRIVATE);
		return sharedPref.getBoolean(mShowSuggestionBar, true);
    }

	/**
	 * Raises mThemeChange rather than a layout flag.
	 */
	public static void setShowSuggestionBar(boolean showSuggestionsBar) {
		setPrefUpdateFlag(mShowSuggestionBar, showSuggestionsBar);
		setPrefUpdateFlag(mThemeChange, true);
    }

    public static boolean getGestureEnable() {
        SharedPreferences sharedPref = ContextHolder.get().getSharedPreferences("CommonPrefFile",
                Context.MODE_PRIVATE);
        return sharedPref.getBoolean(mEnableGesture, true);
    }

    /**
     * Every gesture and cursor setter from here to setGestureUseNumberRowBackKeys also raises
     * mKeyboardLayoutChange, including the speed setters.
     */
    public static void setGestureEnable(boolean enable) {
        setPrefUpdateFlag(mEnableGesture, enable);

        setPrefUpdateFlag(mKeyboardLayoutChange, true);
    }

    public static boolean getGestureTrail() {
        SharedPreferences sharedPref = ContextHolder.get().getSharedPreferences("CommonPrefFile",
                Context.MODE_PRIVATE);
        return sharedPref.getBoolean(mGestureTrail, true);
    }

    public static void setGestureTrail(boolean enable) {
        setPrefUpdateFlag(mGestureTrail, enable);

        setPrefUpdateFlag(mKeyboardLayoutChange, true);
    }

    /**
     * Stored as a raw int, with the value of GESTURE_SPEED_TYPE_DEFAULT as the default. Unlike
     * cursor speed, it is not converted back to an enum here.
     */
    public static int getGestureSpeed() {
        SharedPreferences sharedPref = ContextHolder.get().getSharedPreferences("CommonPrefFile",
                Context.MODE_PRIVATE);
        return sharedPref.getInt(mGestureSpeed, GestureConstants.GestureSpeed.GESTURE_SPEED_TYPE_DEFAULT.value());
    }

    public static void setGestureSpeed(int speed) {
        SharedPreferences sharedPref = ContextHolder.get().getSharedPreferences("CommonPrefFile",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt(mGestureSpeed, speed);
        editor.apply();

        setPrefUpdateFlag(mKeyboardLayoutChange, true);
    }

    /**
     * Cursor speed round-trips through its int value and CursorSpeed.valueOf.
     */
    public static GestureConstants.CursorSpeed getCursorSpeed() {
        SharedPreferences sharedPref = ContextHolder.get().getSharedPreferences("CommonPrefFile",
                Context.MODE_PRIVATE);
        int value = sharedPref.getInt(mCursorSpeed, GestureConstants.CursorSpeed.CURSOR_SPEED_TYPE_DEFAULT.value());
        return GestureConstants.CursorSpeed.valueOf(value);
    }

    public static void setCursorSpeed(GestureConstants.CursorSpeed speed) {
        SharedPreferences sharedPref = ContextHolder.get().getSharedPreferences("CommonPrefFile",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt(mCursorSpeed, speed.value());
        editor.apply();

        setPrefUpdateFlag(mKeyboardLayoutChange, true);
    }

    public static boolean getGestureUseNumberRowBackKeys() {
        SharedPreferences sharedPref = ContextHolder.get().getSharedPreferences("CommonPrefFile",
                Context.MODE_PRIVATE);
        return sharedPref.getBoolean(mGestureUseNumberRowBackKeys, true);
    }

    public static void setGestureUseNumberRowBackKeys(boolean enable) {
        setPrefUpdateFlag(mGestureUseNumberRowBackKeys, enable);

        setPrefUpdateFlag(mKeyboardLayoutChange, true);
    }

    public static boolean getAudioEnable() {
        SharedPreferences sharedPref = ContextHolder.get().getSharedPreferences("CommonPrefFile",
                Context.MODE_PRIVATE);
        return sharedPref.getBoolean(mEnableAudio, true);
    }

    /**
     * Shortcut that always raises mEnableAudioChange.
     */
    public static void setAudioEnable(boolean enable) {
        setAudioEnable(enable, true);
    }

    /**
     * Passing false for setPreferenceFlag stores the switch silently and leaves mEnableAudioChange
     * untouched.
     */
    public static void setAudioEnable(boolean enable, boolean setPreferenceFlag) {
        SharedPreferences sharedPref = ContextHolder.get().getSharedPreferences("CommonPrefFile",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean(mEnableAudio, enable);
        editor.apply();

        if (setPreferenceFlag) {
            setPrefUpdateFlag(mEnableAudioChange, true);
        }
    }

    /**
     * Volume is a float with a default of 0.25. It is stored without clamping and raises no flag.
     */
    public static float getAudioVolume() {
        SharedPreferences sharedPref = ContextHolder.get().getSharedPreferences("CommonPrefFile",
                Context.MODE_PRIVATE);
        return sharedPref.getFloat(mAudioVolume, 0.25f);
    }

    public static void setAudioVolume(float volume) {
        SharedPreferences sharedPref = ContextHolder.get().getSharedPreferences("CommonPrefFile",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putFloat(mAudioVolume, volume);
        editor.apply();
    }

    /**
     * Defaults to SoundManager.SOUND_EFFECT_TYPE_WRITER. The volume, sound type and vibration
     * setters raise no change flag.
     */
    public static int getSoundEffectType() {
        SharedPreferences sharedPref = ContextHolder.get().getSharedPreferences("CommonPrefFile",
                Context.MODE_PRIVATE);
        return sharedPref.getInt(mSoundEffectType, SoundManager.SOUND_EFFECT_TYPE_WRITER);
    }

    public static void setSoundEffectType(int type) {
        SharedPreferences sharedPref = ContextHolder.get().getSharedPreferences("CommonPrefFile",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt(mSoundEffectType, type);
        editor.apply();
    }

    public static boolean getVibrationEnable() {
        SharedPreferences sharedPref = ContextHolder.get().getSharedPreferences("CommonPrefFile",
                Context.MODE_PRIVATE);
        return sharedPref.getBoolean(mEnableVibration, true);
    }

    public static void setVibrationEnable(boolean enable) {
        SharedPreferences sharedPref = ContextHolder.get().getSharedPreferences("CommonPrefFile",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean(mEnableVibration, enable);
        editor.apply();
    }

    /**
     * Stores the value as given; init later trims values above Constants.MAX_VIBRATION_MS.
     */
    public static void setVibrationDuration(int timeMs) {
        SharedPreferences sharedPref = ContextHolder.get().getSharedPreferences("CommonPrefFile",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt(mVibrationTimeMs, timeMs);
        editor.apply();
    }

    /**
     * Returns 30 ms when no duration is stored.
     */
    public static int getVibrationDuration() {
        SharedPreferences sharedPref = ContextHolder.get().getSharedPreferences("CommonPrefFile",
                Context.MODE_PRIVATE);
        return sharedPref.getInt(mVibrationTimeMs, 30);
    }

    /**
     * Joins the entries in list order with a space after each one, so [x, y] becomes "x y ". An
     * entry that itself contains a space would come back from loadEmojiHistory as two entries.
     */
    public static void saveEmojiHistory(ArrayList<String> history) {
        SharedPreferences sharedPref = ContextHolder.get().getSharedPreferences("CommonPrefFile",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        String emojiHistory = "";
        for (String emoji : history) {
            emojiHistory = emojiHistory + emoji + " ";
        }
        editor.putString(mEmojiHistory, emojiHistory);
        editor.apply();
    }

    /**
     * An empty stored string gives an empty list. String.split drops trailing empty strings, so
     * the trailing space added on save produces no empty last entry: "x y " gives [x, y].
     */
    public static ArrayList<String> loadEmojiHistory() {
        Context context = ContextHolder.get();
        SharedPreferences sharedPref = context.getSharedPreferences("CommonPrefFile", Context.MODE_PRIVATE);
        String emojiHistory = sharedPref.getString(mEmojiHistory, "");
        ArrayList<String> history = new ArrayList<>();
        if (!emojiHistory.isEmpty()) {
            String[] arrayStr = emojiHistory.split(" ");
            for (String s : arrayStr) {
                history.add(s);
            }
        }
        return history;
    }

    /**
     * Keeps only the first five providers, joined by spaces, so seven providers save entries 0 to
     * 4. An empty list removes the key, so loadEmailProviders falls back to the defaults.
     * mEmailProvidersChange is raised in every case.
     */
    public static void saveEmailProviders(ArrayList<String> providers) {
        SharedPreferences sharedPref = ContextHolder.get().getSharedPreferences("CommonPrefFile",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        // Save up to 5 entries
        String emailProviders = "";
        for (int i=0; i<providers.size() && i<5; ++i) {
            emailProviders = emailProviders + providers.get(i) + " ";
        }
        if (emailProviders.isEmpty()) {
            editor.remove(mEmailProviders);
        } else {
            editor.putString(mEmailProviders, emailProviders);
        }
        editor.apply();

        setPrefUpdateFlag(mEmailProvidersChange, true);
    }

    /**
     * Splitting the stored string yields a fixed-size list backed by the array, so calling add or
     * remove on it throws UnsupportedOperationException. With nothing stored, the shared default
     * list is returned instead.
     */
    public static List<String> loadEmailProviders() {
        SharedPreferences sharedPref = ContextHolder.get().getSharedPreferences("CommonPrefFile",
                Context.MODE_PRIVATE);
        String emailProviders = sharedPref.getString(mEmailProviders, "");
        List<String> list;
        if (!emailProviders.isEmpty()) {
            String[] strArray = emailProviders.split(" ");
            list = Arrays.asList(strArray);
        } else {
            list = mDefaultEmailProviders;
        }
        return list;
    }

    public static int getLastSecKbTabPos() {
        SharedPreferences sharedPref = ContextHolder.get().getSharedPreferences("CommonPrefFile",
                Context.MODE_PRIVATE);
        return sharedPref.getInt(mLastSecKbTabPos, 0);
    }

    public static void setLastSecKbTabPos(int pos) {
        SharedPreferences sharedPref = ContextHolder.get().getSharedPreferences("CommonPrefFile",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        // Clamps the position to 0 to 4 before saving, so 7 becomes 4 and -2 becomes 0.
        pos = Math.min(Math.max(pos, 0), 4);
        editor.putInt(mLastSecKbTabPos, pos);
        editor.apply();
    }

    /**
     * Returns an empty string when never set. Unlike getLocaleString, the value is not validated.
     */
    public static String getCurrentLanguage() {
        SharedPreferences sharedPref = ContextHolder.get().getSharedPreferences("CommonPrefFile",
                Context.MODE_PRIVATE);
        return sharedPref.getString(mCurrLanguage, "");
    }

    public static void setCurrentLanguage(String language) {
        SharedPreferences sharedPref = ContextHolder.get().getSharedPreferences("CommonPrefFile",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(mCurrLanguage, language);
        editor.apply();
    }

    /**
     * Returns the static list itself, including whatever init has already inserted.
     */
    public static List<String> getTopDomainNames() {
        return mTopDomainNames;
    }

    /**
     * Only French, Spanish, German and Portuguese device languages map to those locales; every
     * other language becomes English, en_GB for country GB and en_US otherwise. Spanish becomes
     * es_ES only for country ES, so es_AR gives es_MX. Portuguese always gives pt_BR and German
     * always de_DE, even in Portugal or Switzerland. An Italian device in Italy gets en_US.
     */
    private static void initDefaultLanguage() {
        Locale locale = StringUtil.getLocale();
        String language = locale.getLanguage();
        String country = locale.getCountry();
        switch (language) {
            case "fr":
                mDefaultLanguage = "fr_FR";
                break;
            case "es":
                if ("ES".equals(country)) {
                    mDefaultLanguage = "es_ES";
                } else {
                    mDefaultLanguage = "es_MX";
                }
                break;
            case "de":
                mDefaultLanguage = "de_DE";
                break;
            case "pt":
                mDefaultLanguage = "pt_BR";
                break;
            default:
                if ("GB".equals(country)) {
                    mDefaultLanguage = "en_GB";
                } else {
                    mDefaultLanguage = "en_US";
                }
        }
    }

    /**
     * Inserts the device country's domains at index 1 so that com/ stays first. When two entries
     * are inserted, the second lands before the first. For BR the list becomes com/, com.br/, br/,
     * org/, net/, edu/, gov/. A country with no case leaves the list unchanged.
     */
    private static void initDomainNames() {
        String country = StringUtil.getLocale().getCountry();
        switch (country) {
        case "AT":
            mTopDomainNames.add(1, "at/");
            break;
        case "BR":
            mTopDomainNames.add(1, "br/");
            mTopDomainNames.add(1, "com.br/");
            break;
        case "DE":
            mTopDomainNames.add(1, "de/");
            break;
        case "ES":
            mTopDomainNames.add(1, "es/");
            break;
        case "AR":
            mTopDomainNames.add(1, "ar/");
            mTopDomainNames.add(1, "com.ar/");
            break;
        case "MX":
            mTopDomainNames.add(1, "mx/");
            mTopDomainNames.add(1, "com.mx/");
            break;
        case "FR":
            mTopDomainNames.add(1, "fr/");
            break;
        case "CA":
            mTopDomainNames.add(1, "ca/");
            break;
        case "GB":
            mTopDomainNames.add(1, "uk/");
            break;
        case "AU":
            mTopDomainNames.add(1, "au/");
            break;
        case "FI":
            mTopDomainNames.add(1, "fi/");
            break;
        case "IT":
            mTopDomainNames.add(1, "it/");
            break;
        case "NL":
            mTopDomainNames.add(1, "nl/");
            break;
        case "DK":
            mTopDomainNames.add(1, "dk/");
            break;
        case "NO":
            mTopDomainNames.add(1, "no/");
            break;
        case "PT":
            mTopDomainNames.add(1, "pt/");
            break;
        case "PL":
            mTopDomainNames.add(1, "pl/");
            break;
        case "RU":
            mTopDomainNames.add(1, "ru/");
            break;
        case "SE":
            mTopDomainNames.add(1, "se/");
            break;
        }
    }

    /**
     * Value holder returned by the getters, where row and col echo the request. keyCodeStr and
     * keyLabel are filled only by getKey, and keySize only by getFrontKey, so keySize stays -1 on
     * values that come from getKey.
     */
    public static class KeyVal {
        public int row;
        public int col;
        public int keyCode = Constants.EMPTY_KEYCODE;
        public String keyCodeStr = "";
        public String keyLabel = "";
        /**
         * Stays -1 until getFrontKey sets it; a 0 set there means no size was stored.
         */
        public int keySize = -1;

        public KeyVal(int row, int col) {
            this.row = row;
            this.col = col;
        }
    }
}
