package com.obledor.customkeykeyboard.dictionary;

/**
 * The words typed before the current one, the nearest first; at most MAX_PREV_WORD_COUNT are
 * kept.
 */
public class NgramContext {
    private static final int MAX_PREV_WORD_COUNT = 3;

    final WordInfo[] mPrevWords;

    public NgramContext(final WordInfo... prevWords) {
        // The array is kept as passed, so changing it afterwards changes this context.
        mPrevWords = prevWords;
    }

    /**
     * Returns the context that follows once wordInfo is typed: it becomes the nearest word and the
     * oldest word drops out.
     */
    public NgramContext getNextNgramContext(final WordInfo wordInfo) {
        // Grows by one until MAX_PREV_WORD_COUNT: an empty context gives 1 word, and 3 words stay
        // 3.
        final WordInfo[] prevWords = new WordInfo[Math.min(MAX_PREV_WORD_COUNT, mPrevWords.length + 1)];
        prevWords[0] = wordInfo;
        // Copies all but the last slot's worth, so with 3 words held the oldest drops out.
        System.arraycopy(mPrevWords, 0, prevWords, 1, prevWords.length - 1);
        return new NgramContext(prevWords);
    }

    /**
     * True only when the nearest word is the beginning-of-sentence mark, not when it is empty.
     */
    public boolean isBeginningOfSentenceContext() {
        return mPrevWords.length > 0 && mPrevWords[0].mIsBeginningOfSentence;
    }

    /**
     * One previous word, or one of the two marks: the beginning of a sentence, or an unknown
     * (empty) word.
     */
    public static class WordInfo {
        public static final WordInfo EMPTY_WORD_INFO = new WordInfo("");
        /**
         * Its word is empty too; only the flag tells it from EMPTY_WORD_INFO.
         */
        public static final WordInfo BEGINNING_OF_SENTENCE_WORD_INFO = new WordInfo("", true);

        final CharSequence mWord;
        final boolean mIsBeginningOfSentence;

        public WordInfo(final CharSequence word) {
            this(word, false);
        }

        private WordInfo(final CharSequence word, final boolean isBeginningOfSentence) {
            mWord = word;
            mIsBeginningOfSentence = isBeginningOfSentence;
        }
    }
}
