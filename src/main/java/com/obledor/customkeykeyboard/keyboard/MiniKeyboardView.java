/*
 * A keyboard view for the popup of alternate keys that acts as its own key listener, so a tap
 * forwards the key code to the parent LatinKeyboardView and then dismisses the popup window. init
 * must run before any other method, because it supplies the key list, the parent view and the
 * popup that getCenterKeyLocation and onKey use. getCenterKeyLocation returns the x of the mini
 * key that the popup lines up under the pressed key.
 */
package com.obledor.customkeykeyboard.keyboard;

import android.content.Context;
import android.util.AttributeSet;

import com.obledor.customkeykeyboard.manager.ThemeManager;

import java.util.List;

public final class MiniKeyboardView extends KeyboardView
        implements KeyboardView.OnKeyboardActionListener {
    private static final String TAG = MiniKeyboardView.class.getSimpleName();
    /**
     * Filled by init from the keyboard that was set; it stays null until then.
     */
    private List<Keyboard.Key> mKeyList;
    private MiniKeyboardWindow mParentKeyboardWindow;
    private LatinKeyboardView mParentKeyboardView;

    public MiniKeyboardView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        // Colours and backgrounds come from the ThemeManager singleton at construction, so a theme
        // change applies only to views created later.
        setTheme();
        setOnKeyboardActionListener(this);
        setPreviewEnabled(false);
    }

    private void setTheme() {
        setBackground(ThemeManager.get().getMiniKeyboardBackground());
        setKeyTextColor(ThemeManager.get().getMiniKeyboardKeyTextColor());
        setKeyBackground(ThemeManager.get().getMiniKeyboardKeyBackground(), null, null);
    }

    public void init(MiniKeyboardWindow miniKeyboardWindow, LatinKeyboardView keyboardView, Keyboard keyboard) {
        mParentKeyboardWindow = miniKeyboardWindow;
        mParentKeyboardView = keyboardView;
        setKeyboard(keyboard);
        mKeyList = keyboard.getKeys();
    }

    /**
     * An index outside the list yields 0, so getCenterKeyLocation may step one past either end
     * without throwing.
     */
    public int getKeyLocation(int i) {
        if (i >= 0 && i < mKeyList.size()) {
            return mKeyList.get(i).x;
        }
        return 0;
    }

    /*
     * Picks the mini key to place under the pressed key, shifting the choice so that the
     * mini keyboard stays within the parent keyboard's width.
     */
    public int getCenterKeyLocation(int keyXCoordinate, int miniKeyboardWidth) {
        // Start at the middle key: floor(n/2 - 0.5) gives 1 for 3 or 4 keys and 2 for 5; 2 or
        // fewer keys start at 0. Example: 5 keys 60 wide at x 0..240, popup width 300, pressed key
        // x 1000, parent width 1080: key 2 gives 300-120+1000=1180 > 1080, key 3 gives 1120, still
        // too wide, so the last key (x 240) is used and the popup spans 760..1060.
        int i = 0;
        if (mKeyList.size() > 2) {
            i = (int) Math.floor((mKeyList.size() / 2.0) - 0.5);
        }
        // The right edge would pass the parent's width, so shift the choice right.
        if (((miniKeyboardWidth - getKeyLocation(i)) + keyXCoordinate) > mParentKeyboardView.getWidth()) {
            i = i + 1;
            if ((miniKeyboardWidth - getKeyLocation(i)) + keyXCoordinate > mParentKeyboardView.getWidth()) {
                i = mKeyList.size() - 1;
            }
        } else if (keyXCoordinate - getKeyLocation(i) < 0) {
            i = i - 1;
            if (keyXCoordinate - getKeyLocation(i) < 0) {
                i = 0;
            }
        }
        return getKeyLocation(i);
    }

    @Override
    public void onPress(int primaryCode) {

    }

    @Override
    public void onRelease(int primaryCode) {

    }

    @Override
    public void onKey(int primaryCode, int[] keyCodes) {
        // The code is forwarded before the popup closes, so the parent handles the key while this
        // view is still live.
        mParentKeyboardView.sendOnKey(primaryCode);
        mParentKeyboardWindow.dismiss();
    }

    @Override
    public void onText(CharSequence charSequence) {

    }

    @Override
    public void swipeLeft() {

    }

    @Override
    public void swipeRight() {

    }

    @Override
    public void swipeDown() {

    }

    @Override
    public void swipeUp() {

    }
}
