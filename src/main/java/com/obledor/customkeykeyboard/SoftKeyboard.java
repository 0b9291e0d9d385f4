/*
 * Runs an on-screen input method: key presses from the keyboard views arrive in onKey() and become
 * composing or committed text on the current InputConnection. Along the way they update a shared
 * TextComposer, UndoTracker and the current dictionary. Every selection change is posted as a
 * CursorPos to a handler on the UI looper, which drops stale updates, re-reads the text around the
 * cursor and replies with a queue of UiMessage commands; handleMessage() runs that queue in order
 * to refresh suggestions, capitalization and the copy/cut icons. Field attributes read in
 * onStartInput() narrow features such as auto-correction before onStartInputView() rebuilds views
 * for pending preference flags and picks the main, secondary or emoji view. Up to two languages
 * each own a main keyboard view and a DictionaryInterface, and a language switch swaps both
 * together.
 */
package com.obledor.customkeykeyboard;

import android.content.Context;
import android.content.res.Configuration;
import android.inputmethodservice.InputMethodService;
import android.inputmethodservice.Keyboard;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.SystemClock;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.ImageButton;
import android.widget.Toast;

import com.google.android.voiceime.VoiceRecognitionTrigger;
import com.obledor.customkeykeyboard.SoftKeyboardHelper.CursorPos;
import com.obledor.customkeykeyboard.SoftKeyboardHelper.UiCommand;
import com.obledor.customkeykeyboard.SoftKeyboardHelper.UiMessage;
import com.obledor.customkeykeyboard.dictionaryinterface.DictionaryInterface;
import com.obledor.customkeykeyboard.keyboard.KeyboardView;
import com.obledor.customkeykeyboard.keyboard.LatinKeyboard;
import com.obledor.customkeykeyboard.keyboard.LatinKeyboardView;
import com.obledor.customkeykeyboard.keyboard.LatinKeyboardView.CapsState;
import com.obledor.customkeykeyboard.keyboard.MiKey;
import com.obledor.customkeykeyboard.manager.ClipboardDataManager;
import com.obledor.customkeykeyboard.manager.ContextHolder;
import com.obledor.customkeykeyboard.manager.GestureInterpreter;
import com.obledor.customkeykeyboard.manager.KeyMaster;
import com.obledor.customkeykeyboard.manager.SoundManager;
import com.obledor.customkeykeyboard.manager.SuggestionsManager;
import com.obledor.customkeykeyboard.manager.SuggestionsManager.StickySuggestionType;
import com.obledor.customkeykeyboard.manager.ThemeManager;
import com.obledor.customkeykeyboard.manager.gesture.GestureConstants.GestureCommand;
import com.obledor.customkeykeyboard.manager.gesture.GesturePoint;
import com.obledor.customkeykeyboard.util.CursorUtil;
import com.obledor.customkeykeyboard.util.DictionaryUtil;
import com.obledor.customkeykeyboard.util.InputTypeUtil;
import com.obledor.customkeykeyboard.util.StringUtil;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

/**
 * Acts as the key listener for the keyboard views and as the callback of mUiHandler, so key
 * handling and queued UiMessage commands both run on the main looper and share the fields below
 * without locking.
 */
public class SoftKeyboard extends InputMethodService implements KeyboardView.OnKeyboardActionListener, Handler.Callback {
	private static final String TAG = "SoftKeyboard";

	// Custom key codes sent by the keyboard views
	private static final int KEY_MIC = -101;
	/**
	 * These negative codes keep the custom keys apart from character codes; onKey() dispatches on
	 * them, and any code it does not list reaches handleCharacter().
	 */
	private static final int KEY_EMOJI_KEYBOARD = -102;
	private static final int KEY_LANGUAGE_SWITCH = -105;
	private static final int KEY_MAIN_KEYBOARD = -106;
	private static final int KEY_CURSOR_MOVEMENT_LEFT = -107;
	private static final int KEY_CURSOR_MOVEMENT_RIGHT = -108;
	private static final int KEY_FWD_DELETE = -109;
	private static final int KEY_EMOJI_CHARACTER = -110;

	/**
	 * The main view of the selected language, always either mMainKeyboardView1 or
	 * mMainKeyboardView2; caps state and auto-capitalization act on this view.
	 */
	private LatinKeyboardView mMainKeyboardView;
	private EmojiKeyboardView mEmojiKeyboardView;
	private SecondaryKeyboardView mSecondaryKeyboardView;

	private VoiceRecognitionTrigger mVoiceRecognitionTrigger;
	private ClipboardDataManager mClipboardManager;
	/**
	 * Mirrors the word being composed and the cursor or selection in the editor; the key paths,
	 * the cursor updater and gestures all read and reset it.
	 */
	private TextComposer mTextComposer = new TextComposer();
	private UndoTracker mUndoTracker;

	private SuggestionBar mSuggestionBar;
	private CursorUpdaterThread mCursorUpdaterThread;
	private SuggestionsManager mSuggestionsManager;
	/**
	 * Whichever of the main, secondary or emoji view is currently the input view; it is compared
	 * by identity to decide which keyboard is showing.
	 */
	private View mCurrKeyboardView;
	private LatinKeyboardView mMainKeyboardView1, mMainKeyboardView2;
	private LatinKeyboard mMainKeyboard1,mMainKeyboard2;
	private ArrayList<ArrayList<MiKey>> mMainKeyboardBackKeys1, mMainKeyboardBackKeys2;
	/**
	 * mCurrDictionary points at mDictionary1 or mDictionary2 and is swapped together with
	 * mMainKeyboardView; mDictionary2 is null with a single language.
	 */
	private DictionaryInterface mDictionary1, mDictionary2, mCurrDictionary;
	private MenuIconWindow mMenuIconWindow;

	/**
	 * Raised in handleNextWordPrediction() and pickSuggestionManually(), and consumed by the
	 * cursor updater.
	 */
	private int mPendingNextWordPredictions;
	/**
	 * Uptime at the end of the previous onKey(); handleAutoPeriod() uses it to detect a double
	 * space.
	 */
	private long mLastOnKeyTime = 0;
	/**
	 * Counts deletes handled by onKey() since the last onPress() or onRelease(), so it only grows
	 * across repeated deletes from one held key.
	 */
	private int mBackspaceCount = 0;
	/**
	 * At this count handleBackspace() starts deleting two chars at a time and the cursor updater
	 * resets the composer once; above it the updater skips its work.
	 */
	private final int FAST_BACKSPACE_THRESHOLD = 3;
	/**
	 * Window after the previous key within which a space counts as the second of a double space.
	 */
	private final int MAX_DOUBLE_SPACEBAR_TIME = 350;    // 350ms
	private WhatsNewWindow mWhatsNewPopup;
	/**
	 * Feature switches loaded from preferences in onStartInput() and then narrowed by
	 * processEditorAttributes() for the current field.
	 */
	private boolean mAutoSpace, mAutoPeriod, mAutoCorrection, mNextWordPrediction, mExpandShortcut, mUseContactsDict, mAutoCapitalization, mIsPasswordField;
	private boolean mShowPopupPreviewKey, mIsPaidVersion;
	private boolean mDualLanguages;
	private boolean mShowWhatsNew;
	private boolean mEnableUndo;
	private int mImeOptions;
	private int mImeAction;

	private ViewGroup mCandidateView, mCandidateViewIconsContainer, mCandidateViewEditorContainer, mCandidateViewExtensionContainer;
	private ImageButton mExtensionIcon, mUndoIcon, mRedoIcon;

	/**
	 * Delivers queues of UiMessage commands to this class's handleMessage() on the looper of the
	 * thread that creates the service.
	 */
	private final Handler mUiHandler = new Handler(this);

	/**
	 * Set for each field in onStartInput(); the browser and email flags also change which layout
	 * onCreateInputView() builds.
	 */
	private boolean mIsNumPadClassType = false, mIsBrowserUri = false, mIsEmailInput = false;
	private boolean mTempKeyboardLayoutChange = false;	// Used to revert the kb layout state changes after leaving the field.

	/**
	 * True for an editor with no input type and no action; characters are then committed one at a
	 * time with nothing composed, and backspace never enters fast mode.
	 */
	private boolean mIsLimitedKeyEventMode = false;

	private int mMainKeyboardSelection = 1;	/* 1 = first language, 2 = second language */

	/**
	 * Set when a suggestion is committed so that the cursor update caused by that commit is
	 * ignored; the next cursor update, processed or skipped, clears it.
	 */
	private boolean mSuggestionPicked = false;
	/**
	 * Sticky suggestions waiting to be shown; the next CLEAR_CANDIDATE_VIEW_AND_FINISH or
	 * COPY_CUT_ICON_VISIBILITY command shows them and sets this back to NONE.
	 */
	private StickySuggestionType mStickySuggestionType = StickySuggestionType.NONE;
	/**
	 * Most recently used emojis first, capped at MAX_EMOJI_HISTORY_SIZE entries and saved through
	 * KeyMaster after every change.
	 */
	private ArrayList<String> mEmojiHistory = new ArrayList<String>();
	private final int MAX_EMOJI_HISTORY_SIZE = 18;

	private AdLoader mAdViewMenuIconWindow = null;

	public SoftKeyboard() {
		super();
	}

	/**
	 * Owns the handler that receives CursorPos messages; CURSOR_MESSAGE_ID is the only what value
	 * posted to it.
	 */
	private class CursorUpdaterThread extends HandlerThread {
		private Handler myHandler;
		private Handler uiHandler;

		public CursorUpdaterThread(String name, Handler uiHandler) {
			super(name);
			this.uiHandler = uiHandler;
		}

		/**
		 * Posts to the handler created in onLooperPrepared(), so the thread must have started and
		 * prepared its looper before this is called.
		 */
		public void sendMessage(Message msg) {
			myHandler.sendMessage(msg);
		}

