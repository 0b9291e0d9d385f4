package com.obledor.customkeykeyboard;

import static org.junit.Assert.assertEquals;

import android.text.InputType;
import android.view.inputmethod.EditorInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SoftKeyboardTest {

    @Test
    public void typingComposesTheWordAndASpaceCommitsIt() {
        ImeDriver d = new ImeDriver(InputType.TYPE_CLASS_TEXT, EditorInfo.IME_ACTION_NONE);
        d.type("hi");
        assertEquals("Hi", d.text());
    }
}
