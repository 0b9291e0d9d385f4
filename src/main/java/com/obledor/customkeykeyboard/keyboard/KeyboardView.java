package com.obledor.customkeykeyboard.keyboard;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.obledor.customkeykeyboard.R;
import com.obledor.customkeykeyboard.manager.KeyMaster;

import java.util.List;
import java.util.Set;

/**
 * Draws the keys of a Keyboard and turns touches into key events: onPress on touch-down, then
 * onKey with the key's own codes and onRelease on lift. A held key goes to onLongPress after the
 * long press delay; a repeatable key (delete) is sent at once and again while held. Only the first
 * finger is tracked, and a touch off every key sends nothing.
 */
public class KeyboardView extends View {

    /**
     * In milliseconds: the first repeat after 400, then one every 50, twenty a second.
     */
    private static final int FIRST_REPEAT_DELAY = 400;
    private static final int REPEAT_DELAY = 50;
    private static final int[] PRESSED_STATE = {android.R.attr.state_pressed};
    private static final int[] NORMAL_STATE = {};

    /**
     * Receives the key events of the view.
     */
    public interface OnKeyboardActionListener {
        void onPress(int primaryCode);

        void onRelease(int primaryCode);

        void onKey(int primaryCode, int[] keyCodes);

        void onText(CharSequence text);

        void swipeLeft();

        void swipeRight();

        void swipeDown();

        void swipeUp();
    }

    private Keyboard mKeyboard;
    private List<Keyboard.Key> mKeys;
    private OnKeyboardActionListener mListener;

    private Drawable mKeyBackground;
    private Drawable mFcnKeyBackground;
    private Set<Integer> mFcnKeyCodes;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private TextView mPreviewText;
    private PopupWindow mPreviewPopup;
    private boolean mShowPreview = true;
    private boolean mShifted;

    /** True from touch-down until lift or cancel. */
    private boolean mTracking;
    private Keyboard.Key mCurrentKey;
    /**
     * Stays the first key's code for the whole touch, so onRelease matches onPress even after
     * sliding.
     */
    private int mPressedCode;
    /**
     * onPress is sent once per touch, for the first key touched.
     */
    private boolean mPressSent;
    /** True once the current key was sent by repeat or taken by a long press. */
    private boolean mKeyHandled;
    private boolean mLongPressed;

    /**
     * The runnables run on the main thread, as touch events do, so the fields need no locking.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private final Runnable mLongPressRunnable = new Runnable() {
        @Override
        public void run() {
            final Keyboard.Key key = mCurrentKey;
            if (key != null && onLongPress(key)) {
                // The release of this touch must not type the front key.
                mLongPressed = true;
                mKeyHandled = true;
                dismissPreview();
            }
        }
    };

    private final Runnable mRepeatRunnable = new Runnable() {
        @Override
        public void run() {
            if (mCurrentKey != null) {
                // The listener must be set before a repeatable key is touched.
                mListener.onKey(mCurrentKey.codes[0], mCurrentKey.codes);
                mHandler.postDelayed(this, REPEAT_DELAY);
            }
        }
    };

    public KeyboardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setTextAlign(Paint.Align.CENTER);
        mPaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.front_key_label_font_size));
    }

    public void setKeyTextColor(int color) {
        mPaint.setColor(color);
        invalidate();
    }

    /**
     * Keys whose main code is in fcnKeyCodes get the fcn background; fcn and the set may be null.
     */
    public void setKeyBackground(Drawable normal, Drawable fcn, Set<Integer> fcnKeyCodes) {
        mKeyBackground = normal;
        mFcnKeyBackground = fcn;
        mFcnKeyCodes = fcnKeyCodes;
        invalidate();
    }

    /**
     * The view that shows the pressed key's label above it while previews are enabled.
     */
    public void setKeyPreviewLayout(TextView previewText) {
        dismissPreview();
        mPreviewText = previewText;
        // The popup is built again for the new view on the next show.
        mPreviewPopup = null;
    }

    public void setPreviewEnabled(boolean previewEnabled) {
        mShowPreview = previewEnabled;
    }

    public void setOnKeyboardActionListener(OnKeyboardActionListener listener) {
        mListener = listener;
    }

