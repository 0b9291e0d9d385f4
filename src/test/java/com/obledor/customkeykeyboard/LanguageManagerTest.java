/*
 * Checks how LanguageManager builds back keys: one group of MiKey for each front key of the main
 * layout, taken from the locale and layout stored in KeyMaster and from the user's own key edits.
 * It also checks how a group's prime key is picked. setUp puts the application context into
 * ContextHolder before each test, so that KeyMaster and LanguageManager calls have a context to
 * work with.
 */
package com.obledor.customkeykeyboard;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import android.content.Context;

import com.obledor.customkeykeyboard.keyboard.Keyboard;
import com.obledor.customkeykeyboard.keyboard.MiKey;
import com.obledor.customkeykeyboard.manager.ContextHolder;
import com.obledor.customkeykeyboard.manager.KeyMaster;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LanguageManagerTest {
    private Context mContext;

    @Before
    public void setUp() {
        mContext = RuntimeEnvironment.getApplication();
        ContextHolder.set(mContext);
    }

    @Test
    public void backKeysLineUpWithTheFrontKeysOfEveryLayout() {
        // Slot 1 is set to Spanish once, and each pass changes only the layout. So the currency
        // check at the end expects the euro for all 16 layouts, 0 to 15.
        KeyMaster.setLocale("es_ES", 1);
        for (int layout = 0; layout <= 15; layout++) {
            KeyMaster.setKeyboardLayout("es_ES", layout);
            // The front keys come from parsing slot 1's main keyboard resource. The back key
            // groups must line up with these keys one to one.
            List<Keyboard.Key> keys = new Keyboard(mContext, LanguageManager.getMainKeyboardResFromLocale(1)).getKeys();
            ArrayList<ArrayList<MiKey>> backKeys = LanguageManager.getBackKeysFromLocale(mContext, 1);

            String message = "layout " + layout;
            assertEquals(message, keys.size(), backKeys.size());
            // Rows are counted from key order: a new row starts when a key's y differs from the
            // previous key's, so y values 0, 0, 60 give rows 0, 0, 1. This only works because keys
            // are listed row by row.
            int row = 0;
            for (int i = 0; i < keys.size(); i++) {
                if (i > 0 && keys.get(i).y != keys.get(i - 1).y) {
                    row++;
                }
                // Only the first back key of each group is checked for row and code.
                MiKey backKey = backKeys.get(i).get(0);
                assertEquals(message + " key " + i, row, backKey.getRow());
                int code = keys.get(i).codes[0];
                // Shift and delete hold placeholders
                if (code == -1 || code == -5) {
                    assertEquals(message, code, backKey.getCode());
                } else {
                    // Every other front key must not have a shift or delete placeholder behind it.
                    assertFalse(message, backKey.getCode() == -1 || backKey.getCode() == -5);
                }
            }
            // The currency of the locale on the number row's fourth key
            assertEquals("€", backKeys.get(3).get(0).getLabel());
        }
    }

    @Test
    public void backKeysTakeTheUsersOwnKeysAndBottomRowSize() {
        KeyMaster.setLocale("en_GB", 1);
        String fileName = KeyMaster.getCustomBackKeyFileNameByLocale(1);
        // One key gets a single code and the other a two character string. The test expects them
        // in the groups at indices 10 and 20, the first key of rows 1 and 2.
        KeyMaster.setKey(fileName, 1, 0, 'x', "x");
        KeyMaster.setKeyString(fileName, 2, 0, "ab", "AB");
        // Seven bottom row keys for slot 1 grow the list from 38 groups to 45.
        KeyMaster.setBottomRowNumber(1, 7);

        ArrayList<ArrayList<MiKey>> backKeys = LanguageManager.getBackKeysFromLocale(mContext, 1);
        // getPrimeKey picks one key out of the group. With no rival keys, the user's own key is
        // the one returned.
        MiKey q = LanguageManager.getPrimeKey(backKeys.get(10));
        assertArrayEquals(new int[]{'x'}, q.getCodes());
        assertEquals("x", q.getLabel());
        MiKey a = LanguageManager.getPrimeKey(backKeys.get(20));
        assertArrayEquals(new int[]{'a', 'b'}, a.getCodes());
        assertEquals("AB", a.getLabel());
        assertEquals("£", backKeys.get(3).get(0).getLabel());

        // One group per bottom row key; the added keys have empty back keys
        assertEquals(38 + 7, backKeys.size());
        // Index 38 is the first added bottom row key, on row 4. The test expects code -101 there,
        // -102 at index 42, and -1001 at the last index, 44, which is column 6.
        assertEquals(4, backKeys.get(38).get(0).getRow());
        assertEquals(-101, backKeys.get(38).get(0).getCode());
        assertEquals(-102, backKeys.get(42).get(0).getCode());
        assertEquals(6, backKeys.get(44).get(0).getCol());
        assertEquals(-1001, backKeys.get(44).get(0).getCode());
    }

    @Test
    public void primeKeyHasTheHighestPriorityFirstOnTies() {
        // The three keys differ only in label, code and the third constructor argument.
        // getPrimeKey must return the key whose third argument is highest, so high beats the
        // earlier 0 and also the later tie.
        MiKey first = new MiKey("8", new int[]{'8'}, 0, 1, 7, false);
        MiKey high = new MiKey("щ", new int[]{'щ'}, 1, 1, 7, false);
        MiKey alsoHigh = new MiKey("ш", new int[]{'ш'}, 1, 1, 7, false);
        assertSame(high, LanguageManager.getPrimeKey(Arrays.asList(first, high, alsoHigh)));
        // When the values are equal, the earlier key in the list wins.
        assertSame(first, LanguageManager.getPrimeKey(Arrays.asList(first, new MiKey("9", new int[]{'9'}, 0, 1, 7, false))));
    }
}
