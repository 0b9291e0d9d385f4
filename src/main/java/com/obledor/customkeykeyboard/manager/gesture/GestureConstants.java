/*
 * Collects shared values for gesture handling: a coordinate sentinel, timing values, trail alpha
 * values and a maximum trail length. It also defines enums for gesture state, gesture command, and
 * gesture and cursor speed. The two speed enums carry an int value, and each maps that value back
 * to its constant through a static lookup table filled when the enum class loads.
 */
package com.obledor.customkeykeyboard.manager.gesture;

import java.util.HashMap;
import java.util.Map;

public class GestureConstants {

    public static final int INVALID_GESTURE_XY_POINT = -99999;
    public static final long CURSOR_MOVEMENT_X_VECTOR_THRESHOLD = 50;

    public enum GestureState {
        NO_GESTURE,
        CONSUME_EVENT,
        GESTURE_DETECTED_EVENT,
    }

    public enum GestureCommand {
        NO_GESTURE,
        SWIPE_TYPING,
        SWIPE_TYPING_WITH_LAST_PUNCT,
        DELETE_LAST_WORD,
        DELETE,
        SHOW_NUMBER_ROW,
        HIDE_NUMBER_ROW,
        CURSOR_MOVEMENT,
        NO_CURSOR_MOVEMENT,
    }

    public static final long INITIAL_TIME_DELAY_FOR_INTERPRETATION = 50;
    public static final long MIN_INTERPRETATION_TIME_DELAY = 80;

    public static final int GESTURE_TRAIL_HEAD_ALPHA = 240;
    public static final int GESTURE_TRAIL_TAIL_ALPHA = 30;
    public static final int GESTURE_TRAIL_SHRINK_ALPHA = 3;
    public static final int MAX_TRAIL_LENGTH = 55;

    /**
     * valueOf(int) overloads the built-in valueOf(String). For example, valueOf(2) gives
     * GESTURE_SPEED_TYPE_DEFAULT, and a value outside 0–4 gives null.
     */
    public enum GestureSpeed {
        GESTURE_SPEED_TYPE_FASTEST(0),
        GESTURE_SPEED_TYPE_FAST(1),
        GESTURE_SPEED_TYPE_DEFAULT(2),
        GESTURE_SPEED_TYPE_SLOW(3),
        GESTURE_SPEED_TYPE_SLOWEST(4);

        private final int value;
        /**
         * Filled by the static block from values(), so every constant's value is registered once
         * the enum class loads.
         */
        private static Map<Integer, GestureSpeed> valueMap = new HashMap<>();

        static {
            for (GestureSpeed speed : GestureSpeed.values()) {
                valueMap.put(speed.value(), speed);
            }
        }

        GestureSpeed(int value) {
            this.value = value;
        }

        public int value() {
            return value;
        }

        public static GestureSpeed valueOf(int value) {
            return valueMap.get(value);
        }
    }

    /**
     * Same lookup pattern as GestureSpeed: valueOf(4) gives CURSOR_SPEED_TYPE_SLOWEST, and an
     * unmapped value gives null.
     */
    public enum CursorSpeed {
        CURSOR_SPEED_TYPE_FASTEST(0),
        CURSOR_SPEED_TYPE_FAST(1),
        CURSOR_SPEED_TYPE_DEFAULT(2),
        CURSOR_SPEED_TYPE_SLOW(3),
        CURSOR_SPEED_TYPE_SLOWEST(4);

        private final int value;
        private static Map<Integer, CursorSpeed> valueMap = new HashMap<>();

        static {
            for (CursorSpeed speed : CursorSpeed.values()) {
                valueMap.put(speed.value(), speed);
            }
        }

        CursorSpeed(int value) {
            this.value = value;
        }

        public int value() {
            return value;
        }

        public static CursorSpeed valueOf(int value) {
            return valueMap.get(value);
        }
    }
}
