/*
 * Wraps a dictionary facilitator and suggester for one keyboard. The constructor takes the locale,
 * word separators and composing-length cap from the keyboard's locale string, builds proximity
 * info from the keyboard's key geometry, and starts loading dictionaries with this object as
 * listener. Typed input arrives through addCodePoint, addString or addBackspace; each input
 * becomes a key event placed at a key's center and is fed to the word composer. getSuggestions
 * queries the suggester with that composer and the current n-gram context. saveWord records a
 * finished word in user history and shifts it into the context, while reset, resetToSentenceBreak
 * and clearWordComposer start over with fresh state.
 */
package com.obledor.customkeykeyboard.dictionaryinterface;

import android.content.Context;

import com.obledor.customkeykeyboard.R;
import com.obledor.customkeykeyboard.dictionary.DictionaryFacilitator;
import com.obledor.customkeykeyboard.dictionary.DictionaryFacilitatorImpl;
import com.obledor.customkeykeyboard.dictionary.Event;
import com.obledor.customkeykeyboard.dictionary.KKey;
import com.obledor.customkeykeyboard.dictionary.NgramContext;
import com.obledor.customkeykeyboard.dictionary.ProximityInfo;
import com.obledor.customkeykeyboard.dictionary.SettingsValuesForSuggestion;
import com.obledor.customkeykeyboard.dictionary.Suggest;
import com.obledor.customkeykeyboard.dictionary.WordComposer;
import com.obledor.customkeykeyboard.manager.KeyMaster;
import com.obledor.customkeykeyboard.util.Constants;
import com.obledor.customkeykeyboard.util.StringUtil;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class DictionaryInterface implements DictionaryFacilitator.DictionaryInitializationListener {
    private static final String TAG = DictionaryInterface.class.getSimpleName();
    /**
     * Holds the code point of every character in mWordSeparators. The field initializer runs
     * before the constructor body, so the set exists when getWordSeparators fills it.
     */
    private final Set<Integer> mWordSeparatorsSet = new HashSet<>();

    private DictionaryFacilitator mDictionaryFacilitator;
    private Suggest mSuggest;
    private KeyboardProximity mKeyboardProximity;
    private NgramContext mNgramContext;
    private WordComposer mWordComposer;

    private ProximityInfo mProximityInfo;

    /**
     * Fixed at true here, and passed both to each suggestion request and to each user-history
     * addition.
     */
    private boolean mBlockPotentiallyOffensive = true;

    private boolean mAutoCapitalization;
    public Locale mLocale;
    public String mLocaleStr;

    public final String mWordSeparators;
    public final int mMaxComposingTextLength;

    public static final int AUTO_CORRECTION_SCORE_THRESHOLD = 200000;

    public DictionaryInterface(final Context context, final int keyboardId, final boolean useContactsDict) {
        final String localeStr = KeyMaster.getLocaleString(keyboardId);
        mLocale = KeyMaster.getLocale(localeStr);
        // mLocaleStr must be set before getWordSeparators and getMaxComposingTextLength run below,
        // because both branch on it.
        mLocaleStr = localeStr;
        mDictionaryFacilitator = new DictionaryFacilitatorImpl();
        mSuggest = new Suggest(mDictionaryFacilitator);
        mAutoCapitalization = KeyMaster.getAutoCapitalization();

        mWordSeparators = getWordSeparators(context);
        mMaxComposingTextLength = getMaxComposingTextLength();

        // reset creates the word composer and a beginning-of-sentence n-gram context, so it must
        // run before any input, save or suggestion call.
        reset();

        mKeyboardProximity = new KeyboardProximity(context, keyboardId, localeStr);
        int keyboardWidth, keyboardHeight, mostCommonKeyWidth, mostCommonKeyHeight;
        keyboardWidth = mKeyboardProximity.getKeyboardWidth();
        keyboardHeight = mKeyboardProximity.getKeyboardHeight();
        mostCommonKeyWidth = mKeyboardProximity.getMostCommonKeyWidth();
        mostCommonKeyHeight = mKeyboardProximity.getMostCommonKeyHeight();
        List<KKey> keyList = mKeyboardProximity.getKeyList();
        // The grid size comes from KeyboardProximity's fixed 32 by 16 grid, and the sizes and key
        // list come from the layout it just built.
        mProximityInfo = new ProximityInfo(mKeyboardProximity.GRID_WIDTH, mKeyboardProximity.GRID_HEIGHT, keyboardWidth, keyboardHeight, mostCommonKeyWidth, mostCommonKeyHeight, keyList);

        mDictionaryFacilitator.resetDictionaries(context, mLocale, useContactsDict, true, false, null, "", this);
    }

    private String getWordSeparators(final Context context) {
        final String wordSeparators;
        // Any locale other than en_US and en_GB, including other English variants such as en_AU,
        // gets the word_separators_no_hyphen resource.
        if(!mLocaleStr.equals("en_US") && !mLocaleStr.equals("en_GB")) {
            wordSeparators = context.getResources().getString(R.string.word_separators_no_hyphen);
        } else {
            wordSeparators = context.getResources().getString(R.string.word_separators);
        }


        // Each UTF-16 char is stored as an int, so a supplementary character in the resource would
        // be entered as two separate surrogate values.
        for (char sep : wordSeparators.toCharArray()) {
            mWordSeparatorsSet.add((int) sep);
        }

        return wordSeparators;
    }

    public boolean isWordSeparator(final int codePoint) {
        return mWordSeparatorsSet.contains(codePoint);
    }

    /**
     * Fixed per-locale cap: for example, de_CH gives 39 and any unlisted locale such as en_US
     * gives 28.
     */
    public int getMaxComposingTextLength() {
        int maxComposingTextLength;

        switch(mLocaleStr) {
            case "de_DE":
            case "de_CH": {
                maxComposingTextLength = 39;
                break;
            }
            case "nl_NL": {
                maxComposingTextLength = 37;
                break;
            }
            case "ru_RU":  {
                maxComposingTextLength = 31;
                break;
            }
            case "da_DK":
            case "fi_FI":
            case "nb_NO":
            case "sv_SE": {
                maxComposingTextLength = 37;
                break;
            }
            default: {
                maxComposingTextLength = 28;
                break;
            }
        }

        return maxComposingTextLength;
    }

    /**
     * Runs one suggestion pass over the current composer and n-gram context with the native
     * proximity info, and the results come back through the callback, not as a return value.
     */
    public void getSuggestions(final boolean isCorrectionEnabled, final Suggest.OnGetSuggestedWordsCallback callback) {
        mSuggest.getSuggestedWords(mWordComposer,
                mNgramContext,
                mProximityInfo.getNativeProximityInfo(),
                new SettingsValuesForSuggestion(mBlockPotentiallyOffensive),
                isCorrectionEnabled,
                1,
                -1,
                callback);
    }

    /**
     * Uses a locale derived again from mLocaleStr, not the stored mLocale.
     */
    public String getExpandedShortcutText(String currentText) {
        return mDictionaryFacilitator.expandShortcutText(currentText,  KeyMaster.getLocale(mLocaleStr));
    }

    /**
     * Does nothing, so changes in main dictionary availability have no effect on this object.
     */
    @Override
    public void onUpdateMainDictionaryAvailability(boolean isMainDictionaryAvailable) {

    }

    /**
     * The code point also serves as the key code, so the event sits at the center of the key that
     * types it, or at (-1, -1) when no key on the layout maps to it.
     */
    public void addCodePoint(final int codePoint) {
        Event event = mKeyboardProximity.createEvent(codePoint, codePoint);
        mWordComposer.processEvent(event);
        mWordComposer.applyProcessedEvent(event);
    }

    /**
     * Splits the string into Unicode code points and feeds each one in order, as if typed.
     */
    public void addString(final String inputStr) {
        for(int inputInt : StringUtil.convertStringToUnicodeInt(inputStr)) {
            addCodePoint(inputInt);
        }
    }

    /**
     * Sends code -1 with the delete key code, placed at the delete key's center if the layout maps
     * that code.
     */
    public void addBackspace() {
        Event event = mKeyboardProximity.createEvent(-1, Constants.DELETE_KEYCODE);
        mWordComposer.processEvent(event);
        mWordComposer.applyProcessedEvent(event);
    }

    /**
     * Replaces the composer with a new instance instead of emptying the old one, and calls
     * restartCombining(null) on that new instance.
     */
    public void clearWordComposer() {
        mWordComposer = new WordComposer();
        mWordComposer.restartCombining(null);
    }

    /**
     * Empty words are ignored. Otherwise the word is added to user history under the current
     * context before the context advances, so it is learned as following the words that preceded
     * it.
     */
    public void saveWord(final String word) {
        if(word.isEmpty()) {
            return;
        }

        performAdditionToUserHistoryDictionary(word);
        mNgramContext = mNgramContext.getNextNgramContext(new NgramContext.WordInfo(word));
    }

    /**
     * Starts a new sentence: the context's first slot is beginning-of-sentence, so the next saved
     * word can be flagged as auto-capitalized.
     */
    public void reset() {
        clearWordComposer();
        mNgramContext = new NgramContext(NgramContext.WordInfo.BEGINNING_OF_SENTENCE_WORD_INFO,
                NgramContext.WordInfo.EMPTY_WORD_INFO, NgramContext.WordInfo.EMPTY_WORD_INFO);
    }

    /**
     * Same as reset except the first context slot is empty, so the next saved word is not treated
     * as starting a sentence.
     */
    public void resetToSentenceBreak() {
        clearWordComposer();
        mNgramContext = new NgramContext(NgramContext.WordInfo.EMPTY_WORD_INFO,
                NgramContext.WordInfo.EMPTY_WORD_INFO, NgramContext.WordInfo.EMPTY_WORD_INFO);
    }

    public void performAdditionToUserHistoryDictionary(final String word) {
        // Current time in whole seconds since the epoch, narrowed to int.
        int timeStampInSeconds = (int)TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());
        // A word is flagged auto-capitalized only when auto-capitalization was on at construction
        // and the context is at the beginning of a sentence.
        final boolean wasAutoCapitalized = mAutoCapitalization && (mNgramContext.isBeginningOfSentenceContext());

        mDictionaryFacilitator.addToUserHistory(
                word,
                wasAutoCapitalized,
                mNgramContext,
                timeStampInSeconds,
                mBlockPotentiallyOffensive
        );
    }

    /**
     * Removes the word as given and, when it differs, its lowercase form under the keyboard's
     * locale; for example, "Paris" also removes "paris", while an all-lowercase word is handled
     * once.
     */
    public void removeWordFromUserHistory(final String word) {
        final String lowerCaseWord = word.toLowerCase(KeyMaster.getLocale(mLocaleStr));

        mDictionaryFacilitator.unlearnFromUserHistory(word, mNgramContext, 0, 3);
        mDictionaryFacilitator.removeFromUserHistory(word, mNgramContext);

        if(!word.equals(lowerCaseWord)) {
            mDictionaryFacilitator.unlearnFromUserHistory(lowerCaseWord, mNgramContext, 0, 3);
            mDictionaryFacilitator.removeFromUserHistory(lowerCaseWord, mNgramContext);
        }
    }
}
