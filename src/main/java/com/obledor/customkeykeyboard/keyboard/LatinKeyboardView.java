/*
 * Draws the main keyboard and handles its touches, adding a layer of back keys to each front key.
 * The prime back key is painted in the key's top-right corner, and a long press sends it, opens a
 * mini keyboard of alternatives, or triggers voice, emoji or language switching. Setup runs in
 * order: init wires the SoftKeyboard listener, setTheKeyboard attaches the layout and builds the
 * GestureManager, and setBackKeys fills the front-to-back map that onDraw and onLongPress read.
 * Touches split by pointer count into single- and two-finger gesture tracking, and events that are
 * not consumed pass to the base KeyboardView.
 */
package com.obledor.customkeykeyboard.keyboard;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.Toast;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.google.android.voiceime.VoiceRecognitionTrigger;
import com.obledor.customkeykeyboard.CanvasCompat;
import com.obledor.customkeykeyboard.LanguageManager;
import com.obledor.customkeykeyboard.R;
import com.obledor.customkeykeyboard.SoftKeyboard;
import com.obledor.customkeykeyboard.manager.GestureManager;
import com.obledor.customkeykeyboard.manager.KeyMaster;
import com.obledor.customkeykeyboard.manager.ThemeManager;
import com.obledor.customkeykeyboard.manager.gesture.GestureConstants.GestureState;
import com.obledor.customkeykeyboard.manager.gesture.GesturePoint;
import com.obledor.customkeykeyboard.util.Constants;
import com.obledor.customkeykeyboard.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class LatinKeyboardView extends KeyboardView {
    private static final String TAG = "LatinKeyboardView";

    /**
     * Position in mFrontKeys of the enter key, set by setBackKeys. It is only overwritten when an
     * enter key is found, so otherwise it keeps its previous value, which starts at 0.
     */
    private int mEnterKeyIndex = 0;

    /**
     * CAPS_SAME asks for no change: setCapsState ignores it, while cycleShiftState sends it to
     * CAPS_OFF like CAPS_LOCK.
     */
    public enum CapsState {
        CAPS_OFF,
        CAPS_ON,
        CAPS_LOCK,
        CAPS_SAME
    }

    private SoftKeyboard mSoftKeyboard;
    private VoiceRecognitionTrigger mVoiceRecognitionTrigger;
    /**
     * Refreshed by setBackKeys and iterated by onDraw, so until setBackKeys runs it is empty and
     * no back-key decorations are drawn.
     */
    private List<Keyboard.Key> mFrontKeys = new ArrayList<>();

    /**
     * Keyed by a front key's first code, so two front keys with the same code share one entry and
     * the later key's back keys win.
     */
    private final Map<Integer, List<MiKey>> mFrontToBackKeyMap = new HashMap<>();

    /**
     * Created in setTheKeyboard. onDraw and the touch handlers call it without a null check, so a
     * keyboard must be set before the view draws or receives touches.
     */
    private GestureManager mGesture;
    /**
     * Public, but change it through setCapsState or cycleShiftState so the shift icon and the
     * shifted flag stay in step with it.
     */
    public CapsState mCapsState = CapsState.CAPS_OFF;

    private String mLanguageLabel = "";

    private final Context mContext;
    private final CanvasCompat mCanvasCompat;
    private final int mFrontKeyFontSize;
    private final int mBackKeyFontSize;
    private final int mBackKeyFontColor;
    private final int mLanguageKeyFontColor;
    private final Paint mPaint;
    private final Bitmap mMicBitmap;
    private final Bitmap mEmojiBitmap;
    private final int mBackKeyXPosMargin;
    private final int mBackKeyYPosMargin;
    private final MiniKeyboardWindow mMiniKeyboardWindow;
    /**
     * Read once at construction, so a changed gesture setting only affects a newly built view.
     */
    private final boolean mGestureEnabled;

    private boolean mHasNumberRow;
    private boolean mHasMicKey;
    private boolean mHasEmojiKey;
    /**
     * Holds a pointer id rather than an index because indices can shift between events while ids
     * stay fixed.
     */
    private int mSecondPointerId;
    /**
     * Set by any two-pointer event and cleared only by a later single-pointer up or cancel, so the
     * leftover finger of a two-finger touch gets no gesture handling.
     */
    private boolean mMultiTouch;

    public LatinKeyboardView(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        // The CanvasCompat, the dimensions and the SVG bitmaps all read resources through this
        // theme-wrapped context, so it must be assigned first.
        mContext = new ContextThemeWrapper(context, R.style.AppTheme);
        mCanvasCompat = new CanvasCompat(mContext);
        setTheme();
        mFrontKeyFontSize = mContext.getResources().getDimensionPixelSize(R.dimen.front_key_label_font_size);
        mBackKeyFontSize = mContext.getResources().getDimensionPixelSize(R.dimen.back_key_font_size);
        mBackKeyFontColor = ThemeManager.get().getBackKeyTextColor();

        // Set the language button text color with opacity 27% to make button color differently
        // from the regular back key text such as 'p'. Thus, it is more obvious the language button
        // is the button to change to a different language, not the 'p' button.
        mLanguageKeyFontColor = 0x45000000 | (0xffffff & mBackKeyFontColor);
        mPaint = new Paint();
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(mBackKeyFontColor);
        // Both icons are tinted once here, with the back key text colors for the mode-change and
        // enter key codes, so a later theme change needs a new view.
        mMicBitmap = getSVGBitmap(R.drawable.svg_ic_mic_tiny, ThemeManager.get().getBackKeyTextColor(Constants.MODE_CHANGE_KEYCODE));
        mEmojiBitmap = getSVGBitmap(R.drawable.svg_ic_tag_faces_small, ThemeManager.get().getBackKeyTextColor(Constants.ENTER_KEYCODE));
        mBackKeyXPosMargin = (int) getResources().getDimension(R.dimen.back_key_x_margin);
        mBackKeyYPosMargin = (int) getResources().getDimension(R.dimen.back_key_y_margin);
        mMiniKeyboardWindow = new MiniKeyboardWindow(context);
        mGestureEnabled = KeyMaster.getGestureEnable();
        // Default style for the shared CanvasCompat. onDraw sets the style again before each text
        // it draws, because the language label and back key labels use different colors and sizes.
        mCanvasCompat.setTextStyle(mBackKeyFontColor, mBackKeyFontSize, false);
    }

    private void setTheme() {
        final ThemeManager themeManager = ThemeManager.get();
        setBackgroundColor(themeManager.getKeyboardBackgroundColor());
        setKeyTextColor(themeManager.getFrontKeyTextColor());
        setKeyBackground(themeManager.getButtonDrawable(), themeManager.getFcnButtonDrawable(), themeManager.getFcnKeyCodes());
        setKeyPreviewLayout(themeManager.getMainKeyboardKeyPreviewLayout());
    }

    /**
     * Must run before any touch, since both touch handlers query mSoftKeyboard whenever gestures
     * are enabled. Returns this so the setup calls can be chained.
     */
    public LatinKeyboardView init(SoftKeyboard softKeyboard, VoiceRecognitionTrigger voiceRecognitionTrigger) {
        mSoftKeyboard = softKeyboard;
        setOnKeyboardActionListener(softKeyboard);
        mVoiceRecognitionTrigger = voiceRecognitionTrigger;
        return this;
    }

    /**
     * Builds a new GestureManager from the keyboard width, so call it again after each layout
     * change and follow it with setBackKeys to rebuild the map for the new keys.
     */
    public LatinKeyboardView setTheKeyboard(LatinKeyboard keyboard, int keyboardLayout) {
        setKeyboard(keyboard);
        mHasNumberRow = keyboard.hasNumberRow();
        mGesture = new GestureManager(keyboard, getKeyboardWidth(), keyboardLayout, mContext.getResources());
        return this;
    }

    public Map<Integer, List<MiKey>> getFrontToBackKeyMap() {
        return mFrontToBackKeyMap;
    }

    /**
     * Pairs front keys with back key groups by position: front key i takes group i, or group i+10
     * without a number row. For example, without a number row front key 0 gets group 10 and key 1
     * gets group 11. Front keys past the end of the list get no entry, and each group used must be
     * non-empty because its first key's code is read.
     */
    public LatinKeyboardView setBackKeys(ArrayList<ArrayList<MiKey>> backKeysList) {
        int backKeysListIndex = 0;
        if (mHasNumberRow) {//if has number row start with index 0
            backKeysListIndex = 0;
        }else{
            // without a number row the first ten back key groups are skipped
            backKeysListIndex = 10;
        }
        // Relies on setTheKeyboard having run, because both getKeyboard and mHasNumberRow come
        // from it.
        mFrontKeys = getKeyboard().getKeys();
        // Cleared so that entries from a previous keyboard do not linger.
        mFrontToBackKeyMap.clear();

        // When the layout already has its own mic or emoji key, these flags suppress the matching
        // back-key icon and long-press action.
        mHasMicKey = hasVoiceToTextKey(mFrontKeys);
        mHasEmojiKey = hasEmojiKey(mFrontKeys);

        for (int i = 0; i < mFrontKeys.size(); i++) {
            int frontKeyCode = mFrontKeys.get(i).codes[0];
            if (backKeysListIndex < backKeysList.size()) {
                if (!(frontKeyCode == Constants.SHIFT_KEYCODE || frontKeyCode == Constants.DELETE_KEYCODE)) {
                    final ArrayList<MiKey> backKeys = backKeysList.get(backKeysListIndex);
                    // a first code of -1000 or lower means the backKeys should not be put to mFrontToBackKeyMap
                    if (backKeys.get(0).getCode() > Constants.EMPTY_KEYCODE) {
                        mFrontToBackKeyMap.put(frontKeyCode, backKeys);
                    }
                }
            }

            if (frontKeyCode == Constants.ENTER_KEYCODE) {
                mEnterKeyIndex = i;
            }

            // Advanced for every front key, including shift, delete and keys with no entry, so the
            // positional pairing stays aligned.
            backKeysListIndex++;
        }

        return this;
    }

    /**
     * Updates the shift icon, the stored state and the shifted flag together.
     */
    public LatinKeyboardView setCapsState(CapsState capsState) {
        if (capsState != CapsState.CAPS_SAME) {
            ((LatinKeyboard) getKeyboard()).switchCapsLockIcon(capsState);
            mCapsState = capsState;
            setShifted((capsState != CapsState.CAPS_OFF));
        }
        return this;
    }

    /**
     * "English" gives "E n" and "EN" gives "E N". A name of zero or one character clears the
     * label, and onDraw then draws no language text on the spacebar.
     */
    public LatinKeyboardView setLanguage(String languageName) {
        // use the first two letters only, separated by a space: E N
        if (languageName.length() > 1) {
            mLanguageLabel = languageName.charAt(0) + " " + languageName.charAt(1);
        }else{
            mLanguageLabel = "";
        }

        return this;
    }

    /**
     * Prefers the keyboard's own minimum width. When that is 0, it measures the view with its
     * current size as an upper bound and uses the measured width.
     */
    public int getKeyboardWidth() {
        int widthObtained = getKeyboard().getMinWidth();
        if (widthObtained == 0) {
            measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.AT_MOST));
            widthObtained = getMeasuredWidth();
        }
        return widthObtained;
    }

    /**
     * Uses the same fallback as getKeyboardWidth; onLongPress passes the result to the mini
     * keyboard window.
     */
    public int getKeyboardHeight() {
        int height = getKeyboard().getHeight();
        if (height == 0) {
            measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.AT_MOST));
            height = getMeasuredHeight();
        }
        return height;
    }

    /**
     * Steps OFF to ON to LOCK and back to OFF. Any other state, including CAPS_SAME, goes to OFF.
     */
    public void cycleShiftState() {
        if (mCapsState == CapsState.CAPS_OFF) {
            mCapsState = CapsState.CAPS_ON;
        } else if (mCapsState == CapsState.CAPS_ON) {
            mCapsState = CapsState.CAPS_LOCK;
        } else {
            mCapsState = CapsState.CAPS_OFF;
        }

        ((LatinKeyboard) getKeyboard()).switchCapsLockIcon(mCapsState);
        setShifted((mCapsState != CapsState.CAPS_OFF));
    }

    /**
     * Draws the base keys first, then the per-key extras, then the gesture trail on top of
     * everything.
     */
    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        for (int i = 0; i < mFrontKeys.size(); i++) {
            final Keyboard.Key k = mFrontKeys.get(i);
            final List<MiKey> miKeys = mFrontToBackKeyMap.get(k.codes[0]);

            // The spacebar language label takes precedence over any back keys mapped to the space
            // code.
            if (!(mLanguageLabel.isEmpty()) && k.codes[0] == Constants.SPACE_KEYCODE) {
                //Here, we are going to draw a language name at spacebar.
                mCanvasCompat.setTextStyle(mLanguageKeyFontColor, mFrontKeyFontSize, false);
                mCanvasCompat.setText(mLanguageLabel, getWidth(), getHeight());
                // Centers the label on the key: a 200-wide key and a 40-wide label give adjustX =
                // 80.
                int adjustX = (k.width - mCanvasCompat.getTextWidth()) / 2;
                int adjustY = (k.height - mCanvasCompat.getTextHeight()) / 2;
                mCanvasCompat.drawText(canvas, k.x + adjustX, k.y + adjustY);
            } else if (miKeys != null) {
                // Draw Back key related icons and text
                final MiKey primeKey = LanguageManager.getPrimeKey(miKeys);

                // The mic icon is drawn only when the layout has no dedicated mic key, matching
                // the long-press check in onLongPress.
                if (primeKey.getCode() == Constants.MIC_KEYCODE) {
                    if (!mHasMicKey) {
                        int adjustX = k.width - mMicBitmap.getWidth() - (mBackKeyXPosMargin / 2);
                        canvas.drawBitmap(mMicBitmap, k.x + adjustX, k.y + mBackKeyYPosMargin, mPaint);
                    }
                } else if (primeKey.getCode() == Constants.EMOJI_KEYCODE) {
                    if (!mHasEmojiKey) {
                        int adjustX = mFrontKeys.get(mEnterKeyIndex).width - mEmojiBitmap.getWidth() - (mBackKeyXPosMargin);
                        canvas.drawBitmap(mEmojiBitmap, k.x + adjustX, k.y + mBackKeyYPosMargin, mPaint);
                    }
                } else if (!TextUtils.isEmpty(primeKey.getLabel())
                        && (primeKey.getCode() >= 32 || primeKey.getCode() == Constants.TAB_KEYCODE)) {
                    // Draw key text for printable characters and tab
                    final String label = primeKey.getLabel();
                    // The style is set for every label because the shared CanvasCompat keeps
                    // whatever style was set last; the listed punctuation gets true as the third
                    // argument.
                    if (needBiggerFontSize(label)) {
                        mCanvasCompat.setTextStyle(mBackKeyFontColor, mBackKeyFontSize, true);
                    } else {
                        mCanvasCompat.setTextStyle(mBackKeyFontColor, mBackKeyFontSize, false);
                    }
                    mCanvasCompat.setText(label, getWidth(), getHeight());
                    // Right-aligns the label at the top: a 100-wide key, 12-wide text and an 8
                    // margin give adjustX = 80.
                    int adjustX = k.width - mCanvasCompat.getTextWidth() - mBackKeyXPosMargin;
                    mCanvasCompat.drawText(canvas, k.x + adjustX, k.y + mBackKeyYPosMargin);
                }
            }
        }

        mGesture.drawGestureTrail(canvas);
    }

    /**
     * Resolves a long press in this order. Keys with no back keys, other than space, fall back to
     * the base class. A single labelled back key is sent directly if printable or tab. Two or more
     * labelled keys open the mini keyboard. Space switches language. Mic or emoji back keys start
     * voice input or emoji on layouts without those keys. Anything else goes to the base class.
     */
    @Override
    protected boolean onLongPress(Keyboard.Key popupKey) {
        final List<MiKey> keys = getBackKeys(popupKey);

        // More than one back key may open the mini keyboard
        final boolean hasAltKeys = keys.size() > 1;

        // Back keys with empty labels are placeholders and are excluded from this count.
        final int validKeyCount = getNumberValidKeys(keys);

        if (keys.isEmpty() && popupKey.codes[0] != Constants.SPACE_KEYCODE) {
            return super.onLongPress(popupKey);
        }

        // Keys labelled "a" and "" give size 2 but only one valid key, so "a" is sent directly
        // instead of opening a one-item mini keyboard.
        if (keys.size() == 1 || validKeyCount == 1) {
            int[] codes = new int[0];
            for (int keyIndex = 0; keyIndex < keys.size(); ++keyIndex) {
                if (!keys.get(keyIndex).getLabel().isEmpty()) {
                    codes = keys.get(keyIndex).getCodes();
                    break;
                }
            }
            // A control code below 32 other than tab is not sent here and falls through to the
            // checks below, such as mic or emoji.
            if (codes.length > 0 && ( codes[0] >= 32
                    || codes[0] == Constants.TAB_KEYCODE)) {
                getOnKeyboardActionListener().onKey(codes[0], codes);
                // Routes a cancel through onTouchEvent to end the current touch once the back key
                // has been sent.
                sendCancelTouchEvent();
                return true;
            }
        } else if (hasAltKeys && validKeyCount > 1) {
            // The guard avoids creating a second window. An open window then receives this touch's
            // events through processSingleTouchEvents.
            if (!mMiniKeyboardWindow.isShowing()) {
                mMiniKeyboardWindow.create(this, keys, popupKey,
                        getKeyboardHeight(), isShifted());
            }
            return true;
        }

        // Reached for space only with zero or one back key; with two or more labelled back keys
        // the mini keyboard branch above returns first.
        if (popupKey.codes[0] == Constants.SPACE_KEYCODE) {//SPACE KEY LONG PRESS
            int[] codes = { Constants.LANGUAGE_SWITCH_KEYCODE };
            getOnKeyboardActionListener().onKey(Constants.LANGUAGE_SWITCH_KEYCODE, codes);
            sendCancelTouchEvent();
            return true;
        } else if (!mHasMicKey && keys.get(0).getCode() == Constants.MIC_KEYCODE) {
            // Without an installed recognizer the user gets a toast instead. Both paths cancel the
            // touch and report the press as handled.
            if (mVoiceRecognitionTrigger != null && mVoiceRecognitionTrigger.isInstalled()) {
                mVoiceRecognitionTrigger.startVoiceRecognition();
                sendCancelTouchEvent();
            } else {
                final String text = getResources().getString(R.string.voice_input_unavailable);
                Toast.makeText(mContext, text, Toast.LENGTH_SHORT).show();
                sendCancelTouchEvent();
            }
            return true;
        } else if (!mHasEmojiKey && keys.get(0).getCode() == Constants.EMOJI_KEYCODE) {
            int[] codes = { Constants.EMOJI_KEYCODE };
            getOnKeyboardActionListener().onKey(Constants.EMOJI_KEYCODE, codes);
            sendCancelTouchEvent();
            return true;
        }

        return super.onLongPress(popupKey);
    }

    /**
     * Returns an empty list rather than null so callers can check its size without a null test.
     */
    private List<MiKey> getBackKeys(Keyboard.Key popupKey) {
        final List<MiKey> keys = mFrontToBackKeyMap.get(popupKey.codes[0]);

        if (keys == null) {
            return new ArrayList<>();
        } else {
            return keys;
        }
    }

    private boolean hasEmojiKey(final List<Keyboard.Key> keys) {
        for (Keyboard.Key key: keys) {
            if (key.codes[0] == Constants.EMOJI_KEYCODE) return true;
        }
        return false;
    }

    private boolean hasVoiceToTextKey(final List<Keyboard.Key> keys) {
        for (Keyboard.Key key: keys) {
            if (key.codes[0] == Constants.MIC_KEYCODE) return true;
        }
        return false;
    }

    // Return true if the string should have a bigger font
    private boolean needBiggerFontSize(final String string) {
        switch (string) {
            case "\'":
            case "\"":
            case ";":
            case ":":
            case "-":
            case "–":
                // currently only these special characters need bigger font size in returned label
                return true;
            default:
                return false;
        }
    }

    // Count the keys that have a non-empty label
    public static int getNumberValidKeys(final List<MiKey> keys) {
        // Starts from the total and subtracts one for each empty label, so three keys with one
        // empty label give 2.
        int count = keys.size();
        for (final MiKey key : keys) {
            if (key.getLabel().isEmpty()) {
                --count;
            }
        }
        return count;
    }

    /**
     * Sends an onPress event to the keyboard action listener.
     *
     * @param keyCode The keycode to send to the keyboard
     */
    public void sendOnPress(int keyCode) {
        getOnKeyboardActionListener().onPress(keyCode);

    }

    /**
     * Sends a key code to the keyboard action listener.
     *
     * @param keyCode The keycode to send to the keyboard
     */
    public void sendOnKey(int keyCode) {
        int[] codes = {keyCode};
        getOnKeyboardActionListener().onKey(keyCode, codes);
    }

    /**
     * Sends an onRelease event to the keyboard action listener.
     *
     * @param keyCode The keycode to send to the keyboard
     */
    public void sendOnRelease(int keyCode) {
        getOnKeyboardActionListener().onRelease(keyCode);
    }

    /**
     * sends the onPress, onKey, and onRelease events.
     *
     * @param keyCode The keycode to send to the keyboard
     */
    public void sendKey(int keyCode) {
        // Calls press, key and release in that order, as a full tap would.
        sendOnPress(keyCode);
        sendOnKey(keyCode);
        sendOnRelease(keyCode);
    }

    /**
     * Sends the label as an emoji-character key with the codes
     * StringUtil.convertStringToUnicodeInt builds from it. A null or empty label sends nothing.
     */
    public void sendEmojiKey(final String label) {
        if (!TextUtils.isEmpty(label)) {
            final int[] codes = StringUtil.convertStringToUnicodeInt(label);
            getOnKeyboardActionListener().onKey(Constants.EMOJI_CHAR_KEYCODE, codes);
        }
    }

    /**
     * Renders the vector drawable at its intrinsic size into an ARGB_8888 bitmap. SRC_ATOP tints
     * only the pixels the drawable paints, so the background stays transparent.
     */
    private Bitmap getSVGBitmap(int resId, int color) {
        final VectorDrawableCompat drawable = VectorDrawableCompat.create(mContext.getResources(), resId, null);
        drawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);//color is passed as color int, not a resource id
        final Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * One pointer goes to single-touch handling unless a two-finger touch is still ending, two
     * pointers go to two-finger handling, and three or more skip both. Only a consumed
     * single-finger gesture move keeps the event from the base class.
     */
    @Override
    public boolean onTouchEvent(MotionEvent me) {
        boolean eventHandled = false;

        if (me.getPointerCount() == 1) {
            if (mMultiTouch) {
                // The remaining finger of a two-finger touch is ignored for gestures until it
                // lifts, which also clears the flag.
                if (isUpEvent(me)) {
                    // multi-touch (two-finger) gesture must end with both fingers up
                    mMultiTouch = false;
                }
            } else {
                eventHandled = processSingleTouchEvents(me);
            }
        } else if (me.getPointerCount() == 2) {
            mMultiTouch = true;
            processMultiTouchEvents(me);
        }

        if (eventHandled) {
            return true;
        }

        return super.onTouchEvent(me);
    }

    /**
     * Returns true only when a gesture move is consumed, so every other event still reaches the
     * base KeyboardView.
     */
    private boolean processSingleTouchEvents(final MotionEvent me) {
        final int action = me.getActionMasked();
        final int x = (int) me.getX();
        final int y = (int) me.getY();

        // If mini keyboard is showing, let it handle the event
        if (mMiniKeyboardWindow.isShowing()) {
            // Returning false after forwarding lets the base class see the same event as well.
            mMiniKeyboardWindow.dispatchTouchEvent(me);

            // Dismiss the mini keyboard on the last event of this touch
            if (isUpEvent(me)) {
                mMiniKeyboardWindow.dismiss();
            }

            // Points collected before the window opened are dropped so they cannot later form a
            // gesture.
            mGesture.releaseGesturePoints();
            return false;
        }

        // at this point, there isn't a mini keyboard
        if (mGestureEnabled && !mSoftKeyboard.isPasswordField()) {
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    mGesture.handleActionDown(x, y);
                    break;
                case MotionEvent.ACTION_MOVE:
                    final GestureState gestureState = mGesture.handleActionMove(x, y);
                    // a detected gesture cancels the normal key handling
                    if (gestureState == GestureState.GESTURE_DETECTED_EVENT) {
                        // Turning the event into a cancel before returning false makes the base
                        // class end its key press instead of seeing a move.
                        me.setAction(MotionEvent.ACTION_CANCEL);
                        return false;
                    }
                    if (gestureState == GestureState.CONSUME_EVENT) {
                        if (mGesture.canInterpretGesture()) {
                            // false asks for an interpretation while the move is still under way;
                            // the up handler passes true.
                            mSoftKeyboard.handleGestureEvent(mGesture.getGestureInterpreter(false));
                        }
                        if (mGesture.canDrawGestureTrail()) {
                            invalidateAllKeys();
                        }
                        // Returning true keeps the base class from seeing this move.
                        return true;
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_POINTER_UP:
                    if (mGesture.handleActionUp(x, y) == GestureState.CONSUME_EVENT) {
                        mSoftKeyboard.handleGestureEvent(mGesture.getGestureInterpreter(true));
                        invalidateAllKeys();
                    }
                    // Points are released after every up or cancel, so each touch starts a fresh
                    // gesture.
                    mGesture.releaseGesturePoints();
                    break;
            }
        }

        return false;
    }

    /**
     * Pairs the first pointer's position (getX and getY read index 0) with the second pointer,
     * looked up each time by its saved id.
     */
    private void processMultiTouchEvents(final MotionEvent me) {
        // A second finger dismisses the mini keyboard
        if (mMiniKeyboardWindow.isShowing()) {
            mMiniKeyboardWindow.dismiss();
        }

        final int action = me.getActionMasked();
        final int x = (int)me.getX();
        final int y = (int)me.getY();

        final boolean enableGesture = mGestureEnabled && !mSoftKeyboard.isPasswordField();

        if (enableGesture) {
            switch (action) {
                case MotionEvent.ACTION_POINTER_DOWN: {
                    // Any single-finger points and trail are dropped before the two-finger gesture
                    // starts.
                    mGesture.releaseGesturePoints();
                    invalidateAllKeys();
                    mSecondPointerId = me.getPointerId(me.getActionIndex());

                    // findPointerIndex returns -1 when the saved id is absent from the event, and
                    // the gesture calls are then skipped.
                    int secondPointerIndex = me.findPointerIndex(mSecondPointerId);
                    if (secondPointerIndex >= 0) {
                        int x2 = (int) me.getX(secondPointerIndex);
                        int y2 = (int) me.getY(secondPointerIndex);
                        mGesture.handleActionDown(x, y, x2, y2);
                    }
                    return;
                }
                case MotionEvent.ACTION_MOVE: {
                    int secondPointerIndex = me.findPointerIndex(mSecondPointerId);
                    if (secondPointerIndex >= 0) {
                        int x2 = (int) me.getX(secondPointerIndex);
                        int y2 = (int) me.getY(secondPointerIndex);

                        GestureState gestureState = mGesture.handleActionMove(x, y, x2, y2);
                        if (gestureState == GestureState.CONSUME_EVENT && mGesture.canInterpretGesture()) {
                            mSoftKeyboard.handleGestureEvent(mGesture.getGestureInterpreter(false));
                        }
                    }
                    return;
                }
                // ACTION_POINTER_UP arrives when either finger lifts while both are down, which
                // ends the two-finger gesture.
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_POINTER_UP: {
                    int secondPointerIndex = me.findPointerIndex(mSecondPointerId);
                    if (secondPointerIndex >= 0) {
                        int x2 = (int) me.getX(secondPointerIndex);
                        int y2 = (int) me.getY(secondPointerIndex);

                        GestureState gestureState = mGesture.handleActionUp(x, y, x2, y2);
                        if (gestureState == GestureState.CONSUME_EVENT) {
                            mSoftKeyboard.handleGestureEvent(mGesture.getGestureInterpreter(true));
                        }
                    }
                    mGesture.releaseGesturePoints();
                    return;
                }
            }
        }
    }

    /**
     * Pointer-up and cancel count as ends too, so the mini keyboard and the two-finger state also
     * end when one finger of several lifts.
     */
    private boolean isUpEvent(final MotionEvent me) {
        final int action = me.getActionMasked();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP || action == MotionEvent.ACTION_CANCEL) {
            return true;
        }
        return false;
    }

    private void printMotionEvent(MotionEvent me) {
        String text = "";
        switch (me.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                text = "DOWN(0)";
                break;
            case MotionEvent.ACTION_UP:
                text = "UP(1)";
                break;
            case MotionEvent.ACTION_MOVE:
                text = "MOVE(2)";
                break;
            case MotionEvent.ACTION_CANCEL:
                text = "CANCEL(3)";
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                text = "POINTER_DOWN(5)";
                break;
            case MotionEvent.ACTION_POINTER_UP:
                text = "POINTER_UP(6)";
                break;
            default:
                break;
        }
        int x = (int) me.getX();
        int y = (int) me.getY();
        Log.d(TAG, "MotionEvent index: " + me.getActionIndex()
                + " xy: (" + x + ", " + y + ")"
                + ", action: " + text
                + ", pt count: " + me.getPointerCount()
                + ", pressure: " + me.getPressure());
    }

    private boolean isLastPressOnSpacebar(List<GesturePoint> gesturePoints, long startTime) {
        if (gesturePoints.isEmpty()) {
            return false;
        }

        for (GesturePoint gesturePoint: gesturePoints) {
            // all recorded keys shall be the space key
            if (gesturePoint.mKeyCode[0] != Constants.SPACE_KEYCODE) {
                return false;
            }
        }
        return (SystemClock.uptimeMillis() - startTime) >= 700f;
    }

    /**
     * Feeds a synthetic down, move and up straight to the base class, bypassing this class's mini
     * keyboard and gesture handling.
     */
    public void resetKeyboardEvent() {
        super.onTouchEvent(createTouchEvent(MotionEvent.ACTION_DOWN));
        super.onTouchEvent(createTouchEvent(MotionEvent.ACTION_MOVE));
        super.onTouchEvent(createTouchEvent(MotionEvent.ACTION_UP));
    }

    /**
     * Send a cancel touch event. It can be used to cancel the popup keyboard or dismiss the popup.
     */
    private void sendCancelTouchEvent() {
        // Unlike resetKeyboardEvent, this goes through this class's onTouchEvent. The
        // single-pointer path can therefore dismiss an open mini keyboard and end gesture tracking
        // before the base class sees the cancel.
        onTouchEvent(createTouchEvent(MotionEvent.ACTION_CANCEL));
    }

    /**
     * Builds a one-pointer event at a fixed point, with its event time 10 ms after its down time.
     */
    private MotionEvent createTouchEvent(int action) {
        long now = SystemClock.uptimeMillis();
        return MotionEvent.obtain(now, now + 10, action,
                0, -5, 0);
    }
}
