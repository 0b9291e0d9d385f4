/*
 * Turns dictionary lookups and fixed word lists into SuggestWord entries and hands them to a
 * SuggestionBar for drawing. getSuggestions and getNextPredictiveWord reset the dictionary's word
 * composer, feed it input, and request suggestions with this object as the callback.
 * onGetSuggestedWords then converts the results, flags at most one auto-correction candidate and
 * drops the typed word unless it was requested. The sticky and user-typed paths fill mSuggestions
 * directly, with no lookup. mSuggestions holds the most recently built list, and
 * getAutoCorrectWord reads its auto-correct entry.
 */
package com.obledor.customkeykeyboard.manager;

import android.util.Log;

import com.obledor.customkeykeyboard.SuggestionBar;
import com.obledor.customkeykeyboard.dictionary.AccountUtils;
import com.obledor.customkeykeyboard.dictionary.Suggest;
import com.obledor.customkeykeyboard.dictionary.SuggestedWords;
import com.obledor.customkeykeyboard.dictionary.SuggestedWords.SuggestedWordInfo;
import com.obledor.customkeykeyboard.dictionaryinterface.DictionaryInterface;

import java.util.ArrayList;
import java.util.List;

public class SuggestionsManager implements Suggest.OnGetSuggestedWordsCallback {
    /**
     * Selects which fixed list showStickySuggestions loads. NONE matches no case and leaves the
     * bar unchanged.
     */
    public enum StickySuggestionType {
        EMAIL_PROVIDERS,
        ACCOUNT_EMAILS,
        DOMAIN_NAMES,
        NONE
    }

    private static final String TAG = "SuggestionsManager";

    private final SuggestionBar mSuggestionBar;

    /**
     * Kept from the last getSuggestions call so that onGetSuggestedWords can decide whether to
     * keep the typed word. getNextPredictiveWord does not change it.
     */
    private boolean mShowUserTyped;
    private List<SuggestWord> mSuggestions = new ArrayList<>();

    public SuggestionsManager(SuggestionBar suggestionBar) {
        mSuggestionBar = suggestionBar;
    }

    public synchronized void getSuggestions(DictionaryInterface dictionaryInterface, String inputText, boolean showUserTyped) {
        mShowUserTyped = showUserTyped;
        // Empty input, or input longer than the dictionary's composing limit, clears the bar
        // instead of querying. For example, with a limit of 20, a 21-character string draws
        // nothing.
        if (inputText.isEmpty() || inputText.length() > dictionaryInterface.mMaxComposingTextLength) {
            mSuggestionBar.drawSuggestions(null);
            return;
        }
        // The composer is cleared before the whole string is added, so each call looks up the full
        // current text rather than appending to the previous one.
        dictionaryInterface.clearWordComposer();
        dictionaryInterface.addString(inputText);
        dictionaryInterface.getSuggestions(showUserTyped, this);
    }

    @Override
    public void onGetSuggestedWords(SuggestedWords suggestedWords) {
        // A new list replaces mSuggestions instead of being cleared, so a list already passed to
        // drawSuggestions is not changed afterwards.
        mSuggestions = new ArrayList<>();
        for (int i = 0; i < suggestedWords.size(); i++) {
            SuggestedWordInfo suggestedWordInfo = suggestedWords.getInfo(i);

            // Only the entry at index 1 can be flagged, and only if the result set will
            // auto-correct and its score passes the threshold. The flag is computed before the
            // typed-word skip, so indices refer to the unfiltered list.
            boolean isAutoCorrect = suggestedWords.mWillAutoCorrect && i == 1 && suggestedWordInfo.mScore > DictionaryInterface.AUTO_CORRECTION_SCORE_THRESHOLD;
            // mKindAndFlags is compared as a whole value, so an entry whose value differs from
            // KIND_TYPED is kept even when mShowUserTyped is false.
            boolean isTyped = suggestedWordInfo.mKindAndFlags == SuggestedWordInfo.KIND_TYPED;

            if (isTyped && !mShowUserTyped)
                continue;

            mSuggestions.add(new SuggestWord(suggestedWords.getWord(i), isAutoCorrect, isTyped, suggestedWordInfo.mSourceDict.mDictType));
        }
        mSuggestionBar.drawSuggestions(mSuggestions);
    }

    public synchronized void getNextPredictiveWord(DictionaryInterface dictionaryInterface) {
        // Clears the composer without adding text and passes false for showing the typed word, so
        // the lookup runs on an empty composer. mShowUserTyped keeps its earlier value for the
        // callback.
        dictionaryInterface.clearWordComposer();
        dictionaryInterface.getSuggestions(false, this);
    }

    public void showStickySuggestions(StickySuggestionType stickySuggestionType) {
        switch (stickySuggestionType) {
            case EMAIL_PROVIDERS:
                showStickySuggestions(KeyMaster.loadEmailProviders());
                break;
            case ACCOUNT_EMAILS:
                // Account emails are shown flagged as email entries. An empty account list leaves
                // the current bar as it is.
                List<String> accounts = AccountUtils.getDeviceAccountsEmailAddresses(ContextHolder.get(), false);
                if (!accounts.isEmpty()) {
                    showStickySuggestions(accounts, true);
                }
                break;
            case DOMAIN_NAMES:
                showStickySuggestions(KeyMaster.getTopDomainNames());
                break;
        }
    }

