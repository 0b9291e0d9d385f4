/*
 * Records the user's edits in a text field as undo and redo steps, and replays them through the
 * input connection. Each tracking round fixes an anchor at the cursor, keeps up to 50 characters
 * before it, and follows the lowest point the cursor reaches. When a breaking character, cursor
 * jump, replacement, suggestion pick or undo request arrives, save or one of the replacement
 * handlers turns the change since the anchor into one record, and startTracking begins a new
 * round. Records sit newest first in two stacks of at most 30, and each record made by tracking
 * empties the redo stack. Number pad fields instead keep one whole-text snapshot that undo
 * restores.
 */
package com.obledor.customkeykeyboard;

import android.text.TextUtils;
import android.view.inputmethod.ExtractedText;
import android.view.inputmethod.ExtractedTextRequest;
import android.view.inputmethod.InputConnection;

import java.util.LinkedList;
import java.util.concurrent.atomic.AtomicBoolean;

public class UndoTracker {

	private static final String TAG = "UndoTracker";
	
	/**
	 * Maximum records per history; pushing beyond it drops the oldest.
	 */
	private static final int STACK_SIZE_LIMIT = 30;
	/**
	 * Characters read before the anchor; a held backspace closes its step before passing this
	 * many, so the removed text can still be recovered.
	 */
	private static final int PRECURSOR_TEXT_BUFFER_SIZE = 50;
	/**
	 * Characters captured after the cursor when forward deletion begins; the run is flushed before
	 * its delete count reaches this size.
	 */
	private static final int POSTCURSOR_TEXT_BUFFER_SIZE = 50;
	
	private final SoftKeyboard mContext;
	
	/**
	 * Sources for the characters removed by backspacing and by forward deleting.
	 */
	private CharSequence mPreAnchorText, mPostAnchorText;
	/**
	 * mAnchorCursor is the absolute position where the round started, backCursor the lowest start
	 * position seen since then, and currCursorStart/End the last known selection.
	 */
	private int currCursorEnd, currCursorStart,
				backCursor, mAnchorCursor;
	/**
	 * mMayNeedToSave marks an unsaved edit since the anchor; mIsForwardDeleteMode marks a run of
	 * forward deletes counted by mForwardDeleteCount.
	 */
	private boolean mMayNeedToSave, mIsForwardDeleteMode;
	private int mForwardDeleteCount;
	/**
	 * Stays off until reset(true); while off, every track call returns at once.
	 */
	private final AtomicBoolean mEnabled = new AtomicBoolean(false);
	
	private final LimitStack mUndoHistory, mRedoHistory;
	
	
	public UndoTracker(SoftKeyboard context) {
		mPreAnchorText = "";
		mPostAnchorText = "";
		mContext = context;
		mUndoHistory = new LimitStack();
		mRedoHistory = new LimitStack();
	}

	/**
	 * Drops all history, then for an enabled field either snapshots a number pad's text or starts
	 * a round, except in password fields.
	 */
	public void reset(boolean activate) {
		mUndoHistory.clear();
		mRedoHistory.clear();
		mEnabled.set(activate);
		
		if(activate) {
			if(mContext.isNumPadClassType()) {
				saveNumPadString();
			} else if(!mContext.isPasswordField()) {
				startTracking();
			}
		}
	}
	
