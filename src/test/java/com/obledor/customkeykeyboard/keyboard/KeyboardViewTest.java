/*
 * Drives KeyboardView with MotionEvents aimed at key centres and records the listener callbacks
 * and long presses as strings in mEvents, then compares the whole ordered list. setUp gives the
 * view the QWERTY keyboard and a listener, and overrides onLongPress to record the key. idle
 * advances the main looper so timed work, such as the long-press delay, runs before a check.
 */
package com.obledor.customkeykeyboard.keyboard;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.obledor.customkeykeyboard.R;
import com.obledor.customkeykeyboard.manager.ContextHolder;
import com.obledor.customkeykeyboard.manager.KeyMaster;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class KeyboardViewTest {
    /**
     * Every callback appends here, so each assertion checks both which events came and their
     * order.
     */
    private final List<String> mEvents = new ArrayList<>();
    private KeyboardView mView;
    private List<Keyboard.Key> mKeys;

    @Before
    public void setUp() {
        Context context = RuntimeEnvironment.getApplication();
        ContextHolder.set(context);
        mView = new KeyboardView(context, null) {
            @Override
            protected boolean onLongPress(Keyboard.Key popupKey) {
                mEvents.add("longPress " + popupKey.codes[0]);
                return false;
            }
        };
        mView.setKeyboard(new Keyboard(context, R.xml.main_kb_qwerty));
        mKeys = mView.getKeyboard().getKeys();
        mView.setOnKeyboardActionListener(new KeyboardView.OnKeyboardActionListener() {
            public void onPress(int primaryCode) { mEvents.add("press " + primaryCode); }
            public void onRelease(int primaryCode) { mEvents.add("release " + primaryCode); }
            public void onKey(int primaryCode, int[] keyCodes) {
                mEvents.add("key " + primaryCode + " " + Arrays.toString(keyCodes));
            }
            // Text and swipes are not logged; these tests only check press, key and release.
            public void onText(CharSequence text) { }
            public void swipeLeft() { }
            public void swipeRight() { }
            public void swipeDown() { }
            public void swipeUp() { }
        });
    }

    private void touch(int action, int x, int y) {
        long now = SystemClock.uptimeMillis();
        // Both times are now and the meta state is 0, so each call is a separate single-pointer
        // event at (x, y).
        mView.onTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    private void touch(int action, Keyboard.Key key) {
        // Aims at the key's centre: a key at x 0 with width 100 is hit at x 50.
        touch(action, key.x + key.width / 2, key.y + key.height / 2);
    }

    private void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void pressKeyReleaseInOrderWithTheKeysOwnCodes() {
        // Index 20 is 'a' (97) and 21 is 's' (115): ten digits and ten top letters come before
        // them.
        Keyboard.Key a = mKeys.get(20);
        Keyboard.Key s = mKeys.get(21);
        touch(MotionEvent.ACTION_DOWN, a);
        touch(MotionEvent.ACTION_UP, a);
        assertEquals(Arrays.asList("press 97", "key 97 [97]", "release 97"), mEvents);

        // Sliding onto another key types that key
        mEvents.clear();
        touch(MotionEvent.ACTION_DOWN, a);
        touch(MotionEvent.ACTION_MOVE, s);
        touch(MotionEvent.ACTION_UP, s);
        // Press and release stay with the key first touched (97), while onKey reports the key
        // under the finger at lift (115).
        assertEquals(Arrays.asList("press 97", "key 115 [115]", "release 97"), mEvents);
    }

    @Test
    public void touchOffEveryKeyOrCancelledTypesNothing() {
        // What LatinKeyboardView.resetKeyboardEvent sends
        touch(MotionEvent.ACTION_DOWN, 0, -5);
        // y -5 lies above the top row, so no key is under any of these points and nothing is
        // logged.
        touch(MotionEvent.ACTION_MOVE, 0, -5);
        touch(MotionEvent.ACTION_UP, 0, -5);
        assertEquals(new ArrayList<String>(), mEvents);

        // A gesture turns the touch into a cancel; what follows up to the next down is dropped
        Keyboard.Key a = mKeys.get(20);
        touch(MotionEvent.ACTION_DOWN, a);
        touch(MotionEvent.ACTION_CANCEL, a);
        touch(MotionEvent.ACTION_UP, a);
        // Waiting out the long-press delay shows that the cancel also stopped the long-press
        // timer, since no longPress entry appears.
        idle(KeyMaster.getLongPressDelay());
        // The cancel still releases the pressed key but sends no onKey, and the later up adds
        // nothing.
        assertEquals(Arrays.asList("press 97", "release 97"), mEvents);
    }
}
