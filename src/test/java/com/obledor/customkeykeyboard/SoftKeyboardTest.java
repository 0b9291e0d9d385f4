/*
 * Robolectric tests of how the main keyboard reacts to the field's input type and enter action,
 * how typed words are composed and committed, how auto-period and auto-capitalisation work, and
 * how delete, forward delete, cursor keys and the close icon behave. Each test builds an ImeDriver
 * for a given input type and IME action, and either types text or taps key codes. It then reads
 * the field's text, its composing span, or its selection. field() presets the text with the cursor
 * at the end and syncs. bottomRowWithCursorKeys writes cursor keys into the stored key layout
 * through KeyMaster before the driver is built.
 */
package com.obledor.customkeykeyboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.inputmethodservice.Keyboard;
import android.os.Looper;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;

import com.obledor.customkeykeyboard.manager.KeyMaster;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealTabHost.class, RealTabHost.RealTabSpec.class})
public class SoftKeyboardTest {
    private static final int TEXT = InputType.TYPE_CLASS_TEXT;

    private static ImeDriver field(String text, int inputType, int imeOptions) {
        ImeDriver d = new ImeDriver(inputType, imeOptions);
        d.field.setText(text);
        // The cursor is placed at the end, and d.sync() lets the driver take up the new text and
        // cursor before it is returned.
        d.field.setSelection(text.length());
        return d.sync();
    }

    private static String composing(ImeDriver d) {
        int start = BaseInputConnection.getComposingSpanStart(d.field.getText());
        // getComposingSpanStart returns a negative value when there is no composing span, and that
        // case maps to "".
        return start < 0 ? "" : d.text().substring(start, BaseInputConnection.getComposingSpanEnd(d.field.getText()));
    }

    // A1: the keyboard adapts to the field.
    @Test
    public void emailFieldTurnsTheCommaKeyIntoAt() {
        ImeDriver d = new ImeDriver(TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, EditorInfo.IME_ACTION_NONE);
        // In an email field the key with code '@' is present, and "me" gets no auto-cap.
        d.type("me").tap('@').type("x");
        assertEquals("me@x", d.text());
    }

    @Test
    public void addressAndPasswordFieldsGetTheirKeys() {
        ImeDriver web = new ImeDriver(TEXT | InputType.TYPE_TEXT_VARIATION_URI, EditorInfo.IME_ACTION_GO);
        web.type("a").tap('/');
        assertEquals("a/", web.text());

        KeyMaster.setShowNumberRow(false);
        ImeDriver password = new ImeDriver(TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, EditorInfo.IME_ACTION_NONE);
        password.type("a1");
        assertEquals("a1", password.text());
        // Password text is written without a composing span, and "a1" gets no capital.
        assertEquals("", composing(password));
    }

    @Test
    public void leavingAFieldBringsBackTheNormalKeyboard() {
        ImeDriver email = new ImeDriver(TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, EditorInfo.IME_ACTION_NONE);
        ImeDriver text = email.nextField(TEXT, EditorInfo.IME_ACTION_NONE);
        // After leaving the email field, ',' types a comma again, and the new field's first letter
        // is auto-capitalised.
        text.type("a").tap(',');
        assertEquals("A,", text.text());

        ImeDriver number = new ImeDriver(InputType.TYPE_CLASS_NUMBER, EditorInfo.IME_ACTION_NONE);
        text = number.nextField(TEXT, EditorInfo.IME_ACTION_NONE);
        text.type("a");
        assertEquals("A", text.text());
    }

    @Test
    public void fieldThatAsksForNoSuggestionsKeepsTheTypedWord() {
        ImeDriver d = new ImeDriver(TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS, EditorInfo.IME_ACTION_NONE);
        d.type("teh ");
        assertEquals("Teh ", d.text());
    }

