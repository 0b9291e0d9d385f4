package com.obledor.customkeykeyboard.dictionary;

import android.content.Context;

import java.util.List;
import java.util.Locale;

/**
 * The word lists of one language: the main dictionary, the user's dictionary and shortcuts, the
 * contact names and the user history, as Suggest and DictionaryInterface use them.
 */
public interface DictionaryFacilitator {
    /**
     * Told, once the lists are loaded, whether the language has a main dictionary.
     */
    interface DictionaryInitializationListener {
        /**
         * False means suggestions can come only from the user's words, the contacts and the
         * history.
         */
        void onUpdateMainDictionaryAvailability(boolean isMainDictionaryAvailable);
    }

    /**
     * Loads the lists of locale; contact names only when useContactsDict is set and the
     * permission is granted, the user history only when usePersonalizedDicts is set.
     */
    void resetDictionaries(Context context, Locale locale, boolean useContactsDict,
            boolean usePersonalizedDicts, boolean forceReloadMain, String account,
            String dictNamePrefix, DictionaryInitializationListener listener);

    /**
     * Returns the word of the user's dictionary whose shortcut is text, or "" when there is none.
     */
    String expandShortcutText(String text, Locale locale);

    /**
     * Counts word once more after the previous word of ngramContext; wasAutoCapitalized tells
     * whether the first capital came from the keyboard rather than the user.
     */
    void addToUserHistory(String word, boolean wasAutoCapitalized, NgramContext ngramContext,
            long timeStampInSeconds, boolean blockPotentiallyOffensive);

    /**
     * Forgets that word followed the previous word of ngramContext.
     */
    void unlearnFromUserHistory(String word, NgramContext ngramContext, long timeStampInSeconds,
            int eventType);

    /**
     * Forgets word from the user history, after any previous word.
     */
    void removeFromUserHistory(String word, NgramContext ngramContext);

    /**
     * The loaded lists that suggestions come from, the main dictionary first.
     */
    List<Dictionary> getDictionaries();

    /**
     * The words the history has seen after the previous word of ngramContext, scored by how often.
     */
    List<SuggestedWords.SuggestedWordInfo> getPredictions(NgramContext ngramContext);
}
