/*
 * Holds static helpers and small value types used by the keyboard: whether to show the candidate
 * view, and UiMessage, which pairs a UiCommand with an optional argument. CursorPos compares an
 * old and a new selection range to classify cursor moves, such as a small step, a jump, or a
 * selection collapsing one place to the right.
 */
package com.obledor.customkeykeyboard;

import android.view.inputmethod.EditorInfo;

import com.obledor.customkeykeyboard.util.DisplayUtil;

public class SoftKeyboardHelper {
    public static final int CURSOR_UPDATER_MSG_TYPE = 1;

    // Constructors
    private SoftKeyboardHelper() {
    }

    // Methods
    public static boolean shouldShowCandidateView(int editorInfoOptions) {
        // Landscape with IME_FLAG_NO_EXTRACT_UI set and IME_FLAG_NO_FULLSCREEN clear is the only
        // case that returns false.
        return DisplayUtil.isPortraitOrientation()
                || (editorInfoOptions & EditorInfo.IME_FLAG_NO_EXTRACT_UI) == 0
                || (editorInfoOptions & EditorInfo.IME_FLAG_NO_FULLSCREEN) != 0;
    }

    public enum UiCommand {
        AUTO_CAPITALIZATION,
        COPY_CUT_ICON_VISIBILITY,
        CLEAR_CANDIDATE_VIEW_AND_FINISH,
        UPDATE_SUGGESTION,
        NEXT_WORD_PREDICTION,
        SHOW_WHATS_NEW,
        PROCESS_GESTURE_EVENT
    }

    /**
     * The argument is null when built with the one-argument constructor.
     */
    public static class UiMessage {
        private final UiCommand command;
        private final Object arg;

        public UiMessage(UiCommand command) {
            this.command = command;
            this.arg = null;
        }

        public UiMessage(UiCommand command, Object arg) {
            this.command = command;
            this.arg = arg;
        }

        public UiCommand getCommand() {
            return command;
        }

        public Object getArg() {
            return arg;
        }
    }

    public static class CursorPos {
        private final int oldSelStart;
        private final int oldSelEnd;
        private final int newSelStart;
        private final int newSelEnd;

        public CursorPos(int oldSelStart, int oldSelEnd, int newSelStart, int newSelEnd) {
            this.oldSelStart = oldSelStart;
            this.oldSelEnd = oldSelEnd;
            this.newSelStart = newSelStart;
            this.newSelEnd = newSelEnd;
        }

        public int getNewSelStart() {
            return newSelStart;
        }

        public int getNewSelEnd() {
            return newSelEnd;
        }

        public int getOldSelStart() {
            return oldSelStart;
        }

        public int getOldSelEnd() {
            return oldSelEnd;
        }

        /**
         * An unequal start and end means a range is selected rather than a bare cursor.
         */
        public boolean isTextSelected() {
            return (newSelStart != newSelEnd);
        }

        /**
         * True only when the range is unchanged and the composer's cursor already matches the new
         * range.
         */
        public boolean noCursorMovement(TextComposer composer) {
            return oldSelStart == newSelStart && oldSelEnd == newSelEnd &&
                    composer.getCursorStart() == newSelStart &&
                    composer.getCursorEnd() == newSelEnd;
        }

        /**
         * Both old and new must be bare cursors, and only the start is compared, so 5/5 to 4/4
         * counts as moving by 1.
         */
        public boolean didCursorMoveBy(int distance) {
            int movement = Math.abs(oldSelStart - newSelStart);
            return oldSelStart == oldSelEnd && newSelStart == newSelEnd && movement == distance;
        }

        /**
         * Cursor-to-cursor moves of up to 2 are steps, not jumps: 10 to 12 is not a jump but 10 to
         * 13 is. Any change of a selection, or a switch between cursor and selection, counts as a
         * jump.
         */
        public boolean didCursorJump() {
            boolean oldNoSelection = oldSelStart == oldSelEnd;
            boolean newNoSelection = newSelStart == newSelEnd;
            if (oldNoSelection && newNoSelection)       // Cursor to cursor
                return Math.abs(oldSelStart - newSelStart) > 2;
            else if (!oldNoSelection && !newNoSelection)    // Selection to selection
                return (oldSelStart != newSelStart || oldSelEnd != newSelEnd);
            else                                        // Cursor to selection, selection to cursor
                return true;
        }

        /**
         * E.g. selection 3..7 becoming cursor 4..4 gives true; becoming 3..3 gives false.
         */
        public boolean isFromSelectionToCursorMovedByOne() {
            boolean wasSelected = oldSelStart != oldSelEnd;
            boolean isNowCursor = newSelStart == newSelEnd;
            int offsetFromOldStart = newSelStart - oldSelStart;
            return wasSelected && isNowCursor && offsetFromOldStart == 1;
        }
    }
}
