/*
 * Robolectric tests that run the input method through ImeDriver and check the field's final text,
 * the caps state of the letter keyboard, and which keyboard view is showing after a switch to the
 * symbols or emoji keyboard. A keyboard is opened by tapping a key code or by pressing a key for
 * KeyMaster.getLongPressDelay(). Settings such as locale, auto-capitalisation and the number row
 * are set through KeyMaster, and a test builds a new driver after changing one so that the new
 * driver uses the setting. The emoji history is read back from the "CommonPrefFile" preferences.
 * The emoji page test parks AsyncTask work in a paused executor so it can choose when the emoji
 * rows get filled.
 */
package com.obledor.customkeykeyboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.PopupWindow;

import androidx.viewpager.widget.ViewPager;

import com.obledor.customkeykeyboard.keyboard.LatinKeyboardView;
import com.obledor.customkeykeyboard.keyboard.LatinKeyboardView.CapsState;
import com.obledor.customkeykeyboard.manager.KeyMaster;
import com.obledor.customkeykeyboard.manager.EmojiManagerTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealTabHost.class, RealTabHost.RealTabSpec.class})
public class SoftKeyboardKeyboardsTest {
    // Each is one surrogate pair, so two Java chars. Tests use these strings as the view tags of
    // emoji buttons and compare them with the committed text and with history entries.
    private static final String GRIN = "\uD83D\uDE00";
    private static final String GRIN_EYES = "\uD83D\uDE01";

    // Each call builds a new driver for a plain text field with no enter action, so a test calls
    // it again after changing a KeyMaster setting.
    private static ImeDriver text() {
        return new ImeDriver(InputType.TYPE_CLASS_TEXT, EditorInfo.IME_ACTION_NONE);
    }

    // The cast throws ClassCastException unless the letter keyboard is the current view, so call
    // this only while that keyboard is showing.
    private static CapsState caps(ImeDriver d) {
        return ((LatinKeyboardView) d.currentView()).mCapsState;
    }

