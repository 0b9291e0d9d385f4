package com.obledor.customkeykeyboard.dictionary;

import java.util.List;

/**
 * The result of one suggestion lookup: the words in the order to show them and whether the
 * second one (index 1, after the typed word) is to replace the typed word.
 */
public class SuggestedWords {
    /**
     * True only for a correction above the threshold while no list holds the typed word.
     */
    public final boolean mWillAutoCorrect;
    private final List<SuggestedWordInfo> mInfos;

    /**
     * Holds infos as given, without copying it.
     */
    SuggestedWords(final List<SuggestedWordInfo> infos, final boolean willAutoCorrect) {
        mInfos = infos;
        mWillAutoCorrect = willAutoCorrect;
    }

    public int size() {
        return mInfos.size();
    }

    public SuggestedWordInfo getInfo(final int index) {
        return mInfos.get(index);
    }

    public String getWord(final int index) {
        return mInfos.get(index).mWord;
    }

    /**
     * One suggested word. mKindAndFlags holds its kind alone (the KIND_ values, as
     * SuggestionsManager reads them), without flags.
     */
    public static class SuggestedWordInfo {
        public static final int KIND_TYPED = 0;
        public static final int KIND_CORRECTION = 1;
        public static final int KIND_COMPLETION = 2;
        public static final int KIND_PREDICTION = 8;

        public final String mWord;
        /**
         * The previous word a prediction follows; empty for other kinds.
         */
        public final String mPrevWordsContext;
        /**
         * Comparable only within one lookup; the typed word always has MAX_SCORE.
         */
        public final int mScore;
        public final int mKindAndFlags;
        public final Dictionary mSourceDict;
        /**
         * Typing never commits a first word by itself (there is no gesture typing), so this is 0.
         */
        public final int mAutoCommitFirstWordConfidence = 0;

        SuggestedWordInfo(final String word, final String prevWordsContext, final int score,
                final int kind, final Dictionary sourceDict) {
            mWord = word;
            mPrevWordsContext = prevWordsContext;
            mScore = score;
            mKindAndFlags = kind;
            mSourceDict = sourceDict;
        }

        public boolean isKindOf(final int kind) {
            // Equality rather than a bit test, since mKindAndFlags carries no flags.
            return mKindAndFlags == kind;
        }

        /**
         * Only a correction may replace the typed word; a completion or a prediction is offered.
         */
        public boolean isAppropriateForAutoCorrection() {
            return isKindOf(KIND_CORRECTION);
        }

        public boolean isEligibleForAutoCommit() {
            // Always false, as mAutoCommitFirstWordConfidence is fixed at 0.
            return isKindOf(KIND_CORRECTION) && mAutoCommitFirstWordConfidence > 0;
        }
    }
}
