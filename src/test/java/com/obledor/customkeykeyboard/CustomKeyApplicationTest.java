/*
 * Checks that, with the device set to German (Germany), the application Robolectric starts leaves
 * a context in ContextHolder and stores the device locale as language slot 1, written as de_DE.
 */
package com.obledor.customkeykeyboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.obledor.customkeykeyboard.manager.ContextHolder;
import com.obledor.customkeykeyboard.manager.KeyMaster;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class CustomKeyApplicationTest {

    @Test
    @Config(qualifiers = "de-rDE")
    public void startSetsUpContextAndSettingsForTheDeviceLocale() {
        assertNotNull(ContextHolder.get());
        assertEquals("de_DE", KeyMaster.getLocaleString(1));
    }
}
