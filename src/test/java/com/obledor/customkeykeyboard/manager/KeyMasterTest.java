/*
 * Checks KeyMaster's stored keyboard layout settings and ThemeManager's colours through their
 * static getters and setters. Layout numbers and their names must map back to each other, each
 * locale starts on its own layout, and every theme gives an opaque background and key text colours
 * that differ.
 */
package com.obledor.customkeykeyboard.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KeyMasterTest {

    @Test
    public void everyLayoutNameMapsBackToItsNumber() {
        // Spanish keeps every layout number as it is stored.
        for (int kbType = 0; kbType <= 15; kbType++) {
            KeyMaster.setKeyboardLayout("es_ES", kbType);
            String name = KeyMaster.getKeyboardLayoutString("es_ES");
            // Switches to another layout first, so the name lookup on the next line must really
            // change the stored value; 1 is used when kbType is 0.
            KeyMaster.setKeyboardLayout("es_ES", kbType == 0 ? 1 : 0);
            KeyMaster.setKeyboardLayout("es_ES", name);
            // The name is the assertion message, so a failure shows which layout name did not map
            // back.
            assertEquals(name, kbType, KeyMaster.getKeyboardLayout("es_ES"));
        }
    }

    @Test
    public void eachLocaleStartsOnItsOwnLayoutAndRefusesTheSpanishOneWhereItIsNotOffered() {
        assertEquals(0, KeyMaster.getKeyboardLayout("en_US"));
        assertEquals(3, KeyMaster.getKeyboardLayout("fr_FR"));
        assertEquals(2, KeyMaster.getKeyboardLayout("de_DE"));
        assertEquals(1, KeyMaster.getKeyboardLayout("es_ES"));
        assertEquals(11, KeyMaster.getKeyboardLayout("ru_RU"));
        // en_US does not offer layout 1, so this set is refused and the stored value stays 0.
        KeyMaster.setKeyboardLayout("en_US", 1);
        assertEquals(0, KeyMaster.getKeyboardLayout("en_US"));
    }

    @Test
    public void everyThemeReadsOpaqueColoursWithReadableKeyText() {
        for (ThemeManager.KeyboardTheme theme : ThemeManager.KeyboardTheme.values()) {
            ThemeManager.get().setTheme(theme.toString());
            int background = ThemeManager.get().getKeyboardBackgroundColor();
            int text = ThemeManager.get().getFrontKeyTextColor();
            // Alpha 255 means fully opaque; any translucent colour fails here.
            assertEquals(theme.toString(), 255, Color.alpha(background));
            assertEquals(theme.toString(), 255, Color.alpha(text));
            assertNotEquals(theme.toString(), background, text);
        }
        // A theme without functional keys drops those of the theme before it.
        ThemeManager.get().setTheme("theme_d1");
        ThemeManager.get().setTheme("theme_d2");
        assertTrue(ThemeManager.get().getFcnKeyCodes().isEmpty());
        // Puts the default theme back for whatever runs after.
        ThemeManager.get().setTheme(ThemeManager.DEFAULT_THEME);
    }
}