    public void showStickySuggestions(List<String> list) {
        showStickySuggestions(list, false);
    }

    /**
     * A null list empties mSuggestions but skips drawing, so the bar keeps its old words while
     * getAutoCorrectWord returns an empty string.
     */
    private synchronized void showStickySuggestions(List<String> stickySuggestions, boolean isEmail) {
        mSuggestions = new ArrayList<>();
        if (stickySuggestions != null) {
            for (String word : stickySuggestions) {
                mSuggestions.add(new SuggestWord(word, false, isEmail));
            }
            mSuggestionBar.drawSuggestions(mSuggestions);
        }
    }

    public synchronized void showUserTypedText(DictionaryInterface dictionaryInterface, String text) {
        mSuggestions = new ArrayList<>();
        // Shows the typed text as a single user-typed entry under the same length limit as
        // getSuggestions. Empty or too-long text draws an empty list rather than null.
        if (!text.isEmpty() && text.length() <= dictionaryInterface.mMaxComposingTextLength)
            mSuggestions.add(new SuggestWord(text, true, false));
        mSuggestionBar.drawSuggestions(mSuggestions);
    }

    public synchronized void clearSuggestions() {
        mSuggestions = new ArrayList<>();
        mSuggestionBar.drawSuggestions(null);
    }

    /**
     * Returns the first auto-correct entry of the last built list, or an empty string when there
     * is none.
     */
    public synchronized String getAutoCorrectWord() {
        for (SuggestWord suggestWord : mSuggestions) {
            if (suggestWord.isAutoCorrect())
                return suggestWord.getWord();
        }

        return "";
    }

    @SuppressWarnings("unused")
    private void printWordInfo(SuggestedWords suggestedWords) {
        for (int i = 0; i < suggestedWords.size(); i++) {
            SuggestedWordInfo suggestedWordInfo = suggestedWords.getInfo(i);

            Log.d(TAG, "[" + i + "]: "
                    + suggestedWords.getWord(i)
                    + ", score: " + suggestedWordInfo.mScore
                    + ", kind: " + getKindMeaning(suggestedWordInfo, suggestedWords.mWillAutoCorrect, i)
                    + ", srcDict: " + suggestedWordInfo.mSourceDict.mDictType
                    + ", prevWordsContext: " + suggestedWordInfo.mPrevWordsContext
                    + ", isEligibleForAutoCommit: " + suggestedWordInfo.isEligibleForAutoCommit()
                    + ", first word confidence: " + suggestedWordInfo.mAutoCommitFirstWordConfidence);
        }
    }

    /**
     * Builds a debug label for a kind value, using the same auto-correction test as
     * onGetSuggestedWords. For example, index 1 of kind 1 with auto-correct set and a passing
     * score gives "correction, auto correction".
     */
    private String getKindMeaning(SuggestedWordInfo suggestedWordInfo, boolean willAutoCorrect, int index) {
        String kindMeaning;
        boolean isAutomaticCorrect = willAutoCorrect && index == 1 && suggestedWordInfo.mScore > DictionaryInterface.AUTO_CORRECTION_SCORE_THRESHOLD;

        switch (suggestedWordInfo.mKindAndFlags) {
            case 1:
                kindMeaning = "correction";
                break;
            case 2:
                kindMeaning = "completion";
                break;
            case 3:
                kindMeaning = "whitelist";
                break;
            case 4:
                kindMeaning = "blacklist";
                break;
            case 5:
                kindMeaning = "hardcoded";
                break;
            case 0:
                kindMeaning = "user typed";
                break;
            case 10:
                kindMeaning = "string correction";
                break;
            case 7:
                kindMeaning = "shortcut";
                break;
            case 8:
                kindMeaning = "prediction";
                break;
            case 9:
                kindMeaning = "resumed";
                break;
            case 6:
                kindMeaning = "app defined";
                break;
            default:
                kindMeaning = "";
        }

        if (isAutomaticCorrect)
            kindMeaning = kindMeaning + ", auto correction";

        return kindMeaning;
    }

    /**
     * An immutable entry handed to SuggestionBar. Entries from sticky lists or showUserTypedText
     * never carry auto-correct and have an empty source dictionary.
     */
    public class SuggestWord {
        private final String word;
        private final boolean isAutoCorrect;
        private final boolean isUserTyped;
        private final boolean isEmail;
        private final String srcDict;

        SuggestWord(String word, boolean isAutoCorrect, boolean isUserTyped, String srcDict) {
            this.word = word;
            this.isAutoCorrect = isAutoCorrect;
            this.isUserTyped = isUserTyped;
            isEmail = false;
            this.srcDict = srcDict;
        }

        SuggestWord(String word, boolean isUserTyped, boolean isEmail) {
            this.word = word;
            isAutoCorrect = false;
            this.isUserTyped = isUserTyped;
            this.isEmail = isEmail;
            srcDict = "";
        }

        public String getWord() {
            return word;
        }

        public boolean isAutoCorrect() {
            return isAutoCorrect;
        }

        public boolean isUserTyped() {
            return isUserTyped;
        }

        public boolean isEmail() {
            return isEmail;
        }

        public boolean isFromUserDictOrHistory() {
            // Only the source types "user" and "history" count, so entries with an empty srcDict
            // return false.
            return "user".equals(srcDict) || "history".equals(srcDict);
        }
    }
}
