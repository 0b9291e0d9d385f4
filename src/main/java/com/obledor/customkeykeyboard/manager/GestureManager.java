package com.obledor.customkeykeyboard.manager;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Cap;
import android.graphics.Paint.Join;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.SystemClock;

import com.obledor.customkeykeyboard.R;
import com.obledor.customkeykeyboard.dictionary.RoundedLine;
import com.obledor.customkeykeyboard.keyboard.Keyboard;
import com.obledor.customkeykeyboard.keyboard.Keyboard.Key;
import com.obledor.customkeykeyboard.manager.gesture.GestureConstants;
import com.obledor.customkeykeyboard.manager.gesture.GestureConstants.GestureSpeed;
import com.obledor.customkeykeyboard.manager.gesture.GestureConstants.GestureState;
import com.obledor.customkeykeyboard.manager.gesture.GesturePoint;
import com.obledor.customkeykeyboard.util.Constants;
import com.obledor.customkeykeyboard.util.DisplayUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Handles recording of the current gesture.
 */
public class GestureManager
{

	/**
	 * The tag for logging.
	 */
	private static final String TAG = "GestureManager";

	/** The time of the first touch event. */
	private long mFirstTouchTime = -1L;

	/** Stores the time of the last interpretation of a gesture. */
	private long mLastInterpretationTime = 0;

	/** Flag telling if we are in gesture mode. */
	private volatile boolean mIsGestureMode = false;

	/** List of points for the gesture. */
	private List<GesturePoint> mGesturePoints = new ArrayList<>();

	/** List of (second) points for the gesture. */
	private List<GesturePoint> mGesturePoints2 = new ArrayList<>();

	/**  Helper to not check the gesture point twice. */
	private int mPointsConsumed = 0;

	private int mMinGestureDistance;
	private int mDropKeyTimeThreshold;
	private int mRepeatKeyDurationThreshold;
	private int mRepeatKeyDistanceThreshold;

	/**
	 * The paint used to draw the gesture trail.
	 */
	private Paint mPaint;

	private int mTopKeyPointY;
	private int mBottomKeyPointY;
	private boolean mIsPaidVersion;

	private float mMinGestureVelocity;

	private boolean mDrawGestureTrail;
	private float mGestureTrailHeadRadius;
	private float mGestureTrailTailRadius;
	private float mGestureTrailShrinkRadius;

	private final RoundedLine mRoundedLine = new RoundedLine();

	private int mCursorMovementByOne;

	private boolean mUseNumRowBackKeys;

	/**
	 * The associated keyboard (needed for key sizes and code.
	 */
	private Keyboard mKeyboard;

	/**
	 * Constructor.
	 * @param keyboard the keyboard.
	 * @param availableWidth the available width.
	 * @param layoutType the keyboard layout type.
	 * @param resources the resources.
	 */
	public GestureManager(final Keyboard keyboard, final int availableWidth, final int layoutType, final Resources resources)
	{
		mKeyboard = keyboard;
		mTopKeyPointY = getTopKeyPointY(keyboard);
		mBottomKeyPointY = getBottomKeyPointY(keyboard);
		mIsPaidVersion = resources.getBoolean(R.bool.paid_version);
		mDrawGestureTrail = KeyMaster.getGestureTrail();
		mCursorMovementByOne = getCursorSpeed(resources);
		mUseNumRowBackKeys = KeyMaster.getGestureUseNumberRowBackKeys();
		calcGestureParams(availableWidth, layoutType);


		mPaint = new Paint();

		mPaint.setColor(ThemeManager.get().getGestureTrailColor());
		mPaint.setAntiAlias(true);
		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setStrokeCap(Cap.ROUND);
		mPaint.setStrokeJoin(Join.ROUND);
		mPaint.setDither(true);
	}

	/**
	 * Handles an action down touch event.
	 *
	 * @param x            the x position of this event.
	 * @param y            the x position of this event.
	 */
	public void handleActionDown(int x, int y)
	{
		handleActionDown(x, y, GestureConstants.INVALID_GESTURE_XY_POINT, GestureConstants.INVALID_GESTURE_XY_POINT);
	}

