package com.obledor.customkeykeyboard;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Selection;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TabHost;

import com.obledor.customkeykeyboard.keyboard.Keyboard;
import com.obledor.customkeykeyboard.keyboard.KeyboardView;
import com.obledor.customkeykeyboard.manager.SuggestionsManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

/**
 * Test helper: plays Android's input method framework for SoftKeyboard. It binds the service to a
 * real EditText, reports each selection change back to it, and touches the keys of its views.
 */
public class ImeDriver {
    public final SoftKeyboard ime;
    public final EditText field;
    public final EditorInfo editorInfo = new EditorInfo();
    /**
     * The selection last reported to the service; sync() reports only a change, passing these as
     * the old values, as the framework does.
     */
    private int mSelStart, mSelEnd;

    public ImeDriver(int inputType, int imeOptions) {
        this(createService(), inputType, imeOptions);
        // The framework asks for the keyboard when the field takes the focus.
        ime.showWindow(true);
        sync();
    }

    /** Binds the keyboard to a new field: the framework starts input there. */
    private ImeDriver(SoftKeyboard ime, int inputType, int imeOptions) {
        this.ime = ime;
        field = new EditText(RuntimeEnvironment.getApplication());
        field.setInputType(inputType);
        field.setImeOptions(imeOptions);
        editorInfo.packageName = field.getContext().getPackageName();
        // The service gets the field's own connection, so every edit it makes lands in the field's
        // text.
        ime.onCreateInputMethodInterface().startInput(field.onCreateInputConnection(editorInfo), editorInfo);
        sync();
    }

    private static SoftKeyboard createService() {
        ServiceController<SoftKeyboard> controller = Robolectric.buildService(SoftKeyboard.class);
        SoftKeyboard ime = controller.get();
        // Android gives each service a context of its own whose outer context is the service, so
        // that views inflated through it get the service as their context.
        Context base = ime.getBaseContext().createConfigurationContext(ime.getResources().getConfiguration());
        ReflectionHelpers.callInstanceMethod(base, "setOuterContext", ClassParameter.from(Context.class, ime));
        // This swap must come before create(), so that onCreate already inflates its views through
        // the new context.
        ReflectionHelpers.setField(ContextWrapper.class, ime, "mBase", base);
        controller.create();
        // The window token the system would attach, so that the keyboard's window can show.
        ReflectionHelpers.callInstanceMethod(ime.getWindow(), "setToken", ClassParameter.from(IBinder.class, new Binder()));
        return ime;
    }

    /** The view the keyboard shows now: main, symbols or emoji. */
    public View currentView() {
        return ReflectionHelpers.getField(ime, "mCurrKeyboardView");
    }

    public Keyboard.Key key(int code) {
        // Matches the first code of each key only; the first matching key wins, and a code with no
        // key ends in an AssertionError.
        for (Keyboard.Key key : ((KeyboardView) currentView()).getKeyboard().getKeys()) {
            if (key.codes[0] == code) {
                return key;
            }
        }
        throw new AssertionError("no key " + code);
    }

    /** Touches the key of each character, as a person types the text. */
    public ImeDriver type(String text) {
        for (char c : text.toCharArray()) {
            // A capital letter taps its lower case key with shift; any other character is tapped
            // by its own code, so it needs a key on the current view.
            tap(Character.toLowerCase(c) == c ? c : Character.toLowerCase(c), Character.isUpperCase(c));
        }
        return this;
    }

    private void tap(int code, boolean shift) {
        // Shift (-1) is tapped only when the view is not shifted yet, because a second tap would
        // take the shift off again.
        if (shift && !((KeyboardView) currentView()).isShifted()) {
            tap(-1);
        }
        tap(code);
    }

    public ImeDriver tap(int code) {
        return press(key(code), 0);
    }

    /** Holds the key down for the given time before lifting the finger. */
    public ImeDriver press(Keyboard.Key key, long holdMs) {
        // The middle of the key, e.g. x 100 and width 60 give x 130.
        return press(currentView(), key.x + key.width / 2, key.y + key.height / 2, holdMs);
    }

    private ImeDriver press(View view, float x, float y, long holdMs) {
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Running the main looper for holdMs lets the view's long press timers fire; 0 runs only
        // what is already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(holdMs));
        // The up event keeps the gesture's down time, as the framework's events do.
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        return sync();
    }

    /** Clicks a view of the keyboard, as its android:onClick or listener handles it. */
    public ImeDriver click(View view) {
        view.performClick();
        return sync();
    }

