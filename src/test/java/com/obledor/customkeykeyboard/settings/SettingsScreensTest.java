/*
 * Builds each settings activity through its full lifecycle, operates it as a user would (clicking
 * views, moving sliders, picking from dialog lists), then checks what KeyMaster stored and what
 * the screen shows or starts. Dialogs are reached through the latest AlertDialog that Robolectric
 * recorded, and started activities through the activity shadow's queue of started intents. Posted
 * work runs only when the paused main looper is idled. The private helpers at the end carry these
 * steps, so each test reads as a sequence of a user's actions.
 */
package com.obledor.customkeykeyboard.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;


import androidx.viewpager2.widget.ViewPager2;

import com.obledor.customkeykeyboard.R;
import com.obledor.customkeykeyboard.manager.KeyMaster;
import com.obledor.customkeykeyboard.manager.ThemeManager;
import com.obledor.customkeykeyboard.manager.gesture.GestureConstants;
import com.obledor.customkeykeyboard.settings.tutorial.SettingsTutorial;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;

/**
 * Each settings screen started as Android starts it, driven through its own views.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {

    @Test
    public void themeScreenStoresThemeAndButtonStyle() {
        SettingsTheme activity = Robolectric.buildActivity(SettingsTheme.class).setup().get();
        View container = activity.findViewById(R.id.theme_container);
        // Picking a theme both stores it and opens the button style dialog that the following
        // lines inspect.
        container.findViewWithTag("theme_d0").performClick();
        assertEquals("theme_d0", KeyMaster.getTheme());

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // For this theme the sixth style choice is expected to be hidden, so only the other style
        // rows can be picked.
        assertEquals(View.GONE, dialog.findViewById(R.id.theme_style_container_6).getVisibility());
        dialog.findViewById(R.id.theme_style_container_2).performClick();
        assertEquals(ThemeManager.ThemeButtonStyle.TRADITIONAL_SQUARE, KeyMaster.getThemeButtonStyle());
        // Besides the stored style, the theme change flag must be raised.
        assertTrue(KeyMaster.getPrefUpdateFlag(KeyMaster.mThemeChange));
    }

    @Test
    public void keyboardSizeStoresRowsAndSizes() {
        SettingsKeyboardSize activity = Robolectric.buildActivity(SettingsKeyboardSize.class).setup().get();
        // One click on each row is expected to turn both rows off.
        activity.findViewById(R.id.show_number_row_container).performClick();
        activity.findViewById(R.id.show_suggestion_bar_container).performClick();
        assertFalse(KeyMaster.getShowNumberRow());
        assertFalse(KeyMaster.getShowSuggestionBar());

        // Stored sizes are not the raw slider progress: progress 18 on the portrait slider is
        // expected to be stored as 48 and shown as 24%, and progress 10 on the landscape slider
        // stored as 16.
        drag(activity.findViewById(R.id.kbd_size_port_control), 18);
        drag(activity.findViewById(R.id.kbd_size_land_control), 10);
        assertEquals(48, KeyMaster.getKbdSizeValue(true));
        assertEquals(16, KeyMaster.getKbdSizeValue(false));
        assertEquals("24%", text(activity, R.id.kbd_size_port_value));
    }

    @Test
    public void gesturesStoreSwitchesAndSpeed() {
        SettingsGesture activity = Robolectric.buildActivity(SettingsGesture.class).setup().get();
        // Two clicks on the same row must leave gestures enabled, which checks that each click
        // flips the switch; the single click on the trail row turns the trail off.
        activity.findViewById(R.id.enable_gesture_container).performClick();
        activity.findViewById(R.id.enable_gesture_container).performClick();
        activity.findViewById(R.id.gesture_trail_container).performClick();
        assertTrue(KeyMaster.getGestureEnable());
        assertFalse(KeyMaster.getGestureTrail());

        activity.findViewById(R.id.gesture_speed_container).performClick();
        // List position 4 is expected to map to the slowest speed, and the summary must show its
        // label.
        pickFromLatestList(4);
        assertEquals(GestureConstants.GestureSpeed.GESTURE_SPEED_TYPE_SLOWEST.value(), KeyMaster.getGestureSpeed());
        assertEquals("Slowest", text(activity, R.id.gesture_speed_summary));
    }

    @Test
    public void paidOnlyControlStaysLockedAndOffersUpgrade() {
        SettingsGesture activity = Robolectric.buildActivity(SettingsGesture.class).setup().get();
        // The row belongs to the paid version, so the click must not enable its switch and instead
        // raises an upgrade dialog.
        activity.findViewById(R.id.use_number_row_back_keys_container).performClick();
        assertFalse(activity.findViewById(R.id.use_number_row_back_keys).isEnabled());

        // Confirming in that dialog must open the paid store page, while the stored setting stays
        // true.
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.confirm_button_stacked).performClick();
        assertEquals(activity.getString(R.string.url_app_store_paid),
                shadowOf(activity).getNextStartedActivity().getDataString());
        assertTrue(KeyMaster.getGestureUseNumberRowBackKeys());
    }

    @Test
    public void audioStoresSoundVolumeVibrationAndType() {
        Application app = RuntimeEnvironment.getApplication();
        // The permission is granted before setup, which is when the screen is created.
        shadowOf(app).grantPermissions(Manifest.permission.VIBRATE);
        SettingsAudio activity = Robolectric.buildActivity(SettingsAudio.class).setup().get();
        activity.findViewById(R.id.enable_audio).performClick();
        activity.findViewById(R.id.enable_vibration).performClick();
        assertFalse(KeyMaster.getAudioEnable());
        assertFalse(KeyMaster.getVibrationEnable());

        // Progress 40 is expected to be stored as volume 0.4, and vibration progress 3 as a
        // duration of 20.
        drag(activity.findViewById(R.id.volume_control), 40);
        drag(activity.findViewById(R.id.vibration_control), 3);
        assertEquals(0.4f, KeyMaster.getAudioVolume(), 0.001f);
        assertEquals(20, KeyMaster.getVibrationDuration());

        ((View) activity.findViewById(R.id.sound_effect_type).getParent()).performClick();
        // List position 3 is expected to be stored as sound type 3 and shown as its label.
        pickFromLatestList(3);
        assertEquals(3, KeyMaster.getSoundEffectType());
        assertEquals("Taps", text(activity, R.id.sound_effect_type));
    }

    @Test
    public void languageKeepsAtMostTwoAndAtLeastOne() {
        SettingsLanguage activity = Robolectric.buildActivity(SettingsLanguage.class).setup().get();
        View root = activity.findViewById(R.id.root_container);
        // Two languages can be active at once: after de_DE and then fr_FR are tapped, en_US keeps
        // slot 1 and the later pick fr_FR holds slot 2.
        root.findViewWithTag("de_DE").performClick();
        root.findViewWithTag("fr_FR").performClick();
        assertEquals("en_US", KeyMaster.getLocaleString(1));
        assertEquals("fr_FR", KeyMaster.getLocaleString(2));

        // Tapping fr_FR again removes it and empties slot 2, while tapping en_US, the only
        // language left, must not remove it.
        root.findViewWithTag("fr_FR").performClick();
        root.findViewWithTag("en_US").performClick();
        assertEquals("en_US", KeyMaster.getLocaleString(1));
        assertEquals("", KeyMaster.getLocaleString(2));
    }

    @Test
    public void languageWithoutDictionaryOpensItsPackStorePage() {
        SettingsLanguage activity = Robolectric.buildActivity(SettingsLanguage.class).setup().get();
        View row = activity.findViewById(R.id.root_container).findViewWithTag("ru_RU");
        // A language without its dictionary shows the download label in the row's second child
        // instead of becoming selectable.
        assertEquals(activity.getString(R.string.settings_language_download),
                ((TextView) ((ViewGroup) row).getChildAt(1)).getText().toString());
        // The click must open the store page of that language's dictionary pack and leave slot 2
        // empty.
        row.performClick();

        assertEquals("market://details?id=com.obledor.customkeykeyboard.dictionarypack.ru",
                shadowOf(activity).getNextStartedActivity().getDataString());
        assertEquals("", KeyMaster.getLocaleString(2));
    }

    @Test
    public void customKeyListStoresPickedKeyAndFinishes() {
        // The extras name the key file and the row and column of the key to replace.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SettingsCustomKeyList.class)
                .putExtra("file_name", "CustomEnglishBackKeyFile").putExtra("row", 1).putExtra("col", 2);
        SettingsCustomKeyList activity = Robolectric.buildActivity(SettingsCustomKeyList.class, intent).setup().get();
        // The key list is filled by posted work, which runs only once the looper is idled.
        idle();
        clickText(activity, "q");

        KeyMaster.KeyVal key = KeyMaster.getKey("CustomEnglishBackKeyFile", 1, 2);
        assertEquals('q', key.keyCode);
        assertEquals("q", key.keyLabel);
        assertTrue(activity.isFinishing());

        // Without those extras the screen is expected to finish at once.
        assertTrue(Robolectric.buildActivity(SettingsCustomKeyList.class).setup().get().isFinishing());
    }

    @Test
    public void aboutShowsVersionAndOpensItsLinks() {
        SettingsAbout activity = Robolectric.buildActivity(SettingsAbout.class).setup().get();
        assertEquals("3.2.0", text(activity, R.id.software_version));

        // The tutorial row starts the tutorial activity by class, while each row in the table
        // below starts an intent whose data is the paired URL.
        clickText(activity, activity.getString(R.string.settings_about_tutorial));
        assertEquals(SettingsTutorial.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        String[][] links = {
                {activity.getString(R.string.settings_about_privacy_policy), activity.getString(R.string.url_privacy_policy)},
                {activity.getString(R.string.settings_about_rating), activity.getString(R.string.url_app_store_free)},
                {activity.getString(R.string.settings_about_upgrade), activity.getString(R.string.url_app_store_paid)}};
        for (String[] link : links) {
            clickText(activity, link[0]);
            assertEquals(link[1], shadowOf(activity).getNextStartedActivity().getDataString());
        }
    }

    @Test
    public void privacyPolicyShowsItsText() {
        SettingsPrivacyPolicy activity = Robolectric.buildActivity(SettingsPrivacyPolicy.class).setup().get();
        String shown = text(activity, R.id.privacy_policy_text);
        assertTrue(shown.startsWith("Privacy policy"));
        // No tag character may reach the screen, so the text must be shown as rendered text rather
        // than raw markup.
        assertFalse(shown.contains("<"));
    }

    @Test
    public void tutorialPagesThroughItsSevenPages() {
        // Turning the device builds the screen and its restored pages again.
        SettingsTutorial activity = Robolectric.buildActivity(SettingsTutorial.class).setup().recreate().get();
        ViewPager2 pager = activity.findViewById(R.id.view_pager);
        // ViewPager2's FragmentStateAdapter tags each page fragment "f" plus its item id, which
        // for this pager is the page index. Only the fifth and seventh pages (indexes 4 and 6)
        // show the paid-version label. Each page's button advances one page, and the button on the
        // last page finishes the activity.
        for (int page = 0; page < 7; page++) {
            // Idling lets the page change posted by the previous click take effect before the
            // current item is checked.
            idle();
            assertEquals(page, pager.getCurrentItem());
            View content = activity.getSupportFragmentManager()
                    .findFragmentByTag("f" + page).requireView();
            assertEquals(page == 4 || page == 6 ? View.VISIBLE : View.GONE,
                    content.findViewById(R.id.tutorial_pro_version_only).getVisibility());
            assertTrue(content.findViewById(R.id.tutorial_button).isShown());
            content.findViewById(R.id.tutorial_button).performClick();
        }
        assertTrue(activity.isFinishing());
    }

    /** Moves a slider as a finger does: progress changes, then the touch ends. */
    private static void drag(SeekBar seekBar, int progress) {
        seekBar.setProgress(progress);
        // setProgress alone never calls onStopTrackingTouch, so a screen that saves its value only
        // when the touch ends would store nothing without this call.
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
    }

    private static void pickFromLatestList(int position) {
        ListView list = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.list_view);
        // The row view is passed as null and the row id is taken to be equal to its position.
        list.performItemClick(null, position, position);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void clickText(Activity activity, String text) {
        ArrayList<View> found = new ArrayList<>();
        // The match is a case-insensitive substring of each view's text, so the first view in tree
        // order whose text contains the string is clicked. If nothing matches, get(0) throws.
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
    }

    private static void idle() {
        // Advances the main looper's clock by one second, running every posted or delayed task
        // that falls due within that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }
}
