/*
 * Starts the settings activities with buildActivity, drives them through their views and the
 * dialogs they open, then checks what KeyMaster stored, which activity was started and what the
 * dialogs say. Two providers are registered before each test: the user dictionary provider that
 * import and export use, and TextFiles under the authority files, which gives the picked document
 * its type. pickFile plays the file picker: it opens the dictionary dialog, taps a button, queues
 * file content on the shadow resolver and answers with RESULT_OK and FILE. latestDialog and
 * dialogMessage read the most recent AlertDialog, so each check must follow the action that opened
 * it.
 */
package com.obledor.customkeykeyboard.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.UserDictionary;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.obledor.customkeykeyboard.R;
import com.obledor.customkeykeyboard.dictionary.UserDictionaryProvider;
import com.obledor.customkeykeyboard.manager.KeyMaster;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The settings screens that join the keyboard (main, typing, key customisation), started as
 * Android starts them and driven through their own views.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsKeyboardScreensTest {

    /**
     * The document every simulated picker returns; the shadow resolver serves or captures its
     * bytes and TextFiles answers its type.
     */
    private static final Uri FILE = Uri.parse("content://files/dictionary.txt");

    /** Serves a picked document as text/plain, as a document provider does. */
    public static class TextFiles extends UserDictionaryProvider {
        /**
         * Everything but the type comes from UserDictionaryProvider; FILE's bytes come from the
         * streams registered on the shadow resolver.
         */
        @Override
        public String getType(Uri uri) {
            return "text/plain";
        }
    }

    @Before
    public void setUp() {
        // Registered before each test, so every test starts with an empty user dictionary.
        Robolectric.setupContentProvider(UserDictionaryProvider.class, UserDictionary.AUTHORITY);
        Robolectric.setupContentProvider(TextFiles.class, "files");
    }

    // SettingsMain

    @Test
    public void mainButtonsOpenTheirScreens() {
        SettingsMain activity = Robolectric.buildActivity(SettingsMain.class).setup().get();
        // Each row pairs a container id with the activity its click must start.
        Object[][] screens = {
                {R.id.language_container, SettingsLanguage.class},
                {R.id.themes_container, SettingsTheme.class},
                {R.id.keyboard_customization_container, SettingsCustomizeKeys.class},
                {R.id.keyboard_size_container, SettingsKeyboardSize.class},
                {R.id.typing_container, SettingsTyping.class},
                {R.id.swiping_container, SettingsGesture.class},
                {R.id.sound_and_vibration_container, SettingsAudio.class},
                {R.id.about_container, SettingsAbout.class}};
        // getNextStartedActivity takes intents off the queue in order, so each click is checked
        // against the intent it just started.
        for (Object[] screen : screens) {
            activity.findViewById((int) screen[0]).performClick();
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(((Class<?>) screen[1]).getName(), started.getComponent().getClassName());
            // The flags must equal FLAG_ACTIVITY_NEW_TASK exactly, with no other flag set.
            assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.getFlags());
        }
    }

    @Test
    public void mainExplainsThenAsksPermissionsAndStoresContactsAnswer() {
        SettingsMain activity = Robolectric.buildActivity(SettingsMain.class).setup().get();
        // Nothing is requested at start: the explanation dialog comes first, and the system
        // request only follows its confirm button.
        assertNull(shadowOf(activity).getLastRequestedPermission());
        latestDialog().findViewById(R.id.confirm_button).performClick();

        // The asked flag is set on confirm, before any answer comes back.
        assertTrue(KeyMaster.getPrefUpdateFlag(KeyMaster.mPermissionAsked));
        answerPermissions(activity, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED);
        assertTrue(KeyMaster.getReadContacts());
    }

    @Test
    public void mainAsksOnlyWhatIsMissingAndWithoutRationaleOnceAsked() {
        // With both permissions already held, no explanation dialog is shown.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_CONTACTS, Manifest.permission.VIBRATE);
        Robolectric.buildActivity(SettingsMain.class).setup();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // Once the asked flag is set, a missing permission is requested directly, with no dialog.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_CONTACTS);
        KeyMaster.setPrefUpdateFlag(KeyMaster.mPermissionAsked, true);
        KeyMaster.setReadContacts(true);
        SettingsMain activity = Robolectric.buildActivity(SettingsMain.class).setup().get();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        answerPermissions(activity, PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED);
        // With this answer the contacts setting, set true above, ends false.
        assertFalse(KeyMaster.getReadContacts());
    }

    // SettingsTyping

    @Test
    public void typingSwitchesStoreTheirSettings() {
        // Contacts is granted beforehand, so tapping its switch turns it on without a permission
        // dialog.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        SettingsTyping activity = Robolectric.buildActivity(SettingsTyping.class).setup().get();
        int[] containers = {R.id.auto_space_container, R.id.auto_capitalization_container,
                R.id.auto_period_container, R.id.auto_correction_container,
                R.id.next_word_prediction_container, R.id.word_expansion_container,
                R.id.pop_up_key_container, R.id.enable_undo_container, R.id.read_contacts_container};
        // Each container is tapped once, so every setting listed is changed exactly once before
        // the checks.
        for (int container : containers) {
            activity.findViewById(container).performClick();
        }
        assertFalse(KeyMaster.getAutoSpace() || KeyMaster.getAutoCapitalization()
                || KeyMaster.getAutoPeriod() || KeyMaster.getAutoCorrection()
                || KeyMaster.getNextWordPrediction() || KeyMaster.getWordExpansion()
                || KeyMaster.getShowPopupKey());
        assertTrue(KeyMaster.getUndoEnable());
        assertTrue(KeyMaster.getReadContacts());
        assertTrue(KeyMaster.getPrefUpdateFlag(KeyMaster.mNextWordPredictionChange));
    }

    @Test
    public void typingContactsAskForPermissionThenExplainAfterRefusal() {
        SettingsTyping activity = Robolectric.buildActivity(SettingsTyping.class).setup().get();
        // Without the permission the tap shows a dialog instead of storing true.
        activity.findViewById(R.id.read_contacts_container).performClick();
        assertFalse(KeyMaster.getReadContacts());
        latestDialog().findViewById(R.id.confirm_button).performClick();
        answerPermissions(activity, PackageManager.PERMISSION_GRANTED);
        // Granting stores true and ticks the check box on screen.
        assertTrue(KeyMaster.getReadContacts());
        assertTrue(((CheckBox) activity.findViewById(R.id.read_contacts)).isChecked());

        // Asked before and refused now: a tap explains where to allow it instead of asking again.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_CONTACTS);
        // The stored setting stays true: this tap only shows the post-denial message.
        activity.findViewById(R.id.read_contacts_container).performClick();
        assertEquals(activity.getString(R.string.settings_read_permission_post_denial), dialogMessage());
        assertTrue(KeyMaster.getReadContacts());
    }

    @Test
    public void typingImportsUserDictionaryFile() {
        SettingsTyping activity = Robolectric.buildActivity(SettingsTyping.class).setup().get();
        // In the dictionary dialog deny_button starts import; after the app's header line each
        // line holds shortcut, word and locale separated by tabs, and an empty shortcut or a
        // missing locale is accepted.
        pickFile(activity, R.id.deny_button, "### Customkey user dictionary:\nbrb\tbe right back\ten_US\n\tobledor\n");
        // userWords prints rows in the same tab form, so the lines come back as they were in the
        // file.
        assertEquals(Arrays.asList("brb\tbe right back\ten_US", "\tobledor"), userWords());
        assertEquals("2 words imported.", dialogMessage());
    }

    @Test
    public void typingExportsUserDictionaryFile() {
        SettingsTyping activity = Robolectric.buildActivity(SettingsTyping.class).setup().get();
        // A second header format is accepted too; its hyphenated locale is stored with an
        // underscore, as the export below shows.
        pickFile(activity, R.id.deny_button, "# Gboard Dictionary version:1\nomw\ton my way\ten-US\n");
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        // Output written to FILE is captured in this stream so the exported text can be compared.
        shadowOf(activity.getContentResolver()).registerOutputStream(FILE, file);

        // third_button starts export; null skips queuing input, since export writes FILE rather
        // than reading it.
        Intent picker = pickFile(activity, R.id.third_button, null);
        // The picker suggests this file name.
        assertEquals("Customkey_user_dictionary.txt", picker.getStringExtra(Intent.EXTRA_TITLE));
        // Export writes the app's header and one tab-separated line per word.
        assertEquals("### Customkey user dictionary:\nomw\ton my way\ten_US\n", file.toString());
        assertEquals("1 words exported.", dialogMessage());
    }

    @Test
    public void typingDictionaryRefusesForeignFilesDuplicatesAndEmptyExport() {
        SettingsTyping activity = Robolectric.buildActivity(SettingsTyping.class).setup().get();
        // A file without a recognised header line is refused as a whole, so nothing is inserted.
        pickFile(activity, R.id.deny_button, "word\tlist\n");
        assertEquals(activity.getString(R.string.settings_typing_user_dictionary_import_failure), dialogMessage());
        assertTrue(userWords().isEmpty());

        // With the dictionary still empty, export shows a message and starts no picker.
        clickText(activity, activity.getString(R.string.settings_typing_user_dictionary_title));
        latestDialog().findViewById(R.id.third_button).performClick();
        assertEquals(activity.getString(R.string.settings_typing_user_dictionary_empty), dialogMessage());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        String file = "### Customkey user dictionary:\nbrb\tbe right back\ten_US\n";
        pickFile(activity, R.id.deny_button, file);
        // Importing the same file twice adds the word only once; the second import counts 0.
        pickFile(activity, R.id.deny_button, file);
        assertEquals("0 words imported.", dialogMessage());
        assertEquals(1, userWords().size());
    }

    @Test
    public void typingEmailProvidersDialogStoresTheList() {
        SettingsTyping activity = Robolectric.buildActivity(SettingsTyping.class).setup().get();
        clickText(activity, activity.getString(R.string.settings_typing_email_providers_title));
        AlertDialog dialog = latestDialog();
        // The first field shows the first stored entry.
        assertEquals("gmail.com", ((EditText) dialog.findViewById(R.id.provider1)).getText().toString());
        ((EditText) dialog.findViewById(R.id.provider2)).setText("");
        ((EditText) dialog.findViewById(R.id.provider5)).setText("posteo.de");
        // Emptying the second field drops its entry and filling the fifth adds one at the end;
        // blank fields are not stored, so four entries remain.
        dialog.findViewById(R.id.save_button).performClick();

        assertEquals(Arrays.asList("gmail.com", "pm.me", "outlook.com", "posteo.de"),
                KeyMaster.loadEmailProviders());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void typingPaidControlsStayLockedAndOfferUpgrade() {
        SettingsTyping activity = Robolectric.buildActivity(SettingsTyping.class).setup().get();
        // Read before the taps, so the check at the end shows the delay unchanged.
        int delay = KeyMaster.getLongPressDelay();
        // The delay control is disabled, and tapping the locked containers brings up the upgrade
        // dialog instead of changing a value.
        assertFalse(activity.findViewById(R.id.long_press_delay_control).isEnabled());
        activity.findViewById(R.id.case_change_container).performClick();
        activity.findViewById(R.id.long_press_delay_container).performClick();

        // The stacked confirm button opens the paid app's store page, given as the intent data.
        latestDialog().findViewById(R.id.confirm_button_stacked).performClick();
        assertEquals(activity.getString(R.string.url_app_store_paid),
                shadowOf(activity).getNextStartedActivity().getDataString());
        assertEquals(delay, KeyMaster.getLongPressDelay());
    }

    // SettingsCustomizeKeys

    @Test
    public void customizeKeysEditsAndResetsBackKey() {
        SettingsCustomizeKeys activity = Robolectric.buildActivity(SettingsCustomizeKeys.class).setup().get();
        // The first button of row1 edits entry (1, 0) of CustomEnglishBackKeyFile.
        AlertDialog dialog = openKey(activity, R.id.row1, 0);
        ((EditText) dialog.findViewById(R.id.custom_key_name)).setText("x");
        ((EditText) dialog.findViewById(R.id.custom_key_value)).setText("x");
        dialog.findViewById(R.id.save_button).performClick();

        KeyMaster.KeyVal key = KeyMaster.getKey("CustomEnglishBackKeyFile", 1, 0);
        // A custom text key stores code -1000, with the text in keyCodeStr and the name in
        // keyLabel.
        assertEquals(-1000, key.keyCode);
        assertEquals("x", key.keyCodeStr);
        assertEquals("x", key.keyLabel);
        assertTrue(KeyMaster.getPrefUpdateFlag(KeyMaster.mKeyboardChange));
        // The grid button shows the new name right after saving, without reopening the screen.
        assertEquals("x", ((Button) row(activity, R.id.row1).getChildAt(0)).getText().toString());

        openKey(activity, R.id.row1, 0).findViewById(R.id.reset_button).performClick();
        // Reset empties the stored text of that key.
        assertEquals("", KeyMaster.getKey("CustomEnglishBackKeyFile", 1, 0).keyCodeStr);
    }

    @Test
    public void customizeKeysBottomRowStaysLockedInFreeBuild() {
        SettingsCustomizeKeys activity = Robolectric.buildActivity(SettingsCustomizeKeys.class).setup().get();
        // Saving a key in row4 is refused with the upgrade dialog, whose stacked button opens the
        // store page.
        openKey(activity, R.id.row4, 1).findViewById(R.id.save_button).performClick();
        latestDialog().findViewById(R.id.confirm_button_stacked).performClick();
        assertEquals(activity.getString(R.string.url_app_store_paid),
                shadowOf(activity).getNextStartedActivity().getDataString());

        // Raising the button count is refused too: the count stays 5 and the bottom row is not
        // marked customised.
        activity.findViewById(R.id.button_number_inc_button).performClick();
        assertEquals(activity.getString(R.string.settings_upgrade_dialog), dialogMessage());
        assertEquals("5", ((TextView) activity.findViewById(R.id.button_number_text)).getText().toString());
        assertFalse(KeyMaster.isBottomRowCustomized(1));
    }

    @Test
    public void customizeKeysEditsTheChosenLocale() {
        // Puts de_DE at index 2, so the second locale button shows DE.
        KeyMaster.setLocale("de_DE", 2);
        SettingsCustomizeKeys activity = Robolectric.buildActivity(SettingsCustomizeKeys.class).setup().get();
        Button second = activity.findViewById(R.id.keyboard_locale_2);
        assertEquals("DE", second.getText().toString());
        // After switching, edits go to the German file while the English file keeps an empty
        // label.
        second.performClick();

        AlertDialog dialog = openKey(activity, R.id.row1, 0);
        ((EditText) dialog.findViewById(R.id.custom_key_name)).setText("ß");
        dialog.findViewById(R.id.save_button).performClick();
        assertEquals("ß", KeyMaster.getKey("CustomGermanBackKeyFile", 1, 0).keyLabel);
        assertEquals("", KeyMaster.getKey("CustomEnglishBackKeyFile", 1, 0).keyLabel);

        // select_button opens the key list screen with the file, row and column as extras: row2
        // gives row 2 and its second button column 1.
        openKey(activity, R.id.row2, 1).findViewById(R.id.select_button).performClick();
        Intent list = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingsCustomKeyList.class.getName(), list.getComponent().getClassName());
        assertEquals("CustomGermanBackKeyFile", list.getStringExtra("file_name"));
        assertEquals(2, list.getIntExtra("row", -1));
        assertEquals(1, list.getIntExtra("col", -1));
    }

    @Test
    public void customizeKeysRefusesInvalidKeyAndResetsAll() {
        SettingsCustomizeKeys activity = Robolectric.buildActivity(SettingsCustomizeKeys.class).setup().get();
        AlertDialog dialog = openKey(activity, R.id.row2, 0);
        ((EditText) dialog.findViewById(R.id.custom_key_value)).setText("abc");
        // A value of several characters is refused: the dialog stays open, the key keeps code
        // -1000 and no keyboard change is flagged.
        dialog.findViewById(R.id.save_button).performClick();
        assertTrue(dialog.isShowing());
        assertEquals(-1000, KeyMaster.getKey("CustomEnglishBackKeyFile", 2, 0).keyCode);
        assertFalse(KeyMaster.getPrefUpdateFlag(KeyMaster.mKeyboardChange));

        // A number past the last code point is refused as well.
        ((CheckBox) dialog.findViewById(R.id.unicode_option)).setChecked(true);
        ((EditText) dialog.findViewById(R.id.custom_key_value)).setText("0x110000");
        // With the Unicode option on, the value is read as a hexadecimal code point; 0x110000 is
        // one past the highest.
        dialog.findViewById(R.id.save_button).performClick();
        assertTrue(dialog.isShowing());

        ((EditText) dialog.findViewById(R.id.custom_key_value)).setText("0x1F600");
        // 0x1F600 is accepted and its character becomes the label.
        dialog.findViewById(R.id.save_button).performClick();
        assertEquals("😀", KeyMaster.getKey("CustomEnglishBackKeyFile", 2, 0).keyLabel);

        // The screen's reset asks for confirmation, then clears the keys, this one included.
        activity.findViewById(R.id.reset_button).performClick();
        latestDialog().findViewById(R.id.confirm_button).performClick();
        assertEquals("", KeyMaster.getKey("CustomEnglishBackKeyFile", 2, 0).keyLabel);
    }

    // Helpers

    /** Answers the latest system permission request as the user does. */
    private static void answerPermissions(Activity activity, int... results) {
        // Uses the last request made through the activity; answers match its permissions by index.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        for (int i = 0; i < results.length; i++) {
            // Only granted answers are applied to the application, so later permission checks
            // agree with what the callback got.
            if (results[i] == PackageManager.PERMISSION_GRANTED) {
                shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions[i]);
            }
        }
        // Delivers the result straight to the activity, as the system does after its dialog.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    /**
     * Opens the personal dictionary dialog, taps import or export and answers the file picker
     * with FILE holding the given text (null: the file is written).
     */
    private static Intent pickFile(Activity activity, int button, String text) {
        // The dictionary dialog is opened by finding its title text on screen.
        clickText(activity, activity.getString(R.string.settings_typing_user_dictionary_title));
        latestDialog().findViewById(button).performClick();
        if (text != null) {
            // Queued before the result is delivered, so the activity can read FILE when the result
            // arrives.
            shadowOf(activity.getContentResolver()).registerInputStream(FILE, new ByteArrayInputStream(text.getBytes()));
        }
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Answers the picker's request with RESULT_OK and FILE as data, as a document picker does.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(FILE));
        return picker;
    }

    private static List<String> userWords() {
        List<String> words = new ArrayList<>();
        // Columns in this order: shortcut, word, locale.
        try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(UserDictionary.Words.CONTENT_URI,
                new String[] {"shortcut", "word", "locale"}, null, null, null)) {
            while (cursor.moveToNext()) {
                String locale = cursor.getString(2);
                // A missing shortcut prints as empty and a missing locale leaves out its tab: word
                // hi with neither gives a tab followed by hi.
                words.add((cursor.getString(0) == null ? "" : cursor.getString(0)) + "\t" + cursor.getString(1)
                        + (locale == null ? "" : "\t" + locale));
            }
        }
        return words;
    }

    private static AlertDialog openKey(Activity activity, int rowId, int index) {
        // Index picks the child button of the row, counted from the row's first child.
        row(activity, rowId).getChildAt(index).performClick();
        return latestDialog();
    }

    private static ViewGroup row(Activity activity, int rowId) {
        return activity.findViewById(rowId);
    }

    private static AlertDialog latestDialog() {
        // Robolectric keeps the most recently shown AlertDialog, so each call sees only the last
        // dialog opened.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String dialogMessage() {
        // The app's dialogs show their message in the view message_text.
        return ((TextView) latestDialog().findViewById(R.id.message_text)).getText().toString();
    }

    private static void clickText(Activity activity, String text) {
        ArrayList<View> found = new ArrayList<>();
        // Collects every view whose text contains the string; the first match is used.
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        View view = found.get(0);
        // Climbs to the first ancestor with a click listener, since the matched text may sit
        // inside the clickable container.
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
    }
}