    /**
     * Reports a changed selection to the service, as the framework does after each edit, and lets
     * the cursor thread and the main thread finish their work.
     */
    public ImeDriver sync() {
        // Lets posted edits reach the field before its selection is read.
        ShadowLooper.idleMainLooper();
        int start = Selection.getSelectionStart(field.getText());
        int end = Selection.getSelectionEnd(field.getText());
        if (start != mSelStart || end != mSelEnd) {
            ime.onUpdateSelection(mSelStart, mSelEnd, start, end,
                    BaseInputConnection.getComposingSpanStart(field.getText()),
                    BaseInputConnection.getComposingSpanEnd(field.getText()));
            mSelStart = start;
            mSelEnd = end;
        }
        HandlerThread cursorThread = ReflectionHelpers.getField(ime, "mCursorUpdaterThread");
        // The cursor thread's queued work runs here, and anything it posts to the main thread runs
        // in the idle that follows.
        shadowOf(cursorThread.getLooper()).idle();
        ShadowLooper.idleMainLooper();
        return this;
    }

    public String text() {
        return field.getText().toString();
    }

    /** A view of the keyboard's window (keyboard or candidate view) by its id. */
    public View view(int id) {
        return ime.getWindow().findViewById(id);
    }

    /** Hands app private commands (InputMethodManager.sendAppPrivateCommand) on to the service. */
    public ImeDriver receivePrivateCommands() {
        InputMethodManager imm = (InputMethodManager) field.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        shadowOf(imm).setAppPrivateCommandListener((view, action, data) -> ime.onAppPrivateCommand(action, data));
        return this;
    }

    /** The tab of the given index on the symbols or emoji keyboard. */
    public View tab(int index) {
        return ((TabHost) currentView().findViewById(android.R.id.tabhost)).getTabWidget().getChildTabViewAt(index);
    }

    /** Sends one touch event to the middle of the key, then lets the given time pass. */
    public ImeDriver touch(int action, Keyboard.Key key, long thenMs) {
        long now = SystemClock.uptimeMillis();
        currentView().dispatchTouchEvent(MotionEvent.obtain(now, now, action, key.x + key.width / 2, key.y + key.height / 2, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(thenMs));
        return sync();
    }

    /**
     * Plays the system's answer when the keyboard asks to hide itself (requestHideSelf): it hides
     * the keyboard's window, as the framework does.
     */
    public ImeDriver answerHideRequests() {
        // The interface is internal to Android, so it is loaded by name and answered through a
        // proxy.
        Class<?> ops = ReflectionHelpers.loadClass(getClass().getClassLoader(),
                "com.android.internal.inputmethod.IInputMethodPrivilegedOperations");
        Object proxy = Proxy.newProxyInstance(ops.getClassLoader(), new Class<?>[] {ops}, (p, m, args) -> {
            for (Object arg : args == null ? new Object[0] : args) {
                // Calls that pass a future are completed at once with null, so the keyboard never
                // waits on the system.
                if (arg instanceof CompletableFuture) {
                    ((CompletableFuture<?>) arg).complete(null);
                }
            }
            if (m.getName().equals("hideMySoftInput")) {
                // Posted, not called, so the window hides after the keyboard's own call has
                // returned.
                new Handler(Looper.getMainLooper()).post(ime::hideWindow);
            }
            // asBinder must give a binder; every other call returns null.
            return m.getName().equals("asBinder") ? new Binder() : null;
        });
        ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(ime, "mPrivOps"), "set", ClassParameter.from(ops, proxy));
        return this;
    }

    /**
     * Moves the focus to a new field, as when the user taps another field: the keyboard stays
     * shown and the framework starts input there.
     */
    public ImeDriver nextField(int inputType, int imeOptions) {
        // The same service serves the new field, so its state and shown window carry over.
        return new ImeDriver(ime, inputType, imeOptions);
    }

    /** Holds a view of the keyboard down for the given time, e.g. the symbols page's backspace. */
    public ImeDriver press(View view, long holdMs) {
        // The point (1, 1) lies inside any view at least 2 by 2 pixels in size.
        return press(view, 1, 1, holdMs);
    }

    /**
     * Moves one finger over the view through the points (x, y pairs), stepMs apart: down at the
     * first, up at the last. The screen draws a frame after the finger comes down.
     */
    public ImeDriver drag(View view, long stepMs, float... xy) {
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, xy[0], xy[1], 0));
        // createBitmap throws for zero width or height, so the view must already be laid out.
        view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
        // E.g. {0,0, 10,0, 20,0} sends DOWN at (0,0), MOVE at (10,0), UP at (20,0); a single pair
        // sends no UP at all.
        for (int i = 2; i < xy.length; i += 2) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMs));
            int action = i + 2 < xy.length ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_UP;
            view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, xy[i], xy[i + 1], 0));
        }
        return sync();
    }

    /** The words the suggestion bar shows now. */
    public List<String> suggestions() {
        List<String> words = new ArrayList<>();
        List<SuggestionsManager.SuggestWord> shown = ReflectionHelpers.getField(
                ReflectionHelpers.getField(ime, "mSuggestionBar"), "mSuggestions");
        for (SuggestionsManager.SuggestWord word : shown) {
            words.add(word.getWord());
        }
        return words;
    }
}