    @Test
    public void numberFieldOpensTheNumberPage() {
        ImeDriver d = new ImeDriver(InputType.TYPE_CLASS_NUMBER, EditorInfo.IME_ACTION_NONE);
        assertTrue(d.currentView() instanceof SecondaryKeyboardView);
        // The number field opens the secondary view on page 2 and stores 2 as the last tab.
        assertEquals(2, KeyMaster.getLastSecKbTabPos());
        d.click(d.currentView().findViewWithTag("0x34"));
        assertEquals("4", d.text());
    }

    @Test
    public void enterKeyShowsTheFieldsAction() {
        ImeDriver d = new ImeDriver(TEXT, EditorInfo.IME_ACTION_SEARCH);
        // The search action gives the enter key the search icon resource.
        assertEquals(R.drawable.svg_ic_search, shadowOf(d.key(10).icon).getCreatedFromResId());
    }

    // A2: typing composes the word and a separator commits it.
    @Test
    public void typingComposesTheWordAndASpaceCommitsIt() {
        ImeDriver d = new ImeDriver(TEXT, EditorInfo.IME_ACTION_NONE);
        d.type("hi");
        // The word stays in the composing span until a separator arrives.
        assertEquals("Hi", composing(d));
        d.tap(' ');
        assertEquals("Hi ", d.text());
        assertEquals("", composing(d));
    }

    // A3: separators, auto-period and auto-capitalisation.
    @Test
    public void twoFastSpacesEndTheSentenceAndTheNextWordIsCapitalised() {
        ImeDriver d = new ImeDriver(TEXT, EditorInfo.IME_ACTION_NONE);
        // Two quick spaces become ". ", and the next word starts with a capital.
        d.type("hi").tap(' ').tap(' ').type("yo");
        assertEquals("Hi. Yo", d.text());
    }

    @Test
    public void slowSecondSpaceStaysASpace() {
        ImeDriver d = new ImeDriver(TEXT, EditorInfo.IME_ACTION_NONE);
        d.type("hi").tap(' ');
        // Idling the main looper for 400 ms before the second space leaves both spaces as typed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        d.tap(' ');
        assertEquals("Hi  ", d.text());
    }

    @Test
    public void enterRunsTheSearchActionOrCommitsANewline() {
        ImeDriver search = new ImeDriver(TEXT, EditorInfo.IME_ACTION_SEARCH);
        List<Integer> actions = new ArrayList<>();
        search.field.setOnEditorActionListener((v, actionId, event) -> actions.add(actionId));
        // Enter runs the field's search action instead of adding a newline.
        search.type("hi").tap(10);
        assertEquals(List.of(EditorInfo.IME_ACTION_SEARCH), actions);
        assertEquals("Hi", search.text());

        // A multi-line field asks for no enter action.
        ImeDriver plain = new ImeDriver(TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE, EditorInfo.IME_ACTION_SEARCH);
        plain.type("hi").tap(10);
        assertEquals("Hi\n", plain.text());
    }

    // A4: delete.
    @Test
    public void deleteRemovesAnEmojiAsOneCharacter() {
        // The final emoji is a surrogate pair of two chars, and one delete removes both chars.
        ImeDriver d = field("ab\uD83D\uDE00", TEXT, EditorInfo.IME_ACTION_NONE);
        d.tap(Keyboard.KEYCODE_DELETE);
        assertEquals("ab", d.text());
    }

    @Test
    public void deleteRemovesTheSelection() {
        ImeDriver d = field("abcd", TEXT, EditorInfo.IME_ACTION_NONE);
        // The selection covers "bc", and one delete removes all of it.
        d.field.setSelection(1, 3);
        d.sync().tap(Keyboard.KEYCODE_DELETE);
        assertEquals("ad", d.text());
    }

    @Test
    public void heldDeleteRepeatsAndSpeedsUp() {
        ImeDriver d = field("abcdefghijklmnopqrstuvwxyz0123456789", TEXT, EditorInfo.IME_ACTION_NONE);
        // Holding delete for 1000 ms on a 36-character field removes 26 characters, more than a
        // steady early rate would give.
        d.press(d.key(Keyboard.KEYCODE_DELETE), 1000);
        assertEquals("abcdefghij", d.text());
    }