		@Override
		protected void onLooperPrepared() {
			// The updates are handled on the UI thread's looper, where keys and picks also change
			// the composer and the prediction count, so the two never run at the same time.
			myHandler = new Handler(uiHandler.getLooper()) {
				@Override
				public void handleMessage(Message msg) {
					// Each message carries the old and new selection from onUpdateSelection() or
					// onStartInputView().
					CursorPos cursorPos = (CursorPos)msg.obj;
					boolean isTextSelected = cursorPos.isTextSelected();
					// Another cursor message still queued makes this one stale.
					boolean hasMoreMessages = hasMessages(CURSOR_MESSAGE_ID);
					boolean noCursorMovement = cursorPos.noCursorMovement(mTextComposer);

					InputConnection ic = getCurrentInputConnection();
					Message msgToUi = new Message();
					// Commands are collected and sent as one message so the UI handler applies
					// them in exactly this order.
					Queue<UiMessage> commandQueue = new LinkedList<UiMessage>();

					// Only the latest cursor update is tracked for undo.
					if (!hasMoreMessages && !noCursorMovement) {
						mUndoTracker.cursorUpdate(cursorPos);
					}

					// Skip stale updates, fast backspacing, password and numpad fields.
					if (hasMoreMessages || noCursorMovement || mBackspaceCount > FAST_BACKSPACE_THRESHOLD ||
							mIsPasswordField || mIsNumPadClassType) {
						mSuggestionPicked = false;
						if (mBackspaceCount > FAST_BACKSPACE_THRESHOLD)	// to stop backspace burst
							mTextComposer.setEmpty(cursorPos.getNewSelEnd());
						return;
					} else if (mSuggestionPicked || ic == null) {
						mSuggestionPicked = false;
						return;
					}

					// Exactly at the threshold the composed word, the dictionary context and the
					// candidates are dropped once; higher counts were already skipped above.
					if (mBackspaceCount == FAST_BACKSPACE_THRESHOLD) {
						mTextComposer.setEmpty(cursorPos.getNewSelEnd());
						mCurrDictionary.reset();
						commandQueue.add(new UiMessage(UiCommand.CLEAR_CANDIDATE_VIEW_AND_FINISH));
					}
					else {
						// A selection loads its text into the composer, sets caps from the
						// selected text and shows the copy/cut icons.
						if (isTextSelected) {
							CursorUtil.getSelectedText(ic, mTextComposer, cursorPos.getNewSelStart(), cursorPos.getNewSelEnd());
							CapsState capState = mTextComposer.getTextCapState();
							mCurrDictionary.reset();
							commandQueue.add(new UiMessage(UiCommand.AUTO_CAPITALIZATION, capState));
							commandQueue.add(new UiMessage(UiCommand.COPY_CUT_ICON_VISIBILITY, View.VISIBLE));
						} else {
							boolean cursorMoved = cursorPos.didCursorMoveBy(1);
							// When the cursor sits inside a word, that word becomes the composing
							// region again and its suggestions are refreshed; otherwise composing
							// ends and one pending prediction may be shown.
							boolean isCursorWithinComposing = CursorUtil.getComposingText(ic, mCurrDictionary,
									mTextComposer, cursorPos.getNewSelEnd(), cursorMoved);
							if (isCursorWithinComposing) {
								CursorUtil.setComposingRegion(ic, mTextComposer);
								commandQueue.add(new UiMessage(UiCommand.UPDATE_SUGGESTION));
							} else {
								commandQueue.add(new UiMessage(UiCommand.CLEAR_CANDIDATE_VIEW_AND_FINISH));
								// mPendingNextWordPredictions counts the predictions still waiting to
								// be shown. It is raised when words are committed and lowered by
								// one for each cursor update that shows a prediction.
								if (mPendingNextWordPredictions > 0) {
									commandQueue.add(new UiMessage(UiCommand.NEXT_WORD_PREDICTION));
									mPendingNextWordPredictions--;
								}
							}
							// Caps and icon visibility are refreshed after every processed update
							// without a selection, whether or not a word was found.
							CapsState capState = CursorUtil.getCapsStateAtCursor(ic, mCurrDictionary.mLocaleStr);
							commandQueue.add(new UiMessage(UiCommand.AUTO_CAPITALIZATION, capState));
							commandQueue.add(new UiMessage(UiCommand.COPY_CUT_ICON_VISIBILITY, View.GONE));
						}
					}
					// The queue goes to uiHandler, whose callback is this class's handleMessage().
					msgToUi.obj = commandQueue;
					msgToUi.setTarget(uiHandler);
					msgToUi.sendToTarget();
				}
			};
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Log.d(TAG, "onCreate()");

		ContextHolder.setInputMethodService(this);

		mIsPaidVersion = getResources().getBoolean(R.bool.paid_version);

		mClipboardManager = new ClipboardDataManager(this);

		mUndoTracker = new UndoTracker(this);

		// A second language exists only when its locale string is non-empty; the second dictionary
		// and keyboard are built only then.
		mDualLanguages = !KeyMaster.getLocaleString(2).isEmpty();

		mDictionary1 = new DictionaryInterface(this, 1, KeyMaster.getReadContacts());

		if (mDualLanguages) {
			mDictionary2 = new DictionaryInterface(this, 2, KeyMaster.getReadContacts());
			// The stored current language picks the starting dictionary and view: language 2 only
			// when it equals the second locale, and language 1 for any other value.
			String currLocale = KeyMaster.getCurrentLanguage();
			if (KeyMaster.getLocaleString(2).equals(currLocale)) {
				mCurrDictionary = mDictionary2;
				mMainKeyboardSelection = 2;
			}
			else {
				mCurrDictionary = mDictionary1;
				mMainKeyboardSelection = 1;
			}
		} else {
			mDictionary2 = null;
			mCurrDictionary = mDictionary1;
			mMainKeyboardSelection = 1;
			// With one language the stored current language is cleared.
			KeyMaster.setCurrentLanguage("");
		}

		mMenuIconWindow = new MenuIconWindow(this, mIsPaidVersion);

		mVoiceRecognitionTrigger = new VoiceRecognitionTrigger(this);

		mEmojiHistory = KeyMaster.loadEmojiHistory();

		// Check if this is a new version
		int currVersion = KeyMaster.getPrefInt("VersionCode");
		// Only a stored version code that is positive and lower than the whats_new_version_code
		// resource sets mShowWhatsNew; the other two cases store the fixed code instead.
		if (currVersion <= 0) {
			KeyMaster.setPrefInt("VersionCode", 320);
		} else if (currVersion < Integer.parseInt(getResources().getString(R.string.whats_new_version_code))) {
			mShowWhatsNew = true;
		} else {
			KeyMaster.setPrefInt("VersionCode", 320);
		}

		// The updater is built on mUiHandler, and its own handler exists only after the started
		// thread has prepared its looper.
		mCursorUpdaterThread = new CursorUpdaterThread("CursorUpdater",mUiHandler);
		mCursorUpdaterThread.start();
	}

	@Override
	public void onInitializeInterface() {
		Log.d(TAG, "onInitializeInterface()");
		// The input view is built before the candidates view; handleKeyMasterUpdates() rebuilds
		// either one when preference flags call for it.
		setInputView(onCreateInputView());
		setCandidatesView(onCreateCandidatesView());
	}

	@Override
	public View onCreateInputView() {
		Log.d(TAG, "onCreateInputView()");
		// Re-read here because this method is also called directly after preference changes.
		mDualLanguages = !KeyMaster.getLocaleString(2).isEmpty();

		// The field attributes from the latest processEditorAttributes() call shape the keyboards,
		// which is why onStartInputView() flags a layout rebuild for URI, email and some password
		// fields.
		mMainKeyboard1 = new LatinKeyboard(this, 1, mIsBrowserUri, mIsEmailInput, mIsPasswordField);
		mMainKeyboardBackKeys1 = LanguageManager.getBackKeysFromLocale(this, 1);
		if (mDualLanguages) {
			mMainKeyboard2 = new LatinKeyboard(this, 2, mIsBrowserUri, mIsEmailInput, mIsPasswordField);
			mMainKeyboardBackKeys2 = LanguageManager.getBackKeysFromLocale(this, 2);
		} else {
			mMainKeyboard2 = null;
			mMainKeyboardBackKeys2 = null;
		}

		mMainKeyboardView1 = (LatinKeyboardView) getLayoutInflater().inflate(R.layout.main_keyboard_layout,
				null);
		// Both views start with caps off; the language badge is set only when two languages are in
		// use.
		mMainKeyboardView1.init(this, mVoiceRecognitionTrigger)
				.setTheKeyboard(mMainKeyboard1, KeyMaster.getKeyboardLayout(KeyMaster.getLocaleString(1)))
				.setBackKeys(mMainKeyboardBackKeys1).setCapsState(CapsState.CAPS_OFF);

		mMainKeyboardView2 = null;
		if (mDualLanguages) {
			mMainKeyboardView2 = (LatinKeyboardView) getLayoutInflater().inflate(R.layout.main_keyboard_layout,
					null);
			mMainKeyboardView2.init(this, mVoiceRecognitionTrigger).
					setTheKeyboard(mMainKeyboard2, KeyMaster.getKeyboardLayout(KeyMaster.getLocaleString(2))).
					setBackKeys(mMainKeyboardBackKeys2).setCapsState(CapsState.CAPS_OFF).
					setLanguage(LanguageManager.getLanguageIconName(2));
			mMainKeyboardView1.setLanguage(LanguageManager.getLanguageIconName(1));
		}

		// Keeps the language chosen before the rebuild; without a second language, view 1 is used
		// regardless of the selection.
		if (mMainKeyboardSelection == 1 || !mDualLanguages)
			mMainKeyboardView = mMainKeyboardView1;
		else
			mMainKeyboardView = mMainKeyboardView2;

		mSecondaryKeyboardView = (SecondaryKeyboardView)getLayoutInflater().inflate(
				R.layout.sec_keyboard_layout, null);
		mSecondaryKeyboardView.init(this,mMainKeyboardView);

		mEmojiKeyboardView = (EmojiKeyboardView)getLayoutInflater().inflate(
				R.layout.emoji_keyboard_layout, null);
		mEmojiKeyboardView.init(this,mMainKeyboardView);

		// A rebuild always starts on the main view, whatever keyboard was showing before.
		mCurrKeyboardView = mMainKeyboardView;

		return mMainKeyboardView;
	}

	@Override
	public View onCreateCandidatesView() {
		Log.d(TAG, "onCreateCandidatesView()");
		mCandidateView = (ViewGroup) ((LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE))
				.inflate(R.layout.candidate_view_layout, null);
		// Theme colors are applied only while the view is built, so a theme change needs this
		// method to run again.
		ThemeManager.get().setCandidateViewColor(mCandidateView);

		mSuggestionBar = (SuggestionBar)mCandidateView.findViewById(R.id.suggestion_bar);
		// Each newly built suggestion bar gets a new SuggestionsManager.
		mSuggestionsManager = new SuggestionsManager(mSuggestionBar);

		mCandidateViewIconsContainer = (ViewGroup)mCandidateView.findViewById(R.id.candidate_view_icons_container);
		mCandidateViewEditorContainer = (ViewGroup)mCandidateView.findViewById(R.id.editor_container);
		mCandidateViewExtensionContainer = (ViewGroup)mCandidateView.findViewById(R.id.extension_container);
		mExtensionIcon = (ImageButton)mCandidateView.findViewById(R.id.extension_icon);
		mUndoIcon = (ImageButton)mCandidateView.findViewById(R.id.undo_icon);
		mRedoIcon = (ImageButton)mCandidateView.findViewById(R.id.redo_icon);

		// When the bar preference is off, the whole candidate view stays gone; onStartInputView()
		// still separately decides whether the candidates frame is shown.
		if (KeyMaster.getShowSuggestionBar()) {
    		mCandidateView.setVisibility(View.VISIBLE);
		} else {
    		mCandidateView.setVisibility(View.GONE);
		}
		return mCandidateView;
	}