	public void cursorUpdate(SoftKeyboardHelper.CursorPos pos) {
		if(!isTrackableType())
			return;
		
		int prevBackCursor = backCursor;
		// Lowering backCursor to the new start records how far backspacing reached; e.g., anchor
		// 10 and three backspaces give 7.
		backCursor = Math.min(pos.getNewSelStart(), backCursor);
		
		// A real selection restarts the round at its start, with no pending edit and no pre-anchor
		// text.
		if(pos.isTextSelected()) {
			currCursorStart = pos.getNewSelStart();
			currCursorEnd = pos.getNewSelEnd();
			mAnchorCursor = currCursorStart;
			backCursor = currCursorStart;
			mPreAnchorText = "";
			mMayNeedToSave = false;
			
		} else if(pos.didCursorJump()) {
			// Moving one step from a selection to a cursor restarts with positions shifted back by
			// one and one extra pre-anchor character read.
			if(pos.isFromSelectionToCursorMovedByOne()) {
				startTracking(-1);
			} else if(mMayNeedToSave || mIsForwardDeleteMode) {
				InputConnection ic = mContext.getCurrentInputConnection();
				if(ic != null) {
					// save the pending edit at the old position, then move back to the new one
					ic.beginBatchEdit();
					ic.setSelection(pos.getOldSelStart(), pos.getOldSelEnd());    // old
	        		currCursorStart = pos.getOldSelStart();
	        		currCursorEnd = pos.getOldSelEnd();
	        		// backCursor was already lowered to the new position above; the earlier value
	        		// belongs to the old position being saved.
	        		backCursor = prevBackCursor;
	        		
	        		// No refresh here, so save works from the old positions just set rather than
	        		// the new cursor.
	        		save(false, null);
	        		
	        		ic.setSelection(pos.getNewSelStart(), pos.getNewSelEnd());
	        		ic.endBatchEdit();
				}
				
				startTracking();
			} else {
				startTracking();
			}
			
		} else { // didn't move cursor but unselecting or text extract
			// Without a move, a forward-delete run is flushed; an idle round is re-anchored, while
			// a pending edit keeps its anchor.
			if(mIsForwardDeleteMode) {
   				save(false, null);
   			} else if(!mMayNeedToSave) {
   				startTracking();
   			}
		}
	}
	
	/**
	 * A pending forward-delete run is recorded first so it does not merge with the edit that
	 * follows.
	 */
	public void track() {
		if(!isTrackableType())
			return;
		
		if(mIsForwardDeleteMode) {
			save(false, null);
		}
		
		mMayNeedToSave = true;
	}
	
	/**
	 * A step closes only at a breaking character or an inserted suggestion, so a word and its
	 * trailing space undo together.
	 */
	public void trackTyping(char c, String suggestedWordInserted) {
		if(!isTrackableType())
			return;
		
		if (!TextUtils.isEmpty(suggestedWordInserted)
				|| isBreakingCharacter(c)) {
			save(true, suggestedWordInserted);
		}
	}
	
	public void trackBackspacing(InputConnection ic, boolean repeating) {
		if(!isTrackableType())
			return;
		
		// The single character before the cursor; an empty result means the cursor is at the start
		// of the text.
		CharSequence backSpacedText = ic.getTextBeforeCursor(1, 0);
		if(TextUtils.isEmpty(backSpacedText)) {
			save(true, null);
		} else if(repeating) {
			// A held key saves within 6 characters of the buffer size; e.g., anchor 100 and
			// backCursor 56 give 44 + 6 = 50, so the step closes.
			int preAnchorDiff = mAnchorCursor - backCursor;
			if(preAnchorDiff + 6 >= PRECURSOR_TEXT_BUFFER_SIZE) {
				save(true, null);
			}
		} else if(isBreakingCharacter(backSpacedText.charAt(0))) {
			save(true, null);
		}
	}	
	
	public void trackSelectionDelete() {
		if(!isTrackableType())
			return;
		
		save(false, null);
	}	
	
	public void trackSelectionReplace(CharSequence deletedText,
			CharSequence insertText) {
		if(!isTrackableType())
			return;
		
		InputConnection ic = mContext.getCurrentInputConnection();
		if(ic == null) 
			return;

		if(mIsForwardDeleteMode)
			save(false, null);
		
		updateCurrentCursorPosition(ic);
		// A collapsed cursor sits after the inserted text, so its length is subtracted to get the
		// start; e.g., cursor 12 after inserting "abc" gives 9.
		if(currCursorStart == currCursorEnd) {
			currCursorStart -= insertText.length();  // cursor after insertText
		}
		
		TrackerAttributes attr = new TrackerAttributes(TrackerAction.SELECTION_REPLACE,
			insertText, currCursorStart);
		attr.mCursorEndPos = currCursorEnd;
		// With an edit pending since the anchor, the removed text is left empty.
		attr.mRemovedText = mMayNeedToSave ? "" : deletedText;
		
		mUndoHistory.pushAndClear(attr, mRedoHistory);
		startTracking();
	}
	
