/*
 * Loads the lists once in resetDictionaries, then serves them to suggestions through
 * getDictionaries, getPredictions and expandShortcutText. A ChangeObserver only raises a flag, and
 * the user's words and contact names are read again lazily at the next getDictionaries or
 * expandShortcutText call. History changes are written to the database first. Adding a word also
 * updates the in-memory maps through learn, while forgetting rebuilds those maps from the table.
 * resetDictionaries must run before any other method, since every one reads mContext and mLocale.
 */
package com.obledor.customkeykeyboard.dictionary;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.provider.ContactsContract;
import android.provider.UserDictionary;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.obledor.customkeykeyboard.dictionary.SuggestedWords.SuggestedWordInfo;
import com.obledor.customkeykeyboard.dictionaryinterface.DictionaryPackManager;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The word lists of one language. The main dictionary is a plain-text list, a word and its
 * frequency (1 to 255) a line, lines starting with # skipped: the app's own raw resource
 * main_&lt;locale&gt; or main_&lt;language&gt; (e.g. main_pt_br, main_en), else the same form in the
 * language's pack, read through its AssetFileAddress; a language with neither has none. The
 * user's dictionary (with its shortcuts) and the contact names are read from their providers and
 * read again when these change. The user history is kept in a database, per locale, as how often
 * each word came after each previous word.
 */
public class DictionaryFacilitatorImpl implements DictionaryFacilitator {
    private static final String TAG = "DictionaryFacilitatorImpl";
    private static final String HISTORY_DATABASE = "user_history.db";
    /**
     * The previous word of a word learned at the start of a sentence; no typed word holds a line
     * break. A word learned after an unknown (empty) word is kept with "" and predicts nothing.
     */
    private static final String BEGINNING_OF_SENTENCE = "\n";
    /**
     * How much a word's history frequency grows each time it is typed.
     */
    private static final int HISTORY_FREQUENCY_STEP = 50;
    /**
     * Every part of every contact's name gets this one frequency, so contact words all rank alike.
     */
    private static final int CONTACT_FREQUENCY = 150;

    private Context mContext;
    private Locale mLocale;
    private boolean mUseContacts;
    /**
     * Turns off both learning into the history table and reading it back.
     */
    private boolean mUseHistory;
    private Dictionary mMainDictionary;
    private final Dictionary mUserDictionary = new Dictionary(Dictionary.TYPE_USER);
    private final Dictionary mContactsDictionary = new Dictionary(Dictionary.TYPE_CONTACTS);
    private final Dictionary mHistoryDictionary = new Dictionary(Dictionary.TYPE_USER_HISTORY);
    private final Map<String, String> mShortcuts = new HashMap<>();
    /**
     * Each previous word, in lower case, with the words typed after it and how often.
     */
    private final Map<String, Map<String, Integer>> mNextWords = new HashMap<>();
    /**
     * The one observer registered at a time; each reset replaces it.
     */
    private ChangeObserver mObserver;
    /**
     * Written by ChangeObserver.onChange and read by getDictionaries and expandShortcutText;
     * volatile so a write from the observer's delivery thread is seen by the reader.
     */
    private volatile boolean mUserWordsChanged;

    @Override
    public void resetDictionaries(final Context context, final Locale locale,
            final boolean useContactsDict, final boolean usePersonalizedDicts,
            final boolean forceReloadMain, final String account, final String dictNamePrefix,
            final DictionaryInitializationListener listener) {
        mContext = context;
        mLocale = locale;
        mUseHistory = usePersonalizedDicts;
        // Contacts are used only when the caller asks and READ_CONTACTS is granted at this reset.
        mUseContacts = useContactsDict && ContextCompat.checkSelfPermission(context,
                Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED;
        mMainDictionary = loadMainDictionary();

        final ContentResolver resolver = context.getContentResolver();
        // The old observer is unregistered first; otherwise it would stay registered, including on
        // the contacts when they are no longer used.
        if (mObserver != null) {
            resolver.unregisterContentObserver(mObserver);
        }
        mObserver = new ChangeObserver(this, resolver);
        resolver.registerContentObserver(UserDictionary.Words.CONTENT_URI, true, mObserver);
        if (mUseContacts) {
            resolver.registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true, mObserver);
        }
        // loadUserWords and loadHistory come before the listener call, so the listener is told
        // only after every list is filled.
        loadUserWords();
        loadHistory();
        listener.onUpdateMainDictionaryAvailability(mMainDictionary != null);
    }

