/*
 * Loads Keyboard objects from layout XML and checks their key grid: row count, codes at fixed
 * positions, row extents against the display, how a row left out by modifyRow shrinks the
 * keyboard, and how custom bottom-row widths from KeyMaster are applied. ContextHolder is set in
 * setUp before any keyboard is built. rows() rebuilds the row structure from the flat key list by
 * comparing y values, so each check can index keys by row and column.
 */
package com.obledor.customkeykeyboard.keyboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.res.Resources;

import com.obledor.customkeykeyboard.LanguageManager;
import com.obledor.customkeykeyboard.R;
import com.obledor.customkeykeyboard.manager.ContextHolder;
import com.obledor.customkeykeyboard.manager.KeyMaster;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class KeyboardTest {
    private Context mContext;
    /**
     * Width of the test display in pixels; row extents and the keyboard's minimum width are
     * compared to it.
     */
    private int mDisplayWidth;

    @Before
    public void setUp() {
        mContext = RuntimeEnvironment.getApplication();
        ContextHolder.set(mContext);
        mDisplayWidth = mContext.getResources().getDisplayMetrics().widthPixels;
    }

    /** Groups the keys into rows by their y, in layout order. */
    private static List<List<Keyboard.Key>> rows(List<Keyboard.Key> keys) {
        List<List<Keyboard.Key>> rows = new ArrayList<>();
        for (Keyboard.Key key : keys) {
            // A new row starts whenever y changes; the assertion on the next line fails the test
            // if a later key sits higher, so keys must come top to bottom.
            if (rows.isEmpty() || rows.get(rows.size() - 1).get(0).y != key.y) {
                assertTrue(rows.isEmpty() || rows.get(rows.size() - 1).get(0).y < key.y);
                rows.add(new ArrayList<>());
            }
            rows.get(rows.size() - 1).add(key);
        }
        return rows;
    }

    @Test
    public void everyLayoutLoadsItsRowsAndKeys() {
        // Puts es_ES at index 1, the index getMainKeyboardResFromLocale(1) reads below; Spanish
        // accepts every layout number from 0 to 15, as KeyMasterTest checks.
        KeyMaster.setLocale("es_ES", 1);
        for (int layout = 0; layout <= 15; layout++) {
            KeyMaster.setKeyboardLayout("es_ES", layout);
            Keyboard keyboard = new Keyboard(mContext, LanguageManager.getMainKeyboardResFromLocale(1));
            List<List<Keyboard.Key>> rows = rows(keyboard.getKeys());

            // Five rows: ten digits on top, then two letter rows, the row framed by codes -1 and
            // -5, and the bottom row.
            assertEquals("layout " + layout, 5, rows.size());
            for (int i = 0; i < 10; i++) {
                assertEquals("1234567890".charAt(i), rows.get(0).get(i).codes[0]);
            }
            assertEquals(10, rows.get(0).size());
            // The 11 column layouts that the gesture and proximity code name
            boolean elevenColumns = layout == 6 || layout == 7 || layout == 9 || layout == 11
                    || layout == 13 || layout == 15;
            assertEquals("layout " + layout, elevenColumns ? 11 : 10, rows.get(1).size());
            List<Keyboard.Key> row3 = rows.get(3);
            assertEquals(-1, row3.get(0).codes[0]);
            assertEquals(-5, row3.get(row3.size() - 1).codes[0]);
            assertTrue(row3.get(row3.size() - 1).repeatable);
            // The first five bottom keys are -2, comma, space (32), period and newline (10).
            int[] bottom = {-2, ',', 32, '.', 10};
            for (int i = 0; i < bottom.length; i++) {
                assertEquals(bottom[i], rows.get(4).get(i).codes[0]);
            }
            // No row runs past the display, and the widest fills it
            for (List<Keyboard.Key> row : rows) {
                Keyboard.Key last = row.get(row.size() - 1);
                assertTrue("layout " + layout, last.x + last.width <= mDisplayWidth + 2);
            }
            assertEquals(mDisplayWidth, keyboard.getMinWidth(), 3);
        }
    }

    @Test
    public void numberRowShownAndLeftOut() {
        // Built with its number row, so the two keyboards differ only in row 0.
        Keyboard withNumbers = new Keyboard(mContext, R.xml.main_kb_qwerty);
        // An anonymous subclass calls init from an instance initializer, so the modifyRow override
        // is already in place when the rows are parsed; null is passed for the front keys.
        Keyboard withoutNumbers = new Keyboard() {
            {
                init(mContext, R.xml.main_kb_qwerty, null);
            }

            @Override
            protected void modifyRow(Row row, Resources res) {
                // What LatinKeyboard does when the number row is off
                if (row.rowNumber == 0) {
                    // Setting mode 12 on row 0 makes the keyboard skip that row, as the 33-key
                    // count below shows.
                    row.mode = 12;
                }
            }
        };
        List<Keyboard.Key> keys = withNumbers.getKeys();
        // 10 digits, 10 top letters, 9 in the second row, 9 in the third (code -1, seven letters,
        // -5) and 5 bottom keys make 43; q is index 10, right after the digits.
        assertEquals(43, keys.size());
        Keyboard.Key q = keys.get(10);
        assertEquals('q', q.codes[0]);
        assertEquals("q", q.label);

        List<Keyboard.Key> keysWithout = withoutNumbers.getKeys();
        assertEquals(33, keysWithout.size());
        assertEquals('q', keysWithout.get(0).codes[0]);
        // The left out row takes no space: q moves up by the number row's height and gap
        int rowStep = keys.get(10).y - keys.get(0).y;
        // Without the number row, q's row takes the top position the number row had.
        assertEquals(keys.get(0).y, keysWithout.get(0).y);
        assertEquals(withNumbers.getHeight() - rowStep, withoutNumbers.getHeight());
        // The second letter row starts half a key in
        assertEquals(keys.get(20).width / 2, keys.get(20).x, 1);
        // Index 29 opens the third letter row with the key whose code is -1.
        assertNotNull(keys.get(29).icon);
    }

    @Test
    public void customisedBottomRowTakesItsWidthsFromTheFrontKeys() {
        String fileName = KeyMaster.getCustomFrontKeyFileNameByLocale(1);
        // Column 0 of row 4 gets code -2 at 10 percent and column 4 code 10 at 30 percent; the
        // middle three keep 10, 40 and 10, as the sizes array below expects.
        KeyMaster.setFrontKey(fileName, 4, 0, -2, 10);
        KeyMaster.setFrontKey(fileName, 4, 4, 10, 30);
        Keyboard keyboard = new Keyboard() {
            {
                // Passing the front keys to init makes the bottom row take its codes and widths
                // from them rather than from the XML.
                init(mContext, R.xml.main_kb_qwerty, KeyMaster.getFrontKeysOrDefault(1));
            }
        };
        List<Keyboard.Key> keys = keyboard.getKeys();
        assertEquals(43, keys.size());
        int[] codes = {-2, ',', 32, '.', 10};
        int[] sizes = {10, 10, 40, 10, 30};
        int x = 0;
        for (int i = 0; i < 5; i++) {
            Keyboard.Key key = keys.get(38 + i);
            assertEquals(codes[i], key.codes[0]);
            // Widths are percent of the display, multiplied before the integer division: on a 1080
            // px display the space key gets 40 * 1080 / 100 = 432.
            assertEquals(sizes[i] * mDisplayWidth / 100, key.width);
            // Keys sit edge to edge from x 0, so each x is the sum of the widths before it.
            assertEquals(x, key.x);
            assertEquals(keys.get(38).y, key.y);
            x += key.width;
        }
        // The -2 key is drawn from an icon with no label, while the comma key keeps its text
        // label.
        assertNotNull(keys.get(38).icon);
        assertNull(keys.get(38).label);
        assertEquals(",", keys.get(39).label);
    }
}