    // Returns "" when nothing is saved. Entries are separated by single spaces and end with a
    // trailing space, which is what the startsWith and endsWith checks rely on.
    private static String emojiHistory() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("CommonPrefFile", 0)
                .getString("EmojiHistory", "");
    }

    // A5
    @Test
    public void shiftTypesOneCapitalAndDoubleShiftLocksCaps() {
        ImeDriver d = text();
        // Auto-caps at the start of the field
        assertEquals(CapsState.CAPS_ON, caps(d));
        d.tap('a');
        // Auto-caps covers one letter only: after "A" the state falls back to CAPS_OFF.
        assertEquals(CapsState.CAPS_OFF, caps(d));
        // One tap of -1 capitalises only the next letter, so "b" becomes "B" and "c" stays lower
        // case.
        d.tap(-1).tap('b').tap('c');
        assertEquals("ABc", d.text());
        // Two taps of -1 in a row lock caps, so "d" and "e" both come out upper case and the state
        // stays CAPS_LOCK.
        d.tap(-1).tap(-1).tap('d').tap('e');
        assertEquals("ABcDE", d.text());
        assertEquals(CapsState.CAPS_LOCK, caps(d));
    }

    // A6
    @Test
    public void symbolsKeyboardCommitsItsButtonsAndAbcReturns() {
        ImeDriver d = text();
        // -2 leaves the letter keyboard for the secondary view.
        d.tap(-2);
        assertTrue(d.currentView() instanceof SecondaryKeyboardView);
        d.click(d.currentView().findViewWithTag("0x21"));
        // The button tagged "0x21" gave the "!". The currency button on tab 2 then gives "$" under
        // the default locale.
        d.click(d.tab(2));
        d.click(d.currentView().findViewById(R.id.currency_sign_number_page));
        assertEquals("!$", d.text());
        d.click(d.currentView().findViewById(R.id.sec_keyboard_abc));
        assertTrue(d.currentView() instanceof LatinKeyboardView);
    }

    // A7
    @Test
    public void emojiKeyboardCommitsTheEmojiAndPutsItFirstInTheHistory() {
        ImeDriver d = text();
        // The enter key's back key is the emoji key
        d.press(d.key(10), KeyMaster.getLongPressDelay());
        assertTrue(d.currentView() instanceof EmojiKeyboardView);
        // Emoji buttons are found by their tag, which is the emoji string itself.
        d.click(d.currentView().findViewWithTag(GRIN));
        assertEquals(GRIN, d.text());
        assertTrue(emojiHistory().startsWith(GRIN + " "));
        d.click(d.currentView().findViewById(R.id.emoji_keyboard_abc));
        assertTrue(d.currentView() instanceof LatinKeyboardView);
    }

    // A8
    @Test
    public void longPressCommitsTheBackKeyOrAMiniKeyboardKey() {
        ImeDriver d = text();
        // The first letter uses up the auto-cap and becomes "X". The long press on 'q' then
        // commits its back key, "1", rather than the letter.
        d.type("x");
        d.press(d.key('q'), KeyMaster.getLongPressDelay());
        assertEquals("X1", d.text());

        // Only the ACTION_DOWN is sent, and holding it on 'e' opens a popup mini keyboard instead
        // of committing a back key. The popup is read by reflection from mMiniKeyboardWindow.
        d.touch(MotionEvent.ACTION_DOWN, d.key('e'), KeyMaster.getLongPressDelay());
        PopupWindow mini = ReflectionHelpers.getField(d.currentView(), "mMiniKeyboardWindow");
        assertTrue(mini.isShowing());
        // Moving to the position of 'w' and lifting there commits the mini key under the finger,
        // "é", and the popup closes.
        d.touch(MotionEvent.ACTION_MOVE, d.key('w'), 0).touch(MotionEvent.ACTION_UP, d.key('w'), 0);
        assertEquals("X1é", d.text());
        assertFalse(mini.isShowing());
    }

    @Test
    public void autoCapsStartsSentencesOnlyWhenSet() {
        ImeDriver d = text();
        d.type("hello. w");
        // Both letters are capitalised: "h" because it starts the field and "w" because it follows
        // ". ".
        assertEquals("Hello. W", d.text());

        // The setting is checked only on a driver built after the change. There, a lone "a" stays
        // lower case.
        KeyMaster.setAutoCapitalization(false);
        assertEquals("a", text().type("a").text());
    }

    @Test
    public void shiftLeavesASelectionAsItIsInTheFreeBuild() {
        ImeDriver d = text();
        d.type("hello ");
        // After changing the field directly, d.sync() is called. The TextComposer read by
        // reflection then reports a selection.
        d.field.setSelection(0, 5);
        d.sync();
        assertTrue(((TextComposer) ReflectionHelpers.getField(d.ime, "mTextComposer")).isTextSelection());
        d.tap(-1);
        // Shift leaves the selected "hello" unchanged. Its capital "H" is only the auto-cap from
        // typing.
        assertEquals("Hello ", d.text());
    }

    @Test
    public void currencyButtonFollowsTheLocaleAndTheLastPageIsKept() {
        KeyMaster.setLocale("en_GB", 1);
        ImeDriver d = text();
        d.tap(-2).click(d.tab(2));
        d.click(d.currentView().findViewById(R.id.currency_sign_number_page));
        // With en_GB the currency button commits "£".
        assertEquals("£", d.text());

        KeyMaster.setLocale("de_DE", 1);
        d = text();
        d.tap(-2);
        // The new driver opens on pager item 2, the page that was last used under the previous
        // driver, even though the locale has changed to de_DE.
        assertEquals(2, ((ViewPager) d.currentView().findViewById(R.id.secondary_keyboard_view_pager)).getCurrentItem());
        d.click(d.currentView().findViewById(R.id.currency_sign_number_page));
        assertEquals("€", d.text());
    }

    @Test
    public void emojiHistoryMovesARepeatToTheFrontAndKeepsEighteen() {
        // The loop adds e1 to e17, then GRIN goes last, for 18 entries in all.
        ArrayList<String> history = new ArrayList<>();
        for (int i = 1; i < 18; i++) {
            history.add("e" + i);
        }
        history.add(GRIN);
        KeyMaster.saveEmojiHistory(history);
        ImeDriver d = text();
        d.press(d.key(10), KeyMaster.getLongPressDelay());
        // Tapping GRIN moves the existing entry to the front instead of adding a copy, giving
        // "GRIN e1 … e17" with still 18 entries.
        d.click(d.currentView().findViewWithTag(GRIN));
        assertTrue(emojiHistory().startsWith(GRIN + " e1 "));
        assertTrue(emojiHistory().endsWith(" e17 "));

        // A new emoji goes to the front and the oldest entry, e17, drops off, so the list stays at
        // 18 and now ends with e16.
        d.click(d.currentView().findViewWithTag(GRIN_EYES));
        assertTrue(emojiHistory().startsWith(GRIN_EYES + " " + GRIN + " e1 "));
        assertTrue(emojiHistory().endsWith(" e16 "));
    }

    @Test
    public void anEmojiPageLeftWhileItFillsStartsAgainFromItsFirstEmoji() throws InterruptedException {
        ImeDriver d = text();
        // The emoji tables the application loads at its start are in before the rows are held.
        EmojiManagerTest.waitForGlyphTasks();
        // From here on, AsyncTask work waits in this executor and runs only on runNext or runAll.
        PausedExecutorService rows = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(rows);

        d.press(d.key(10), KeyMaster.getLongPressDelay());
        // One row is in when the user goes to the fourth tab and back.
        rows.runNext();
        d.sync();
        // drawFrames after each tab click lets the pager finish scrolling before the next step.
        d.click(d.tab(3));
        drawFrames(d);
        d.click(d.tab(0));
        drawFrames(d);
        // Running a task may queue another one, so the loop runs tasks and syncs until the queue
        // is empty.
        while (rows.hasQueuedTasks()) {
            rows.runAll();
            d.sync();
        }

        List<String> shown = new ArrayList<>();
        ViewPager pager = d.currentView().findViewById(R.id.emoji_keyboard_view_pager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            // The page whose left edge equals the pager's scrollX is the one on screen. Only its
            // rows are collected.
            if (pager.getChildAt(i).getLeft() == pager.getScrollX()) {
                ViewGroup page = pager.getChildAt(i).findViewById(R.id.emoji_stub_page);
                for (int row = 0; row < page.getChildCount(); row++) {
                    for (int col = 0; col < ((ViewGroup) page.getChildAt(row)).getChildCount(); col++) {
                        shown.add((String) ((ViewGroup) page.getChildAt(row)).getChildAt(col).getTag());
                    }
                }
            }
        }
        // The page starts with GRIN and holds no duplicate tags, so the row that was filled before
        // the tab switch was not kept and then added to again.
        assertEquals(GRIN, shown.get(0));
        assertEquals(shown.size(), new HashSet<>(shown).size());
    }

    /** The screen draws for a second, so the pager's scroll to the chosen tab runs to its end. */
    private static void drawFrames(ImeDriver d) {
        // The bitmap matches the view's size. The loop runs 63 times (ms = 0, 16, … 992) and idles
        // the main looper 16 ms each time, 1008 ms in all.
        Canvas canvas = new Canvas(Bitmap.createBitmap(d.currentView().getWidth(), d.currentView().getHeight(), Bitmap.Config.ARGB_8888));
        for (int ms = 0; ms < 1000; ms += 16) {
            d.currentView().draw(canvas);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
    }

    @Test
    public void longPressOfAKeyWithoutBackKeysTypesItAndSpaceTypesNothing() {
        ImeDriver d = text();
        d.type("x");
        // ',' has no back key, so a long press commits it once. A long press on space adds
        // nothing.
        d.press(d.key(','), KeyMaster.getLongPressDelay());
        assertEquals("X,", d.text());
        d.press(d.key(' '), KeyMaster.getLongPressDelay());
        assertEquals("X,", d.text());
    }

    @Test
    public void backKeysStayOnTheirKeysWithoutTheNumberRow() {
        // With the number row hidden, 'q' still gives "1" and 'm' gives "?".
        KeyMaster.setShowNumberRow(false);
        ImeDriver d = text();
        d.type("x");
        d.press(d.key('q'), KeyMaster.getLongPressDelay());
        d.press(d.key('m'), KeyMaster.getLongPressDelay());
        assertEquals("X1?", d.text());
    }
}
