/*
 * Turns the recorded touch samples of one gesture into a GestureCommand. interpretGesturePoints
 * first checks whether two fingers are moving sideways together, which means a cursor move.
 * Otherwise it merges consecutive samples on the same key, keeps only the key points that matter,
 * and classifies the gesture by its first and last keys. mPoints is replaced as these steps run,
 * and mCursorMovement is set as a side result. So getPoints and getCursorMovement give processed
 * values only after interpretGesturePoints has run. The cursor index mLastPointsConsumedByCursor
 * is static, so every instance shares it until a finished gesture resets it.
 */
package com.obledor.customkeykeyboard.manager;

import android.util.Log;

import com.obledor.customkeykeyboard.LanguageManager;
import com.obledor.customkeykeyboard.keyboard.MiKey;
import com.obledor.customkeykeyboard.manager.gesture.GestureConstants.GestureCommand;
import com.obledor.customkeykeyboard.manager.gesture.GesturePoint;
import com.obledor.customkeykeyboard.util.Constants;
import com.obledor.customkeykeyboard.util.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class GestureInterpreter {

    private final static String TAG = GestureInterpreter.class.getSimpleName();
    /**
     * Samples of the first finger. After interpretGesturePoints this holds the combined and
     * filtered key points instead of the raw samples.
     */
    private List<GesturePoint> mPoints;
    /**
     * Samples of the second finger. Two-finger detection reads them index for index against
     * mPoints, so it only runs when both lists have the same size.
     */
    private final List<GesturePoint> mSecondPoints;
    /**
     * Signed cursor step from -3 to 3, set only by interpretCursorMovement. Negative values move
     * left.
     */
    private int mCursorMovement;
	private final boolean mPaidVersion;
    private final boolean mUseNumRowBackKeys;
    // The minimum swipe or lift distance that matters (in pixels)
    private final int mMinGestureDistance;
    // Latest index of mPoints that has been processed to move the cursor
    private static int mLastPointsConsumedByCursor;

    /**
     * Thresholds in the same units as GesturePoint durations and distances. Key points shorter
     * than the drop threshold are discarded, and long stays over the repeat thresholds become two
     * points.
     */
    private final int mDropKeyTimeThreshold;
    private final int mRepeatKeyDurationThreshold;
    private final int mRepeatKeyDistanceThreshold;
    /**
     * Y bounds of the key rows. Samples above the top bound or below the bottom bound get outbound
     * key codes when they are combined.
     */
    private final int mTopKeyPointY;
    private final int mBottomKeyPointY;
    /**
     * Horizontal pixels that equal one cursor step. Multiples 1.6 and 2.3 of it give two and three
     * steps.
     */
    private final int mCursorMovementByOne;
    /**
     * Index of the first sample not yet used. Cursor deltas and two-finger checks start from here.
     */
    private final int mPointsConsumed;
    private final boolean mGestureFinished;

    /**
     * Stores the lists by reference. Interpretation then changes the key codes of the samples in
     * the first list.
     */
    public GestureInterpreter(final List<GesturePoint> mPoints, final List<GesturePoint> secondPoints, final boolean mPaidVersion, final boolean mUseNumRowBackKeys, final int mMinGestureDistance, final int mDropKeyTimeThreshold, final int mRepeatKeyDurationThreshold, final int mRepeatKeyDistanceThreshold, final int mTopKeyPointY, final int mBottomKeyPointY, final int mCursorMovementByOne, final int mPointsConsumed, final boolean mGestureFinished) {
        this.mPoints = mPoints;
        this.mSecondPoints = secondPoints;
        this.mPaidVersion = mPaidVersion;
        this.mUseNumRowBackKeys = mUseNumRowBackKeys;
        this.mMinGestureDistance = mMinGestureDistance;
        this.mDropKeyTimeThreshold = mDropKeyTimeThreshold;
        this.mRepeatKeyDurationThreshold = mRepeatKeyDurationThreshold;
        this.mRepeatKeyDistanceThreshold = mRepeatKeyDistanceThreshold;
        this.mTopKeyPointY = mTopKeyPointY;
        this.mBottomKeyPointY = mBottomKeyPointY;
        this.mCursorMovementByOne = mCursorMovementByOne;
        this.mPointsConsumed = mPointsConsumed;
        this.mGestureFinished = mGestureFinished;
    }

    public boolean isEmpty(){
        return mPoints == null || mPoints.isEmpty();
    }

    public boolean isGestureFinished(){
        return mGestureFinished;
    }

    public List<GesturePoint> getPoints() {
        return mPoints;
    }

    public List<GesturePoint> getSecondPoints() {
        return mSecondPoints;
    }

    public int getCursorMovement() {
        return mCursorMovement;
    }

    /**
     * A cursor result ends the call early, and any gesture with second-finger samples stops here.
     * Only single-finger gestures reach the combine, extract and classify steps, in that order.
     */
    public GestureCommand interpretGesturePoints(final Map<Integer, List<MiKey>> frontToBackKeyMap) {
        final GestureCommand command = interpretCursorMovement();
        if (command != GestureCommand.NO_GESTURE) {
            return command;
        }
        mPoints = combineGesturePoints(mPoints);
        mPoints = extractKeyPoints(mPoints);
        return determineGestureCommand(mPoints, frontToBackKeyMap);
    }

    private GestureCommand interpretCursorMovement() {
        // Two fingers moving horizontally together move the cursor.
        if (mPaidVersion && mPointsConsumed < mPoints.size() && isTwoFingerXMovement()) {
            final GesturePoint firstPoint = mPoints.get(mPointsConsumed);
            final GesturePoint lastPoint  = mPoints.get(mPoints.size() - 1);
            final int curDeltaX = firstPoint.mXPos - lastPoint.mXPos;
            mCursorMovement = getCursorMovement(curDeltaX);
            // When the movement since mPointsConsumed is too small, it is measured again from the
            // index where the cursor last moved. Slow drags then add up over several calls.
            if (mCursorMovement == 0 && mLastPointsConsumedByCursor < mPointsConsumed) {
                mCursorMovement = getCursorMovement(mPoints.get(mLastPointsConsumedByCursor).mXPos - lastPoint.mXPos);
            }
            resetCursorParam();

            if (mCursorMovement == 0) {
                return GestureCommand.NO_CURSOR_MOVEMENT;
            }
            // Later calls measure leftover movement from this index.
            mLastPointsConsumedByCursor = mPoints.size();
            resetCursorParam();
            return GestureCommand.CURSOR_MOVEMENT;
        }
        resetCursorParam();
        // Second-finger samples that do not form a sideways cursor move return NO_CURSOR_MOVEMENT,
        // so they never count as swipe typing.
        return mSecondPoints.isEmpty() ? GestureCommand.NO_GESTURE : GestureCommand.NO_CURSOR_MOVEMENT;
    }

    /**
     * curDeltaX is the first x minus the last x, so a positive value means the fingers went left.
     * With mCursorMovementByOne = 30, a delta of 50 is over 48 but not over 69, giving -2. A delta
     * of -75 is under -69, giving 3. Deltas from -30 to 30 give 0.
     */
    private int getCursorMovement(final int curDeltaX) {
        if (curDeltaX > 0) {
            if (curDeltaX > 2.3 * mCursorMovementByOne) {
                return -3;
            } else if (curDeltaX > 1.6 * mCursorMovementByOne) {
                return -2;
            } else if (curDeltaX > mCursorMovementByOne) {
                return -1;
            }
        } else {
            if (curDeltaX < -2.3 * mCursorMovementByOne) {
                return 3;
            } else if (curDeltaX < -1.6 * mCursorMovementByOne) {
                return 2;
            } else if (curDeltaX < -mCursorMovementByOne) {
                return 1;
            }
        }
        return 0;
    }

    /**
     * The shared cursor index is cleared only once the gesture has ended, so it carries over
     * between calls within a single gesture.
     */
    private void resetCursorParam() {
        if (mGestureFinished) {
            mLastPointsConsumedByCursor = 0;
        }
    }

    private boolean isTwoFingerXMovement() {
        boolean insideDifference = false;
        if (!mPoints.isEmpty() && mPoints.size() == mSecondPoints.size()) {
            // The summed per-step deltas add up to last x minus start x for each finger. For
            // example, moves of +120 and +90 differ by 30, which is within 50, so this counts as
            // moving together.
            int firstFingerDelta = 0, secondFingerDelta = 0, x, x2, previousX = mPoints.get(mPointsConsumed).mXPos, previousX2 = mSecondPoints.get(mPointsConsumed).mXPos;
            for (int i = mPointsConsumed + 1; i < mPoints.size(); i++) {
                x = mPoints.get(i).mXPos;
                x2 = mSecondPoints.get(i).mXPos;
                firstFingerDelta += (x - previousX);
                secondFingerDelta += (x2 - previousX2);
                previousX = x;
                previousX2 = x2;
            }
            final int maxTwoFingerXMovementDifference = 50;
            insideDifference = Math.abs(firstFingerDelta - secondFingerDelta) <= maxTwoFingerXMovementDifference;
        }

        return insideDifference;
    }

    private List<GesturePoint> combineGesturePoints(final List<GesturePoint> points) {
        // Combine consecutive points that have the same keycode
        final List<GesturePoint> combinedPoints = new ArrayList<>();
        GesturePoint previousPoint = null;
        // Reads the first sample, so the list must not be empty.
        long timeOfPreviousKey = points.get(0).mTime;
        long timeOfCurrentKey = timeOfPreviousKey;
        final int keyCodeForInvalidKey = 134217727;
        int currentKeyCode = keyCodeForInvalidKey;
        float totalDistance = 0;
        // Points above the top key row or below the bottom key row get special key codes.
        for (final GesturePoint point : points) {
            // A change of first key code ends a run. The run becomes one new point placed at its
            // first sample's position and time.
            if (currentKeyCode != point.mKeyCode[0]) {
                if (previousPoint != null) {
                    // Setup the previous GesturePoint.
                    previousPoint.mDuration = (timeOfCurrentKey - timeOfPreviousKey);
                    previousPoint.mDistance = totalDistance;

                    combinedPoints.add(previousPoint);
                }
                // Setup the next GesturePoint
                if (point.mYPos < mTopKeyPointY) {
                    // Replaces the key code on the input sample itself, so the new point and the
                    // run tracking both use the outbound code.
                    point.mKeyCode = new int[]{Constants.UPPER_OUTBOUND_KEYCODE};
                } else if (point.mYPos > mBottomKeyPointY) {
                    point.mKeyCode = new int[]{Constants.LOWER_OUTBOUND_KEYCODE};
                }
                previousPoint = new GesturePoint(point.mKeyCode, point.mKeyLabel, point.mXPos, point.mYPos, point.mTime, 0, 0);
                timeOfPreviousKey = point.mTime;
                currentKeyCode = point.mKeyCode[0];
                // Starting at minus its own distance cancels the += below, so the first sample
                // adds nothing. For example, a run with distances 5, 7 and 4 totals 11.
                totalDistance = -point.mDistance;
            }
            timeOfCurrentKey = point.mTime;
            totalDistance += point.mDistance;
        }
        // Adds the last open run, which the loop never closes.
        if (previousPoint != null) {
            previousPoint.mDuration = (timeOfCurrentKey - timeOfPreviousKey);
            previousPoint.mDistance = totalDistance;
            combinedPoints.add(previousPoint);
        }
        return combinedPoints;
    }

    /**
     * Works on the list in place. Index i is adjusted after each insert or removal, and the size
     * is read again on every pass.
     */
    private List<GesturePoint> extractKeyPoints(final List<GesturePoint> points) {
        int currentKeyCode;

        for (int i = 0; i < points.size(); i++) {
            final GesturePoint point = points.get(i);
            currentKeyCode = point.mKeyCode[0];

            // Long stay on an alphanumeric key: split it into two points (repeated key).
            if (point.mDuration > mRepeatKeyDurationThreshold && point.mDistance > mRepeatKeyDistanceThreshold && StringUtil.isAlphaNumeric((char) currentKeyCode, "")) {
                // Halves the stay. A 600 stay gives a point of 300 plus an inserted copy of 300
                // with distance 0. The copy is checked on the next pass and can be dropped as too
                // short.
                final long time = point.mDuration / 2;
                final GesturePoint nextPoint = new GesturePoint(point.mKeyCode, point.mKeyLabel, point.mXPos, point.mYPos, point.mTime + time, time, 0);
                point.mDuration = time;
                points.add(i + 1, nextPoint);
            } else {
                // The first and last points are always kept, so a gesture keeps its start and end
                // keys.
                if (i != 0 && i != points.size() - 1) {
                    // Not first nor last GesturePoint, and short time points or non-alphanumeric GesturePoints are removed.
                    if (point.mDuration < mDropKeyTimeThreshold || !StringUtil.isAlphaNumeric((char) currentKeyCode, "")) {
                        points.remove(i);
                        i--;
                    }
                }
            }
        }
        return points;
    }

    /**
     * startKey and lastKey are read before any expansion or removal, so the special cases use the
     * raw end keys.
     */
    private GestureCommand determineGestureCommand(final List<GesturePoint> points, final Map<Integer, List<MiKey>> frontToBackKeyMap) {
        GestureCommand command = GestureCommand.NO_GESTURE;
        if (points.size() < 2) {
            return command;
        }

        int firstKeyCode;
        final int startKey = points.get(0).mKeyCode[0];
        final int lastKey  = points.get(points.size() - 1).mKeyCode[0];
        if (startKey == Constants.DELETE_KEYCODE) {
            // For the delete key, a move that rises less than twice the minimum distance (or one that
            // drops) deletes the last word. Y grows downward, so a positive difference means
            // upward.
            if (points.get(0).mYPos - points.get(points.size() - 1).mYPos < mMinGestureDistance * 2) {
                command = GestureCommand.DELETE_LAST_WORD;
            }
        } else if (mPaidVersion && startKey == -1) {
            if (points.get(0).mYPos - points.get(points.size() - 1).mYPos >= mMinGestureDistance) {
                command = GestureCommand.DELETE;
            }
        } else if (mPaidVersion && startKey == ' ') {
            if (StringUtil.isAlphabetic((char) lastKey) || lastKey == -103) {
                command = GestureCommand.SHOW_NUMBER_ROW;
            }
        } else if (mPaidVersion && Character.isDigit(startKey) && (lastKey == ' ' || lastKey == -104)) {
            command = GestureCommand.HIDE_NUMBER_ROW;
        } else {
            if (mPaidVersion) {
                expandNumericKeys(points, frontToBackKeyMap);
            } else {
                removeNonAlphabeticKeysFromMiddle(points);
            }

            // Expansion can shrink the list, so the size is checked again.
            if (points.size() >= 2) {
                firstKeyCode = points.get(0).mKeyCode[0];
                int lastKeyCode = points.get(points.size() - 1).mKeyCode[0];

                // A first key that is not alphabetic leaves NO_GESTURE.
                if (StringUtil.isAlphabetic((char) firstKeyCode)) {
                    command = GestureCommand.SWIPE_TYPING;
                    if (lastKeyCode == ',' ||
                            lastKeyCode == '.' ||
                            lastKeyCode == '?' ||
                            lastKeyCode == '!') {
                        command = GestureCommand.SWIPE_TYPING_WITH_LAST_PUNCT;
                    } else if (!StringUtil.isAlphabetic((char) lastKeyCode)) {
                        // Any other non-alphabetic last key is dropped from the points before
                        // swipe typing.
                        points.remove(points.size() - 1);
                    }
                }
            }
        }
        return command;
    }

    /**
     * Only inner points are removed. The first and last points stay whatever their keys are.
     */
    private void removeNonAlphabeticKeysFromMiddle(final List<GesturePoint> points) {
        if (points.size() < 2) {
            return;
        }
        int keyCode;
        for (int i = 1; i < points.size() - 1; i++) {
            keyCode = points.get(i).mKeyCode[0];
            if (!StringUtil.isAlphabetic((char) keyCode, "")) {
                points.remove(i);
                i--;
            }
        }
    }

    /**
     * Each digit point is replaced by the codes of the prime key mapped to that digit. It is
     * removed when there is no mapping or the codes fail isValidKeyCode.
     */
    private void expandNumericKeys(final List<GesturePoint> points, final Map<Integer, List<MiKey>> frontToBackKeyMap) {
        if (!mUseNumRowBackKeys) {
            return;
        }
        int keyCode;
        for (int i = 0; i < points.size(); i++) {
            keyCode = points.get(i).mKeyCode[0];
            if (Character.isDigit(keyCode)) {
                final List<MiKey> keys = frontToBackKeyMap.get(keyCode);
                if (keys != null) {
                    final MiKey primeKey = LanguageManager.getPrimeKey(keys);
                    if (isValidKeyCode(primeKey, i == points.size() - 1)) {
                        points.remove(i);
                        insertKeyCodes(points, i, primeKey.getCodes());
                        // Skips the i-- so the loop moves past the first inserted code, which is
                        // never a digit once it has passed validation.
                        continue;
                    } else {
                        points.remove(i);
                    }
                } else {
                    points.remove(i);
                }
                i--;
            }
        }
    }

    /**
     * Inserting from the last code backward at the same index keeps the order. Codes {a, b} insert
     * b, then a, leaving a, b. The new points have zero position, time, duration and distance.
     */
    private void insertKeyCodes(final List<GesturePoint> points, final int index, final int[] codes) {
        Character c;
        for (int i = codes.length - 1 ; i >= 0; i--) {
            c = (char) codes[i];
            points.add(index, new GesturePoint(new int[] {codes[i]}, c.toString(), 0, 0, 0, 0, 0));
        }
    }

    /**
     * A key is valid when all its codes are alphabetic. On the last point, a '!' or '?' code makes
     * it valid at once. For example, {'x', '?'} passes as the last point, but '?' fails anywhere
     * else.
     */
    private boolean isValidKeyCode(final MiKey key, final boolean shouldEndSentence) {
        final int[] codes = key.getCodes();
        boolean isValid = true;
        for (int keyCode : codes) {
            if (!StringUtil.isAlphabetic((char) keyCode, "")) {
                isValid = false;
            }
            if (shouldEndSentence && (keyCode == '!' || keyCode == '?')) {
                isValid = true;
                break;
            }

        }
        return isValid;
    }

    /**
     * Writes each point to the debug log under the given tag.
     */
    private void printGesturePoints(final String tag, final List<GesturePoint> points) {
        for (final GesturePoint point : points) {
            Log.d(tag, point.toString());
        }
    }
}
