/*
 * Adds words to and removes words from the platform user dictionary through its content provider,
 * and exports or imports the dictionary as tab-separated text lines. queryPersonalDictionary turns
 * each row into a line of shortcut, tab, word and an optional tab plus locale. That same form is
 * used for bulk deletion, for duplicate checks and for the export file, whose first line is a
 * header. Import and export register an activity result callback on the given registry and pass
 * the launcher to FileUtil. Each reports its outcome through a CustomDialog that starts as an
 * error dialog and is rewritten to say success.
 */
package com.obledor.customkeykeyboard.util;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.provider.UserDictionary;
import android.text.TextUtils;
import android.util.Log;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.ActivityResultRegistry;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.obledor.customkeykeyboard.R;
import com.obledor.customkeykeyboard.dictionaryinterface.DictionaryInterface;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Helper class to handle user dictionary interactions
 */
public class DictionaryUtil {
    private static final String TAG = "DictionaryUtil";

    /**
     * File name suggested to FileUtil.createFile for exports.
     */
    private static final String CUSTOMKEY_USER_DICTIONARY_NAME = "Customkey_user_dictionary.txt";
    /**
     * Written as the first line of every export and accepted on import; the lines under it are
     * compared with existing rows exactly as read.
     */
    private static final String CUSTOMKEY_DICTIONARY_HEADER = "### Customkey user dictionary:";
    /**
     * Also accepted on import; before the duplicate check, dashes in a line's locale are turned
     * into underscores.
     */
    private static final String GBOARD_DICTIONARY_HEADER = "# Gboard Dictionary version:1";

    private DictionaryUtil() {}

    public static boolean addWordToUserDictionary(Context context, String word, DictionaryInterface dictionaryInterface) {
        // Words longer than mMaxComposingTextLength are rejected with false and never stored;
        // shorter ones are stored with no shortcut and the interface's locale string.
        if (word.length() <= dictionaryInterface.mMaxComposingTextLength) {
            return addWordToUserDictionary(context, word, null, dictionaryInterface.mLocaleStr);
        }
        return false;
    }

