package com.obledor.customkeykeyboard.dictionary;

import java.util.HashMap;
import java.util.Map;

/**
 * One word list of the suggestion engine: its type, which SuggestionsManager reads, and its words
 * with their frequencies, from 1 to MAX_FREQUENCY.
 */
public class Dictionary {
    static final String TYPE_USER_TYPED = "user_typed";
    static final String TYPE_MAIN = "main";
    static final String TYPE_USER = "user";
    static final String TYPE_CONTACTS = "contacts";
    static final String TYPE_USER_HISTORY = "history";

    static final int MAX_FREQUENCY = 255;

    /**
     * The source given to a typed word that no list holds.
     */
    static final Dictionary DICTIONARY_USER_TYPED = new Dictionary(TYPE_USER_TYPED);

    public final String mDictType;
    /**
     * Keys keep their case, so "Word" and "word" are separate entries.
     */
    final Map<String, Integer> mWords = new HashMap<>();

    Dictionary(final String dictType) {
        mDictType = dictType;
    }

    /**
     * A word given twice keeps its higher frequency; the frequency is held within 1 and
     * MAX_FREQUENCY.
     */
    void addWord(final String word, final int frequency) {
        // An empty word is skipped; a null word throws.
        if (!word.isEmpty()) {
            // Adding "a" at 300 stores 255; adding it again at 0 gives 1, and max keeps 255.
            mWords.merge(word, Math.max(1, Math.min(MAX_FREQUENCY, frequency)), Math::max);
        }
    }
}