    protected OnKeyboardActionListener getOnKeyboardActionListener() {
        return mListener;
    }

    public void setKeyboard(Keyboard keyboard) {
        // Any touch on the old keyboard ends without onKey or onRelease.
        closing();
        mKeyboard = keyboard;
        mKeys = keyboard.getKeys();
        requestLayout();
        invalidate();
    }

    public Keyboard getKeyboard() {
        return mKeyboard;
    }

    /**
     * Labels are drawn in upper case while shifted. Returns whether the state changed.
     */
    public boolean setShifted(boolean shifted) {
        if (mShifted == shifted) {
            return false;
        }
        mShifted = shifted;
        invalidate();
        return true;
    }

    public boolean isShifted() {
        return mShifted;
    }

    public void invalidateAllKeys() {
        invalidate();
    }

    /**
     * Ends the current touch without sending anything and closes the preview.
     */
    public void closing() {
        mHandler.removeCallbacks(mLongPressRunnable);
        mHandler.removeCallbacks(mRepeatRunnable);
        dismissPreview();
        mTracking = false;
        mCurrentKey = null;
    }

    /**
     * Called when a key is held; returns true when it handled the key, and then the release
     * types nothing. Keys here have no popup, so the base class handles none.
     */
    protected boolean onLongPress(Keyboard.Key popupKey) {
        return false;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getPaddingLeft() + getPaddingRight();
        int height = getPaddingTop() + getPaddingBottom();
        // Without a keyboard the view measures as its padding alone.
        if (mKeyboard != null) {
            width += mKeyboard.getMinWidth();
            height += mKeyboard.getHeight();
        }
        setMeasuredDimension(width, height);
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (mKeys == null) {
            return;
        }
        canvas.save();
        canvas.translate(getPaddingLeft(), getPaddingTop());
        for (Keyboard.Key key : mKeys) {
            // The fcn background needs both the drawable and the code set.
            final boolean isFcnKey = mFcnKeyBackground != null && mFcnKeyCodes != null
                    && mFcnKeyCodes.contains(key.codes[0]);
            final Drawable background = isFcnKey ? mFcnKeyBackground : mKeyBackground;
            if (background != null) {
                // The pressed state follows identity with the current key.
                background.setState(key == mCurrentKey ? PRESSED_STATE : NORMAL_STATE);
                background.setBounds(key.x, key.y, key.x + key.width, key.y + key.height);
                background.draw(canvas);
            }

            if (key.label != null) {
                // ascent is negative, so this centres the text: ascent -30, descent 8 and height
                // 100 give a baseline 61 below the key top.
                final float baseline = key.y + (key.height - mPaint.ascent() - mPaint.descent()) / 2;
                canvas.drawText(getKeyText(key), key.x + key.width / 2f, baseline, mPaint);
            } else if (key.icon != null) {
                // The icon keeps its own size, scaled down only when the key is smaller.
                final float scale = Math.min(1f, Math.min(
                        (float) key.width / Math.max(1, key.icon.getIntrinsicWidth()),
                        (float) key.height / Math.max(1, key.icon.getIntrinsicHeight())));
                final int w = Math.round(key.icon.getIntrinsicWidth() * scale);
                final int h = Math.round(key.icon.getIntrinsicHeight() * scale);
                final int left = key.x + (key.width - w) / 2;
                final int top = key.y + (key.height - h) / 2;
                key.icon.setBounds(left, top, left + w, top + h);
                key.icon.draw(canvas);
            }
        }
        canvas.restore();
    }

    private String getKeyText(Keyboard.Key key) {
        final String text = key.label.toString();
        // Uses the default locale.
        return mShifted ? text.toUpperCase() : text;
    }