	public void trackPickSuggestion(CharSequence deletedText,
			CharSequence insertText, int suggestedWordStart) {
		if(!isTrackableType() || mContext.getCurrentInputConnection() == null) 
			return;
		
		if(mIsForwardDeleteMode)
			save(false, null);		
		
		if(mMayNeedToSave) {
			
			// Typed only forward from the anchor, so nothing before it was removed and the pick is
			// a pure insert.
			if(backCursor == mAnchorCursor) {
				// cursor pos after inserted text at the end of line
				TrackerAttributes attr = new TrackerAttributes(TrackerAction.SELECTION_REPLACE,
						insertText, suggestedWordStart);
				attr.mCursorEndPos = suggestedWordStart + insertText.length();
				attr.mRemovedText = "";
				mUndoHistory.pushAndClear(attr, mRedoHistory);
				
			} else if(backCursor < mAnchorCursor) {
				TrackerAttributes attr = new TrackerAttributes(TrackerAction.SELECTION_REPLACE,
						insertText, suggestedWordStart);
				attr.mCursorEndPos = insertText.length() + suggestedWordStart;
				// Buffer index matching suggestedWordStart; e.g., buffer length 50, anchor 80 and
				// word start 76 give 46, so the last four buffered characters become the removed
				// text.
				int preAnchorSelStart = mPreAnchorText.length() - (mAnchorCursor - suggestedWordStart);
				attr.mRemovedText = getPreAnchorText(preAnchorSelStart);
				mUndoHistory.pushAndClear(attr, mRedoHistory);
				
			}
			
		} else {
			// With no pending edit, a nonempty deletedText means the word replaced text from
			// suggestedWordStart; otherwise it was inserted at the anchor.
			int cursorPos = !TextUtils.isEmpty(deletedText) ? suggestedWordStart : mAnchorCursor;
			TrackerAttributes attr = new TrackerAttributes(TrackerAction.SELECTION_REPLACE,
					insertText, cursorPos);
			attr.mCursorEndPos = cursorPos + insertText.length();
			attr.mRemovedText = deletedText;
			mUndoHistory.pushAndClear(attr, mRedoHistory);
		}
		
		startTracking();
	}

	
	/**
	 * Pending typing is saved first; the first delete of a run snapshots the text after the
	 * cursor, and the run is flushed at 48 characters so the removed text stays within that
	 * snapshot.
	 */
	public void trackForwardDelete(InputConnection ic, int charCount) {
		if(!isTrackableType())
			return;
		if(mMayNeedToSave)
			save(true, null);
		
		if(!mIsForwardDeleteMode) {
			mPostAnchorText = 
					ic.getTextAfterCursor(POSTCURSOR_TEXT_BUFFER_SIZE, 0);
			mIsForwardDeleteMode = true;
			mForwardDeleteCount = 0;
		}
		
		mForwardDeleteCount += charCount;
		if(mForwardDeleteCount >= POSTCURSOR_TEXT_BUFFER_SIZE - 2)
			save(false, null);
	}
	
	
	public void trackCursorMovement() {
		if(!isTrackableType())
			return;
		
		save(true, null);
	}
	
	
	
