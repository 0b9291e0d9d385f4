/*
 * Immutable holder that pairs a word list's id with its locale and raw checksum, all set once at
 * construction.
 */
package com.obledor.customkeykeyboard.dictionary;

public final class WordListInfo {
    public final String mId;
    public final String mLocale;
    public final String mRawChecksum;
    public WordListInfo(final String id, final String locale, final String rawChecksum) {
        mId = id;
        mLocale = locale;
        mRawChecksum = rawChecksum;
    }
}