    private Dictionary loadMainDictionary() {
        try (InputStream in = openMainWordList()) {
            if (in == null) {
                return null;
            }
            final Dictionary dictionary = new Dictionary(Dictionary.TYPE_MAIN);
            final BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                // The frequency follows the last space, so a word may hold spaces: "ice cream 120"
                // gives "ice cream" at 120. A line without a space, or starting with one, is
                // skipped.
                final int space = line.lastIndexOf(' ');
                if (space > 0 && !line.startsWith("#")) {
                    dictionary.addWord(line.substring(0, space), Integer.parseInt(line.substring(space + 1)));
                }
            }
            return dictionary;
        } catch (IOException | NumberFormatException e) {
            Log.e(TAG, "Cannot read the main dictionary of " + mLocale, e);
            return null;
        }
    }

    private InputStream openMainWordList() throws IOException {
        final Resources resources = mContext.getResources();
        // For pt_BR this tries main_pt_br, then main_pt; the pack is used only when neither raw
        // resource exists.
        for (String name : new String[] {"main_" + mLocale.toString().toLowerCase(Locale.ROOT),
                "main_" + mLocale.getLanguage()}) {
            final int resId = resources.getIdentifier(name, "raw", mContext.getPackageName());
            // getIdentifier returns 0 when no resource has that name.
            if (resId != 0) {
                return resources.openRawResource(resId);
            }
        }
        final AssetFileAddress address = DictionaryPackManager.getMainDictionaryFromExtPackage(mContext, mLocale);
        if (address == null) {
            return null;
        }
        // The pack's slice is read whole into memory, so the file is closed before parsing begins.
        final byte[] bytes = new byte[(int) address.mLength];
        try (RandomAccessFile file = new RandomAccessFile(address.mFilename, "r")) {
            // readFully needs exactly mLength bytes after mOffset; a shorter file throws
            // EOFException, an IOException that loadMainDictionary catches.
            file.seek(address.mOffset);
            file.readFully(bytes);
        }
        return new ByteArrayInputStream(bytes);
    }

    /**
     * Reads the user's words of this locale or of no locale, with their shortcuts, and the
     * contact names when they are used.
     */
    private void loadUserWords() {
        // The flag is cleared before reading, so a change that arrives during the read sets it
        // again and causes one more reload.
        mUserWordsChanged = false;
        // All three collections are emptied so that words removed from the providers disappear
        // too.
        mUserDictionary.mWords.clear();
        mShortcuts.clear();
        mContactsDictionary.mWords.clear();
        final ContentResolver resolver = mContext.getContentResolver();
        // Takes words with no locale, the full locale (e.g. "en_US") or its language alone (e.g.
        // "en").
        final String selection = UserDictionary.Words.LOCALE + " IS NULL OR "
                + UserDictionary.Words.LOCALE + " = ? OR " + UserDictionary.Words.LOCALE + " = ?";
        try (Cursor cursor = resolver.query(UserDictionary.Words.CONTENT_URI, new String[] {
                UserDictionary.Words.WORD, UserDictionary.Words.FREQUENCY, UserDictionary.Words.SHORTCUT},
                selection, new String[] {mLocale.toString(), mLocale.getLanguage()}, null)) {
            while (cursor != null && cursor.moveToNext()) {
                mUserDictionary.addWord(cursor.getString(0), cursor.getInt(1));
                if (!TextUtils.isEmpty(cursor.getString(2))) {
                    // Maps shortcut to word; when two rows share a shortcut, the row read last
                    // wins.
                    mShortcuts.put(cursor.getString(2), cursor.getString(0));
                }
            }
        } catch (SQLiteException e) {
            Log.e(TAG, "Cannot read the user dictionary", e);
        }
        // With contacts unused, the contacts list stays empty, having been cleared above.
        if (!mUseContacts) {
            return;
        }
        try (Cursor cursor = resolver.query(ContactsContract.Contacts.CONTENT_URI,
                new String[] {ContactsContract.Contacts.DISPLAY_NAME}, null, null, null)) {
            while (cursor != null && cursor.moveToNext()) {
                // A display name is split on whitespace: "Ana Maria Silva" adds three words at
                // CONTACT_FREQUENCY. Null or empty names add nothing.
                for (String name : TextUtils.isEmpty(cursor.getString(0)) ? new String[0]
                        : cursor.getString(0).trim().split("\\s+")) {
                    mContactsDictionary.addWord(name, CONTACT_FREQUENCY);
                }
            }
        } catch (SQLiteException e) {
            Log.e(TAG, "Cannot read the contacts", e);
        }
    }

    @Override
    public List<Dictionary> getDictionaries() {
        // The lazy reload happens here, on the caller's thread, not in the observer.
        if (mUserWordsChanged) {
            loadUserWords();
        }
        final List<Dictionary> dictionaries = new ArrayList<>();
        // The main list is added only when it loaded; the other three are always added, even when
        // empty.
        if (mMainDictionary != null) {
            dictionaries.add(mMainDictionary);
        }
        dictionaries.add(mUserDictionary);
        dictionaries.add(mContactsDictionary);
        dictionaries.add(mHistoryDictionary);
        return dictionaries;
    }

    /**
     * The lists are those of one locale, the one the caller passes.
     */
    @Override
    public String expandShortcutText(final String text, final Locale locale) {
        if (mUserWordsChanged) {
            loadUserWords();
        }
        final String word = mShortcuts.get(text);
        return word == null ? "" : word;
    }

    /**
     * A capital that auto-capitalization put on a word of the main dictionary is not learned.
     */
    @Override
    public void addToUserHistory(final String word, final boolean wasAutoCapitalized,
            final NgramContext ngramContext, final long timeStampInSeconds,
            final boolean blockPotentiallyOffensive) {
        if (!mUseHistory) {
            return;
        }
        final String lowerCaseWord = word.toLowerCase(mLocale);
        // An auto-capitalized "The" is learned as "the" when the main list holds "the"; otherwise
        // the word is kept as typed.
        final String learnedWord = wasAutoCapitalized && mMainDictionary != null
                && mMainDictionary.mWords.containsKey(lowerCaseWord) ? lowerCaseWord : word;
        final String prevWord = getPrevWord(ngramContext);
        final String[] args = {mLocale.toString(), prevWord, learnedWord};
        try (SQLiteDatabase db = openHistory()) {
            // The insert adds a row with count 0 when the (locale, prev, word) key is new, and the
            // update then raises it. The first typing thus stores 1, and each later one adds 1.
            db.execSQL("INSERT OR IGNORE INTO history VALUES (?, ?, ?, 0)", args);
            db.execSQL("UPDATE history SET count = count + 1"
                    + " WHERE locale = ? AND prev = ? AND word = ?", args);
        }
        // The maps are updated with a count of 1 rather than rebuilt from the table.
        learn(prevWord, learnedWord, 1);
    }

    @Override
    public void unlearnFromUserHistory(final String word, final NgramContext ngramContext,
            final long timeStampInSeconds, final int eventType) {
        // Deletes only the row of this word after this previous word.
        forget("locale = ? AND prev = ? AND word = ?", mLocale.toString(), getPrevWord(ngramContext), word);
    }

    @Override
    public void removeFromUserHistory(final String word, final NgramContext ngramContext) {
        // Deletes the word after every previous word in this locale.
        forget("locale = ? AND word = ?", mLocale.toString(), word);
    }

    private void forget(final String whereClause, final String... whereArgs) {
        if (!mUseHistory) {
            return;
        }
        try (SQLiteDatabase db = openHistory()) {
            db.delete("history", whereClause, whereArgs);
        }
        // Counts cannot be taken back out of the summed maps, so they are rebuilt from the rows
        // that remain.
        loadHistory();
    }

    @Override
    public List<SuggestedWordInfo> getPredictions(final NgramContext ngramContext) {
        final String prevWord = getPrevWord(ngramContext);
        final List<SuggestedWordInfo> predictions = new ArrayList<>();
        final Map<String, Integer> nextWords = mNextWords.get(prevWord);
        // An unknown (empty) previous word predicts nothing, while the beginning-of-sentence mark
        // "\n" can.
        if (prevWord.isEmpty() || nextWords == null) {
            return predictions;
        }
        for (Map.Entry<String, Integer> entry : nextWords.entrySet()) {
            // Scores use the raw next-word count, capped at 255; a word seen 3 times after
            // prevWord scores 3 * SCORE_PER_FREQUENCY.
            predictions.add(new SuggestedWordInfo(entry.getKey(), prevWord,
                    Math.min(Dictionary.MAX_FREQUENCY, entry.getValue()) * Suggest.SCORE_PER_FREQUENCY,
                    SuggestedWordInfo.KIND_PREDICTION, mHistoryDictionary));
        }
        return predictions;
    }

    private String getPrevWord(final NgramContext ngramContext) {
        // Only the nearest previous word counts, and mPrevWords must not be empty.
        final NgramContext.WordInfo prevWord = ngramContext.mPrevWords[0];
        return prevWord.mIsBeginningOfSentence ? BEGINNING_OF_SENTENCE
                : prevWord.mWord.toString().toLowerCase(mLocale);
    }

    private SQLiteDatabase openHistory() {
        // Each call opens the database, and the callers' try-with-resources closes it.
        final SQLiteDatabase db = mContext.openOrCreateDatabase(HISTORY_DATABASE, Context.MODE_PRIVATE, null);
        // The primary key over (locale, prev, word) is what makes INSERT OR IGNORE skip an
        // existing row.
        db.execSQL("CREATE TABLE IF NOT EXISTS history (locale TEXT, prev TEXT, word TEXT,"
                + " count INTEGER, PRIMARY KEY (locale, prev, word))");
        return db;
    }

    private void loadHistory() {
        // The maps are cleared even when history is off, so turning it off hides the stored rows
        // without deleting them.
        mHistoryDictionary.mWords.clear();
        mNextWords.clear();
        if (!mUseHistory) {
            return;
        }
        try (SQLiteDatabase db = openHistory(); Cursor cursor = db.rawQuery(
                "SELECT prev, word, count FROM history WHERE locale = ?", new String[] {mLocale.toString()})) {
            while (cursor.moveToNext()) {
                learn(cursor.getString(0), cursor.getString(1), cursor.getInt(2));
            }
        }
    }

    private void learn(final String prevWord, final String word, final int count) {
        // Each count adds 50, and a word's total is capped at 255 across all previous words. A
        // word seen 2 times after "the" and 3 after "a" gets 100 + 150 = 250; one more typing
        // reaches the 255 cap.
        mHistoryDictionary.mWords.merge(word, Math.min(Dictionary.MAX_FREQUENCY, count * HISTORY_FREQUENCY_STEP),
                (a, b) -> Math.min(Dictionary.MAX_FREQUENCY, a + b));
        // Counts are summed per lower-case previous word, then per word.
        mNextWords.computeIfAbsent(prevWord, key -> new HashMap<>()).merge(word, count, Integer::sum);
    }

    /**
     * Marks the user's words to be read again when the user dictionary or the contacts change. It
     * holds the facilitator weakly and lets go of the provider once the facilitator is gone.
     */
    private static class ChangeObserver extends ContentObserver {
        private final WeakReference<DictionaryFacilitatorImpl> mFacilitator;
        private final ContentResolver mResolver;

        ChangeObserver(final DictionaryFacilitatorImpl facilitator, final ContentResolver resolver) {
            // With a null Handler, onChange is delivered without being posted to a looper; this is
            // why the flag it sets is volatile.
            super(null);
            mFacilitator = new WeakReference<>(facilitator);
            mResolver = resolver;
        }

        @Override
        public void onChange(final boolean selfChange) {
            final DictionaryFacilitatorImpl facilitator = mFacilitator.get();
            if (facilitator != null) {
                facilitator.mUserWordsChanged = true;
            } else {
                mResolver.unregisterContentObserver(this);
            }
        }
    }
}