	/**
	 * Turns the change since the anchor into at most one record, checking the cases in order, then
	 * always restarts tracking; a cursor still at the anchor with no backspacing adds nothing.
	 */
	private void save(boolean refreshCursorPosition, String suggestedWordInserted) {
		InputConnection ic = mContext.getCurrentInputConnection();
		if(ic == null)
			return;
		
		if(refreshCursorPosition)
			updateCurrentCursorPosition(ic);
		
		// An inserted suggestion counts as replaced text: backCursor moves to its start so the
		// branch below records it.
		if(!TextUtils.isEmpty(suggestedWordInserted)) {
			backCursor = currCursorStart - suggestedWordInserted.length();
		}
		
		if(mIsForwardDeleteMode) {
			CharSequence removeText = getPostAnchorText(mForwardDeleteCount);
			TrackerAttributes attr = new TrackerAttributes(TrackerAction.FORWARD_DELETE, 
					removeText, mAnchorCursor);
			mUndoHistory.pushAndClear(attr, mRedoHistory);
		} else if(currCursorStart != currCursorEnd) {
			CharSequence deleteText = ic.getSelectedText(0);
			TrackerAttributes attr = new TrackerAttributes(TrackerAction.BACKSPACE,
				deleteText, currCursorStart);
			mUndoHistory.pushAndClear(attr, mRedoHistory);
		} else if(backCursor < mAnchorCursor && backCursor < currCursorStart) {  // NEED TO BE CAREFUL HERE!!!
			CharSequence deleteText = 
					ic.getTextBeforeCursor(currCursorStart - backCursor, 0);
			TrackerAttributes attr = new TrackerAttributes(TrackerAction.BACKSPACE_AND_TYPING,
				deleteText, backCursor);
			
			int preAnchorSelStart = mPreAnchorText.length() - (mAnchorCursor - backCursor);			
			attr.mRemovedText = getPreAnchorText(preAnchorSelStart);
			mUndoHistory.pushAndClear(attr, mRedoHistory);
		} else if(currCursorStart > mAnchorCursor) {
			CharSequence insertText = 
					ic.getTextBeforeCursor(currCursorStart - mAnchorCursor, 0);
			TrackerAttributes attr = new TrackerAttributes(TrackerAction.TYPING,
				insertText, currCursorStart);
			mUndoHistory.pushAndClear(attr, mRedoHistory);
		} else if(currCursorStart < mAnchorCursor) {   // it should be preAnchorText != null
			int preAnchorTextLength = mPreAnchorText.length();
			int preAnchorTextDiff = mAnchorCursor - currCursorStart;
			int preAnchorSelStart = preAnchorTextLength - preAnchorTextDiff;
			CharSequence deleteText = getPreAnchorText(preAnchorSelStart);
			TrackerAttributes attr = new TrackerAttributes(TrackerAction.BACKSPACE,
				deleteText, currCursorStart);					
			mUndoHistory.pushAndClear(attr, mRedoHistory);
		}
		
		startTracking();
	}
	
	/**
	 * Returns the buffer from the index to its end, with the index clamped to 0..length-1, so a
	 * nonempty buffer yields at least its last character.
	 */
	private CharSequence getPreAnchorText(int preAnchorSelStart) {
		if(TextUtils.isEmpty(mPreAnchorText))
			return "";
		
		int startIndex = Math.max(0, Math.min(preAnchorSelStart, mPreAnchorText.length() - 1));
		return mPreAnchorText.subSequence(startIndex, mPreAnchorText.length());
	}
	
	/**
	 * First selLength characters of the post-anchor snapshot, capped at its length; empty for a
	 * count of zero or less.
	 */
	private CharSequence getPostAnchorText(int selLength) {
		if(TextUtils.isEmpty(mPostAnchorText) || selLength <= 0)
			return "";
		
		int lengthOfCharSequence = Math.min(selLength, mPostAnchorText.length());
		return mPostAnchorText.subSequence(0, lengthOfCharSequence);
	}
	
