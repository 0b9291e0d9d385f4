/*
 * Draws a horizontally scrollable row of suggestion words and hands the tapped word to the
 * keyboard. drawSuggestions replaces the list and requests a redraw. onDraw lays each word out in
 * a cell, sums the widths into mTotalWidth, and records the cell under the last touch as
 * mSelectedIndex, so selection is decided while drawing rather than when the touch arrives.
 * onTouchEvent picks that index on release unless a scroll happened, onScroll moves the view
 * within mTotalWidth, and a fast downward fling deletes a word that came from the user dictionary
 * or history.
 */
package com.obledor.customkeykeyboard;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.view.ContextThemeWrapper;

import com.obledor.customkeykeyboard.manager.SuggestionsManager;
import com.obledor.customkeykeyboard.manager.ThemeManager;
import com.obledor.customkeykeyboard.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

public class SuggestionBar extends View implements GestureDetector.OnGestureListener {
    private static final int SCROLL_PIXELS = 20;
    /**
     * Sentinel touch x far to the left, so no cell's range contains it and nothing is highlighted
     * or selected.
     */
    private static final int OUT_OF_BOUNDS = -9999999;
    private final SoftKeyboard mSoftKeyboard;
    private final Paint mPaint;
    private final int mColorNormal;
    private final int mColorAutoCorrect;
    private final int mColorVerticalLine;
    private final int mWordPadding;
    private final int mVerticalPadding;
    private final int mSuggestionFontSize;
    private final int mAutoCorrectFontSize;
    private final int mMinTouchableWidth;
    private final Drawable mSelectionHighlight;
    private final List<SuggestionsManager.SuggestWord> mSuggestions = new ArrayList<>();
    private final GestureDetector mGestureDetector;
    private final CanvasCompat mCanvasCompat;
    /**
     * Scroll position that onDraw steps toward through scrollToTarget.
     */
    private int mTargetScrollX;
    private boolean mScrolled;
    /**
     * Sum of all cell widths from the last onDraw, used as the scroll range and as the right limit
     * in onScroll.
     */
    private int mTotalWidth;
    private int mTouchX = OUT_OF_BOUNDS;
    /**
     * Integer.MAX_VALUE means nothing is selected: every check of size() > mSelectedIndex fails
     * for it.
     */
    private int mSelectedIndex = Integer.MAX_VALUE;

    public SuggestionBar(Context context, AttributeSet attrs){
        super(context, attrs);

        // The context must be a SoftKeyboard, or this cast throws ClassCastException.
        mSoftKeyboard = (SoftKeyboard) context;
        mCanvasCompat = new CanvasCompat(new ContextThemeWrapper(context, R.style.AppTheme));
        mSelectionHighlight = ThemeManager.get().getCandidateViewPressedDrawable();
        // Forcing the pressed state makes the highlight always draw in its pressed look.
        mSelectionHighlight.setState(new int[] {
                android.R.attr.state_enabled,
                android.R.attr.state_focused,
                android.R.attr.state_window_focused,
                android.R.attr.state_pressed
        });

        mColorNormal = ThemeManager.get().getCandidateViewTextColor();
        mColorAutoCorrect = ThemeManager.get().getCandidateViewRecommendTextColor();
        mColorVerticalLine = ThemeManager.get().getCandidateViewLineColor();
        mWordPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 7f, getResources().getDisplayMetrics());
        mVerticalPadding = context.getResources().getDimensionPixelSize(R.dimen.suggestion_bar_vertical_padding);
        mSuggestionFontSize = context.getResources().getDimensionPixelSize(R.dimen.suggestion_font_size);
        mAutoCorrectFontSize = context.getResources().getDimensionPixelSize(R.dimen.suggestion_auto_correct_font_size);

        mPaint = new Paint();
        // This paint draws only the divider lines; its text size is used just for the height in
        // onMeasure.
        mPaint.setColor(mColorVerticalLine);
        mPaint.setAntiAlias(true);
        mPaint.setTextSize(mSuggestionFontSize);
        mPaint.setStrokeWidth(0f);
        mMinTouchableWidth = (int) context.getResources().getDimension(R.dimen.suggestion_min_touchable_width);

        mGestureDetector = new GestureDetector(context, this);