	@Override
	public void onStartInput(EditorInfo ei, boolean restarting) {
		super.onStartInput(ei, restarting);

		Log.d(TAG, "onStartInput()");

		// Number, date/time and phone fields use the numeric secondary keyboard and get no
		// suggestions or composing.
		int fieldClass = ei.inputType & InputType.TYPE_MASK_CLASS;
		if (fieldClass == InputType.TYPE_CLASS_NUMBER || fieldClass == InputType.TYPE_CLASS_DATETIME ||
				fieldClass == InputType.TYPE_CLASS_PHONE) {
			mIsNumPadClassType = true;
		}
		else
			mIsNumPadClassType = false;

		// Any word composed in the previous field is closed before settings are reloaded.
		finishComposingText();

		// Preferences are read for every new field and processEditorAttributes() then overrides
		// them, so these calls must stay in this order.
		mAutoSpace = KeyMaster.getAutoSpace();
		mAutoPeriod = KeyMaster.getAutoPeriod();
		mAutoCapitalization = KeyMaster.getAutoCapitalization();
		mAutoCorrection = KeyMaster.getAutoCorrection();
		mNextWordPrediction = KeyMaster.getNextWordPrediction();
		mExpandShortcut = KeyMaster.getWordExpansion();
	    mUseContactsDict = KeyMaster.getReadContacts();
	    mShowPopupPreviewKey = KeyMaster.getShowPopupKey();
	    mEnableUndo = KeyMaster.getUndoEnable();

		processEditorAttributes(ei);
	}

	@Override
	public void onStartInputView(EditorInfo info, boolean restarting) {
	    super.onStartInputView(info, restarting);
	    final InputConnection ic = getCurrentInputConnection();
	    int cursTextLength = 0;
	    boolean cursTextSelected = false;

	    Log.d(TAG, "onStartInputView()");
		// A layout forced for the previous field is undone by flagging a rebuild; the checks below
		// flag it again when this field needs a special layout too.
		if (mTempKeyboardLayoutChange) {
			KeyMaster.setPrefUpdateFlag("KbLayoutChange", true);
			mTempKeyboardLayoutChange = false;
		}
		if (mIsBrowserUri) {
			KeyMaster.setPrefUpdateFlag("KbLayoutChange", true);
			mTempKeyboardLayoutChange = true;
		}
		if (mIsEmailInput) {
			KeyMaster.setPrefUpdateFlag("KbLayoutChange", true);
			mTempKeyboardLayoutChange = true;
		}
		if (mIsPasswordField && !KeyMaster.getShowNumberRow()) {
			KeyMaster.setPrefUpdateFlag("KbLayoutChange", true);
			mTempKeyboardLayoutChange = true;
		}
		// Runs after the flags are set, so any rebuild uses this field's attributes and
		// preferences.
		handleKeyMasterUpdates();

		if (mVoiceRecognitionTrigger != null)
			mVoiceRecognitionTrigger.onStartInputView();

		// Clears the composer and candidates for the new field.
		finishComposingText();

	    setCandidatesViewShown(SoftKeyboardHelper.shouldShowCandidateView(info.imeOptions));
	    // The framework sets the area around the candidates frame only when the fullscreen mode
	    // changes, before this call, so outside fullscreen it follows the candidates here.
	    View candidatesFrame = (View) mCandidateView.getParent();
	    if (!isFullscreenMode())
	        ((View) candidatesFrame.getParent()).setVisibility(candidatesFrame.getVisibility());

	    // Undo history starts fresh for each field, reset with the current undo preference.
	    mUndoTracker.reset(mEnableUndo);

	    // Capitalize the first letter if the cursor is at the start of a sentence.
	    if (mAutoCapitalization && !mIsPasswordField) {
	    	// Caps is only raised from off, so a shift or caps lock the user already chose is
	    	// kept.
	    	if (mMainKeyboardView.mCapsState == CapsState.CAPS_OFF && ic != null) {
				if (CursorUtil.getCapsStateAtCursor(ic, mCurrDictionary.mLocaleStr) == CapsState.CAPS_ON)
					mMainKeyboardView.setCapsState(CapsState.CAPS_ON);
	    	}
	    }

	    mUndoIcon.setVisibility(mEnableUndo && !mIsPasswordField && !mIsBrowserUri ?
			View.VISIBLE : View.GONE);
	    mRedoIcon.setVisibility(mEnableUndo && !mIsPasswordField && !mIsBrowserUri ?
			View.VISIBLE : View.GONE);

		// Report an existing selection to the cursor updater
		if (ic != null) {
			// A selection already present is reported to the updater as a move from 0 to its
			// length, so the updater loads it and shows the copy/cut icons.
			CharSequence selText = ic.getSelectedText(0);
			if (!TextUtils.isEmpty(selText)) {
				cursTextSelected = true;
				cursTextLength = selText.length();

				Message msg = new Message();
				msg.what = CURSOR_MESSAGE_ID;
				msg.obj = new CursorPos(0, 0, 0, cursTextLength);
				mCursorUpdaterThread.sendMessage(msg);
			}
		}

		// Numeric fields lock the secondary keyboard in numeric mode; other fields return to the
		// main view and update the enter key of both language keyboards for the field's action.
		int fieldClass = info.inputType & InputType.TYPE_MASK_CLASS;
		if (fieldClass == InputType.TYPE_CLASS_NUMBER || fieldClass == InputType.TYPE_CLASS_DATETIME ||
				fieldClass == InputType.TYPE_CLASS_PHONE) {
			switchToSecondaryKeyboard(true);
		} else {
			switchToMainKeyboard(false);
			mMainKeyboard1.switchEnterKeyIcon(info.imeOptions, mMainKeyboardView1);
			if (mDualLanguages)
				mMainKeyboard2.switchEnterKeyIcon(info.imeOptions, mMainKeyboardView2);
		}
		// Stored for hasImeEnterAction(), which decides whether enter runs the editor action or
		// inserts a newline.
		mImeOptions = info.imeOptions;
		mImeAction = InputTypeUtil.getImeAction(info.imeOptions);

		// With a selection, defer the sticky suggestions until the cursor update is processed
		if (mIsEmailInput) {
			// Shown now, they would be wiped by the candidate clear that the pending selection
			// update triggers; handleMessage() shows them after that clear.
			if (cursTextSelected)
				mStickySuggestionType = StickySuggestionType.ACCOUNT_EMAILS;
			else
				mSuggestionsManager.showStickySuggestions(StickySuggestionType.ACCOUNT_EMAILS);
		}
	}


	@Override
	public void onWindowShown() {
		Log.d(TAG, "onWindowShown()");
		// Only posts a delayed command; the popup itself is created in handleMessage().
		showWhatsNew();
	}

	private void handleKeyMasterUpdates() {
		// Locale, prediction and contacts changes rebuild both dictionaries and the input view,
		// which covers every layout flag, so those flags are cleared too instead of causing a
		// second rebuild below.
		if (KeyMaster.getPrefUpdateFlag("CurrentLocaleChange") ||
				KeyMaster.getPrefUpdateFlag("NextWordPredictChange") ||
				KeyMaster.getPrefUpdateFlag("ContactsPermChange")) {
	    	KeyMaster.setPrefUpdateFlag("CurrentLocaleChange", false);
	    	KeyMaster.setPrefUpdateFlag("NextWordPredictChange", false);
	    	KeyMaster.setPrefUpdateFlag("ContactsPermChange", false);
	    	// These would be included when whole keyboard is re-created
	    	KeyMaster.setPrefUpdateFlag("KbLayoutChange", false);
	    	KeyMaster.setPrefUpdateFlag("KeyboardChange", false);
	    	KeyMaster.setPrefUpdateFlag("LongPressDelayChange", false);
			KeyMaster.setPrefUpdateFlag("EnableAudioChange", false);

	    	// The rebuild always returns to the first language, and the current dictionary is set
	    	// before onCreateInputView() picks view 1.
	    	mMainKeyboardSelection = 1;
	    	mDualLanguages = !KeyMaster.getLocaleString(2).isEmpty();
			mDictionary1 = new DictionaryInterface(this, 1, mUseContactsDict);
			if (mDualLanguages)
				mDictionary2 = new DictionaryInterface(this, 2, mUseContactsDict);
			else
				mDictionary2 = null;
			mCurrDictionary = mDictionary1;
			setInputView(onCreateInputView());
    		mMenuIconWindow.release();	// To recreate window
		}

		// Theme change requires KB create and candidate view create.
	    if (KeyMaster.getPrefUpdateFlag("ThemeChange")) {
	    	KeyMaster.setPrefUpdateFlag("ThemeChange", false);
	    	// These would be included when whole keyboard is re-created
	    	KeyMaster.setPrefUpdateFlag("KbLayoutChange", false);
	    	KeyMaster.setPrefUpdateFlag("KeyboardChange", false);
	    	KeyMaster.setPrefUpdateFlag("LongPressDelayChange", false);
			KeyMaster.setPrefUpdateFlag("EnableAudioChange", false);

	    	setInputView(onCreateInputView());
	    	setCandidatesView(onCreateCandidatesView());
	    	mMenuIconWindow.release();
	    }

		// Layout and long-press changes rebuild only the input view and keep the dictionaries.
		if (KeyMaster.getPrefUpdateFlag("KbLayoutChange") ||
				KeyMaster.getPrefUpdateFlag("LongPressDelayChange")) {
			KeyMaster.setPrefUpdateFlag("KbLayoutChange", false);
			KeyMaster.setPrefUpdateFlag("KeyboardChange", false);
			KeyMaster.setPrefUpdateFlag("LongPressDelayChange", false);
			KeyMaster.setPrefUpdateFlag("EnableAudioChange", false);

			setInputView(onCreateInputView());
			mMenuIconWindow.release();
		}

		// A keyboard change without a layout change only rebinds the existing views to their
		// keyboards and reloads the back keys.
		if (KeyMaster.getPrefUpdateFlag("KeyboardChange")) {
			KeyMaster.setPrefUpdateFlag("KeyboardChange", false);

			mMainKeyboardBackKeys1 = LanguageManager.getBackKeysFromLocale(this, 1);
			mMainKeyboardView1.setTheKeyboard(mMainKeyboard1,
					KeyMaster.getKeyboardLayout(KeyMaster.getLocaleString(1)))
					.setBackKeys(mMainKeyboardBackKeys1);
			if (mDualLanguages) {
				mMainKeyboardBackKeys2 = LanguageManager.getBackKeysFromLocale(this, 2);
				mMainKeyboardView2.setTheKeyboard(mMainKeyboard2,
						KeyMaster.getKeyboardLayout(KeyMaster.getLocaleString(2)))
						.setBackKeys(mMainKeyboardBackKeys2);
			}
		}

		// An audio change only needs the menu window recreated.
		if (KeyMaster.getPrefUpdateFlag("EnableAudioChange")) {
			KeyMaster.setPrefUpdateFlag("EnableAudioChange", false);
			mMenuIconWindow.release();
		}
	}