    private static boolean addWordToUserDictionary(Context context, String word, @Nullable String shortcut, @Nullable String localeStr) {
        final ContentValues values = new ContentValues();
        values.put(UserDictionary.Words.APP_ID, context.getPackageName());
        // The same frequency value, stored as text, is given to every word added here.
        values.put(UserDictionary.Words.FREQUENCY, "100");
        values.put(UserDictionary.Words.WORD, word);
        if (!TextUtils.isEmpty(localeStr)) {
            // Locale and shortcut are stored only when non-empty, so those columns are left out of
            // the row otherwise.
            values.put(UserDictionary.Words.LOCALE, localeStr);
        }
        if (!TextUtils.isEmpty(shortcut)) {
            values.put(UserDictionary.Words.SHORTCUT, shortcut);
        }

        // Success means only that the insert did not throw IllegalArgumentException; other
        // exceptions reach the caller.
        try {
            context.getContentResolver().insert(UserDictionary.Words.CONTENT_URI, values);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "addWordToUserDictionary() IllegalArgumentException!");
            return false;
        }
        return true;
    }

    public static boolean removeWordFromUserDictionary(Context context, String word, @Nullable String localeStr) {
        // Assemble the selectionClause and the selectionArgs
        String selectionClause;
        // Arguments for the locale-and-word clause; when no locale is given they are replaced by a
        // word-only array, so the argument count matches the placeholders.
        String[] selectionArgs = {
                localeStr,
                word,
        };
        if (TextUtils.isEmpty(localeStr)) {
            // With no locale, every row holding this word is deleted, whatever its locale.
            selectionClause = UserDictionary.Words.WORD + " = ?";
            selectionArgs = new String[] { word };
        }
        else {
            selectionClause = UserDictionary.Words.LOCALE + " = ?"
                    + " AND " + UserDictionary.Words.WORD + " = ?";
        }

        try {
            final int rowsDeleted = context.getContentResolver().delete(UserDictionary.Words.CONTENT_URI, selectionClause, selectionArgs);
            // True when at least one row matched; duplicate rows with the same word and locale are
            // all removed in this one call.
            return rowsDeleted > 0;
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "removeWordFromUserDictionary() IllegalArgumentException!");
            return false;
        }
    }

    /**
     * Remove every entry of the user dictionary
     */
    public static void deleteAllUserDictionaryWords(Context context) {
        // Null means the query failed, so nothing is deleted; an empty list just skips the loop.
        List<String> dictionaryEntries = queryPersonalDictionary(context);
        if (dictionaryEntries == null) {
            return;
        }

        for (String entry : dictionaryEntries) {
            // Entries are "shortcut\tword[\tlocale]"
            String[] params = entry.split("\t");
            // An entry with no shortcut starts with a tab, so splitting "a tab then hello" still
            // gives an empty first field and hello at index 1.
            if (params.length < 2) {
                continue;
            }

            String word = params[1];
            String localeStr = null;
            // Without a locale, the delete matches the word under any locale.
            if (params.length == 3) {
                localeStr = params[2];
            }

            if (!TextUtils.isEmpty(word)) {
                removeWordFromUserDictionary(context, word, localeStr);
            }
        }
    }

    /**
     * Call the import action to import into the dictionary
     */
    public static CustomDialog importUserDictionary(AppCompatActivity context, @NonNull ActivityResultRegistry activityResultRegistry) {
        // Created up front as an error dialog; the callback either shows it unchanged or switches
        // its title and message to success first.
        final CustomDialog dialog = DialogUtil.createInfoDialog(context,
                R.string.settings_common_error,
                R.string.settings_typing_user_dictionary_import_failure);

        // The launcher returned by register goes straight to FileUtil.openFile, and the callback
        // below runs when the picker returns.
        FileUtil.openFile(
                activityResultRegistry.register("key", new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result) {
                        // A cancelled pick ends silently, with no dialog.
                        if (result.getResultCode() == Activity.RESULT_CANCELED) {
                            return;
                        }

                        // Stays -1, and so reports failure, for any result other than OK or when
                        // the result has no data Intent.
                        int importedWords = -1;
                        if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
                            Uri uri = result.getData().getData();
                            importedWords = addImportedWordsToUserDictionary(context, uri);
                        }

                        // Zero counts as success; for example, a file whose entries all exist
                        // already shows the success message with 0.
                        if (importedWords >= 0) {
                            String successStr = context.getString(
                                    R.string.settings_typing_user_dictionary_import_success,
                                    importedWords);
                            dialog.setTitle(R.string.settings_common_success);
                            dialog.setMessage(successStr);
                            dialog.show();
                        }
                        else {
                            dialog.show();
                        }
                    }
                }));
        // Returned at once, before any file is chosen, while the callback shows the dialog later.
        return dialog;
    }

    /**
     * Call the export action to export the dictionary
     */
    public static CustomDialog exportUserDictionary(AppCompatActivity context, @NonNull ActivityResultRegistry activityResultRegistry) {
        // Queried before the callback is registered; the callback writes this same list, which
        // holds the dictionary as it was when this method ran.
        final List<String> dictionaryEntries = queryPersonalDictionary(context);
        final CustomDialog dialog = DialogUtil.createInfoDialog(context,
                R.string.settings_common_error,
                R.string.settings_typing_user_dictionary_export_failure);

        ActivityResultLauncher<Intent> launcher =
                activityResultRegistry.register("key", new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result) {
                        if (result.getResultCode() == Activity.RESULT_CANCELED) {
                            return;
                        }

                        boolean exportSucceeded = false;
                        if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
                            Uri uri = result.getData().getData();
                            // The header has already been added to this list, because the picker
                            // is only started after addUserDictionaryHeader.
                            exportSucceeded = FileUtil.writeStringToFile(context, uri, dictionaryEntries);
                        }

                        if (exportSucceeded) {
                            String successStr = context.getString(
                                    R.string.settings_typing_user_dictionary_export_success,
                                    dictionaryEntries.size() - 1);
                            dialog.setTitle(R.string.settings_common_success);
                            dialog.setMessage(successStr);
                            dialog.show();
                        }
                        else {
                            dialog.show();
                        }
                    }
                });

        // A null result means the user dictionary could not be queried
        if (dictionaryEntries == null) {
            // The error title is kept and only the message changes; no file picker is started in
            // this case.
            dialog.setMessage(R.string.settings_typing_user_dictionary_unavailable);
            dialog.show();
        }
        else if (dictionaryEntries.isEmpty()) {
            dialog.setMessage(R.string.settings_typing_user_dictionary_empty);
            dialog.show();
        }
        else {
            // Changes the queried list in place; the callback holds the same list, so the header
            // becomes the first line written.
            addUserDictionaryHeader(dictionaryEntries);

            // Let the user pick the export file
            FileUtil.createFile(launcher, CUSTOMKEY_USER_DICTIONARY_NAME);
        }

        return dialog;
    }

    // Return -1 when import failed
    private static int addImportedWordsToUserDictionary(Context context, Uri uri) {
        // FileUtil supplies the file's lines; null or empty input leaves the result at -1.
        List<String> importedEntries = FileUtil.readStringFromFile(context, uri);

        // result code -1: failure
        int importedWords = -1;
        if (importedEntries != null && importedEntries.size() > 0) {
            String userDictionaryHeader = importedEntries.get(0);
            // The first line must match one of the two headers exactly, with no trimming, or the
            // whole import is rejected.
            boolean isCustomkeyHeader = CUSTOMKEY_DICTIONARY_HEADER.equals(userDictionaryHeader);
            boolean isGboardHeader = GBOARD_DICTIONARY_HEADER.equals(userDictionaryHeader);
            // code -1 not valid import
            if (!isCustomkeyHeader && !isGboardHeader) {
                return -1;
            }

            // Get current user dictionary to filter duplicates
            Set<String> currentUserDictionary = getExistingUserDictionary(context);

            // result code 0: success with no actual changes. greater than 0: success with changes
            importedWords = 0;
            // Starts at 1 to skip the header line.
            for (int i = 1; i < importedEntries.size(); i++) {
                // Lines under the native header are checked against existing rows as raw text,
                // because they share the form that queryPersonalDictionary produces.
                String importedEntry = importedEntries.get(i);
                // Check for duplication
                if (isCustomkeyHeader && currentUserDictionary.contains(importedEntry)) {
                    continue;
                }

                // Split the parameters
                String[] params = importedEntry.split("\t");
                // Lines with no tab, such as blank lines, are skipped and not counted.
                if (params.length < 2) {
                    continue;
                }

                // An empty shortcut is passed along as empty, and addWordToUserDictionary then
                // leaves it out of the row.
                String shortcut = params[0];
                String word = params[1];
                String localeStr = null;
                // Only exactly three fields give a locale; a line with more fields is imported
                // with no locale.
                if (params.length == 3) {
                    // Convert a locale like "en-US" to "en_US"
                    localeStr = params[2].replaceAll("-", "_");
                }

                // Check for entry duplication
                // If Gboard format, check duplication but save as Customkey format
                if (isGboardHeader) {
                    // The line is rebuilt with the underscored locale before the duplicate check;
                    // for example, a line with locale en-US is compared as the same line with
                    // en_US, while two-field lines are compared as read.
                    if (params.length == 3) {
                        importedEntry = shortcut + "\t" + word + "\t" + localeStr;
                    }
                    if (currentUserDictionary.contains(importedEntry)) {
                        continue;
                    }
                }

                // Append import entry
                if (!TextUtils.isEmpty(word)) {
                    // Only inserts that did not fail are counted, so importedWords can be lower
                    // than the number of new lines.
                    if (addWordToUserDictionary(context, word, shortcut, localeStr)) {
                        importedWords++;
                    }
                }
            }
        }

        // -1 for an unreadable, empty or unrecognised file, otherwise the number of words added.
        return importedWords;
    }

    /**
     * Get the entries of the user dictionary in order to filter duplication
     */
    private static Set<String> getExistingUserDictionary(Context context) {
        // Starts empty, so a failed query still gives a usable set and every imported line then
        // counts as new.
        Set<String> existingWords = new HashSet<>();

        List<String> queryDictionary = queryPersonalDictionary(context);
        if (queryDictionary != null) {
            existingWords = new HashSet<>(queryDictionary);
        }

        return existingWords;
    }

    /**
     * Add a header to the list of user dictionary entries which contains info about
     * the file that was generated by us
     */
    private static void addUserDictionaryHeader(List<String> list) {
        // Inserting at index 0 needs a mutable list, and parsePersonalDictionary returns an
        // ArrayList.
        list.add(0, CUSTOMKEY_DICTIONARY_HEADER);
    }

    /**
     * Get the contents of the user dictionary to allow for import/export.
     * Will return an empty list if there are no entries and null if there exceptions
     */
    private static List<String> queryPersonalDictionary(Context context) {
        List<String> entries;
        // An empty selection with no arguments asks for every row.
        final String selection = "";
        final String[] selectionArgs = {};
        final String[] projections = {
                UserDictionary.Words.WORD,
                UserDictionary.Words.LOCALE,
                UserDictionary.Words.SHORTCUT,
        };

        try {
            // try-with-resources closes the cursor once its rows are turned into strings; a null
            // cursor skips the close, and parsePersonalDictionary returns an empty list for it.
            try (Cursor cursor = context.getContentResolver().query(
                    UserDictionary.Words.CONTENT_URI,
                    projections,
                    selection,
                    selectionArgs,
                    null)) {
                entries = parsePersonalDictionary(cursor);
            }
        } catch (SQLiteException e) {
            // Only SQLiteException leads to null; callers treat null as unavailable and an empty
            // list as having no words.
            Log.e(TAG, "SQLiteException in the remote User dictionary process.", e);
            entries = null;
        }
        return entries;
    }

    /**
     * Helper method to create a list of Strings from a raw user dictionary Cursor entry
     */
    private static List<String> parsePersonalDictionary(@Nullable Cursor cursor) {
        // Each row gives shortcut, tab, word, then tab and locale only when a locale is set; for
        // example, hello with shortcut hi and locale en_US gives hi, tab, hello, tab, en_US, and
        // hello alone gives a tab then hello.
        List<String> list = new ArrayList<>();
        if (cursor == null || !cursor.moveToFirst()) {
            return list;
        }

        // The shortcut and locale columns are read only when getColumnIndex found them.
        final int wordColumnIndex = cursor.getColumnIndex(UserDictionary.Words.WORD);
        final int shortcutColumnIndex = cursor.getColumnIndex(UserDictionary.Words.SHORTCUT);
        final int localeColumnIndex = cursor.getColumnIndex(UserDictionary.Words.LOCALE);
        while (!cursor.isAfterLast()) {
            StringBuilder sb = new StringBuilder();
            if (shortcutColumnIndex >= 0) {
                String shortcut = cursor.getString(shortcutColumnIndex);
                if (!TextUtils.isEmpty(shortcut)) {
                    sb.append(shortcut);
                }
            }
            // The tab is written even with no shortcut, so the word is in the second field when
            // the line is split.
            sb.append("\t");
            sb.append(cursor.getString(wordColumnIndex));
            if (localeColumnIndex >= 0) {
                String locale = cursor.getString(localeColumnIndex);
                if (!TextUtils.isEmpty(locale)) {
                    sb.append("\t");
                    sb.append(locale);
                }
            }
            list.add(sb.toString());
            // Advancing until isAfterLast visits each row once.
            cursor.moveToNext();
        }

        return list;
    }

}