	/**
	 * Handles an action down touch event.
	 *
	 * @param x1            the x position of this event (first point).
	 * @param y1            the x position of this event (first point).
	 * @param x2            the x position of this event (second point).
	 * @param y2            the x position of this event (second point).
	 */
	public void handleActionDown(int x1, int y1, int x2, int y2)
	{
		// Times of later points are stored relative to this value, so it must be set before any
		// point is added. A negative value marks that no touch is in progress.
		mFirstTouchTime = SystemClock.uptimeMillis();
		mLastInterpretationTime = 0;
		mIsGestureMode = false;
		// INVALID_GESTURE_XY_POINT is the marker for "no second finger", so a real coordinate of that value would be
		// taken as a single touch.
		if (x2 != GestureConstants.INVALID_GESTURE_XY_POINT) {
			mGesturePoints.add(new GesturePoint(x1, y1, 0, 0, 0.0f, mKeyboard));
			mGesturePoints2.add(new GesturePoint(x2, y2, 0, 0, 0.0f, mKeyboard));
		} else {
			mGesturePoints.add(new GesturePoint(x1, y1, 0, 0, 0.0f, mKeyboard));
		}
	}

	/**
	 * Handles an action move touch event.
	 *
	 * @param x the x position of this event.
	 * @param y the x position of this event.
	 * @return the gesture state.
	 */
	public GestureState handleActionMove(int x, int y)
	{
		return handleActionMove(x, y, GestureConstants.INVALID_GESTURE_XY_POINT, GestureConstants.INVALID_GESTURE_XY_POINT);
	}

	/**
	 * Handles an action move touch event.
	 *
	 * @param x1 the x position of this event (first point).
	 * @param y1 the x position of this event (first point).
	 * @param x2 the x position of this event (second point).
	 * @param y2 the x position of this event (second point).
	 * @return the gesture state.
	 */
	public GestureState handleActionMove(int x1, int y1, int x2, int y2)
	{
		// Moves that arrive after an up event, or before any down event, are ignored until the
		// next down resets the start time.
		if (mFirstTouchTime < 0) {
			return GestureState.NO_GESTURE;
		}

		if (x2 != GestureConstants.INVALID_GESTURE_XY_POINT) {
			addPoint(mGesturePoints, x1, y1);
			addPoint(mGesturePoints2, x2, y2);
		} else {
			addPoint(mGesturePoints, x1, y1);
		}

		// Once gesture mode is entered it stays on until the up event, so later moves only report
		// CONSUME_EVENT and skip the threshold check.
		if (mIsGestureMode) {
			return GestureState.CONSUME_EVENT;
		}

		if (isGestureMode(x1, y1)) {
			mIsGestureMode = true;
			return GestureState.GESTURE_DETECTED_EVENT;
		}

		return GestureState.NO_GESTURE;
	}

	/**
	 * Handles an action up touch event.
	 *
	 * @param x the x position.
	 * @param y the y position.
	 * @return the gesture state.
	 */
	public GestureState handleActionUp(int x, int y)
	{
		return handleActionUp(x, y, GestureConstants.INVALID_GESTURE_XY_POINT, GestureConstants.INVALID_GESTURE_XY_POINT);
	}

	/**
	 * Handles an action up touch event.
	 *
	 * @param x1 the x position (first point).
	 * @param y1 the y position (first point).
	 * @param x2 the x position (second point).
	 * @param y2 the y position (second point).
	 * @return the gesture state.
	 */
	public GestureState handleActionUp(int x1, int y1, int x2, int y2)
	{
		// The interpretation timer is reset on every up, so the next gesture is again interpreted
		// from its 50 ms mark. The point lists are kept, because releaseGesturePoints clears them.
		mLastInterpretationTime = 0;
		if (mIsGestureMode) {
			mIsGestureMode = false;
			if (x2 != GestureConstants.INVALID_GESTURE_XY_POINT) {
				addPoint(mGesturePoints, x1, y1);
				addPoint(mGesturePoints2, x2, y2);
			} else {
				addPoint(mGesturePoints, x1, y1);
			}
			mFirstTouchTime = -1;
			return GestureState.CONSUME_EVENT;
		} else {
			mFirstTouchTime = -1;
		}

		return GestureState.NO_GESTURE;
	}

	/**
	 * Checks, if the gesture could be interpreted. Only
	 * every 80 ms and not before 50 ms after touch start.
	 *
	 * @return true, if the gesture should be interpreted at the moment.
	 */
	public boolean canInterpretGesture()
	{
		if (mIsGestureMode && ! mGesturePoints.isEmpty()) {
			final GesturePoint gesturePoint = mGesturePoints.get(mGesturePoints.size() - 1);
			// mTime is in milliseconds since the first touch. With points at 60 and 130 ms, the
			// first returns true and the second is refused, since 130 - 60 < 80.
			if (gesturePoint.mTime >= GestureConstants.INITIAL_TIME_DELAY_FOR_INTERPRETATION && gesturePoint.mTime - mLastInterpretationTime >= GestureConstants.MIN_INTERPRETATION_TIME_DELAY) {
				mLastInterpretationTime = gesturePoint.mTime;
				return true;
			}
		}
		return false;
	}