	/**
	 * Stores the text on both sides of the cursor, up to 100 characters, as a NUM_PAD record at
	 * position 0.
	 */
	private void saveNumPadString() {
		resetState();
		
		InputConnection ic = mContext.getCurrentInputConnection();
		if(ic == null) 
			return;
		
		mPreAnchorText =
				ic.getTextBeforeCursor(PRECURSOR_TEXT_BUFFER_SIZE, 0);
		mPostAnchorText = ic.getTextAfterCursor(POSTCURSOR_TEXT_BUFFER_SIZE, 0);
		
		if(mPreAnchorText == null)
			mPreAnchorText = "";
		
		if(mPostAnchorText == null)
			mPostAnchorText = "";
		
		String allNumsText = mPreAnchorText.toString() + mPostAnchorText.toString();
		TrackerAttributes attr = new TrackerAttributes(TrackerAction.NUM_PAD,
				allNumsText, 0);
		mUndoHistory.pushAndClear(attr, mRedoHistory);
	}
	
	public void undo() {
		// Flushes any pending edit first so it becomes the step that is undone.
		if(mMayNeedToSave||mIsForwardDeleteMode)
			save(true, null);
		
		InputConnection ic = mContext.getCurrentInputConnection();
 		
		if((!mUndoHistory.isEmpty()) && ic != null) {
			TrackerAttributes attr = mUndoHistory.pop();
			
			// Each case runs in a batch: it commits any composing text, selects the affected
			// range, replaces it through setComposingText, and commits again.
			switch(attr.mAction) {
			case TYPING:
				// mCursorPos holds the end of the typed text; e.g., "hi" typed from 5 is stored at
				// 7 and undone by clearing 5..7.
				int typeBeginPos = attr.mCursorPos - attr.getText().length();
				ic.beginBatchEdit();
				ic.finishComposingText();
				ic.setSelection(typeBeginPos, attr.mCursorPos);
				ic.setComposingText("", 1);  // delete selected text
				ic.finishComposingText();
				ic.endBatchEdit();
				break;
			case BACKSPACE:
				ic.beginBatchEdit();
				ic.finishComposingText();
				ic.setSelection(attr.mCursorPos, attr.mCursorPos);
				ic.setComposingText(attr.getText(), 1);
				ic.finishComposingText();
				ic.endBatchEdit();
				break;
			case BACKSPACE_AND_TYPING:
				// Selects the typed text and puts back the characters backspaced before it.
				int cursorPos = attr.mCursorPos + attr.getText().length();
				
				ic.beginBatchEdit();
				ic.finishComposingText();
				ic.setSelection(attr.mCursorPos, cursorPos);
				ic.setComposingText(attr.getRemovedText(), 1);
				ic.finishComposingText();
				ic.endBatchEdit();
				break;
			case SELECTION_REPLACE:
				ic.beginBatchEdit();
				ic.finishComposingText();
				ic.setSelection(attr.mCursorPos, attr.mCursorEndPos);
				ic.setComposingText(attr.getRemovedText(), 1);
				ic.finishComposingText();
				ic.endBatchEdit();
				break;
			case FORWARD_DELETE:
				ic.beginBatchEdit();
				ic.finishComposingText();
				ic.setSelection(attr.mCursorPos, attr.mCursorPos);
				ic.setComposingText(attr.getText(), 1);
				ic.finishComposingText();
				ic.endBatchEdit();
				break;
			case NUM_PAD:
				ic.beginBatchEdit();
				ic.finishComposingText();
				// Covers the first 100 characters, the most the snapshot can hold, so the snapshot
				// replaces the field.
				ic.setComposingRegion(0, 99);
				ic.setComposingText(attr.getText(), 1);
				ic.finishComposingText();
				ic.endBatchEdit();
				mUndoHistory.push(attr);  // need to restore with a top attr
				return;  // return immediately
			}
			// Every other undone record becomes available to redo.
			mRedoHistory.push(attr);
			
		}
	}
	
	
	/**
	 * Reapplies the newest undone record and moves it back to the undo stack; plain push leaves
	 * older redo records in place.
	 */
	public void redo() {
		InputConnection ic = mContext.getCurrentInputConnection();
		
		if((!mRedoHistory.isEmpty()) && ic != null) {
			TrackerAttributes attr = mRedoHistory.pop();
			
			switch(attr.mAction) {
			case TYPING:
				int typeBeginPos = attr.mCursorPos - attr.getText().length();
				ic.beginBatchEdit();
				ic.finishComposingText();
				ic.setSelection(typeBeginPos, typeBeginPos);
				ic.setComposingText(attr.getText(), 1);
				ic.finishComposingText();
				ic.endBatchEdit();
				break;
			case BACKSPACE:
				// Deletes again the text that undo reinserted at mCursorPos.
				int cursorPos = attr.mCursorPos + attr.getText().length(); 
				ic.beginBatchEdit();
				ic.finishComposingText();
				ic.setSelection(attr.mCursorPos, cursorPos);
				ic.setComposingText("", 1);
				ic.finishComposingText();
				ic.endBatchEdit();
				break;
			case BACKSPACE_AND_TYPING:
				// Selects the restored removed text and types the inserted text over it again.
				cursorPos = attr.mCursorPos + attr.getRemovedText().length();
				ic.beginBatchEdit();
				ic.finishComposingText();
				ic.setSelection(attr.mCursorPos, cursorPos);
				ic.setComposingText(attr.getText(), 1);
				ic.finishComposingText();
				ic.endBatchEdit();
				break;
			case SELECTION_REPLACE:
				cursorPos = attr.mCursorPos + attr.getRemovedText().length();
				ic.beginBatchEdit();
				ic.finishComposingText();
				ic.setSelection(attr.mCursorPos, cursorPos);
				ic.setComposingText(attr.getText(), 1);
				ic.finishComposingText();
				ic.endBatchEdit();
				break;
			case FORWARD_DELETE:
				int charCount = attr.getText().length();
				ic.beginBatchEdit();
				ic.finishComposingText();
				ic.setSelection(attr.mCursorPos, attr.mCursorPos);
				// Removes the same number of characters after the cursor that undo reinserted.
				ic.deleteSurroundingText(0, charCount);
				ic.finishComposingText();
				ic.endBatchEdit();
				break;
			case NUM_PAD:
				// NEVER go this state!!
				return;
			}
			mUndoHistory.push(attr);
		}
	}
	
