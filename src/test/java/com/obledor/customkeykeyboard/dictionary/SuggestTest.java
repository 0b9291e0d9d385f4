/*
 * Builds a three-row letter grid of KKey objects and its ProximityInfo before each test, loads a
 * DictionaryFacilitatorImpl for one locale, then types a word key by key through a WordComposer
 * and asks Suggest for candidates. Results come back through callbacks: resetDictionaries reports
 * whether a main dictionary was found into mHasMainDictionary, and getSuggestedWords hands its
 * list to mSuggestedWords. The user dictionary provider is registered in setUp, and the test
 * inserts its user word before load, so the word is already in the provider when the dictionaries
 * are built.
 */
package com.obledor.customkeykeyboard.dictionary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.ContentValues;
import android.content.Context;
import android.provider.UserDictionary;

import com.obledor.customkeykeyboard.dictionary.NgramContext.WordInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Drives the facilitator and Suggest as DictionaryInterface does: key presses at their key's
 * centre on a QWERTY grid, an n-gram context that moves on with each saved word.
 */
@RunWith(RobolectricTestRunner.class)
public class SuggestTest {
    /**
     * Context for a first word: the beginning-of-sentence marker followed by two empty word slots.
     */
    private static final NgramContext START = new NgramContext(WordInfo.BEGINNING_OF_SENTENCE_WORD_INFO,
            WordInfo.EMPTY_WORD_INFO, WordInfo.EMPTY_WORD_INFO);

    private final Context mContext = RuntimeEnvironment.getApplication();
    /**
     * Filled in setUp row by row, one key per letter, so the lookup in suggest finds exactly one
     * key for each letter on the grid.
     */
    private final List<KKey> mKeys = new ArrayList<>();
    private ProximityInfo mProximityInfo;
    private DictionaryFacilitator mFacilitator;
    private Suggest mSuggest;
    /**
     * Written by the availability callback that load passes to resetDictionaries.
     */
    private boolean mHasMainDictionary;
    private SuggestedWords mSuggestedWords;

    @Before
    public void setUp() {
        // Inserts through UserDictionary.Words.CONTENT_URI land in this provider's in-memory table
        // for the length of one test.
        Robolectric.setupContentProvider(UserDictionaryProvider.class, UserDictionary.AUTHORITY);
        final String[] rows = {"qwertyuiop", "asdfghjkl", "zxcvbnm"};
        for (int row = 0; row < rows.length; row++) {
            for (int i = 0; i < rows[row].length(); i++) {
                // Each row starts 50 further right than the one above and 150 lower: 'z' (row 2,
                // index 0) gets x 100 and y 300, and the two values after them are 100 and 150.
                mKeys.add(new KKey(rows[row].charAt(i), i * 100 + row * 50, row * 150, 100, 150, 0, 0));
            }
        }
        // 1000 by 450 covers the widest row (10 keys of 100) and three rows of 150; the next two
        // values match the 100 and 150 passed for every key.
        mProximityInfo = new ProximityInfo(32, 16, 1000, 450, 100, 150, mKeys);
    }

    /**
     * Each call makes a new facilitator and Suggest, so no dictionary state carries over from an
     * earlier load in the same test.
     */
    private void load(final Locale locale) {
        mFacilitator = new DictionaryFacilitatorImpl();
        mSuggest = new Suggest(mFacilitator);
        mFacilitator.resetDictionaries(mContext, locale, false, true, false, null, "",
                available -> mHasMainDictionary = available);
    }

    private SuggestedWords suggest(final String typed, final NgramContext ngramContext) {
        final WordComposer composer = new WordComposer();
        composer.restartCombining(null);
        for (char letter : typed.toCharArray()) {
            // get() throws when typed holds a character that is not on the grid, such as an
            // uppercase letter or a space.
            final KKey key = mKeys.stream().filter(k -> k.getCode() == letter).findFirst().get();
            // The event carries the key's own centre, so each letter reaches the composer as an
            // exact hit on its key.
            final Event event = composer.processEvent(Event.createSoftwareKeypressEvent(
                    letter, letter, key.getCenterX(), key.getCenterY(), false));
            composer.applyProcessedEvent(event);
        }
        // Cleared first so that, if the callback does not run, suggest returns null rather than an
        // earlier list.
        mSuggestedWords = null;
        // The field is read right after this call, so the helper relies on the callback having run
        // before getSuggestedWords returns.
        mSuggest.getSuggestedWords(composer, ngramContext, mProximityInfo.getNativeProximityInfo(),
                new SettingsValuesForSuggestion(true), true, 1, -1, words -> mSuggestedWords = words);
        return mSuggestedWords;
    }

    private static List<String> words(final SuggestedWords suggestedWords) {
        final List<String> words = new ArrayList<>();
        for (int i = 0; i < suggestedWords.size(); i++) {
            words.add(suggestedWords.getWord(i));
        }
        return words;
    }

    private void addUserWord(final String word, final String locale) {
        final ContentValues values = new ContentValues();
        values.put(UserDictionary.Words.WORD, word);
        // The string is stored through the provider's INTEGER frequency column.
        values.put(UserDictionary.Words.FREQUENCY, "100");
        values.put(UserDictionary.Words.LOCALE, locale);
        mContext.getContentResolver().insert(UserDictionary.Words.CONTENT_URI, values);
    }

    @Test
    public void localeWithoutMainDictionaryAnswersFromUserWords() {
        addUserWord("gezellig", "nl_NL");
        // Dutch has no main dictionary, so any suggestion beyond the typed word can only come from
        // the user word inserted above.
        load(new Locale("nl", "NL"));
        assertFalse(mHasMainDictionary);
        final SuggestedWords suggested = suggest("gezel", START);
        // The typed word comes first and the user word second; getInfo(1) on the next line ties
        // that second entry to the user dictionary.
        assertEquals(List.of("gezel", "gezellig"), words(suggested));
        assertEquals("user", suggested.getInfo(1).mSourceDict.mDictType);
    }
}
