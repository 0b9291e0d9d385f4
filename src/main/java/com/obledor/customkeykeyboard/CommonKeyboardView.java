/*
 * Builds a touch listener for a delete button that forwards key events to the shared static
 * keyboard view. Pressing sends one delete at once, then after 400 ms repeats it every 50 ms until
 * the finger lifts or the gesture is cancelled. mMainKeyboard must be assigned before any touch
 * arrives. A nested factory supplies a zero-size blank view as tab content.
 */
package com.obledor.customkeykeyboard;

import android.inputmethodservice.Keyboard;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TabHost;

import com.obledor.customkeykeyboard.keyboard.LatinKeyboardView;
import com.obledor.customkeykeyboard.manager.ContextHolder;

public class CommonKeyboardView {

    private static final String TAG = "CommonKeyboardView";
    public static LatinKeyboardView mMainKeyboard;


    public static View.OnTouchListener createOnTouchListener() {

        return new View.OnTouchListener() {
            final int FIRST_REPEAT_DELAY = 400;
            final int REPEAT_DELAY = 50;
            boolean running = false; // for quick check
            // Created when the listener is built, so it posts to the Looper of the thread that
            // built it.
            final Handler repeatedHandler = new Handler();

            // while held, send the delete key every REPEAT_DELAY milliseconds

            final Runnable sendKeyRunnable = new Runnable() {

                public void run() {
                    if (running) {
                        mMainKeyboard.sendOnKey(Keyboard.KEYCODE_DELETE);
                        // Reposting itself keeps the repeat going, and removeCallbacks on release
                        // clears the pending post.
                        repeatedHandler.postDelayed(this, REPEAT_DELAY);
                    }
                }

            };



            @Override

            public boolean onTouch(View view, MotionEvent motionEvent) {

                int action = motionEvent.getAction();

                switch (action) {

                    case MotionEvent.ACTION_DOWN: {

                        mMainKeyboard.sendOnPress(Keyboard.KEYCODE_DELETE);
                        mMainKeyboard.sendOnKey(Keyboard.KEYCODE_DELETE);
                        running = true;
                        repeatedHandler.postDelayed(sendKeyRunnable, FIRST_REPEAT_DELAY);

                        break;

                    }



                    case MotionEvent.ACTION_UP:

                    case MotionEvent.ACTION_CANCEL: {

                        running = false;
                        repeatedHandler.removeCallbacks(sendKeyRunnable);
                        mMainKeyboard.sendOnRelease(Keyboard.KEYCODE_DELETE);
                        break;

                    }

                }



                // Returning false leaves the event unconsumed, so the view's own touch handling
                // still runs.
                return false;

            }

        };

    }


    public static class EmptyContent implements TabHost.TabContentFactory {


        @Override

        public View createTabContent(String tag) {
            View v = new View(ContextHolder.get());
            v.setMinimumWidth(0);
            v.setMinimumHeight(0);
            return v;
        }

    }
}