	private void startTracking() {
		startTracking(0);
	}
	
	/**
	 * Re-anchors at the current selection in absolute positions, selectionStart plus startOffset,
	 * moved by the compensation, and reads that many extra pre-anchor characters. If no selection
	 * is available, every position stays zero after resetState.
	 */
	private void startTracking(int cursorPosCompensation) {
		resetState();
		
		InputConnection ic = mContext.getCurrentInputConnection();
		if(ic != null) {
			// Only the selection offsets are used, so a tiny single-line extract is requested.
			ExtractedTextRequest extRequest = new ExtractedTextRequest();
			extRequest.hintMaxChars = 4;  // MAX_QUERY_CHARS
			extRequest.hintMaxLines = 1;
			ExtractedText extText = 
					ic.getExtractedText(extRequest, 0);
			
			if(extText != null && extText.selectionStart >= 0 && extText.selectionEnd >= 0) {
				currCursorStart = extText.selectionStart + extText.startOffset + cursorPosCompensation;
				currCursorEnd = extText.selectionEnd + extText.startOffset + cursorPosCompensation;
				mAnchorCursor = currCursorStart;
				backCursor = currCursorStart;
				
				loadPreAnchorText(ic, Math.abs(cursorPosCompensation));
			}
		}
	}
	
	private void resetState() {
		backCursor = 0;
		mAnchorCursor = 0;
		currCursorEnd = 0;
		currCursorStart = 0;
		mPreAnchorText = "";
		mMayNeedToSave = false;
		mIsForwardDeleteMode = false;
		mPostAnchorText = "";
		mForwardDeleteCount = 0;
	}
	