	@Override
	public void onFinishInputView(boolean finishingInput) {
	    super.onFinishInputView(finishingInput);

	    // A pending pick is dropped so that the next field's first cursor update is not ignored.
	    mSuggestionPicked = false;

	    if (mWhatsNewPopup != null)
	    	mWhatsNewPopup.closePopupWindow();
	    mCurrDictionary.reset();

		mCandidateViewEditorContainer.setVisibility(View.GONE);
	    // Caps is reset and the main view restored, so the next field starts on the main keyboard
	    // with caps off until onStartInputView() raises caps again.
	    mMainKeyboardView.setCapsState(CapsState.CAPS_OFF);

	    if (mCurrKeyboardView != mMainKeyboardView) {
	    	mCurrKeyboardView = mMainKeyboardView;
	    	setInputView(mCurrKeyboardView);
	    }
	}

	@Override
	public void onFinishInput() {
		super.onFinishInput();
	    if (mMainKeyboardView != null) {
	    	mMainKeyboardView.closing();
	    }
	}

	@Override
	public void onDestroy() {
		if (mAdViewMenuIconWindow != null)
			mAdViewMenuIconWindow.destroy();

		// Stops the updater's looper before the service is destroyed.
		mCursorUpdaterThread.quit();
		super.onDestroy();
	}

