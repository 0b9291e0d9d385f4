/*
 * A popup window that shows the mini keyboard above a pressed key and feeds it touches from the
 * parent keyboard. create builds the view from the list of MiKey, measures and places it, then
 * queues an initial press; this order is required, since positioning sets originX, which the first
 * press uses. originX is shared state: every forwarded touch is shifted by it into popup
 * coordinates, so moving the finger along the parent selects mini keys.
 */
package com.obledor.customkeykeyboard.keyboard;

import android.content.Context;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.obledor.customkeykeyboard.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class MiniKeyboardWindow extends PopupWindow {
    private static final String TAG = MiniKeyboardWindow.class.getSimpleName();
    private Context context;
    private MiniKeyboardView miniKeyboardView;
    /**
     * Popup-space x of the pressed key's left edge minus the chosen mini key's x; set on each
     * positioning.
     */
    private int originX;

    public MiniKeyboardWindow(Context context) {
        this.context = context;
    }

    @Override
    public synchronized boolean isShowing() {
        // Reports not showing until a mini keyboard view has been created, whatever the base
        // window state.
        return miniKeyboardView != null && super.isShowing();
    }

    public synchronized void dispatchTouchEvent(MotionEvent motionEvent) {
        // The x of the acting pointer is moved into popup coordinates and clamped at 0; y is
        // replaced by a fixed 8, so only horizontal movement chooses a key.
        MotionEvent shiftedEvent = MotionEvent.obtain(motionEvent.getDownTime(), motionEvent.getEventTime(), motionEvent.getAction(), Math.max((motionEvent.getX(motionEvent.getActionIndex()) - originX), 0.0f), 8.0f, motionEvent.getMetaState());
        miniKeyboardView.dispatchTouchEvent(shiftedEvent);
    }

    public synchronized void create(LatinKeyboardView keyboardView, List<MiKey> list, Keyboard.Key latinKey, int keyboardHeight, boolean shifted) {
        createMiniKeyboard(list, latinKey, shifted, keyboardView);

        setMiniKeyboardPosition(latinKey.x, latinKey.y, keyboardHeight, keyboardView);

        sendFirstEvent(latinKey);
    }

    private void createMiniKeyboard(List<MiKey> list, Keyboard.Key key, boolean shifted, LatinKeyboardView keyboardView) {
        Map<CharSequence, MiKey> keyMap = new HashMap<>();
        // Key width is the dimension limit capped by the pressed key's own width.
        int keyWidth = (int) context.getResources().getDimension(R.dimen.mini_key_button_max_width);
        keyWidth = Math.min(key.width, keyWidth);
        int numberValidKeys = LatinKeyboardView.getNumberValidKeys(list);
        int validSize = 0;
        // Non-empty entries are stored under "0", "1", ... in list order, skipping empty labels,
        // so a stub key labelled "1" receives the second non-empty MiKey.
        for (int position = 0; position < list.size(); position++) {
            /* if not empty */
            if (!list.get(position).getLabel().isEmpty()) {
                keyMap.put(String.valueOf(validSize), list.get(position));
                validSize += 1;
            }
        }
        int miniKeyboardXmlResId;
        // Only 2 to 5 valid keys have a stub layout; any other count returns without building a
        // view.
        if (numberValidKeys == 2) {
            miniKeyboardXmlResId = R.xml.mini_2_keycodes_stub;
        } else if (numberValidKeys == 3) {
            miniKeyboardXmlResId = R.xml.mini_3_keycodes_stub;
        } else if (numberValidKeys == 4) {
            miniKeyboardXmlResId = R.xml.mini_4_keycodes_stub;
        } else if (numberValidKeys != 5) {
            return;
        } else {
            miniKeyboardXmlResId = R.xml.mini_5_keycodes_stub;
        }
        MiniKeyboardWrapper wrapper = new MiniKeyboardWrapper(keyMap, keyWidth);
        miniKeyboardView = (MiniKeyboardView) ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.mini_keyboard_layout, null);
        this.miniKeyboardView.init(this, keyboardView, wrapper.build(this.context, miniKeyboardXmlResId));
        if (shifted) {
            miniKeyboardView.setShifted(true);
        }
        setContentView(miniKeyboardView);
        // The popup takes its size from the measured view.
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // Lets the popup extend past the screen edges instead of being pushed inside them.
        setClippingEnabled(false);
    }

    /*
     * position call and display showAsDropDown()
     */
    private void setMiniKeyboardPosition(int keyX, int keyY, int offset, LatinKeyboardView latinKeyboardView) {
        // The view must be measured before
        // getCenterKeyLocation and the height offset can use its size.
        this.miniKeyboardView.measure(View.MeasureSpec.makeMeasureSpec(this.getWidth(), View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(this.getHeight(), View.MeasureSpec.AT_MOST));
        // Aligns the chosen mini key with the pressed key's x.
        this.originX = keyX - this.miniKeyboardView.getCenterKeyLocation(keyX, this.miniKeyboardView.getMeasuredWidth());
        // showAsDropDown offsets from the anchor's bottom-left; with keyboard height 800, key y
        // 200 and popup height 150, the offset is 200-800-150-20 = -770, which puts the popup's
        // bottom 20 px above the key's top when the anchor is as tall as the keyboard height.
        int baseY = keyY - offset;
        this.showAsDropDown(latinKeyboardView, this.originX, baseY - this.miniKeyboardView.getMeasuredHeight() - 20);
        // Touchability changed after showing takes effect only through the update call.
        this.setTouchable(true);
        this.update();
    }

    private void sendFirstEvent(Keyboard.Key key) {
        MotionEvent event = createMotionEvent(key);
        // The down event is held until the view is attached to the popup's window, so it reaches a
        // view that is on screen.
        miniKeyboardView.addOnAttachStateChangeListener(createListener(this, event));
    }

    private MotionEvent createMotionEvent(Keyboard.Key key) {
        long now = SystemClock.uptimeMillis();

        // An ACTION_DOWN at the pressed key's x in popup coordinates, which starts a
        // press without lifting the finger.
        return MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, key.x - this.originX,
                8.0f, 0);
    }

    /**
     * The view is read from the window when the attach callback runs, not when the listener is
     * made.
     */
    private View.OnAttachStateChangeListener createListener(final MiniKeyboardWindow miniKeyboardWindow, final MotionEvent motionEvent) {
        return new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View view) {
                miniKeyboardWindow.miniKeyboardView.dispatchTouchEvent(motionEvent);
            }

            @Override
            public void onViewDetachedFromWindow(View view) {

            }
        };
    }
}