    @Override
    public boolean onTouchEvent(MotionEvent me) {
        if (mKeys == null) {
            // Touches are consumed even with no keyboard set.
            return true;
        }
        // Into key coordinates, matching the translate in onDraw.
        final int x = (int) me.getX() - getPaddingLeft();
        final int y = (int) me.getY() - getPaddingTop();
        switch (me.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startPress(getKeyAt(x, y));
                break;
            case MotionEvent.ACTION_MOVE:
                // After a long press the finger may move without changing the key.
                if (mTracking && !mLongPressed) {
                    final Keyboard.Key key = getKeyAt(x, y);
                    // Sliding to another key restarts its timers; sliding off every key cancels
                    // them.
                    if (key != mCurrentKey) {
                        changeKey(key);
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                endPress(true);
                break;
            case MotionEvent.ACTION_CANCEL:
            // onRelease is still sent when onPress was.
            case MotionEvent.ACTION_POINTER_DOWN:
                // A gesture or a second finger drops the pending key.
                endPress(false);
                break;
        }
        return true;
    }

    private Keyboard.Key getKeyAt(int x, int y) {
        // On overlap the first key in layout order wins.
        for (Keyboard.Key key : mKeys) {
            if (key.isInside(x, y)) {
                return key;
            }
        }
        return null;
    }

    private void startPress(Keyboard.Key key) {
        // Clears a touch that never got an up or cancel.
        closing();
        mTracking = true;
        mPressSent = false;
        mLongPressed = false;
        changeKey(key);
    }

    /**
     * Makes key the current key; the first key of a touch gets onPress, and then its repeat or
     * long press timer starts.
     */
    private void changeKey(Keyboard.Key key) {
        mHandler.removeCallbacks(mLongPressRunnable);
        mHandler.removeCallbacks(mRepeatRunnable);
        mCurrentKey = key;
        // Any repeat or long press belongs to the old key, so the new key starts unhandled.
        mKeyHandled = false;
        if (key != null) {
            if (!mPressSent) {
                mPressSent = true;
                mPressedCode = key.codes[0];
                mListener.onPress(mPressedCode);
            }
            if (key.repeatable) {
                // Sent at touch-down and marked handled, so the lift does not send it again.
                mKeyHandled = true;
                mListener.onKey(key.codes[0], key.codes);
                mHandler.postDelayed(mRepeatRunnable, FIRST_REPEAT_DELAY);
            } else {
                // Read on each press, so a changed delay applies from the next press.
                mHandler.postDelayed(mLongPressRunnable, KeyMaster.getLongPressDelay());
            }
        }
        showPreview(key);
        invalidate();
    }

    private void endPress(boolean sendKey) {
        if (!mTracking) {
            return;
        }
        final Keyboard.Key key = mCurrentKey;
        // Captured before closing clears them.
        final boolean keyHandled = mKeyHandled;
        closing();
        // onKey always comes before onRelease.
        if (sendKey && key != null && !keyHandled) {
            mListener.onKey(key.codes[0], key.codes);
        }
        if (mPressSent) {
            mListener.onRelease(mPressedCode);
        }
        invalidate();
    }

    private void showPreview(Keyboard.Key key) {
        // Without a window token the popup cannot be shown yet.
        if (key == null || key.label == null || !mShowPreview || mPreviewText == null
                || getWindowToken() == null) {
            dismissPreview();
            return;
        }
        if (mPreviewPopup == null) {
            mPreviewPopup = new PopupWindow(mPreviewText);
            mPreviewPopup.setTouchable(false);
            mPreviewPopup.setClippingEnabled(false);
        }
        mPreviewText.setText(getKeyText(key));
        mPreviewText.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        // At least as wide as the key.
        final int width = Math.max(mPreviewText.getMeasuredWidth(), key.width);
        final int height = mPreviewText.getMeasuredHeight();
        final int[] location = new int[2];
        getLocationInWindow(location);
        // Centred over the key, just above it.
        final int x = location[0] + getPaddingLeft() + key.x - (width - key.width) / 2;
        // Clipping is off, so the preview may sit above the view's top edge.
        final int y = location[1] + getPaddingTop() + key.y - height;
        if (mPreviewPopup.isShowing()) {
            mPreviewPopup.update(x, y, width, height);
        } else {
            mPreviewPopup.setWidth(width);
            mPreviewPopup.setHeight(height);
            mPreviewPopup.showAtLocation(this, Gravity.NO_GRAVITY, x, y);
        }
    }

    private void dismissPreview() {
        if (mPreviewPopup != null && mPreviewPopup.isShowing()) {
            mPreviewPopup.dismiss();
        }
    }
}
