/*
 * Drives SoftKeyboard through ImeDriver to test the candidate bar's clipboard, undo and redo
 * icons. Each test types text key by key, sets a selection on the EditText and reports it with
 * sync, then clicks an icon. It then checks the field text and the clipboard. Undo stays off until
 * the EnableUndo flag is written to CommonPrefFile, and each test that needs undo writes it before
 * building its driver.
 */
package com.obledor.customkeykeyboard;

import static org.junit.Assert.assertEquals;

import android.content.ClipboardManager;
import android.content.Context;
import android.text.InputType;
import android.view.View;
import android.view.inputmethod.EditorInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Cut, copy, paste, undo and redo through the icons of the candidate bar.
 */
@RunWith(RobolectricTestRunner.class)
public class SoftKeyboardEditingTest {
    private final Context mContext = RuntimeEnvironment.getApplication();
    private final ClipboardManager mClipboard = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);

    private static ImeDriver driver(int inputType) {
        return new ImeDriver(inputType, EditorInfo.IME_ACTION_NONE);
    }

    private static View icon(ImeDriver d, int id) {
        // ime.getWindow() gives the service's dialog. The decor view of that dialog's Window holds
        // both the keyboard and the candidate bar, so every icon is found from there.
        return d.ime.getWindow().getWindow().getDecorView().findViewById(id);
    }

    private static ImeDriver select(ImeDriver d, int start, int end) {
        // The selection is set on the field directly. sync then reports the change to the service
        // through onUpdateSelection, as the framework would.
        d.field.setSelection(start, end);
        return d.sync();
    }

    private String clip() {
        return mClipboard.getPrimaryClip().getItemAt(0).getText().toString();
    }

    private void enableUndo() {
        // commit writes at once, so the flag is already stored when the next driver's keyboard
        // starts.
        mContext.getSharedPreferences("CommonPrefFile", Context.MODE_PRIVATE).edit().putBoolean("EnableUndo", true).commit();
    }

    // A13 clipboard

    @Test
    public void cutAndPasteMoveTheSelectedWord() {
        // The keyboard capitalises the typed "so big day " to "So big day ". The range 3..7 covers
        // "big ", so cutting leaves "So day ".
        ImeDriver d = select(driver(InputType.TYPE_CLASS_TEXT).type("so big day "), 3, 7);
        d.click(icon(d, R.id.cut_icon));
        assertEquals("So day ", d.text());
        assertEquals("big ", clip());
        // After the cut the text is 7 characters long, so 7..7 is a cursor at the end. The paste
        // appends "big " there.
        d.click(icon(select(d, 7, 7), R.id.paste_icon));
        assertEquals("So day big ", d.text());
    }

    @Test
    public void copyPutsTheSelectionOnTheClipboardAndLeavesTheText() {
        // The range 3..6 is "big" without its trailing space.
        ImeDriver d = select(driver(InputType.TYPE_CLASS_TEXT).type("so big day "), 3, 6);
        d.click(icon(d, R.id.copy_icon));
        assertEquals("big", clip());
        assertEquals("So big day ", d.text());
    }

    @Test
    public void theCutAndCopyIconsShowOnlyWhileTextIsSelected() {
        ImeDriver d = driver(InputType.TYPE_CLASS_TEXT).type("so big ");
        // editor_container holds the cut and copy icons, and it is hidden while only a cursor is
        // shown.
        View editorIcons = icon(d, R.id.editor_container);
        assertEquals(View.GONE, editorIcons.getVisibility());
        select(d, 3, 6);
        assertEquals(View.VISIBLE, editorIcons.getVisibility());
        // 7..7 is an empty selection, so the icons hide again.
        select(d, 7, 7);
        assertEquals(View.GONE, editorIcons.getVisibility());
    }

    // A14 undo and redo

    @Test
    public void undoRemovesTheTypedWordAndRedoBringsItBack() {
        enableUndo();
        ImeDriver d = driver(InputType.TYPE_CLASS_TEXT).type("so big ");
        // The extension icon is clicked before undo. After "so big ", undo removes the last typed
        // word and leaves "So "; redo brings it back.
        d.click(icon(d, R.id.extension_icon));
        d.click(icon(d, R.id.undo_icon));
        assertEquals("So ", d.text());
        d.click(icon(d, R.id.redo_icon));
        assertEquals("So big ", d.text());
    }

    @Test
    public void theUndoIconsShowOnlyWhenEnabledAndNotInWebAddresses() {
        assertEquals(View.GONE, icon(driver(InputType.TYPE_CLASS_TEXT), R.id.undo_icon).getVisibility());
        enableUndo();
        assertEquals(View.VISIBLE, icon(driver(InputType.TYPE_CLASS_TEXT), R.id.undo_icon).getVisibility());
        // TYPE_TEXT_VARIATION_URI marks a web address field. The redo icon must stay hidden there
        // even with undo enabled.
        ImeDriver web = driver(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        assertEquals(View.GONE, icon(web, R.id.redo_icon).getVisibility());
    }
}