	/**
	 * Checks, if the gesture trail could be drawn. This is the
	 * case for an odd number of more than two points.
	 * We additionally check the list of the second points for being empty,
	 * so the trail is drawn only for a single finger.
	 *
	 * @return true, if the gesture trail could be drawn.
	 */
	public boolean canDrawGestureTrail()
	{
		// The odd-count check limits redraws to every second added point.
		return mDrawGestureTrail && mIsGestureMode && mGesturePoints.size() > 2 && mGesturePoints2.isEmpty() && mGesturePoints.size() % 2 == 1;
	}

	/**
	 * Draws the gesture trail.
	 *
	 * @param canvas the canvas to draw on.
	 */
	public void drawGestureTrail(final Canvas canvas)
	{

		if (mDrawGestureTrail && mIsGestureMode && mGesturePoints.size() >= 2 && mGesturePoints2.isEmpty()) {
			// At most the last 55 segments are drawn. Start is at least 1, because each segment
			// joins point start-1 to point start.
			int start = Math.max(1, mGesturePoints.size() - GestureConstants.MAX_TRAIL_LENGTH);

			int n = mGesturePoints.size() - start;
			// The oldest segment starts thin and each newer one grows by the shrink step, capped
			// at the head radius. Example: head 27, shrink 0.3, n = 55 gives 27 - 16.5 = 10.5, or
			// the tail radius if that is larger.
			float r = Math.max(mGestureTrailHeadRadius - mGestureTrailShrinkRadius * n, mGestureTrailTailRadius);
			// Alpha follows the same pattern: with n = 55 it is 240 - 52*3 = 84, and it rises by 3
			// per segment up to 240. It never drops below 30.
			int alpha = Math.max(GestureConstants.GESTURE_TRAIL_TAIL_ALPHA, GestureConstants.GESTURE_TRAIL_HEAD_ALPHA - (n - 3) * GestureConstants.GESTURE_TRAIL_SHRINK_ALPHA);

			// The trail is drawn into its own bitmap so that clearing overlaps affects only the
			// trail and not the target canvas. A new bitmap is allocated on every call.
			final Bitmap trailBitmap = Bitmap.createBitmap(canvas.getWidth(), canvas.getHeight(), Bitmap.Config.ARGB_8888);
			final Canvas traceCanvas = new Canvas(trailBitmap);
			alpha = Math.min(alpha, 255);
			mPaint.setAntiAlias(false);
			// Radius of the previous segment end, so the segments join smoothly.
			float previousR = r;
			while (start < mGesturePoints.size()) {
				mPaint.setAlpha(alpha);
				GesturePoint gp1 = mGesturePoints.get(start - 1);
				GesturePoint gp2 = mGesturePoints.get(start);
				Path path = mRoundedLine.makePath(gp1.mXPos, gp1.mYPos, previousR, gp2.mXPos, gp2.mYPos, r);
				if (! path.isEmpty()) {
					// Clearing the area first keeps overlapping segments from adding up their
					// alpha, so each segment shows exactly its own alpha.
					mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
					traceCanvas.drawPath(path, mPaint);
					mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
					traceCanvas.drawPath(path, mPaint);
				}
				previousR = r;
				// The radius and alpha are updated after drawing, so each segment's start radius
				// equals the previous segment's end radius.
				r = Math.min(mGestureTrailShrinkRadius + r, mGestureTrailHeadRadius);
				alpha = Math.min(alpha + GestureConstants.GESTURE_TRAIL_SHRINK_ALPHA, GestureConstants.GESTURE_TRAIL_HEAD_ALPHA);
				++ start;
			}
			mPaint.setAlpha(255);
			mPaint.setAntiAlias(true);

			mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
			canvas.drawBitmap(trailBitmap, new Matrix(), mPaint);
		}

	}