	@Override
	public void onComputeInsets(Insets outInsets) {
	    super.onComputeInsets(outInsets);

	    if (!isFullscreenMode()) {
	        // IME does not cover any content
	        outInsets.contentTopInsets = outInsets.visibleTopInsets;
	    }
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Released before the framework handles the new configuration, so the menu window is
		// created again for it.
		mMenuIconWindow.release();	// To recreate window
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onAppPrivateCommand(String action, Bundle data) {
		if (isInputViewShown()) {
			if ("com.obledor.customkeykeyboard.restartKeyboard".equals(action)) {
				// The current field's EditorInfo forces a refresh of preferences and views, and
				// keeps the field's attributes.
				onStartInputView(getCurrentInputEditorInfo(), true);
			}
		}
	}

	@Override
	public void onUpdateSelection(int oldSelStart, int oldSelEnd, int newSelStart, int newSelEnd, int candidatesStart, int candidatesEnd) {
	    super.onUpdateSelection(oldSelStart, oldSelEnd, newSelStart, newSelEnd, candidatesStart, candidatesEnd);

		// Forward every selection change to the cursor updater. It skips stale updates, so editor
		// text is read only for the latest one.
		Message msg = new Message();
		msg.what = CURSOR_MESSAGE_ID;
		msg.obj = new CursorPos(oldSelStart, oldSelEnd, newSelStart, newSelEnd);
		mCursorUpdaterThread.sendMessage(msg);
	}

    @Override
    public boolean handleMessage(Message msg) {
    	// Every message for this callback carries a LinkedList of UiMessage; commands run first
    	// in, first out, so the order in which the sender queued them is kept.
    	@SuppressWarnings("unchecked")
		Queue<UiMessage> commandQueue = (LinkedList<UiMessage>)msg.obj;

    	while (!commandQueue.isEmpty()) {
    		UiMessage uiMsg = commandQueue.poll();
    		switch (uiMsg.getCommand()) {
	    		// Caps results from the updater and from onRelease() only take effect when
	    		// auto-capitalization is enabled.
	    		case AUTO_CAPITALIZATION:
	    			handleAutoCapitalization((CapsState)uiMsg.getArg());
	    			break;
	    		case COPY_CUT_ICON_VISIBILITY:
	    			// VISIBLE means text is selected: composing ends and candidates and the
	    			// extension are cleared before the editor icons appear; GONE only hides them.
	    			int visibility = (Integer)uiMsg.getArg();
	    			// Finish composing when the icons are shown for a selection
	    			if (visibility == View.VISIBLE) {
	    				mTextComposer.clearLastComposing();
	    				clearCandidates(true);
	    				InputConnection ic = getCurrentInputConnection();
	    				if (ic != null)
	    					ic.finishComposingText();
	    			}
	    			mCandidateViewEditorContainer.setVisibility(visibility);
	    			if (mStickySuggestionType != StickySuggestionType.NONE) {
	    				mSuggestionsManager.showStickySuggestions(mStickySuggestionType);
	    				mStickySuggestionType = StickySuggestionType.NONE;
	    			}
	    			break;
	    		case CLEAR_CANDIDATE_VIEW_AND_FINISH:
	    			// Ends composing in the editor and clears suggestions, but leaves the
	    			// extension panel as it is.
	    			InputConnection ic = getCurrentInputConnection();
	    			if (ic != null)
	    				ic.finishComposingText();
	    			clearCandidates(false);
	    			if (mStickySuggestionType != StickySuggestionType.NONE) {
	    				mSuggestionsManager.showStickySuggestions(mStickySuggestionType);
	    				mStickySuggestionType = StickySuggestionType.NONE;
	    			}
	    			break;
	    		case UPDATE_SUGGESTION:
	    			getCandidates();
	    			break;
	    		case NEXT_WORD_PREDICTION:
	    			// Predictions are never shown over the emoji keyboard, whose bar holds the
	    			// emoji history.
	    			if (mSuggestionBar != null && mCurrKeyboardView != mEmojiKeyboardView)
	    				mSuggestionsManager.getNextPredictiveWord(mCurrDictionary);
	    			break;
	    		case SHOW_WHATS_NEW:
		    	    // Checked again on delivery because the window may have closed during the 200
		    	    // ms delay; clearing the flag and storing the code make the popup appear only
		    	    // once.
		    	    if (isInputViewShown() && mShowWhatsNew) {
		    	    	mShowWhatsNew = false;
		    			KeyMaster.setPrefInt("VersionCode", 320);
		    			mWhatsNewPopup = new WhatsNewWindow(mMainKeyboardView.getKeyboardHeight());
		    			mWhatsNewPopup.showPopupWindow(mCandidateView, isInputViewShown());
		    	    }
		    	    break;
	    		case PROCESS_GESTURE_EVENT:
	    			// Gestures are processed here so they run on the main looper, in order with
	    			// the other commands.
	    			processGestureEvent((GestureInterpreter)uiMsg.getArg());
	    			break;
				default:
	    	}
    	}

    	return true;
    }

    @Override
	public void onKey(int primaryCode, int[] keyCodes) {
		// Deletes and characters record undo state before they change the text.
		switch (primaryCode) {
	    	case Keyboard.KEYCODE_DELETE:
	    		mUndoTracker.track();
				handleBackspace();
	    		break;
	    	case Keyboard.KEYCODE_SHIFT:
	    		handleShift();
				break;
	    	case Keyboard.KEYCODE_CANCEL:
	    		handleClose();
	    		break;
	    	case Keyboard.KEYCODE_MODE_CHANGE:
				switchToSecondaryKeyboard(false);
				break;
	    	case KEY_EMOJI_KEYBOARD:
				switchToEmojiKeyboard();
				break;
	    	case KEY_EMOJI_CHARACTER:
	    		handleEmojiCharacter(keyCodes);
	    		break;
	    	case KEY_MIC:
	    		runVoiceToText();
	    		break;
	    	case KEY_FWD_DELETE:
				forwardDelete();
				break;
	    	case KEY_MAIN_KEYBOARD:
				switchToMainKeyboard(true);
				break;
	    	case KEY_LANGUAGE_SWITCH:
				switchLanguageKeyboard();
				break;
	    	case KEY_CURSOR_MOVEMENT_LEFT:
	    		handleCursorMovement(-1);
	    		break;
	    	case KEY_CURSOR_MOVEMENT_RIGHT:
	    		handleCursorMovement(1);
	    		break;
	    	default:
	    		mUndoTracker.track();
				handleCharacter(primaryCode, keyCodes);
				break;
    	}
		// Set after handling, so handleAutoPeriod() compares against the time of the key before
		// this one.
		mLastOnKeyTime = SystemClock.uptimeMillis();
	}

    // Word separators from a hardware keyboard are routed through onKey()
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// getUnicodeChar() yields 0 for keys with no character; only word separators are taken
		// over, and every other key goes to the default handling.
		int primaryCode = event.getUnicodeChar();
		if (mCurrDictionary.isWordSeparator(primaryCode)) {
			// Routing through onKey() applies auto-correction, auto-period and prediction just as
			// for on-screen separators, and the event is consumed.
			onKey(primaryCode, new int[] {primaryCode});
		    return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onText(CharSequence text) {
		Log.d("onText()", "text = " + text + " -----------------------------------");
	}

	@Override
	public void onPress(int primaryCode) {
		// Codes up to 32 include space, control codes and the negative custom codes; these and
		// separators never show a preview.
		if ((primaryCode <= 32) || (mCurrDictionary.isWordSeparator(primaryCode)))
			mMainKeyboardView.setPreviewEnabled(false);
		else
			mMainKeyboardView.setPreviewEnabled(mShowPopupPreviewKey);
		// Each new press ends a backspace burst.
		mBackspaceCount = 0;

		if (primaryCode != 0)
			playSound(primaryCode);
	}

	@Override
	public void onRelease(int primaryCode) {
		// The updater skipped auto-capitalization during the burst, so caps are computed once when
		// the key is released.
		if (mBackspaceCount >= FAST_BACKSPACE_THRESHOLD) {
			CapsState capState = CursorUtil.getCapsStateAtCursor(getCurrentInputConnection(), mCurrDictionary.mLocaleStr);
			Queue<UiMessage> commandQueue = new LinkedList<UiMessage>();
			commandQueue.add(new UiMessage(UiCommand.AUTO_CAPITALIZATION, capState));
        	Message msgToUi = new Message();
        	msgToUi.obj = commandQueue;
			msgToUi.setTarget(mUiHandler);
			msgToUi.sendToTarget();
		}
		mBackspaceCount = 0;
	}


	@Override
	public void swipeRight() {	}

	@Override
	public void swipeLeft() { }

	@Override
	public void swipeDown() { }

	@Override
	public void swipeUp() { }

	private void processEditorAttributes(EditorInfo ei) {
		// A password field switches off every text feature before the variation switch below; the
		// flag is also used when the keyboards are built.
		mIsPasswordField = InputTypeUtil.isPasswordInputType(ei.inputType);
		if (mIsPasswordField) {
			mAutoSpace = false;
			mAutoPeriod = false;
			mAutoCapitalization = false;
			mAutoCorrection = false;
			mNextWordPrediction = false;
			mExpandShortcut = false;
		}
		// These per-field flags are reset so values from the previous field never carry over.
		mIsBrowserUri = false;
		mIsEmailInput = false;
		mIsLimitedKeyEventMode = false;
	    // Only text-class fields are examined further; other classes keep the preference values.
	    if ((ei.inputType & InputType.TYPE_MASK_CLASS) == InputType.TYPE_CLASS_TEXT) {
			final int variation = ei.inputType & InputType.TYPE_MASK_VARIATION;
			final int flags = ei.inputType & InputType.TYPE_MASK_FLAGS;
			final int action = ei.imeOptions & EditorInfo.IME_MASK_ACTION;
	    	switch (variation) {
				case InputType.TYPE_TEXT_VARIATION_URI:
					mIsBrowserUri = true;
					mExpandShortcut = false;
					// disable all others below
					mAutoSpace = false;
					mAutoPeriod = false;
					mAutoCapitalization = false;
					mAutoCorrection = false;
					mNextWordPrediction = false;
					break;
				case InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS:
				case InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS:
					mIsEmailInput = true;
					mExpandShortcut = false;
					// disable all others below
					mAutoSpace = false;
					mAutoPeriod = false;
					mAutoCapitalization = false;
					mAutoCorrection = false;
					mNextWordPrediction = false;
					break;
				case InputType.TYPE_TEXT_VARIATION_EMAIL_SUBJECT:
					mAutoPeriod = false;
					break;
				case InputType.TYPE_TEXT_VARIATION_PERSON_NAME:
				case InputType.TYPE_TEXT_VARIATION_PHONETIC:
					mAutoSpace = false;
					mAutoPeriod = false;
					mAutoCapitalization = true;
					mAutoCorrection = false;
					mNextWordPrediction = false;
					break;
				case InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS:
					mAutoSpace = false;
					mAutoPeriod = false;
					mAutoCorrection = false;
					break;
				case InputType.TYPE_TEXT_VARIATION_PASSWORD:
				case InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD:
				case InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD:
					mAutoSpace = false;
					mAutoPeriod = false;
					mAutoCapitalization = false;
					mAutoCorrection = false;
					mNextWordPrediction = false;
					mExpandShortcut = false;
					break;
				case InputType.TYPE_TEXT_VARIATION_WEB_EDIT_TEXT:
					// A web text field with no action and no auto-complete or auto-correct flag
					// gets no capitalization, correction or prediction.
					if (action == EditorInfo.IME_ACTION_NONE && (flags & InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE) == 0
							&& (flags & InputType.TYPE_TEXT_FLAG_AUTO_CORRECT) == 0) {
						mAutoCapitalization = false;
						mAutoCorrection = false;
						mNextWordPrediction = false;
					}
					break;
				case InputType.TYPE_TEXT_VARIATION_FILTER:
					mAutoPeriod = false;
					mAutoCapitalization = false;
					mAutoCorrection = false;
					mNextWordPrediction = false;
					break;
	    		default:
	    	}
	    	// Either flag turns auto-correction off for any text variation.
	    	if (((flags & InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS) != 0)
					|| ((flags & InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE) != 0)) {
	    		mAutoCorrection = false;
	    	}
	    	// A search field of one specific package gets no auto-correction unless it sets the
	    	// auto-correct flag.
	    	if (ei.packageName.equalsIgnoreCase("com.yelp.android") &&
					(ei.imeOptions & EditorInfo.IME_MASK_ACTION) == EditorInfo.IME_ACTION_SEARCH &&
					(flags & InputType.TYPE_TEXT_FLAG_AUTO_CORRECT) == 0) {
	    		mAutoCorrection = false;
	    	}
	    }

	    // An editor without any input type or action only accepts key events
		if ((ei.inputType & InputType.TYPE_MASK_CLASS) == InputType.TYPE_NULL &&
				(ei.inputType & InputType.TYPE_MASK_VARIATION) == InputType.TYPE_NULL &&
				(ei.inputType & InputType.TYPE_MASK_FLAGS) == InputType.TYPE_NULL &&
				(ei.imeOptions & EditorInfo.IME_MASK_ACTION) == EditorInfo.IME_NULL) {
			mIsLimitedKeyEventMode = true;
		}
	}

	public boolean isPasswordField() {
		return mIsPasswordField;
	}

	public boolean isNumPadClassType() {
		return mIsNumPadClassType;
	}

	public boolean isBrowserUriType() {
		return mIsBrowserUri;
	}

	/**
	 * Show the main keyboard.
	 * @param clearCandidates whether to clear the candidate view when switching
	 */
	public void switchToMainKeyboard(boolean clearCandidates) {
		// Suggestions are cleared on every call, even when the main view is already showing.
		mSuggestionsManager.clearSuggestions();
		if (mCurrKeyboardView != mMainKeyboardView) {
    		mCurrKeyboardView = mMainKeyboardView;
    		setInputView(mCurrKeyboardView);
    		if (clearCandidates)	// Clear only if asked
    			clearCandidates(true);
		}
	}

	// --- language switcher
	// --- start
	private void switchToMainKeyboard1() {
		// Composing is finished first so the word is not continued with the other language's
		// dictionary; the caps state carries over to the new view.
		if (mCurrKeyboardView != mMainKeyboardView1) {
			finishComposingText();
			mMainKeyboardSelection = 1;
			CapsState caps = mMainKeyboardView.mCapsState;
			mMainKeyboardView = mMainKeyboardView1;
			mMainKeyboardView.setCapsState(caps);
			mCurrKeyboardView = mMainKeyboardView;
			setInputView(mCurrKeyboardView);
			mCurrDictionary = mDictionary1;
			KeyMaster.setCurrentLanguage(KeyMaster.getLocaleString(1));
			playSound();
		}
	}

	/**
	 * Mirror of switchToMainKeyboard1() for the second language.
	 */
	private void switchToMainKeyboard2() {
		if (mCurrKeyboardView != mMainKeyboardView2) {
			finishComposingText();
			mMainKeyboardSelection = 2;
			CapsState caps = mMainKeyboardView.mCapsState;
			mMainKeyboardView = mMainKeyboardView2;
			mMainKeyboardView.setCapsState(caps);
			mCurrKeyboardView = mMainKeyboardView;
			setInputView(mCurrKeyboardView);
			mCurrDictionary = mDictionary2;
			KeyMaster.setCurrentLanguage(KeyMaster.getLocaleString(2));
			playSound();
		}
	}

	private void switchLanguageKeyboard() {
		// Switches only while a main view is showing; from the secondary or emoji view the key
		// does nothing.
		if (mDualLanguages) {
			if (mCurrKeyboardView == mMainKeyboardView1) {
				switchToMainKeyboard2();
			} else if (mCurrKeyboardView == mMainKeyboardView2) {
				switchToMainKeyboard1();
			}
		}
	}

	// --- end

	private void switchToSecondaryKeyboard(boolean lockdownNumericMode) {
		// The secondary view takes the main view's height so the input area keeps its size.
		mSecondaryKeyboardView.setKeyboardHeight(mMainKeyboardView.getKeyboardHeight());
		mCurrKeyboardView = mSecondaryKeyboardView;
		if (lockdownNumericMode)
			((SecondaryKeyboardView)mCurrKeyboardView).setNumericKeyboard();
		setInputView(mCurrKeyboardView);
	}

	public void switchToEmojiKeyboard() {
		finishComposingText();
		mEmojiKeyboardView.setKeyboardHeight(mMainKeyboardView.getKeyboardHeight());
		mEmojiKeyboardView.setKeyboardWidth(mMainKeyboardView.getKeyboardWidth());
		mCurrKeyboardView = mEmojiKeyboardView;
		setInputView(mCurrKeyboardView);

		setCandidateViewIconsVisibility(false);	// This must come after setInputView
		// The emoji history is shown as sticky suggestions in place of word suggestions.
		mSuggestionsManager.showStickySuggestions(mEmojiHistory);
	}

	public void onSecKbBtnClick(View view) {
		// The button's tag holds the key code as a string.
		int keyCode = StringUtil.stringToNumber((String)view.getTag());
		mMainKeyboardView.sendKey(keyCode);
	}

	/**
	 * Commit an emoji and move it to the front of the emoji history.
	 */
	public void handleEmojiCharacter(int[] emojiCodeArray) {
		String emojiString = StringUtil.convertUnicodeIntToString(emojiCodeArray);

		mUndoTracker.track();

		// Example: history [A, B, C] and picking B gives [B, A, C]; a new emoji D goes first and,
		// past 18 entries, the last one is dropped.
		int idx = -1;
		for (int i = 0; i < mEmojiHistory.size(); i++) {
			if (mEmojiHistory.get(i).equals(emojiString)) {
				idx = i;
				break;
			}
		}
		if (idx < 0) {	/* new entry */
			mEmojiHistory.add(0, emojiString);
			if (mEmojiHistory.size() > MAX_EMOJI_HISTORY_SIZE)
				mEmojiHistory.remove(mEmojiHistory.size() - 1);
		} else {	/* existing entry - move it to the front */
			mEmojiHistory.remove(idx);
			mEmojiHistory.add(0, emojiString);
		}
		KeyMaster.saveEmojiHistory(mEmojiHistory);

		playSound();
		mSuggestionsManager.showStickySuggestions(mEmojiHistory);
		// Composing ends first, because commitText() would otherwise replace the word being
		// composed with the emoji.
		finishComposingText();
		InputConnection ic = getCurrentInputConnection();
		if (ic != null)
			ic.commitText(emojiString, 1);
	}

	private void cutSelectedText() {
		InputConnection ic = getCurrentInputConnection();
		if (ic == null) return;
		CharSequence selectedText = ic.getSelectedText(0);
		if (!TextUtils.isEmpty(selectedText)) {
			playSound();
			// The text is copied before the delete, and the delete goes through onKey() so it is
			// tracked for undo and takes the selection branch of handleBackspace().
			mClipboardManager.copy(selectedText.toString());
			// cutting is similar to deleting text -- except we copy the selection text to clipboard first
			onKey(Keyboard.KEYCODE_DELETE, new int[] {Keyboard.KEYCODE_DELETE});
		}
	}

	private void copySelectedText() {
		InputConnection ic = getCurrentInputConnection();
		if (ic == null) return;
		CharSequence selectedText = ic.getSelectedText(0);
		if (!TextUtils.isEmpty(selectedText)) {
			playSound();
			mClipboardManager.copy(selectedText.toString());
			// The selection collapses to its end as held in the composer, which the updater filled
			// when the selection was made.
			int moveTo = mTextComposer.getCursorEnd();
			ic.setSelection(moveTo, moveTo);
		}
	}

	private void pasteCopiedText() {
		InputConnection ic = getCurrentInputConnection();
		if (ic == null) return;
		String clipContent = mClipboardManager.getClipData();
		if (!clipContent.isEmpty()) {
			// The replaced selection is read before the commit so the undo entry can restore it.
			CharSequence selectedText = ic.getSelectedText(0);
			playSound();
			// Composing ends before the commit so the clip replaces the selection or lands at the
			// cursor rather than replacing a composed word.
			ic.beginBatchEdit();
			ic.finishComposingText();
			ic.commitText(clipContent, 1);
			ic.endBatchEdit();
			mTextComposer.clearLastComposing();
			mUndoTracker.trackSelectionReplace(selectedText, clipContent);
		}
	}

	private void runVoiceToText() {
		if (mVoiceRecognitionTrigger != null &&
				mVoiceRecognitionTrigger.isInstalled()) {
			       mVoiceRecognitionTrigger.startVoiceRecognition();
		} else {
			Toast.makeText(this, getResources().getString(R.string.voice_input_unavailable), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Apply the caps state computed at the cursor when auto capitalization is on.
	 */
	private void handleAutoCapitalization(CapsState capsState) {
		if (!mAutoCapitalization)
			return;
		// Only switches between off and on; caps lock is never changed here.
		if (capsState == CapsState.CAPS_ON) {
			if (mMainKeyboardView.mCapsState == CapsState.CAPS_OFF)
				mMainKeyboardView.setCapsState(CapsState.CAPS_ON);
		}
		else if (capsState == CapsState.CAPS_OFF) {
			if (mMainKeyboardView.mCapsState == CapsState.CAPS_ON)
				mMainKeyboardView.setCapsState(CapsState.CAPS_OFF);
		}
	}

    /**
     * Cycle the shift state. In the paid version, also change the case of the selected text.
     */
	private void handleShift() {
		mMainKeyboardView.cycleShiftState();
		// With a selection the composer holds the selected text: its case follows the new shift
		// state, it is committed over the selection, and it is selected again so further shifts
		// keep cycling it.
		if (mIsPaidVersion && mTextComposer.isTextSelection()) {
			String origText = mTextComposer.get();
			mTextComposer.changeTextCapState(mMainKeyboardView.mCapsState, mCurrDictionary);
			if (!mTextComposer.isEmpty()) {
		    	InputConnection ic = getCurrentInputConnection();
		    	if (ic == null) return;
		    	ic.beginBatchEdit();
		    	ic.commitText(mTextComposer.get(), 1);
		    	ic.setSelection(mTextComposer.getCursorStart(),mTextComposer.getCursorEnd());
				ic.endBatchEdit();
				mUndoTracker.trackSelectionReplace(origText,mTextComposer.get());
			}
		}
	}

	/**
	 * Delete the selection or the character(s) before the cursor.
	 * After FAST_BACKSPACE_THRESHOLD repeats, two chars are deleted at a time.
	 */
	private void handleBackspace() {
		InputConnection ic = getCurrentInputConnection();
		if (ic == null)
			return;
		// This count drives fast mode here and the skips in the updater; it resets on the next
		// press or release.
		mBackspaceCount++;
		int charToDelete = 0;
		boolean fastBackspace = !mIsLimitedKeyEventMode && mBackspaceCount >= FAST_BACKSPACE_THRESHOLD;

		// Password fields keep no composed text.
		if (mIsPasswordField)
			mTextComposer.setEmpty(0);

		if (mTextComposer.isTextSelection()) {
			mUndoTracker.trackSelectionDelete();
			// Empty composing text over the selection removes it.
			ic.setComposingText("", 1);
			mTextComposer.setEmpty();
		}
		else {
			// Fast mode deletes two chars per repeat without reading the editor; normal mode
			// deletes the size of the last character.
			if (!fastBackspace) {
				// Up to 12 chars are read so that a whole character made of several chars can be
				// sized; StringBuilder.reverse() puts the last character first and keeps surrogate
				// pairs intact.
				CharSequence textBeforeCursor = ic.getTextBeforeCursor(12, 0);
				if (TextUtils.isEmpty(textBeforeCursor)) {
					keyDownUp(KeyEvent.KEYCODE_DEL);
					return;
				}
				charToDelete = StringUtil.getCharacterSizeInReverse(new StringBuilder(textBeforeCursor).reverse().toString());
			}
			else
				charToDelete = 2;

			// These are read before delete() changes the composer.
			boolean isCursorAtComposingEnd = !mTextComposer.isCursorAtMiddle();
			boolean lastComposingFilled = mTextComposer.hasLastComposing();
			mTextComposer.delete();

			// If a word remains at the cursor it is set as composing text again; an emptied word
			// brings back the last word replaced by correction or expansion as composing text;
			// otherwise composing ends and plain chars are deleted.
			if (!mTextComposer.isEmpty() && isCursorAtComposingEnd) {
				ic.setComposingText(mTextComposer.get(), 1);
			} else if (lastComposingFilled && isCursorAtComposingEnd) {
				// Restore the last committed word as composing text
				ic.beginBatchEdit();
				ic.setComposingRegion(mTextComposer.getLastCursorStart(), mTextComposer.getLastCursorEnd());
				ic.setComposingText(mTextComposer.getLastComposingText(), 1);
				ic.endBatchEdit();
				// The word is restored only once: the saved word is cleared so the next backspace
				// deletes normally.
				mTextComposer.setEmpty(0).clearLastComposing();
			} else {
				ic.beginBatchEdit();
				ic.finishComposingText();
				ic.deleteSurroundingText(charToDelete, 0);
				ic.endBatchEdit();
				mUndoTracker.trackBackspacing(ic, fastBackspace);
			}
		}
	}

	public void handleClose() {
		requestHideSelf(0);
		mMainKeyboardView.closing();
	}

    private String getKeyCharacter(int primaryCode, int[] keyCodes) {
		String keyOutputText;
    	// A single code is mapped for shift; several codes are joined into one multi-code-point
    	// string.
    	if (isSingleValidKeyCode(keyCodes)) {
    		if (mMainKeyboardView.isShifted()) {
    			// sharp s maps to capital sharp s
    			if (primaryCode == 223)
    				primaryCode = 7838;
    			else
    				primaryCode = Character.toUpperCase(primaryCode);
    		}
    		// toChars() yields two chars for code points above U+FFFF, and handleCharacter() then
    		// commits that output directly instead of composing it.
    		keyOutputText = new String(Character.toChars(primaryCode));
    	} else {
    		keyOutputText = StringUtil.convertUnicodeIntToString(keyCodes);
    	}
    	return keyOutputText;
    }

    private void handleCharacter(int primaryCode, int[] keyCodes) {
    	String keyOutputText = getKeyCharacter(primaryCode, keyCodes);
    	InputConnection ic = getCurrentInputConnection();
		// Stops when there is no connection or nothing to type.
		if (ic == null || keyOutputText.isEmpty())
			return;
		char outChar = keyOutputText.charAt(0);

		// Typing over a selection drops it from the composer, and the new text replaces it in the
		// editor.
		if (mTextComposer.isTextSelection()) {
			mTextComposer.setEmpty(0).clearLastComposing();
			mUndoTracker.trackSelectionDelete();
		}

    	// Limited mode commits each character immediately with nothing composed.
    	if (mIsLimitedKeyEventMode) {
			mTextComposer.setEmpty(0);
			ic.finishComposingText();
			ic.commitText(keyOutputText, 1);
		}
    	else if (mIsPasswordField || mIsNumPadClassType ||
    			mTextComposer.isCursorAtMiddle() || keyOutputText.length() > 1) {
			// Reached for passwords, numeric fields, a cursor inside a word and multi-char output;
			// these commit directly without suggestions.
			mTextComposer.setEmpty(0);
			// A lone newline still goes through handleWordSeparatorChar() so enter can run the
			// editor action, but it skips correction and prediction.
			if (outChar == '\n' && keyOutputText.length() == 1)
				handleWordSeparatorChar(outChar, false);
			else {
				ic.finishComposingText();
				ic.commitText(keyOutputText, 1);
		        if (keyOutputText.length() > 1)
		        	mUndoTracker.trackTyping(' ', null);
			}
		}
		else {
    		// Letters and digits, judged against this dictionary's separators, extend the
    		// composing word, and the candidate icons hide while a word is typed.
    		if (StringUtil.isAlphaNumeric(outChar, mCurrDictionary.mWordSeparators)) {
				setCandidateViewIconsVisibility(false);
    			mTextComposer.append(keyOutputText).clearLastComposing();
    	        ic.setComposingText(mTextComposer.get(), 1);
    		} else {
    			// Any other character ends the word; '@' then queues email providers and a period
    			// in a URI field queues domain names, which appear when the updater next clears
    			// the candidates.
    			handleWordSeparatorChar(outChar, true);
				if (outChar == '@')
					mStickySuggestionType = StickySuggestionType.EMAIL_PROVIDERS;
				else if (primaryCode == '.' && mIsBrowserUri)
					mStickySuggestionType = StickySuggestionType.DOMAIN_NAMES;
    		}
    	}

        // A one-shot shift ends after one character; caps lock stays, and a newline leaves caps
        // on.
        if (mMainKeyboardView.mCapsState == CapsState.CAPS_ON && outChar != '\n')
        	mMainKeyboardView.setCapsState(CapsState.CAPS_OFF);
    }

    boolean isSingleValidKeyCode(int[] keyCodes) {
        // Example: {97} and {97, -1} count as single, {97, 98} does not and is joined by
        // StringUtil, and an empty array also counts as not single.
        return (keyCodes.length == 1) || (keyCodes.length > 1 && keyCodes[1] <= 0);
    }

    private void finishComposingText() {
		// Unlike finishComposing(), this also forgets the last composed word, so backspace can no
		// longer restore it.
		mTextComposer.setEmpty(0).clearLastComposing();
		InputConnection ic = getCurrentInputConnection();
		if (ic != null)
			ic.finishComposingText();

		clearCandidates(true);
	}

    private void finishComposing() {
		// Keeps the last word saved by handleAutoCorrection(), so a backspace right after a
		// separator can restore it.
		mTextComposer.setEmpty();
		InputConnection ic = getCurrentInputConnection();
		if (ic != null)
			ic.finishComposingText();
		clearCandidates(true);
    }

	private String handleAutoCorrection(InputConnection ic, String word, char wordSeparator) {
		// Shortcut expansion takes priority over auto-correction; whichever applies commits its
		// word in place of the composing text and saves it, with the separator, as the last
		// composed word.
		String finalWord = "";
		if (mExpandShortcut) {
			finalWord = mCurrDictionary.getExpandedShortcutText(word);
		}
		if (mExpandShortcut && !finalWord.isEmpty()) {
	      	ic.commitText(finalWord, 1);
	        mTextComposer.saveLastComposing(finalWord, wordSeparator).setEmpty(0);
			word = finalWord;
		} else if (mAutoCorrection) {
			finalWord = mSuggestionsManager.getAutoCorrectWord();
			if (TextUtils.isEmpty(finalWord))
				return word;	/* no correction - the word is saved later in handleNextWordPrediction() */
			ic.commitText(finalWord, 1);
	        mTextComposer.saveLastComposing(finalWord, wordSeparator).setEmpty(0);
	      	word = finalWord;
		}
		// Returns the committed replacement, or the typed word unchanged; the caller compares them
		// to detect a correction.
		return word;
	}

	private void handleNextWordPrediction(int primaryCode, String word) {
		// Save a non empty word, then reset the prediction context depending on the separator
    	if (!word.isEmpty())
    		mCurrDictionary.saveWord(word);
    	// Words are saved even with prediction off; only the context handling below depends on the
    	// setting.
    	if (!mNextWordPrediction)
    		return;

        // Sentence-ending characters clear the context, a space after a word adds one pending
        // prediction for the next cursor update, and other separators call resetToSentenceBreak().
        switch (primaryCode) {
        	case '\n':
        	case '.':
        	case ';':
        	case '?':
      			mCurrDictionary.reset();
      			break;
    		case ' ':
	    		if (!word.isEmpty())
	    			mPendingNextWordPredictions++;
    			break;
    		case '!':
        		mCurrDictionary.reset();
        		break;
    		default:
        		mCurrDictionary.resetToSentenceBreak();
    	}
	}

	private boolean handleAutoPeriod(InputConnection ic, int primaryCode) {
        // Check for double space
        long now = SystemClock.uptimeMillis();
        // Example: a key at 800 ms followed by a space at 1100 ms falls within 800 + 350, so
        // CursorUtil.processAutoPeriod() runs, and a true result makes the caller treat the
        // separator as '.'.
        if (mAutoPeriod && primaryCode == ' '
				&& now <= mLastOnKeyTime + MAX_DOUBLE_SPACEBAR_TIME) {
			return CursorUtil.processAutoPeriod(ic);
        }
        return false;
	}

	private void handleWordSeparatorChar(char outChar, boolean fromComposingPath) {
    	InputConnection ic = getCurrentInputConnection();
    	if (ic == null)
    		return;
    	// Correction, separator and commit form one batch edit, and every branch below ends it.
    	ic.beginBatchEdit();

		String insertedCorrection = "";
		// Only the composing path corrects, predicts and saves the word; the direct path just ends
		// composing and commits.
		if (fromComposingPath) {
			String word = mTextComposer.get();
			String correctedWord = handleAutoCorrection(ic, word, outChar);
			if (!word.equals(correctedWord))
				insertedCorrection = correctedWord;
			int primaryCode = outChar;
	        if (handleAutoPeriod(ic, outChar))
        		primaryCode = '.';

	        handleNextWordPrediction(primaryCode, correctedWord);
		}

    	// finishComposing() keeps the saved last word so the next backspace can restore it.
    	finishComposing();
        if (outChar != '\n') {
    		// A zero char commits nothing but still closes the batch.
    		if (outChar > 0) {
	            ic.commitText(Character.toString(outChar), 1);
    			ic.endBatchEdit();
	            mUndoTracker.trackTyping(outChar, insertedCorrection);	// Must be after commitText()
    		} else {
    			ic.endBatchEdit();
    		}
        } else {
            // When the field has an action, enter runs it instead of inserting a line break, and
            // the last composed word is forgotten.
            if (hasImeEnterAction()) {
            	mTextComposer.clearLastComposing();
            	ic.performEditorAction(mImeAction);
            	ic.endBatchEdit();
           } else {
	            ic.commitText(Character.toString(outChar), 1);
    			ic.endBatchEdit();
	            mUndoTracker.trackTyping(outChar, insertedCorrection);	// must be after commitText()
            }
        }
	}

	private boolean hasImeEnterAction() {
        // Example: IME_ACTION_SEARCH without IME_FLAG_NO_ENTER_ACTION returns true; any other
        // action, or that flag, makes enter insert a newline.
        if(((mImeOptions & EditorInfo.IME_FLAG_NO_ENTER_ACTION) == 0) && (mImeAction == EditorInfo.IME_ACTION_GO||
                    mImeAction == EditorInfo.IME_ACTION_NEXT || mImeAction == EditorInfo.IME_ACTION_DONE ||
                    mImeAction == EditorInfo.IME_ACTION_SEARCH || mImeAction == EditorInfo.IME_ACTION_SEND))
            return true;
        else
            return false;
	}

	private void keyDownUp(int keyEventCode) {
	    InputConnection ic = getCurrentInputConnection();
	    if (ic != null) {
	        // A down and an up event together make one full key press in the editor.
	        ic.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyEventCode));
	        ic.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyEventCode));
	    }
	}

    /**
     * Commit a suggestion picked from the suggestion bar.
	 */
	public void pickSuggestionManually(String suggestedWord, boolean isUserTypedWordPicked) {
		Log.d("pickSuggestionManually","suggestedWord = " + suggestedWord + " -----------------------------------");
		// The typed word is added before the connection check, so it is kept even when the commit
		// cannot happen.
		if (isUserTypedWordPicked)
			DictionaryUtil.addWordToUserDictionary(this, suggestedWord, mCurrDictionary);
        InputConnection ic = getCurrentInputConnection();
        if (ic == null || suggestedWord.isEmpty())
        	return;
        String currComposing = mTextComposer.get();
        // The start of the replaced word, read before the composer is reset, tells the undo
        // tracker where the pick applies.
        int trackerStart = mTextComposer.getTextStart();
		mTextComposer.setEmpty(0);

    	if (mCurrKeyboardView != mEmojiKeyboardView) {
    		// Lets the cursor updater skip the selection change caused by this commit
        	mSuggestionPicked = true;
        	// A picked word counts for prediction like a word ended by a space.
        	if (mNextWordPrediction) {
        		mPendingNextWordPredictions++;
        		mCurrDictionary.saveWord(suggestedWord);
      		}
    		String extraSymbol = "";
    		if (mAutoSpace) {
    			// Append a space only at the end of text or of a line
    			CharSequence textAfterCursor = ic.getTextAfterCursor(1,0);
    			// Example: with auto-space on, picking "hello" at the end of text commits "hello
    			// ", but before existing text on the same line it commits only "hello".
    			if (TextUtils.isEmpty(textAfterCursor) || textAfterCursor.charAt(0) == '\n')
    				extraSymbol =  " ";
    			else
    				extraSymbol =  "";
    		}
    		mUndoTracker.trackPickSuggestion(currComposing, suggestedWord + extraSymbol, trackerStart);
        	// commitText() replaces the composing word with the pick.
        	ic.commitText(suggestedWord + extraSymbol, 1);
        	clearCandidates(false);
    	} else {
    		// On the emoji keyboard the bar holds the emoji history, so the pick is a plain commit
    		// with no auto-space, no prediction and no skipped cursor update.
    		mUndoTracker.track();
    		finishComposingText();
        	ic.commitText(suggestedWord, 1);
    	}
    	playSound();
	}

	public void removeWordFromHistory(String w) {
		DictionaryUtil.removeWordFromUserDictionary(this, w, mCurrDictionary.mLocaleStr);
		mCurrDictionary.removeWordFromUserHistory(w);
		playSound(Keyboard.KEYCODE_DELETE);
	}

	private void getCandidates() {
    	if (mSuggestionBar != null && mCurrKeyboardView != mEmojiKeyboardView) {
    		// Numeric fields never show word suggestions.
    		if (mIsNumPadClassType) {
    			mSuggestionsManager.clearSuggestions();
    		} else {
    			mSuggestionsManager.getSuggestions(mCurrDictionary, mTextComposer.get(), mAutoCorrection);
    		}
    	}
	}

	private void clearCandidates(boolean includeExtensionCancel) {
    	// The emoji history on the bar is left alone while the emoji keyboard shows.
    	if (mSuggestionBar != null && mCurrKeyboardView != mEmojiKeyboardView) {
			mSuggestionsManager.clearSuggestions();
    	}
		if (includeExtensionCancel) {
			hideCandidateExtension();
		}
		// The icon row comes back whenever candidates are cleared, since typing a word hides it.
		setCandidateViewIconsVisibility(true);
	}

	private void setCandidateViewIconsVisibility(boolean visibility) {
		if (visibility) {
	    	// Icons never appear over the emoji keyboard.
	    	if (mCurrKeyboardView != mEmojiKeyboardView)
	    		mCandidateViewIconsContainer.setVisibility(View.VISIBLE);
		} else {
   			mCandidateViewIconsContainer.setVisibility(View.GONE);
		}
	}

	private void hideCandidateExtension() {
   		mCandidateViewEditorContainer.setVisibility(View.GONE);
   		mCandidateViewExtensionContainer.setVisibility(View.GONE);
   		mMenuIconWindow.close();
   		mExtensionIcon.setSelected(false);
	}

	private void toggleCandidateIcons() {
   		// This toggle never shows the editor and extension containers together, and the menu
   		// window closes with the extension.
   		if (mCandidateViewExtensionContainer.getVisibility() == View.VISIBLE) {
   			mCandidateViewExtensionContainer.setVisibility(View.GONE);
   			mExtensionIcon.setSelected(false);
   			mMenuIconWindow.close();
   		} else {
   			mCandidateViewEditorContainer.setVisibility(View.GONE);
   			mCandidateViewExtensionContainer.setVisibility(View.VISIBLE);
   			mExtensionIcon.setSelected(true);
   		}
	}

	private void playSound() {
		SoundManager.get().play();
		SoundManager.get().vibrate();
	}

	private void playSound(int primaryCode) {
		SoundManager.get().play(primaryCode);
		SoundManager.get().vibrate();
	}
	
	public void onCandidateViewIconClick(View v) {
		int viewId = v.getId();
		if (viewId == R.id.extension_icon) {
	   		toggleCandidateIcons();
		} else if (viewId == R.id.cut_icon) {
			cutSelectedText();
		} else if (viewId == R.id.copy_icon) {
			copySelectedText();
		} else if (viewId == R.id.paste_icon || viewId == R.id.ext_paste_icon) {
			pasteCopiedText();
		} else if (viewId == R.id.menu_icon) {
			mMenuIconWindow.toggleMenuWindow(mCandidateView, mMainKeyboardView.getKeyboardHeight());
			playSound();
		} else if (viewId == R.id.undo_icon) {
    		// The composer is reset before undo or redo changes the text, so no stale word stays
    		// composed over it.
    		mTextComposer.setEmpty().clearLastComposing();
			mUndoTracker.undo();
			playSound();
		} else if (viewId == R.id.redo_icon) {
    		mTextComposer.setEmpty().clearLastComposing();
			mUndoTracker.redo();
			playSound();
		} else if (viewId == R.id.keyboard_close_icon) {
			handleClose();
		}
	}
	
	/**
	 * Show the what's new popup shortly after the window is shown, if the app was updated.
	 */
	private void showWhatsNew() {
		if (!mShowWhatsNew)
			return;
	    Queue<UiMessage> commandQueue = new LinkedList<UiMessage>();
	    commandQueue.add(new UiMessage(UiCommand.SHOW_WHATS_NEW));
	    Message uiMsgToProcess = new Message();
	    uiMsgToProcess.obj = commandQueue;
	    mUiHandler.sendMessageDelayed(uiMsgToProcess, 200);
	}

	/**
	 * The only what value posted to the cursor updater; its handler uses it to detect newer queued
	 * updates.
	 */
	private final static int CURSOR_MESSAGE_ID = 1;

	/**
	 * Queue a gesture for processing on the UI thread.
	 * @param dataToProcess
	 */
	public void handleGestureEvent(GestureInterpreter dataToProcess) {
		// Empty gesture data is ignored; otherwise it is processed on mUiHandler, in order with
		// the cursor commands.
		if (!dataToProcess.isEmpty()) {
		    Queue<UiMessage> uiMessage = new LinkedList<UiMessage>();
		    uiMessage.add(new UiMessage(UiCommand.PROCESS_GESTURE_EVENT, dataToProcess));
	    	Message uiMsgToProcess = new Message();
	    	uiMsgToProcess.obj = uiMessage;
	    	uiMsgToProcess.setTarget(mUiHandler);
	    	uiMsgToProcess.sendToTarget();
		}
	}

	private void processGestureEvent(GestureInterpreter dataToProcess) {
    	String prefix = "";

		// The gesture is classified against the main view's key map; while it is unfinished it
		// only previews text or moves the cursor, and the other commands act once it ends.
		GestureCommand gCommand = dataToProcess.interpretGesturePoints(mMainKeyboardView.getFrontToBackKeyMap());
		boolean gestureFinished = dataToProcess.isGestureFinished();
		boolean lastPointIsPunctuation = false;

		switch (gCommand) {
			case SWIPE_TYPING_WITH_LAST_PUNCT:
				// Falls through, so a swipe ending on punctuation types like a plain swipe with
				// its last point kept as punctuation.
				lastPointIsPunctuation = true;
			case SWIPE_TYPING:	// fall thru
		    	if (gestureFinished) {
		    		handleSwipeTyping(dataToProcess.getPoints(), lastPointIsPunctuation);
		    	} else {
		    		// Show the text swiped so far
		    		if (!mTextComposer.isCursorAtMiddle() && !mTextComposer.isTextSelection())
		    			prefix = mTextComposer.get();
                    // Example: composing "he" and swiping over l, l, o shows "hello"; in the
                    // middle of a word or over a selection only the swiped letters are shown.
                    for (GesturePoint p : dataToProcess.getPoints()) {
                        prefix = prefix + p.mKeyLabel;
                    }
		    		mSuggestionsManager.showUserTypedText(mCurrDictionary, prefix);
		    	}
				break;
			case HIDE_NUMBER_ROW:
				// Acts only when the row's current state differs from the one requested.
				if (gestureFinished && KeyMaster.getShowNumberRow())
					handleNumberRowVisibilityChange(false);
				break;
			case SHOW_NUMBER_ROW:
				if (gestureFinished && !KeyMaster.getShowNumberRow())
					handleNumberRowVisibilityChange(true);
				break;
			case DELETE:
				if (gestureFinished)
					forwardDelete();
				break;
			case DELETE_LAST_WORD:
				if (gestureFinished) {
					deleteLastWord();
					mMainKeyboardView.resetKeyboardEvent();
				}
				break;
			case CURSOR_MOVEMENT:
		    	// Cursor movement is applied on each update while the finger moves, not when the
		    	// gesture ends.
		    	if (!gestureFinished)
		    		handleCursorMovement(dataToProcess.getCursorMovement());
				break;
			default:
				break;
		}
	}

	private void handleSwipeTyping(List<GesturePoint> gestureData, boolean lastPointIsPunctuation) {
    	InputConnection ic = getCurrentInputConnection();
    	if (ic == null) return;
		int gestureStringLength = gestureData.size();
		// Example: points h, i and '.' with punctuation give codes for h and i only; the '.' is
		// added after the word further down.
		if (lastPointIsPunctuation)
			gestureStringLength--;
		int[] primaryCodes = new int[gestureStringLength];
		// Each point contributes the first code of its key.
		for (int i = 0; i < gestureStringLength; i++)
			primaryCodes[i] = gestureData.get(i).mKeyCode[0];

		// Must call before addBatchKeys changes the composing string
		String origText = mTextComposer.get();
		// The swipe is appended when the cursor is at the end of the word and replaces it
		// otherwise; true also means a trailing space is added.
		boolean cursorPlacedAtEndStr = addBatchKeys(primaryCodes);

		mMainKeyboardView.setCapsState(CapsState.CAPS_OFF);
		// Always auto-correct a swiped word, without next word prediction
		boolean prevAutoCorrection = mAutoCorrection;
		boolean prevNextWordPrediction = mNextWordPrediction;
		mAutoCorrection = true;
		mNextWordPrediction = false;
		// Suggestions are fetched first so that getAutoCorrectWord() has candidates for the swiped
		// word.
		getCandidates();
    	ic.beginBatchEdit();
    	String finalWord = handleAutoCorrection(ic, mTextComposer.get(), ' ');
    	// The settings are restored right after the correction, so a swipe never changes them for
    	// typing.
    	mAutoCorrection = prevAutoCorrection;
		mNextWordPrediction = prevNextWordPrediction;

    	String sfx = "";
    	if (cursorPlacedAtEndStr)
			sfx = " ";
    	// Example: swiping "hi" and ending on ',' at the end of the text gives the suffix ", ", so
    	// "hi, " ends up in the editor.
    	if (lastPointIsPunctuation) {
    		GesturePoint lastGesturePoint = gestureData.get(gestureData.size() - 1);
    		sfx = (char)lastGesturePoint.mKeyCode[0] + sfx;
    	}
    	if (finalWord.equals(mTextComposer.get()))
    		ic.commitText(finalWord + sfx, 1);
    	else
        	ic.commitText(sfx, 1);	// handleAutoCorrection already committed the corrected word
    	ic.endBatchEdit();

        // Undo treats the whole swipe as replacing the text composed before it.
        mUndoTracker.trackSelectionReplace(origText, finalWord + sfx);
	}

	/**
	 *
	 * @param primaryCodes
	 * @return true when cursor is placed at the end of the string.
	 */
	public boolean addBatchKeys(int[] primaryCodes) {
    	StringBuilder sb = new StringBuilder();

		String swipedText = "";
		for (int primaryCode : primaryCodes)
			sb.appendCodePoint(primaryCode);

		// Example: codes h and i give "Hi" with caps on and "HI" with caps lock.
		if (mMainKeyboardView.mCapsState == CapsState.CAPS_ON)
			swipedText = sb.substring(0, 1).toUpperCase() + sb.substring(1);
		else if (mMainKeyboardView.mCapsState == CapsState.CAPS_LOCK)
			swipedText = sb.toString().toUpperCase();
		else
			swipedText = sb.toString();

		// At the end of a word the swipe continues it; anywhere else it replaces the composer's
		// text.
		if (!mTextComposer.isCursorAtMiddle() && !mTextComposer.isTextSelection()) {
			mTextComposer.append(swipedText);
			return true;
		}
		else {
			mTextComposer.set(swipedText);
			return false;
		}
	}

	/**
	 * Delete the selection or the character after the cursor.
	 */
	private void forwardDelete() {
        InputConnection ic = getCurrentInputConnection();
        if (ic == null) return;
        // The prediction context and suggestions are reset because the text after the cursor
        // changes.
        mCurrDictionary.reset();
        clearCandidates(false);
        if (mTextComposer.isTextSelection()) {
        	mUndoTracker.trackSelectionDelete();
        	ic.setComposingText("", 1);
        	mTextComposer.setEmpty();
        } else {
            mTextComposer.setEmpty().clearLastComposing();
            ic.finishComposingText();
            // Up to 12 chars after the cursor are read so that one whole character, possibly made
            // of several chars, is sized and deleted.
            CharSequence textAfterCursor = ic.getTextAfterCursor(12, 0);
            if (!TextUtils.isEmpty(textAfterCursor)) {
                int charsToDelete = StringUtil.getCharacterSize(textAfterCursor.toString());
                // Undo tracking gets the count before any text is deleted.
                mUndoTracker.trackForwardDelete(ic, charsToDelete);
                ic.deleteSurroundingText(0, charsToDelete);
            }
        }
	}

	private void deleteLastWord() {
		InputConnection ic = getCurrentInputConnection();
		if (ic == null) return;
		// When CursorUtil finds a last word it stores that word's bounds in the composer; marking
		// them as composing and then setting empty composing text deletes the word.
		if (CursorUtil.getLastWordPosition(ic, mCurrDictionary, mTextComposer)) {
			ic.setComposingRegion(mTextComposer.getTextStart(), mTextComposer.getTextEnd());
			ic.setComposingText("", 1);
			mTextComposer.setEmpty(0);
			mUndoTracker.trackBackspacing(ic, false);
		}
	}

	private void handleNumberRowVisibilityChange(boolean showNumberRow) {
		KeyMaster.setShowNumberRow(showNumberRow);
		// The flag is cleared because the rebuild happens right here with the new number row
		// preference.
		KeyMaster.setPrefUpdateFlag("KbLayoutChange", false);
	    setInputView(onCreateInputView());
 	    setCandidatesView(onCreateCandidatesView());
 	    mMenuIconWindow.release();
	}

	/**
	 * Move the cursor by delta characters, unless text is selected.
	 */
	private void handleCursorMovement(int delta) {
    	InputConnection ic = getCurrentInputConnection();
    	if (ic == null)
    		return;
    	// With a selection the arrow keys do nothing.
    	if (!mTextComposer.isTextSelection()) {
    		// A cursor end of zero means the composer holds no position yet, so the position is
    		// read from the editor first.
    		if (mTextComposer.getCursorEnd() == 0)
    			CursorUtil.getCursorPosition(ic, mTextComposer);
			mUndoTracker.trackCursorMovement();
			// Example: with the cursor at 5, a delta of -1 moves it to 4; the selection change
			// that follows reaches the updater through onUpdateSelection().
			int newCursorSel = mTextComposer.getCursorStart() + delta;
			ic.setSelection(newCursorSel, newCursorSel);
    	}
	}
}
