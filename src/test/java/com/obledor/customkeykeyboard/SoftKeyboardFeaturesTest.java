/*
 * Tests keyboard features end to end through ImeDriver: key sound and vibration, voice input,
 * switching between two languages with a long press on space, the what's new popup after an
 * update, the menu window's items, its ad banner, and the restart command that applies changed
 * settings. Each test writes its settings through KeyMaster before it builds an ImeDriver. Private
 * fields of the service are read with ReflectionHelpers to check state that the views don't show.
 */
package com.obledor.customkeykeyboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.SoundPool;
import android.os.Looper;
import android.os.Vibrator;
import android.text.InputType;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.PopupWindow;

import com.google.android.gms.ads.AdView;
import com.obledor.customkeykeyboard.dictionaryinterface.DictionaryInterface;
import com.obledor.customkeykeyboard.keyboard.Keyboard;
import com.obledor.customkeykeyboard.manager.KeyMaster;
import com.obledor.customkeykeyboard.manager.SoundManager;
import com.obledor.customkeykeyboard.settings.SettingsCustomizeKeys;
import com.obledor.customkeykeyboard.settings.SettingsLanguage;
import com.obledor.customkeykeyboard.settings.SettingsMain;
import com.obledor.customkeykeyboard.settings.SettingsTheme;
import com.obledor.customkeykeyboard.settings.SettingsUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SoftKeyboardFeaturesTest {
    private static final int TEXT = InputType.TYPE_CLASS_TEXT;
    private static final int NONE = EditorInfo.IME_ACTION_NONE;

    private final Application app = RuntimeEnvironment.getApplication();

    /** The keyboard's process starts with the stored sound settings. */
    private void startSound(boolean audio, boolean vibration) {
        KeyMaster.setAudioEnable(audio);
        KeyMaster.setSoundEffectType(SoundManager.SOUND_EFFECT_TAPS);
        KeyMaster.setAudioVolume(0.5f);
        KeyMaster.setVibrationEnable(vibration);
        KeyMaster.setVibrationDuration(20);
        // Clearing the cached SoundManager and calling onCreate again builds a new one from the
        // settings just stored, as a fresh process would.
        ReflectionHelpers.setStaticField(SoundManager.class, "instance", null);
        app.onCreate();
    }

    private Vibrator vibrator() {
        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        // The shadow vibrator is marked as present, so that vibrations are recorded and
        // getMilliseconds can report them.
        shadowOf(vibrator).setHasVibrator(true);
        return vibrator;
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static PopupWindow menuWindow(ImeDriver d) {
        // The menu is a service field that holds its own PopupWindow, and both are read by name.
        return ReflectionHelpers.getField(ReflectionHelpers.getField(d.ime, "mMenuIconWindow"), "mCandidateViewPopupWindow");
    }

    private static void clickMenuItem(ImeDriver d, int id) {
        d.click(menuWindow(d).getContentView().findViewById(id));
    }

    private Intent nextStarted() {
        // Each call takes the oldest started activity off Robolectric's queue, so the menu test
        // reads exactly one intent per click.
        return shadowOf(app).getNextStartedActivity();
    }

    // A15
    @Test
    public void keyPressPlaysTheChosenSoundAtTheSetVolumeAndVibratesForTheSetTime() {
        Vibrator vibrator = vibrator();
        startSound(true, true);
        ImeDriver d = new ImeDriver(TEXT, NONE);
        d.type("a");
        SoundPool pool = ReflectionHelpers.getField(SoundManager.get(), "mSoundPool");
        // Typing "a" must play the tap sound at the 0.5 volume set in startSound and vibrate for
        // the 20 ms set there.
        assertEquals(0.5f, shadowOf(pool).getResourcePlaybacks(R.raw.slap_48khz).get(0).leftVolume, 0f);
        assertEquals(20, shadowOf(vibrator).getMilliseconds());
    }

    @Test
    public void soundAndVibrationTurnedOffStayQuiet() {
        Vibrator vibrator = vibrator();
        startSound(false, false);
        ImeDriver d = new ImeDriver(TEXT, NONE);
        d.type("a");
        SoundPool pool = ReflectionHelpers.getField(SoundManager.get(), "mSoundPool");
        assertFalse(shadowOf(pool).wasResourcePlayed(R.raw.slap_48khz));
        // A value of 0 ms means no vibration was recorded.
        assertEquals(0, shadowOf(vibrator).getMilliseconds());
    }

    // A16
    @Test
    public void voiceInputWithoutARecogniserSaysItIsUnavailable() {
        ImeDriver d = new ImeDriver(TEXT, NONE);
        // The 1000 ms hold on key -2 lets long-press handling run before the finger lifts. With no
        // speech recogniser available, a toast is the only result and nothing is typed.
        d.press(d.key(-2), 1000);
        assertEquals(app.getString(R.string.voice_input_unavailable), ShadowToast.getTextOfLatestToast());
        assertEquals("", d.text());
    }

    // A17
    @Test
    public void longPressOnSpaceSwitchesKeyboardAndDictionaryToTheSecondLanguage() {
        // A second language slot gives the long press on space something to switch to.
        KeyMaster.setLocale("de_DE", 2);
        ImeDriver d = new ImeDriver(TEXT, NONE);
        // This key is kept from the first layout. After the switch to QWERTZ its position holds z,
        // so tapping it types "Z", capitalised because it starts the field.
        Keyboard.Key englishY = d.key('y');
        d.press(d.key(32), 1000);
        d.press(englishY, 0);
        assertEquals("Z", d.text());
        assertEquals("de_DE", KeyMaster.getCurrentLanguage());
        assertEquals("de_DE", ((DictionaryInterface) ReflectionHelpers.getField(d.ime, "mCurrDictionary")).mLocaleStr);
    }

    @Test
    public void keyboardStartsInTheLanguageLastUsed() {
        KeyMaster.setLocale("de_DE", 2);
        // With the change flag cleared, the keyboard should start in the stored current language,
        // German, for both its layout and its dictionary.
        KeyMaster.setPrefUpdateFlag("CurrentLocaleChange", false);
        KeyMaster.setCurrentLanguage("de_DE");
        ImeDriver d = new ImeDriver(TEXT, NONE);
        // QWERTZ: z on the top letter row, y on the bottom one
        assertTrue(d.key('z').y < d.key('y').y);
        assertEquals("de_DE", ((DictionaryInterface) ReflectionHelpers.getField(d.ime, "mCurrDictionary")).mLocaleStr);
    }

    @Test
    public void withOneLanguageLongPressOnSpaceChangesNothing() {
        ImeDriver d = new ImeDriver(TEXT, NONE);
        Object keyboard = d.currentView();
        d.press(d.key(32), 1000);
        // The same view object and an empty current language mean nothing switched, and the hold
        // typed no space.
        assertEquals(keyboard, d.currentView());
        assertEquals("", d.text());
        assertEquals("", KeyMaster.getCurrentLanguage());
    }

    // A18
    @Test
    public void whatsNewShowsShortlyAfterAnUpdateAndStoresTheNewVersion() {
        // A stored version of 300 is below the running 320, so it counts as an update.
        KeyMaster.setPrefInt(KeyMaster.mVersionCode, 300);
        ImeDriver d = new ImeDriver(TEXT, NONE);
        // The popup appears after a delay, so 250 ms of main looper time pass before the check.
        idle(250);
        WhatsNewWindow popup = ReflectionHelpers.getField(d.ime, "mWhatsNewPopup");
        assertTrue(((PopupWindow) ReflectionHelpers.getField(popup, "popupWindow")).isShowing());
        assertEquals(320, KeyMaster.getPrefInt(KeyMaster.mVersionCode));
    }

    @Test
    public void whatsNewIsNotShownOnFirstRunNorForTheCurrentVersion() {
        // Integer.MIN_VALUE is this test's marker for a first run: nothing is stored before that
        // pass. In both passes the popup field stays null and the stored version ends as 320.
        for (int stored : new int[] {Integer.MIN_VALUE, 320}) {
            if (stored != Integer.MIN_VALUE) {
                KeyMaster.setPrefInt(KeyMaster.mVersionCode, stored);
            }
            ImeDriver d = new ImeDriver(TEXT, NONE);
            idle(250);
            assertNull(ReflectionHelpers.getField(d.ime, "mWhatsNewPopup"));
            assertEquals(320, KeyMaster.getPrefInt(KeyMaster.mVersionCode));
        }
    }

    // A19
    @Test
    public void menuWindowItemsOpenWhatTheySay() {
        ImeDriver d = new ImeDriver(TEXT, NONE);
        d.click(d.view(R.id.menu_icon));
        assertTrue(menuWindow(d).isShowing());

        // The sound item toggles the audio setting, which reads false afterwards.
        clickMenuItem(d, R.id.sound_container);
        assertFalse(KeyMaster.getAudioEnable());
        clickMenuItem(d, R.id.emoji_keyboard_container);
        assertTrue(d.currentView() instanceof EmojiKeyboardView);

        // The two arrays pair by index. Each item must start its settings screen with NEW_TASK,
        // which starting an activity from outside an activity requires, and the test also expects
        // CLEAR_TASK.
        Class<?>[] screens = {SettingsTheme.class, SettingsCustomizeKeys.class, SettingsLanguage.class, SettingsMain.class};
        int[] items = {R.id.themes_container, R.id.keyboard_customization_container, R.id.language_container, R.id.settings_container};
        for (int i = 0; i < items.length; i++) {
            clickMenuItem(d, items[i]);
            Intent intent = nextStarted();
            assertEquals(screens[i].getName(), intent.getComponent().getClassName());
            assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, intent.getFlags());
        }
        clickMenuItem(d, R.id.app_store_container);
        // The store items open their store URL as the intent's data.
        assertEquals(app.getString(R.string.url_app_store_free), nextStarted().getDataString());
        clickMenuItem(d, R.id.paid_app_store_container);
        assertEquals(app.getString(R.string.url_app_store_paid), nextStarted().getDataString());
    }

    @Test
    public void freeBuildMenuWindowCarriesAnAdBanner() {
        ImeDriver d = new ImeDriver(TEXT, NONE);
        d.click(d.view(R.id.menu_icon));
        ViewGroup content = (ViewGroup) menuWindow(d).getContentView();
        // The banner is expected as the last child of the menu's content.
        assertTrue(content.getChildAt(content.getChildCount() - 1) instanceof AdView);
    }

    // A21
    @Test
    public void settingsChangeReachesTheRunningKeyboardThroughTheRestartCommand() {
        // The number row is off when the keyboard starts and turned on afterwards. The tap on '1'
        // can only find a key after the restart command has rebuilt the keyboard, since key()
        // fails otherwise.
        KeyMaster.setShowNumberRow(false);
        ImeDriver d = new ImeDriver(TEXT, NONE).receivePrivateCommands();
        KeyMaster.setShowNumberRow(true);
        // The test expects restartIme to reach the service as an app private command, which
        // receivePrivateCommands passes on to it. sync then lets the main thread apply it.
        SettingsUtil.restartIme(d.field);
        d.sync().tap('1');
        assertEquals("1", d.text());
    }
}