    @Test
    public void heldDeleteOnTheNumberPageRepeats() {
        ImeDriver d = field("123456789012345678901234567890", InputType.TYPE_CLASS_NUMBER, EditorInfo.IME_ACTION_NONE);
        // The number page's delete button carries the tag "-5". A 1000 ms hold leaves 4 of the 30
        // digits.
        d.press(d.currentView().findViewWithTag("-5"), 1000);
        assertEquals("1234", d.text());
    }

    @Test
    public void deleteInAnEmptyFieldSendsARealDelKey() {
        ImeDriver d = new ImeDriver(TEXT, EditorInfo.IME_ACTION_NONE);
        // Key events reach an app's field only in a window that has the focus.
        Robolectric.buildActivity(Activity.class).setup().windowFocusChanged(true).get().setContentView(d.field);
        d.field.requestFocus();
        List<Integer> keys = new ArrayList<>();
        // The listener returns false so the key still reaches the field. It records both the down
        // and the up event, so one tap gives KEYCODE_DEL twice.
        d.field.setOnKeyListener((v, keyCode, event) -> keys.add(keyCode) && false);
        d.tap(Keyboard.KEYCODE_DELETE);
        assertEquals(List.of(KeyEvent.KEYCODE_DEL, KeyEvent.KEYCODE_DEL), keys);
    }

    @Test
    public void deleteAfterACorrectedWordRestoresWhatWasTyped() {
        ImeDriver d = new ImeDriver(TEXT, EditorInfo.IME_ACTION_NONE);
        d.type("teh ");
        assertEquals("The ", d.text());
        d.tap(Keyboard.KEYCODE_DELETE);
        // After the autocorrected "The ", delete brings back what was typed, "Teh ", as composing
        // text.
        assertEquals("Teh ", composing(d));
    }

    // A4 forward delete and A12 cursor keys, from a bottom row that holds them.
    private static ImeDriver bottomRowWithCursorKeys(String text) {
        String file = KeyMaster.getCustomFrontKeyFileNameByLocale(1);
        // The three negative codes are the cursor keys. The tests below show -107 moves left, -108
        // moves right and -109 deletes forward.
        int[] codes = {-107, -108, -109, ' ', 10};
        for (int col = 0; col < codes.length; col++) {
            // Writes each code into row 4 of the current layout file, one per column.
            KeyMaster.setFrontKey(file, 4, col, codes[col], 20);
        }
        KeyMaster.setBottomRowNumber(1, codes.length);
        return field(text, TEXT, EditorInfo.IME_ACTION_NONE);
    }

    @Test
    public void forwardDeleteRemovesTheCharacterAfterTheCursor() {
        ImeDriver d = bottomRowWithCursorKeys("ab\uD83D\uDE00c");
        d.field.setSelection(2);
        // The cursor sits before the surrogate pair, and one forward delete removes both of its
        // chars.
        d.sync().tap(-109);
        assertEquals("abc", d.text());
    }

    @Test
    public void cursorKeysMoveTheCursor() {
        ImeDriver d = bottomRowWithCursorKeys("abc");
        // From the end of "abc" (offset 3), two left moves give offset 1 and one right move gives
        // offset 2. The letter x is then inserted there, in lower case.
        d.tap(-107).tap(-107);
        assertEquals(1, d.field.getSelectionStart());
        d.tap(-108);
        assertEquals(2, d.field.getSelectionStart());
        d.type("x");
        assertEquals("abxc", d.text());
    }

    // A20: closing the keyboard.
    @Test
    public void closeIconHidesTheKeyboard() {
        ImeDriver d = new ImeDriver(TEXT, EditorInfo.IME_ACTION_NONE).answerHideRequests();
        assertTrue(d.ime.isInputViewShown());
        // The close icon is looked up in the input method's window.
        d.click(d.ime.getWindow().findViewById(R.id.keyboard_close_icon));
        assertFalse(d.ime.isInputViewShown());
    }
}