	/**
	 * Gets the gesture interpreter.
	 *
	 * @param isEndOfGesture the flag to tell, whether this is the end of the gesture.
	 * @return the gesture interpreter.
	 */
	public GestureInterpreter getGestureInterpreter(boolean isEndOfGesture)
	{
		final GestureInterpreter gestureInterpreter = new GestureInterpreter(
				copyGesturePoints(mGesturePoints),
				copyGesturePoints(mGesturePoints2),
				mIsPaidVersion,
				mUseNumRowBackKeys,
				mMinGestureDistance,
				mDropKeyTimeThreshold,
				mRepeatKeyDurationThreshold,
				mRepeatKeyDistanceThreshold,
				mTopKeyPointY,
				mBottomKeyPointY,
                mCursorMovementByOne,
				mPointsConsumed,
				isEndOfGesture);
		// The next interpreter is told how many points it has already seen, so points are not
		// checked twice. releaseGesturePoints resets this count to zero.
		mPointsConsumed = mGesturePoints.size();

		return gestureInterpreter;
	}

	/**
	 * Cleans the gesture points after handling,
	 * so that the next gesture could be added
	 * easily.
	 */
	public void releaseGesturePoints()
	{
		mGesturePoints.clear();
		mGesturePoints2.clear();
		mPointsConsumed = 0;
	}

	/**
	 * Calculate some gesture parameters.
	 *
	 * @param availableWidth the width of the screen.
	 * @param layoutType the keyboard layout type.
	 */
	private void calcGestureParams(final int availableWidth, final int layoutType)
	{
		final int keyWidth;
		// Some layout types use 11 key columns, the others 10.
		if (layoutType == Constants.KB_LAYOUT_QWERTY_DANISH
				|| layoutType == Constants.KB_LAYOUT_QWERTY_SWEDISH
				|| layoutType == Constants.KB_LAYOUT_QWERTZ_GERMAN
				|| layoutType == Constants.KB_LAYOUT_NUYKEH
				|| layoutType == Constants.KB_LAYOUT_RBEPT
				|| layoutType == Constants.KB_LAYOUT_RWEPT) {
			// Integer division: for example, 1080 px / 11 gives 98 px per key.
			keyWidth = availableWidth / 11;
		} else {
			keyWidth = availableWidth / 10;
		}

		if (DisplayUtil.isPortraitOrientation()) {
			// Example in portrait with keyWidth 108: minimum distance 86 px, minimum velocity 0.43
			// px/ms, head radius 27, tail radius 9, repeat distance 180.
			mMinGestureDistance = keyWidth * 4 / 5;
			mMinGestureVelocity = mMinGestureDistance / 200.0f;
			mGestureTrailHeadRadius = keyWidth / 4.0f;
			mGestureTrailTailRadius = keyWidth / 12.0f;
			mGestureTrailShrinkRadius = 0.3f;
			mRepeatKeyDistanceThreshold = keyWidth * 5 / 3;
		} else {
			mMinGestureDistance = keyWidth * 3 / 4;
			mMinGestureVelocity = mMinGestureDistance / 200.0f;
			mGestureTrailHeadRadius = keyWidth / 5.5f;
			mGestureTrailTailRadius = keyWidth / 14.0f;
			mGestureTrailShrinkRadius = 0.4f;
			mRepeatKeyDistanceThreshold = keyWidth * 6 / 5;
		}

		// valueOf throws IllegalArgumentException if the stored name matches no constant. Any
		// constant without its own case gets the 70/350 ms defaults.
		switch (GestureSpeed.valueOf(KeyMaster.getGestureSpeed())) {
			case GESTURE_SPEED_TYPE_FASTEST:
				mDropKeyTimeThreshold = 50;
				mRepeatKeyDurationThreshold = 300;
				break;
			case GESTURE_SPEED_TYPE_FAST:
				mDropKeyTimeThreshold = 60;
				mRepeatKeyDurationThreshold = 320;
				break;
			case GESTURE_SPEED_TYPE_SLOW:
				mDropKeyTimeThreshold = 80;
				mRepeatKeyDurationThreshold = 390;
				break;
			case GESTURE_SPEED_TYPE_SLOWEST:
				mDropKeyTimeThreshold = 90;
				mRepeatKeyDurationThreshold = 420;
				break;
			default:
				mDropKeyTimeThreshold = 70;
				mRepeatKeyDurationThreshold = 350;
				break;
		}
	}

	/**
	 * Calculate the top pixel position of
	 * the keys.
	 *
	 * @param keyboard the keyboard to scan.
	 * @return the top y position of the key points.
	 */
	private int getTopKeyPointY(final Keyboard keyboard)
	{
		// With no keys the result stays at 99999.
		int topKeyPoint = 99999;
		for (Key key : keyboard.getKeys()) {
			topKeyPoint = Math.min(key.y, topKeyPoint);
		}

		return topKeyPoint;
	}

