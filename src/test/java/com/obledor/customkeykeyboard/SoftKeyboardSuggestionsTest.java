/*
 * Robolectric tests of the suggestion bar, the suggestions offered in email and web address
 * fields, and swipe gestures, all driven by touches built from real key and bar positions. Before
 * each test, UserDictionaryProvider is registered under the platform's UserDictionary authority,
 * so shortcuts added by addShortcut and the later checks both go through that provider.
 * tapSuggestion converts a bar slot into a touch point, and swipeOver converts a list of key codes
 * into a path of points. Both hand their coordinates to d.drag, either on the bar or on the
 * keyboard view. The results are checked through the committed text, the list d.suggestions()
 * returns, and rows of the user dictionary.
 */
package com.obledor.customkeykeyboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.provider.UserDictionary;
import android.text.InputType;
import android.view.View;
import android.view.inputmethod.EditorInfo;

import com.obledor.customkeykeyboard.dictionary.UserDictionaryProvider;
import com.obledor.customkeykeyboard.keyboard.Keyboard;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/**
 * The suggestion bar, the sticky suggestions and the gestures, driven through the keyboard's
 * keys and the bar as a person touches them.
 */
@RunWith(RobolectricTestRunner.class)
public class SoftKeyboardSuggestionsTest {
    private static final int TEXT = InputType.TYPE_CLASS_TEXT;
    private final Context mContext = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // A fresh registration before each test means every test starts with an empty dictionary
        // that it can query.
        Robolectric.setupContentProvider(UserDictionaryProvider.class, UserDictionary.AUTHORITY);
    }

    private static ImeDriver driver(int inputType) {
        return new ImeDriver(inputType, EditorInfo.IME_ACTION_NONE);
    }

    private static View bar(ImeDriver d) {
        // The bar is looked up in the input method's own window, not in the field's window.
        return d.ime.getWindow().getWindow().getDecorView().findViewById(R.id.suggestion_bar);
    }

    /** Taps the given slot of the bar; every slot before it must hold a short word. */
    private static void tapSuggestion(ImeDriver d, int slot) {
        // Assuming each earlier slot is exactly suggestion_min_touchable_width wide, slot 1 is
        // tapped at 1.5 widths, which is its centre.
        float x = d.ime.getResources().getDimension(R.dimen.suggestion_min_touchable_width) * (slot + 0.5f);
        d.drag(bar(d), 50, x, 20, x, 20);
    }

    /** Swipes over the keys: quickly between them, resting 100 ms on each after the first. */
    private static float[] swipeOver(ImeDriver d, int... codes) {
        // The first key gives one point and each later key gives 15, so the size is 2 + (n − 1) ×
        // 30. For 't','e','h' that is 31 points, or 62 floats.
        float[] xy = new float[2 + (codes.length - 1) * 30];
        for (int i = 0, n = 0; i < codes.length; i++) {
            Keyboard.Key key = d.key(codes[i]);
            float x = key.x + key.width / 2f, y = key.y + key.height / 2f;
            for (int step = i == 0 ? 15 : 1; step <= 15; step++, n += 2) {
                // xy[n − 2·step] is the last point before this key's points. Steps 1 to 5 move
                // from there to the key's centre in fifths, and steps 6 to 15 stay on the centre.
                float f = Math.min(1f, step / 5f);
                xy[n] = i == 0 ? x : xy[n - 2 * step] + (x - xy[n - 2 * step]) * f;
                xy[n + 1] = i == 0 ? y : xy[n + 1 - 2 * step] + (y - xy[n + 1 - 2 * step]) * f;
            }
        }
        return xy;
    }

    /**
     * A null shortcut stores a plain word, as in the flinging test at the end.
     */
    private void addShortcut(String word, String shortcut) {
        ContentValues values = new ContentValues();
        values.put(UserDictionary.Words.WORD, word);
        values.put(UserDictionary.Words.SHORTCUT, shortcut);
        values.put(UserDictionary.Words.FREQUENCY, 250);
        values.put(UserDictionary.Words.LOCALE, "en_US");
        mContext.getContentResolver().insert(UserDictionary.Words.CONTENT_URI, values);
    }

    // A9 suggestion bar

    @Test
    public void theCandidatesAreaShowsTheBarWithSuggestionsWhileTyping() {
        ImeDriver d = driver(TEXT);
        View candidatesArea = d.ime.getWindow().getWindow().getDecorView().findViewById(android.R.id.candidatesArea);
        // The bar sits two levels below the platform's candidates area.
        assertSame(candidatesArea, ((View) bar(d).getParent()).getParent());
        assertEquals(View.VISIBLE, candidatesArea.getVisibility());
        d.type("so peo");
        // The typed "peo" comes first, then the candidates "people" and "pro".
        assertEquals(List.of("peo", "people", "pro"), d.suggestions().subList(0, 3));
        assertTrue(bar(d).isShown());
    }

    @Test
    public void aSpaceAutoCorrectsTheTypedWord() {
        // Only "teh" is corrected. "so" is capitalised because it starts the field.
        assertEquals("So the cat ", driver(TEXT).type("so teh cat ").text());
    }

    @Test
    public void aSpaceAfterAWordPredictsTheWordThatFollowedIt() {
        // Typing "good morning" teaches the pair, so the second "good " is followed by the
        // prediction "morning".
        ImeDriver d = driver(TEXT).type("so good morning good ");
        assertEquals(List.of("morning"), d.suggestions());
    }

    @Test
    public void aSpaceExpandsAUserDictionaryShortcut() {
        addShortcut("on my way", "omw");
        assertEquals("So on my way ", driver(TEXT).type("so omw ").text());
    }

    @Test
    public void tappingASuggestionCommitsItWithASpace() {
        ImeDriver d = driver(TEXT).type("so peo");
        // Slot 1 holds "people". The committed word gets a trailing space.
        tapSuggestion(d, 1);
        assertEquals("So people ", d.text());
    }

    @Test
    public void tappingTheTypedWordAddsItToTheUserDictionary() {
        ImeDriver d = driver(TEXT).type("so xyzq");
        // Slot 0 holds the typed word. Tapping it commits the word and stores it as the first row
        // of the user dictionary.
        tapSuggestion(d, 0);
        assertEquals("So xyzq ", d.text());
        try (Cursor cursor = mContext.getContentResolver().query(UserDictionary.Words.CONTENT_URI,
                new String[] {UserDictionary.Words.WORD}, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals("xyzq", cursor.getString(0));
        }
    }

    @Test
    public void flingingDownOnALearnedWordForgetsIt() {
        ImeDriver d = driver(TEXT).type("so good morning good ");
        assertEquals(List.of("morning"), d.suggestions());
        // A downward drag on slot 0, from y 5 to 35, removes "morning" as the word learned to
        // follow "good".
        d.drag(bar(d), 10, 20, 5, 20, 15, 20, 25, 20, 35);
        d.type("good ");
        assertFalse(d.suggestions().contains("morning"));
    }

    // A10 sticky suggestions

    @Test
    public void anAtSignInAnEmailFieldOffersTheProviders() {
        ImeDriver d = driver(TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS).type("me@");
        // The providers are listed in this fixed order. Slot 0, "gmail.com", is committed straight
        // after "@" with no space.
        assertEquals(List.of("gmail.com", "gmx.com", "pm.me", "outlook.com", "yahoo.com"), d.suggestions());
        tapSuggestion(d, 0);
        assertEquals("me@gmail.com", d.text());
    }

    @Test
    public void aDotInAWebAddressOffersTheDomains() {
        ImeDriver d = driver(TEXT | InputType.TYPE_TEXT_VARIATION_URI).type("www.");
        tapSuggestion(d, 0);
        // Slot 0 commits "com/" after the dot with no space.
        assertEquals("www.com/", d.text());
    }

    @Test
    public void anEmailFieldOffersTheDeviceAccounts() {
        AccountManager accountManager = AccountManager.get(mContext);
        shadowOf(accountManager).addAccount(new Account("me@example.org", "com.google"));
        shadowOf(accountManager).addAccount(new Account("Work phone", "com.example"));
        // Of the two accounts, only the one named like an address is offered.
        assertEquals(List.of("me@example.org"), driver(TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS).suggestions());
    }

    // A11 gestures

    @Test
    public void aSwipeOverTheLettersTypesTheCorrectedWordAndASpace() {
        // A swiped word is corrected even with auto-correction off.
        mContext.getSharedPreferences("CommonPrefFile", Context.MODE_PRIVATE).edit().putBoolean("AutoCorrect", false).commit();
        ImeDriver d = driver(TEXT).type("so ");
        d.drag(d.currentView(), 10, swipeOver(d, 't', 'e', 'h'));
        assertEquals("So the ", d.text());
    }

    @Test
    public void aSwipeFromTheDeleteKeyDeletesTheLastWord() {
        ImeDriver d = driver(TEXT).type("so big cat");
        // The path starts on the -5 key and runs over 'm' and 'n'. Only the last word, "cat", is
        // removed, and the space before it stays.
        d.drag(d.currentView(), 10, swipeOver(d, -5, 'm', 'n'));
        assertEquals("So big ", d.text());
    }

    @Test
    public void theNumberRowGestureStaysLockedInTheFreeBuild() {
        ImeDriver d = driver(TEXT);
        d.drag(d.currentView(), 10, swipeOver(d, '1', ' '));
        // The setting stays true (true is also the default when it is missing), so the swipe did
        // not hide the number row.
        assertTrue(mContext.getSharedPreferences("CommonPrefFile", 0).getBoolean("ShowNumberRow", true));
    }

    // Rules the jobs rest on

    @Test
    public void aSuggestionTappedInsideTheTextGetsNoSpace() {
        ImeDriver d = driver(TEXT).type("so peo end");
        // Offset 6 is just after "peo" in "So peo end", so the word is replaced with text still
        // following it.
        d.field.setSelection(6);
        tapSuggestion(d.sync(), 1);
        assertEquals("So people end", d.text());
    }

    @Test
    public void draggingTheBarSidewaysPicksNothing() {
        ImeDriver d = driver(TEXT).type("so peo");
        // A mostly sideways drag, from x 200 to x 72, commits no suggestion.
        d.drag(bar(d), 10, 200, 20, 150, 20, 100, 20, 72, 20);
        assertEquals("So peo", d.text());

        // A touch on the word, dragged, then a tap on the empty end of the bar picks nothing.
        d.type(" xyzq");
        d.drag(bar(d), 10, 20, 20, 60, 20, 100, 20);
        float end = bar(d).getWidth() - 5;
        // A tap on the end of the bar, past the last suggestion, also commits nothing after the
        // drag on "xyzq".
        d.drag(bar(d), 50, end, 20, end, 20);
        assertEquals("So peo xyzq", d.text());
    }

    @Test
    public void aSwipeEndingOnAFullStopPutsItAfterTheWord() {
        ImeDriver d = driver(TEXT).type("so ");
        d.drag(d.currentView(), 10, swipeOver(d, 't', 'e', 'h', '.'));
        // The full stop goes straight after the swiped word, followed by a space.
        assertEquals("So the. ", d.text());
    }

    @Test
    public void flingingDownOnAUserDictionaryWordDeletesItsRow() {
        addShortcut("xyzq", null);
        ImeDriver d = driver(TEXT).type("so xyz");
        assertEquals(List.of("xyz", "xyzq"), d.suggestions());
        // This is the centre of slot 1, which holds the dictionary word "xyzq" after the typed
        // "xyz".
        float x = d.ime.getResources().getDimension(R.dimen.suggestion_min_touchable_width) * 1.5f;
        d.drag(bar(d), 10, x, 5, x, 15, x, 25, x, 35);
        try (Cursor cursor = mContext.getContentResolver().query(UserDictionary.Words.CONTENT_URI,
                null, null, null, null)) {
            assertEquals(0, cursor.getCount());
        }
    }
}