        setHorizontalFadingEdgeEnabled(true);
        setWillNotDraw(false);
        setHorizontalScrollBarEnabled(false);
        setVerticalScrollBarEnabled(false);
    }

    @Override
    public int computeHorizontalScrollRange() {
        return mTotalWidth;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Takes the width the parent offers, and uses 50 px only when the spec leaves the size
        // open.
        int measuredWidth = resolveSize(50, widthMeasureSpec);
        Rect padding = new Rect();
        mSelectionHighlight.getPadding(padding);
        // Height is the text size plus the vertical padding plus the highlight's own padding, e.g.
        // 40 + 8 + 4 + 4 = 56 px.
        int measuredHeight = (int) mPaint.getTextSize() + mVerticalPadding + padding.top + padding.bottom;
        setMeasuredDimension(measuredWidth, resolveSize(measuredHeight, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Reset so the width is summed afresh on every pass.
        mTotalWidth = 0;

        // The null checks let a pass without a canvas still compute mSelectedIndex and mTotalWidth
        // without painting.
        if (canvas != null) {
            super.onDraw(canvas);
        }

        int x = 0;

        for(int i=0; i<mSuggestions.size(); i++) {
            String suggestion = mSuggestions.get(i).getWord();
            boolean isAutoCorrect = mSuggestions.get(i).isAutoCorrect();
            boolean isUserTyped = mSuggestions.get(i).isUserTyped();
            boolean isEmail = mSuggestions.get(i).isEmail();

            // Only the displayed text changes here; picking later uses the unquoted, unshortened
            // getWord().
            if (isUserTyped) {
                suggestion = "'" + suggestion + "'";
            } else if (isEmail) {
                suggestion = StringUtil.shrinkEmailAddress(suggestion);
            }

            if (isAutoCorrect) {
                mCanvasCompat.setTextStyle(mColorAutoCorrect, mAutoCorrectFontSize, true);
            } else {
                mCanvasCompat.setTextStyle(mColorNormal, mSuggestionFontSize, false);
            }

            mCanvasCompat.setText(suggestion, getWidth(), getHeight());

            int textY = (getHeight() - mCanvasCompat.getTextHeight()) / 2;

            int wordWidth = mCanvasCompat.getTextWidth();

            // Cell width example: a 60 px word with 7 px padding gives 74, raised to a 96 px
            // minimum, which then centres the text at (96 - 60) / 2 = 18.
            int clickableWidth = wordWidth + mWordPadding * 2;
            clickableWidth = Math.max(mMinTouchableWidth, clickableWidth);

            int textOffsetX = mWordPadding;
            if (clickableWidth > wordWidth + mWordPadding*2) {
                textOffsetX = (clickableWidth - wordWidth) / 2;
            }

            // The touch x is in view coordinates, so the scroll offset is added to compare it with
            // cell positions in content coordinates. While a scroll is in progress no cell is
            // highlighted.
            if (!mScrolled && (mTouchX + getScrollX() >= x) && (mTouchX + getScrollX() < x + clickableWidth)) {

                if (canvas != null) {
                    canvas.translate(x, 0);
                    mSelectionHighlight.setBounds(0, 0, clickableWidth, getHeight());
                    mSelectionHighlight.draw(canvas);
                    canvas.translate(-x, 0);
                }

                // Cells do not overlap, so at most one index matches per pass.
                mSelectedIndex = i;
            }

            if(canvas != null){
                mCanvasCompat.drawText(canvas, x + textOffsetX, textY);

                // The divider sits on the cell's right edge, offset half a pixel.
                float lineX = x + clickableWidth + 0.5f;
                canvas.drawLine(lineX, mVerticalPadding, lineX, getHeight() - mVerticalPadding, mPaint);
            }

            x += clickableWidth;
        }

        mTotalWidth = x;

        // Each draw moves the scroll one step; scrollToTarget invalidates, so drawing repeats
        // until the target is reached.
        if (mTargetScrollX != getScrollX()) {
            scrollToTarget();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent me) {
        // The detector sees each event first; only onScroll returns true, so moves during a scroll
        // are consumed while down and up fall through to the code below.
        if (mGestureDetector.onTouchEvent(me)) {
            return true;
        }

        int action = me.getAction();
        // The touch position is stored for the next onDraw, which turns it into mSelectedIndex.
        mTouchX = (int) me.getX();

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                mScrolled = false;
                // The next draw picks the touched word; a touch on no word leaves none selected.
                mSelectedIndex = Integer.MAX_VALUE;
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
                // A tap picks the index set by the draw that followed ACTION_DOWN, and passes the
                // stored word rather than the displayed text.
                if (!mScrolled) {
                    if (mSuggestions.size() > mSelectedIndex) {
                        SuggestionsManager.SuggestWord suggestWord = mSuggestions.get(mSelectedIndex);
                        mSoftKeyboard.pickSuggestionManually(suggestWord.getWord(), suggestWord.isUserTyped());
                    }

                    // Clearing the touch removes the highlight on the next draw.
                    mTouchX = OUT_OF_BOUNDS;
                    mSelectedIndex = Integer.MAX_VALUE;
                    invalidate();
                }
                break;
        }

        return true;
    }

    @Override
    public boolean onDown(MotionEvent me) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent me) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent me) {
        return false;
    }

    @Override
    public boolean onFling(MotionEvent me1, MotionEvent me2, float velocityX, float velocityY) {

        // A downward fling means the second point is below the first and the vertical speed is
        // above 400 px/s.
        if (me2.getY() > me1.getY()) {
            if (velocityY > 400) {

                //we've got a down gesture

                if (mSuggestions.size() > mSelectedIndex) {
                    try {
                        SuggestionsManager.SuggestWord suggestion = mSuggestions.get(mSelectedIndex);
                        if (suggestion.isFromUserDictOrHistory()) {
                            mSoftKeyboard.removeWordFromHistory(suggestion.getWord());

                            // The word is dropped from the local list as well, so the bar updates
                            // without a new list.
                            mSuggestions.remove(mSelectedIndex);
                            invalidate();
                        }
                    } catch (IndexOutOfBoundsException e) {
                        //ignore
                    }
                }
            }
        }

        return false;
    }

    @Override
    public void onLongPress(MotionEvent me) {

    }

    @Override
    public boolean onScroll(MotionEvent me1, MotionEvent me2, float distanceX, float distanceY) {
        // Marks the gesture as a scroll, which blocks the pick on ACTION_UP and the highlight
        // while drawing.
        mScrolled = true;
        int sx = getScrollX();
        sx += distanceX;
        if (sx < 0) {
            sx = 0;
        }
        // A step past the right end is undone, not clamped: with 500 px of content, a 300 px view
        // and scrollX 190, a 20 px step gives 210 + 300 > 500, so scrollX stays at 190.
        if (sx + getWidth() > mTotalWidth) {
            sx -= distanceX;
        }
        // Setting the target to the new position keeps onDraw from animating back.
        mTargetScrollX = sx;
        scrollTo(sx, getScrollY());
        invalidate();
        return true;
    }


    /**
     * Replaces all suggestions and resets the scroll and selection; a null list leaves the bar
     * empty.
     */
    public void drawSuggestions(List<SuggestionsManager.SuggestWord> suggestions) {
        clear();

        if(suggestions != null) {
            mSuggestions.addAll(suggestions);
        }

        invalidate();
    }


    private void clear() {
        mSuggestions.clear();
        mTouchX = OUT_OF_BOUNDS;
        mSelectedIndex = Integer.MAX_VALUE;
        scrollTo(0, 0);
        mTargetScrollX = 0;
    }

    /**
     * Moves 20 px per call toward the target and snaps onto it, e.g. 0 to 50 goes 20, 40, 50, and
     * requests a layout when it arrives.
     */
    private void scrollToTarget() {
        int sx = getScrollX();
        if (mTargetScrollX > sx) {
            sx += SCROLL_PIXELS;
            if (sx >= mTargetScrollX) {
                sx = mTargetScrollX;
                requestLayout();
            }
        } else {
            sx -= SCROLL_PIXELS;
            if (sx <= mTargetScrollX) {
                sx = mTargetScrollX;
                requestLayout();
            }
        }

        scrollTo(sx, getScrollY());
        invalidate();
    }
}