	/**
	 * Gets the bottom most position to consider for the swipe.
	 *
	 * @return the bottom key pixel.
	 */
	private int getBottomKeyPointY(final Keyboard keyboard)
	{
		int bottomKeyPoint = -1;
		for (Key key : keyboard.getKeys()) {
			bottomKeyPoint = Math.max(key.y, bottomKeyPoint);
		}

		// All keys are assumed to share the height of the first key. get(0) throws if the keyboard
		// has no keys.
		return bottomKeyPoint + keyboard.getKeys().get(0).height;
	}

	/**
	 * Adds a swipe point to the point list.
	 *
	 * @param list the list to add to.
	 * @param x            the x position.
	 * @param y            the y position.
	 */
	private void addPoint(final List<GesturePoint> list, int x, int y)
	{
		// Times are relative to the first touch. If no touch is in progress, mFirstTouchTime is
		// -1, so the stored time is uptime + 1.
		final long time = SystemClock.uptimeMillis() - mFirstTouchTime;

		float distance = 0.0f;
		if (list.size() > 0) {
			GesturePoint gesturePoint = list.get(list.size() - 1);
			// Each point stores its distance from the previous point in the same list. The first
			// point stores 0.
			distance = (float) Math.hypot(x - gesturePoint.mXPos, y - gesturePoint.mYPos);
		}
		list.add(new GesturePoint(x, y, time, 0, distance, mKeyboard));
	}

	/**
	 * Checks, if a swipe is based on distance and velocity
	 * long enough to be added to the swipe list.
	 *
	 * @param x the x position of the swipe point.
	 * @param y the y position of the swipe point.
	 * @return true, if the swipe is valid, false otherwise.
	 */
	private boolean isGestureMode(int x, int y)
	{
		boolean result = false;

		if (mFirstTouchTime >= 0 && ! mGesturePoints.isEmpty()) {
			// Get the distance from start to the current touch point.
			float distance = (float) Math.hypot(x - mGesturePoints.get(0).mXPos, y - mGesturePoints.get(0).mYPos);

			// Calculate the gesture speed between start and current point.
			float speed = distance / (int) (SystemClock.uptimeMillis() - mFirstTouchTime);

			// In the paid version, two fingers tracked in step switch to gesture mode at once,
			// with no distance or speed check.
			if (interpretCursorMovement() || (distance >= mMinGestureDistance && speed >= mMinGestureVelocity)) {
				result = true;
			}
		}

		return result;
	}

	/**
	 * Detect the cursor movement using two fingers. This movement is disabled in the keyboard
	 * starter version.
	 * @return true, if we detected a cursor movement.
	 */
	private boolean interpretCursorMovement()
	{
		return mIsPaidVersion && ! mGesturePoints.isEmpty()
			   && mGesturePoints.size() == mGesturePoints2.size();
	}

	/**
	 * Gets the cursor speed motion for moving a character one position onwards.
	 * @param resources the app resources.
	 * @return the cursor speed.
	 */
	private int getCursorSpeed(final Resources resources)
	{
		final float speed = switch (KeyMaster.getCursorSpeed()) {
			case CURSOR_SPEED_TYPE_FASTEST -> resources.getDimension(R.dimen.cursor_movement_fastest_speed);
			case CURSOR_SPEED_TYPE_FAST -> resources.getDimension(R.dimen.cursor_movement_fast_speed);
			case CURSOR_SPEED_TYPE_SLOW -> resources.getDimension(R.dimen.cursor_movement_slow_speed);
			case CURSOR_SPEED_TYPE_SLOWEST -> resources.getDimension(R.dimen.cursor_movement_slowest_speed);
			default -> resources.getDimension(R.dimen.cursor_movement_default_speed);
		};

		// The pixel dimension is truncated toward zero.
		return (int) speed;
	}

	/**
	 * Copies the gesture points from the original to a
	 * new list to give this list to the interpreter.
	 *
	 * @param original the original list.
	 * @return the new deep copied list.
	 */
	private List<GesturePoint> copyGesturePoints(List<GesturePoint> original)
	{
		final List<GesturePoint> copy = new ArrayList<>();

		for (GesturePoint gesturePoint : original) {
			// A new list and new point objects are passed to the interpreter, so later touch
			// events do not change the points it reads.
			copy.add(new GesturePoint(gesturePoint.mXPos, gesturePoint.mYPos, gesturePoint.mTime, gesturePoint.mDuration, gesturePoint.mDistance, mKeyboard));
		}

		return copy;
	}
}