	private void loadPreAnchorText(InputConnection ic, int cursorPosCompensation) {
		mPreAnchorText = 
				ic.getTextBeforeCursor(PRECURSOR_TEXT_BUFFER_SIZE + cursorPosCompensation, 0);
		
		if(mPreAnchorText == null)
			mPreAnchorText = "";
	}
	
	
	/**
	 * Tracking runs only when enabled and the field is not a password, number pad or browser
	 * address type.
	 */
	private boolean isTrackableType() {		
		return mEnabled.get() && 
				!mContext.isPasswordField() &&
				!mContext.isNumPadClassType() &&
				!mContext.isBrowserUriType();
	}
	
	/**
	 * Refreshes the selection without moving the anchor; positions stay unchanged when extraction
	 * fails.
	 */
	private void updateCurrentCursorPosition(InputConnection ic) {
		ExtractedTextRequest extRequest = new ExtractedTextRequest();
		extRequest.hintMaxChars = 4;  // MAX_QUERY_CHARS
		extRequest.hintMaxLines = 1;
		ExtractedText extText = 
				ic.getExtractedText(extRequest, 0);
		
		if(extText != null && extText.selectionStart >= 0 && extText.selectionEnd >= 0) {
			currCursorStart = extText.selectionStart + extText.startOffset;
			currCursorEnd = extText.selectionEnd + extText.startOffset;			
		}
	}
	
	/**
	 * Characters that close a typing step: space, newline, '@', and the ideographic comma, full
	 * stop and fullwidth question mark.
	 */
	private boolean isBreakingCharacter(char c) {
		return c == ' ' ||
				c == '\n' ||
				c == '@' ||
				c == '、' ||
				c == '。' ||
				c == '？';
	}
	
	private enum TrackerAction {
		TYPING, BACKSPACE, BACKSPACE_AND_TYPING, SELECTION_REPLACE,
		FORWARD_DELETE, NUM_PAD
	};
	
	/**
	 * One history step; mCursorPos is the end for TYPING and the start otherwise, and
	 * mCursorEndPos is set only for selection replacements.
	 */
	private static class TrackerAttributes {
		private final CharSequence mText;
		private final TrackerAction mAction;
		private final int mCursorPos;
		private int mCursorEndPos;
		private CharSequence mRemovedText;
		
		public TrackerAttributes(TrackerAction action, CharSequence text, int cursorPos) {
			mAction = action;
			mText = text;
			mCursorPos = cursorPos;
		}
		
		/**
		 * Null texts read as empty strings so callers can take their lengths.
		 */
		public String getText() {
			return mText != null ? mText.toString() : "";
		}
		
		public String getRemovedText() {
			return mRemovedText != null ? mRemovedText.toString() : "";
		}
		
		public String getAction() {
			return mAction.name();
		}
	}
	
	/**
	 * Newest record first.
	 */
	private static class LimitStack {		
		private final LinkedList<TrackerAttributes> mHistory;
		public LimitStack() {
			mHistory = new LinkedList<TrackerAttributes>();
		}
		
		public void push(TrackerAttributes data) {
			mHistory.addFirst(data);
			if(mHistory.size() > STACK_SIZE_LIMIT)
				mHistory.removeLast();
		}
		
		/**
		 * A new edit invalidates the other stack, so redo is emptied whenever tracking adds to
		 * undo.
		 */
		public void pushAndClear(TrackerAttributes data,
				LimitStack otherHistory) {
			push(data);
			otherHistory.clear();
		}
		
		/**
		 * Returns null on an empty stack; callers check isEmpty first.
		 */
		public TrackerAttributes pop() {
			return mHistory.isEmpty() ? null : mHistory.remove();
		}
		
		public boolean isEmpty() {
			return mHistory.isEmpty();
		}
		
		public void clear() {
			mHistory.clear();
		}
	}
}
