package com.evrolia.intowords;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.inputmethodservice.InputMethodService;
import android.inputmethodservice.Keyboard;
import android.media.AudioManager;
import android.os.Handler;
import android.os.IBinder;
import android.text.InputType;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.CompletionInfo;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.evrolia.intowords.activities.DialogActivity;
import com.evrolia.intowords.appdata.InternalSettings;
import com.evrolia.intowords.components.CustomKeyboardView;
import com.evrolia.intowords.components.IntoWordsBar;
import com.evrolia.intowords.components.IntoWordsKeyboardView;
import com.evrolia.intowords.components.TextToSpeech;
import com.evrolia.intowords.components.ToolbarListener;
import com.evrolia.intowords.external.ExternalServiceAccess;
import com.evrolia.intowords.external.SessionManager;
import com.evrolia.intowords.external.data.Word;
import com.evrolia.intowords.services.receivers.IntoWordsExpandedBroadcastInterface;
import com.evrolia.intowords.services.receivers.ServiceBroadcastReceiver;
import com.evrolia.intowords.util.Constants;
import com.evrolia.intowords.util.LicenseManager;
import com.evrolia.intowords.util.MvLog;
import com.evrolia.intowords.util.SharedPrefs;
import com.evrolia.intowords.util.ShouldBeInService;
import com.evrolia.intowords.util.TextHandling;

import java.util.ArrayList;
import java.util.List;

/**
 * Input method service that drives the custom keyboard view and the IntoWords bar: word
 * suggestions, read-while-typing and read-aloud with highlighting. It keeps its own record of the
 * selection so it can tell its own cursor moves apart from the user's.
 */
public class KeyboardService extends InputMethodService implements
		CustomKeyboardView.OnKeyboardActionListener, IntoWordsExpandedBroadcastInterface, ToolbarListener {
	private boolean mIsKeyboardVisible = false; // Used to decide whether volume keys adjust the speech volume
	private boolean mPredictionOn = false;
	private boolean mSpeechOn = false;
	private String mLastRequest = null;
	private boolean mCompletionOn;
	private static final long DEBOUNCE_DELAY = 500;

	private InputMethodManager mInputMethodManager;
	private IntoWordsKeyboardView mInputView;
	private View mOverlay;
	private IntoWordsBar mIntoWordsBar; // container Relative layout inflated with action panel
	private Handler mSuggestionHandler;
	private WordSuggestionRunnable mSuggestionRunnable;
	private TextToSpeech mTextToSpeech;
	/**
	 * End of the selection being read aloud, or -1 when no selection is being read. It is set
	 * once, when reading starts on a selection, and reset by stopSpeakingIfNecessary.
	 */
	private int mMarkedTextEnd = -1;

	/**
	 * Both fields start at -1 until the first selection is known. Start equal to end means a plain
	 * cursor with no selection.
	 */
	private class CursorState {
		public int mSelectionStart = -1;
		public int mSelectionEnd = -1;
	}
	private CursorState mCursorState = new CursorState(); // Last known selection in the input field

	public ArrayList<Integer> mPlannedMoves = new ArrayList<Integer>(); // Cursor positions we moved to ourselves and still expect to be acknowledged
	private ServiceBroadcastReceiver mBroadcastReceiver;

	private TextToSpeech.OnIndicesChangedListener onReadingStrategyIndicesChanged = new TextToSpeech.OnIndicesChangedListener() {

		@Override
		public void indicesChanged(int startWord, int endWord, int startSentence, int endSentence) {
			MvLog.log("keyboardService", "Running onReadingStrategyIndicesChanged on sentence: " + startSentence + " - " + endSentence);
			handleHighlight(startWord, endWord, startSentence, endSentence, false);
		}
	};

	private TextToSpeech.OnSpeechChangeListener onReadingStrategySpeechChanged = new TextToSpeech.OnSpeechChangeListener() {

		@Override
		public void speechStateChanged(boolean started, boolean stopped, int startPosition, int endPosition) {
			if (stopped) {
				// Speech stopped, but indexed speech may still be running, for example when the
				// next sentence is already queued. Only finish once nothing indexed is left, so
				// the play button and suggestions are not reset in the middle of reading.
				if (!mTextToSpeech.isSpeakingWithIndices()) {
					stopSpeakingIfNecessary();
					updateCandidates(false);
				}
			} else if (started) {
				setBarPlayButtonState(true);
			}
		}
	};

	private TextToSpeech.OnIndicesChangedListener mOnPlayIndicesChanged = new TextToSpeech.OnIndicesChangedListener() {

		@Override
		public void indicesChanged(int startWord, int endWord, int startSentence, int endSentence) {
			MvLog.log("keyboardService", "Running onPlayIndicesChanged on sentence: " + startSentence + " - " + endSentence);
			handleHighlight(startWord, endWord, startSentence, endSentence, true);
		}
	};

	private TextToSpeech.OnSpeechChangeListener mOnSpeechChanged = new TextToSpeech.OnSpeechChangeListener() {

		@Override
		public void speechStateChanged(boolean started, boolean stopped, int startPosition, int endPosition) {
			if (stopped) {
				if (!mTextToSpeech.isSpeakingWithIndices()) {
					stopSpeakingIfNecessary();
					updateCandidates(true);
				}

				// After a sentence, the cursor goes to the end of the spoken text. Going through
				// moveCursor records this as a planned move, so the resulting selection update
				// does not stop the reading.
				moveCursor(endPosition, getCurrentInputConnection());
			} else if (started) {
				// Hide suggestions while reading
				setSuggestions(null);

				// Queue the next sentence while a selection is being read, or whenever the reading
				// strategy is not limited to the current sentence.
				if(mMarkedTextEnd > 0 || !speakOnlyCurrentSentence()) {
					enqueueNextSentence(endPosition);
				}
			}
		}
	};

	Runnable mConnectionHandlerTask = new Runnable() {
		@Override
		public void run() {
			// Cleared before retrying so handleError can schedule another retry if this one fails
			// too.
			mConnectionHandler = null;
			ExternalServiceAccess.updateSetup(KeyboardService.this);
		}
	};

	private Handler mConnectionHandler;

	/**
	 * Main initialization of the input method component. Be sure to call to
	 * super class.
	 */
	@Override
	public void onCreate() {
		super.onCreate();

		new LicenseManager().fixInvalidUser(this);

		MvLog.log("keyboardService", "onCreate");

		mInputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

		// Register our receiver
		mBroadcastReceiver = new ServiceBroadcastReceiver(this);
		// Unregistered in onDestroy. The filter action must match the one the broadcasting side
		// uses.
		LocalBroadcastManager.getInstance(this).registerReceiver(mBroadcastReceiver, new IntentFilter("external_service_broadcast"));

		mTextToSpeech = new TextToSpeech(this);

		// A no-argument Handler binds to the looper of the thread running onCreate. It is used to
		// debounce suggestion requests.
		mSuggestionHandler = new Handler();
	}

	@Override
	public void onInitializeInterface() {
		MvLog.log("keyboardService", "onInitializeInterface");
	}

	@Override
	public View onCreateInputView() {
		MvLog.log("keyboardService", "onCreateInputView");

		// Load the custom keyboard
		View keyboardView = getLayoutInflater().inflate(R.layout.keyboard_input_custom, null);

		// Locate the keyboard within the view and set it up
		mInputView = keyboardView.findViewById(R.id.keyboard);
		mOverlay = keyboardView.findViewById(R.id.overlay);
		mInputView.setOnKeyboardActionListener(this);
		mInputView.setPreviewEnabled(false); // Disable character previews

		// Load and setup the IntoWords bar
		mIntoWordsBar = keyboardView.findViewById(R.id.candidate);
		mIntoWordsBar.setMainListener(this, true);

		// Kept disabled until updateSetup enables it through enableToolbar, or keeps it disabled.
		disableToolbar(); // The bar starts disabled until the setup has been updated
		ExternalServiceAccess.updateSetup(this);

		return keyboardView;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		MvLog.log("keyboardService", "onConfigurationChanged");
		if (mIntoWordsBar != null) {
			mIntoWordsBar.clearStates();
		}
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void updateIntoWordsKeyboard() {
		if (mInputView == null || getCurrentInputEditorInfo() == null) {
			return;
		}

		// Only show the globe key when switching to another input method is offered
		mInputView.hideGlobeKey(!mInputMethodManager
				.shouldOfferSwitchingToNextInputMethod(getToken()));

		mInputView.setKeyboardUsingInputType(getCurrentInputEditorInfo().inputType & InputType.TYPE_MASK_CLASS);
	}

	/**
	 * This is called when the user is done editing a field. We can use this to
	 * reset our state.
	 */
	@Override
	public void onFinishInputView(boolean finishingInput) {
		MvLog.log("keyboardService", "onFinishInputView, finishingInput: " + ((finishingInput) ? "YES" : "NO"));

		if (mInputView != null) {
			mInputView.forgetLastKeyboardLayout();

			// Clear shift states.
			mInputView.setAutoShift(false, true);
		}

		// Cleared first so the volume keys stop changing the speech volume once the keyboard is
		// hidden.
		mIsKeyboardVisible = false;
		commitTyped(getCurrentInputConnection());

		setSuggestions(null);

		stopSpeakingIfNecessary();
	}

	@Override
	public void onFinishInput() {
		super.onFinishInput();
		MvLog.log("keyboardService", "onFinishInput");
		// Clear candidates
		setSuggestions(null);

		if (mInputView != null) {
			mInputView.closing();
		}
	}

	@Override
	public void onStartInputView(EditorInfo attribute, boolean restarting) {
		super.onStartInputView(attribute, restarting);
		MvLog.log("keyboardService", "onStartInputView, restarting: " + ((restarting) ? "YES" : "NO"));

		// Clear any active states from the bar.
		if (mIntoWordsBar != null) {
			mIntoWordsBar.clearStates();
		}

		if (mInputView != null) {
			mInputView.forgetLastKeyboardLayout();

			// Record the current cursor position and selection
			InputConnection ic = getCurrentInputConnection();
			if (ic != null) {
				mCursorState.mSelectionStart = TextHandling.getCursorPosition(ic);
				mCursorState.mSelectionEnd = mCursorState.mSelectionStart;

				// Selection end is start plus the selected length. With the cursor at 5 and "abc"
				// selected, the end is 8.
				CharSequence selectedText = ic.getSelectedText(0);
				if (selectedText != null) {
					int length = selectedText.length();
					if(length > 0) {
						mCursorState.mSelectionEnd += length;
					}
				}
			}

			// When no input connection exists, the start is still -1 and handleAutoShift treats it
			// as the start of the field.
			handleAutoShift(mCursorState.mSelectionStart, true);
		}

		updateIntoWordsKeyboard();

		// A disabled bar means the setup has not succeeded yet, so request it again on each new
		// input view.
		if(!isIntoWordsEnabled()) {
			ExternalServiceAccess.updateSetup(this);
		}

		// Apply the most recent settings and data to the UI.
		updateCandidates(true);
		// Set last, so volume keys only act once the view is fully started.
		mIsKeyboardVisible = true;
	}

	@Override
	public void onStartInput(EditorInfo attribute, boolean restarting) {
		super.onStartInput(attribute, restarting);

		MvLog.log("keyboardService", "onStartInput, restarting: " + ((restarting) ? "YES" : "NO"));

		// Reset options
		mPredictionOn = false;
		mCompletionOn = false;
		mSpeechOn = false;

		// Determine fields based on input type class
		switch (attribute.inputType & InputType.TYPE_MASK_CLASS) {
		case InputType.TYPE_CLASS_TEXT:
			determineTextVariationParameters(attribute);
			// The editor delivers its own completions.
			if ((attribute.inputType & InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE) != 0) {
				mCompletionOn = true;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Reads out the conditions presented by the input type variation and applies them to word
	 * suggestions and voiced lecture.
	 *
	 * @param attribute editor attributes
	 */
	private void determineTextVariationParameters(EditorInfo attribute) {
		switch (attribute.inputType & InputType.TYPE_MASK_VARIATION) {
		case InputType.TYPE_TEXT_VARIATION_NORMAL:
		case InputType.TYPE_TEXT_VARIATION_URI:
		case InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS:
		case InputType.TYPE_TEXT_VARIATION_EMAIL_SUBJECT:
		case InputType.TYPE_TEXT_VARIATION_SHORT_MESSAGE:
		case InputType.TYPE_TEXT_VARIATION_LONG_MESSAGE:
		case InputType.TYPE_TEXT_VARIATION_PERSON_NAME:
		case InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS:
		case InputType.TYPE_TEXT_VARIATION_WEB_EDIT_TEXT:
		case InputType.TYPE_TEXT_VARIATION_FILTER:
		case InputType.TYPE_TEXT_VARIATION_PHONETIC:
		case InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS:
			mPredictionOn = true;
			mSpeechOn = true;
			break;
		// No prediction or speech for passwords
		case InputType.TYPE_TEXT_VARIATION_PASSWORD:
		case InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD:
		case InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD:
			mPredictionOn = false;
			mSpeechOn = false;
			break;
		default:
			mPredictionOn = false;
			mSpeechOn = false;
			break;
		}
	}

	@Override
	public void onUpdateSelection(int oldSelStart, int oldSelEnd, int newSelStart, int newSelEnd, int candidatesStart, int candidatesEnd) {
		super.onUpdateSelection(oldSelStart, oldSelEnd, newSelStart, newSelEnd, candidatesStart, candidatesEnd);

		// Ignore selection updates while the keyboard view is not shown.
		if (!viewIsShown()) {
			return;
		}

		if (mIntoWordsBar != null) {
			mIntoWordsBar.clearStates();
			mIntoWordsBar.expandBar(false);
		}

		if(userMovedCursor(newSelStart, newSelEnd)) {
			MvLog.log("keyboardService", "User moved cursor");

			stopSpeakingIfNecessary();
		}

		// Update shift state and word suggestions unless we are reading with highlighting
		if (mTextToSpeech != null && !mTextToSpeech.isSpeakingWithIndices()) {
			handleAutoShift(newSelStart, false);
			updateCandidates(false);
		}
	}

	/*
	 * Checks if a selection change was not one of our own planned cursor moves, and records
	 * the new selection.
	 */
	private boolean userMovedCursor(int newSelStart, int newSelEnd) {
		boolean movedByUser = false;
		if(newSelStart != mCursorState.mSelectionStart || newSelEnd != mCursorState.mSelectionEnd) {
			// Only a collapsed cursor can match a planned move. A range selection, or a position
			// that was never planned, counts as the user's move and drops all planned moves. With
			// planned [10, 15, 20] and an update at 15, entries 10 and 15 are removed and [20]
			// stays.
			int removeUpToIndex = mPlannedMoves.indexOf(newSelStart);
			if(removeUpToIndex >= 0 && newSelStart == newSelEnd) {
				// This move was planned, discard it and all planned moves before it
				for(int i = 0; i <= removeUpToIndex ; i++) {
					mPlannedMoves.remove(0);
				}
			} else {
				mPlannedMoves.clear();
				movedByUser = true;
			}
		}

		// The record is updated after the comparison, because the comparison needs the previous
		// selection.
		mCursorState.mSelectionStart = newSelStart;
		mCursorState.mSelectionEnd = newSelEnd;
		return movedByUser;
	}

	private void updateComposition() {
		InputConnection ic = getCurrentInputConnection();

		// Composition is only refreshed for a plain cursor. With a selection, pending composing
		// text is finished instead.
		if(mCursorState.mSelectionStart == mCursorState.mSelectionEnd) {
			if(TextHandling.updateComposing(ic)) {
				MvLog.log("keyboardService", "Updated composition.");
			}
		} else {
			commitTyped(ic);
		}
	}

	/**
	 * Stops current speech and clears planned cursor moves and the marked text end.
	 */
	private void stopSpeakingIfNecessary () {
		MvLog.log("keyboardService", "stopSpeakingIfNecessary");

		// Clears planned moves. Callers that record a move must call this first, or the move they
		// just recorded would be lost.
		mPlannedMoves.clear();

		if(mTextToSpeech != null && mTextToSpeech.stopSpeaking()) {
			MvLog.log("keyboardService", "stopped speech");
		}

		// Update bar state
		setBarPlayButtonState(false);

		mMarkedTextEnd = -1;
	}

	/**
	 * Marks current composing text in input field differently
	 *
	 * @param start Start position (inclusive)
	 * @param end End position (not inclusive)
	 * @param ic current service input connection
	 */
	public void setComposingRegion(int start, int end, InputConnection ic) {
		MvLog.log("keyboardService", "Setting selection: " + start + " - " + end);

		if (ic != null) {
			TextHandling.setComposingRegion(ic, start, end);
		}
	}

	/**
	 * Forwards completions from the editor to the bar, if completion mode is on
	 */
	@Override
	public void onDisplayCompletions(CompletionInfo[] infos) {
		if (mCompletionOn && isFullscreenMode()) {
			if (infos == null) {
				setSuggestions(null);
				return;
			}

			List<Word> allCompletions = new ArrayList<Word>();
			for (CompletionInfo ci : infos) {
				Word completion = new Word();
				completion.word = ci.getText().toString();
				completion.wOrigin = 0;
				completion.wClass = 0;
				allCompletions.add(completion);
			}

			setSuggestions(allCompletions);
		}
	}

	/**
	 * Get callback from the listener when a suggestion is picked from the bar. The suggestion will be inserted in the text field.
	 *
	 * @param suggestion the suggestion phrase
	 */
	@Override
	public void pickSuggestion(String suggestion) {
		InputConnection ic = getCurrentInputConnection();

		if (ic != null) {
			if (SharedPrefs.getBoolean(getBaseContext(), R.string.preference_auto_insert_space_after_word)) {
				// Called before the planned move is added below, because it clears the planned
				// moves.
				stopSpeakingIfNecessary();

				// Check if the character after the cursor is a space
				String nextChar = ic.getTextAfterCursor(1, 0).toString();
				if (nextChar.equalsIgnoreCase(" ")) {
					// Commits suggestion word without trailing space
					ic.commitText(suggestion, 1);
				} else {
					// Commits suggestion word with trailing space
					ic.commitText(suggestion + " ", 1);
				}

				// The cursor after the commit is recorded as planned, so its selection update is
				// not taken as a user move that would stop the speech just scheduled.
				int pos = TextHandling.getCursorPosition(getCurrentInputConnection());

				// Update the planned moves array
				mPlannedMoves.add(pos);

				InternalSettings pS = InternalSettings.getCurrentSettings(this);
				if (pS.readWhileTypingWord) {
					// When a trailing space was committed, pos - 1 is the end of the word itself, else pos is.
					scheduleSpeakWhileTyping(pS, suggestion, nextChar.equalsIgnoreCase(" ") ? pos : pos - 1, false);
				}
			} else {
				ic.commitText(suggestion, 1);
			}
		}
	}

	/**
	 * Handles hardware keys. Keys not handled here are passed to the super class.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				// Only the first press goes to the view, not auto-repeats. Unhandled presses fall
				// through to the super class.
				if (event.getRepeatCount() == 0 && mInputView != null) {
					if (mInputView.handleBack()) {
						return true;
					}
				}
				break;

			case KeyEvent.KEYCODE_VOLUME_UP:
				if(mIsKeyboardVisible) {
					increaseVolume();
				}
				// Returns false so the event is still delivered normally after the speech volume
				// is adjusted.
				return false;

			case KeyEvent.KEYCODE_VOLUME_DOWN:
				if(mIsKeyboardVisible) {
					decreaseVolume();
				}
				return false;

			case KeyEvent.KEYCODE_ENTER:
				// Let the underlying text editor handle these.
				return false;

			// The hardware delete key takes the same path as the soft delete key and always
			// consumes the event.
			case KeyEvent.KEYCODE_DEL:
				onKey(Keyboard.KEYCODE_DELETE, null);
				return true;

			default:
				break;
		}

		return super.onKeyDown(keyCode, event);
	}

	private void increaseVolume() {
		AudioManager audio = (AudioManager) getApplicationContext().getSystemService
				(Context.AUDIO_SERVICE);
		if (audio != null) {
			audio.adjustStreamVolume(AudioManager.STREAM_MUSIC,
					AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
		}
	}

	private void decreaseVolume() {
		AudioManager audio = (AudioManager) getApplicationContext().getSystemService
				(Context.AUDIO_SERVICE);
		if (audio != null) {
			audio.adjustStreamVolume(AudioManager.STREAM_MUSIC,
					AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
		}
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		return super.onKeyUp(keyCode, event);
	}

	/**
	 * Triggers vibra and sound effect when pressing keys
	 *
	 * @param primaryCode which key that was pressed
	 */
	@Override
	public void onPress(int primaryCode) {
		if (mIntoWordsBar != null) {
			mIntoWordsBar.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
			mIntoWordsBar.playSoundEffect(SoundEffectConstants.CLICK);
		}

		if (primaryCode == Constants.KEYCODE_SPACE) {
			mInputView.onSpaceKeyPress();
		}
	}

	@Override
	public void onRelease(int primaryCode) {}

	/**
	 * Event which is called when a key in the keyboard has been pressed.
	 *
	 * @param primaryCode pressed key code
	 * @param keyCodes The codes for all keys in the same position that primaryCode is in.
	 */
	@Override
	public void onKey(int primaryCode, int[] keyCodes) {
		if (TextHandling.codeIsWordSeparator(primaryCode, "[ ,\t\n.!?;:]")) {
			MvLog.log("keyboardService", "Word separator detected");

			// Read the word or sentence just finished, based upon preferences
			InternalSettings pS = InternalSettings.getCurrentSettings(this);
			if (pS != null && mSpeechOn && (pS.readWhileTypingWord || pS.readWhileTypingSentence)) {
				// Stopping first clears the planned moves. The move added below must come after
				// it.
				stopSpeakingIfNecessary();

				setSuggestions(null);

				int pos = TextHandling.getCursorPosition(getCurrentInputConnection());

				// The separator will move the cursor one position ahead
				mPlannedMoves.add(pos + 1);
				if(pS.readWhileTypingWord){
					scheduleSpeakWhileTyping(pS, TextHandling.getWordBeforeCursor(getCurrentInputConnection()), pos, false);
				}

				// Read the sentence only when the separator ends a sentence
				if(pS.readWhileTypingSentence && inputCodeToString(primaryCode).replaceAll("[\n.!?;:]", "").isEmpty()){
					// The separator is appended to the sentence, and the sentence ends at pos + 1,
					// just after the separator.
					scheduleSpeakWhileTyping(pS, TextHandling.findSentenceBeforeCursor(getCurrentInputConnection(), "[\n.!?;:]") + inputCodeToString(primaryCode), pos + 1 , true);
				}
			}

			InputConnection ic = getCurrentInputConnection();
			// Finishing the composition and sending the key happen in one batch. If the batch
			// cannot begin, the key is not sent at all.
			if(ic != null && ic.beginBatchEdit()) {
				commitTyped(ic);

				sendKey(primaryCode);

				ic.endBatchEdit();
			}
		}
		else {
			switch (primaryCode) {
			case Keyboard.KEYCODE_DELETE:
				handleBackspace();
				break;
			case Keyboard.KEYCODE_SHIFT:
				handleShift();
				break;
			case Keyboard.KEYCODE_CANCEL:
			case Constants.KEYCODE_CLOSE:
				handleClose();
				break;
			case Constants.KEYCODE_KEYBOARD_SWITCH:
				handleKeyboardSwitch();
				break;
			case Constants.KEYCODE_MIC:
			case Constants.KEYCODE_SMILEY:
				break;
			case Keyboard.KEYCODE_MODE_CHANGE:
				if (mInputView != null) {
					// Toggle between alphabet and numbers keyboards
					mInputView.handleSymbolSwitch();
				}
				break;
			case Constants.KEYCODE_SHIFT_SYMBOLS:
				if (mInputView != null) {
					// Toggle between alphabet and extended symbols keyboards
					mInputView.handleExtendedSymbolSwitch();
				}
				break;
			default:
				handleCharacter(primaryCode, keyCodes);
				break;
			}
		}
	}

	private void scheduleSpeakWhileTyping(InternalSettings pS, String txtToSpeak, int totCurPos, boolean speakSentence) {
		if (pS == null) {
			return;
		}

		// Only speak text that contains more than separators
		if (txtToSpeak != null && !(txtToSpeak.replaceAll("[ ,\t\n.!?;:]", "").length() <= 0)) {
			TextToSpeech.TtsSentence sentence = mTextToSpeech.getTtsSentence();
			sentence.mTextToSpeak = txtToSpeak;
			MvLog.log("keyboardService", "Word or sentence before cursor: " + sentence.mTextToSpeak);
			sentence.setOnIndicesChangedListener(onReadingStrategyIndicesChanged);
			sentence.setOnSpeechChangeListener(onReadingStrategySpeechChanged);
			sentence.mEndOfWholeSentence = totCurPos;
			// Start is end minus length. For "hello" ending at 20, speech covers 15 to 20.
			sentence.mStartOfWholeSentence = totCurPos - sentence.mTextToSpeak.length();
			sentence.mStartOfTextToSpeak = totCurPos - sentence.mTextToSpeak.length();
			mTextToSpeech.speakSentence(this, sentence, pS.voice_id, speakSentence);
		}
	}

	/** Speaks a single word */
	@Override
	public void speakWord(String word) {
		InternalSettings pS = InternalSettings.getCurrentSettings(this);

		if (pS != null && mTextToSpeech != null) {
			stopSpeakingIfNecessary();

			TextToSpeech.TtsSentence sentence = mTextToSpeech.getTtsSentence();
			sentence.mTextToSpeak = word;
			mTextToSpeech.speakSentence(KeyboardService.this, sentence, pS.voice_id, false);
		}
	}

	/**
	 * Starts or stops reading the text in the field
	 *
	 * @param isPlaying true to start reading, false to stop
	 */
	@Override
	public void handlePlayPause(boolean isPlaying) {
		if (isIntoWordsEnabled() && mSpeechOn) {
			if (!isPlaying) {
				MvLog.log("keyboardService", "Stopping.");
				stopSpeakingIfNecessary();
				updateCandidates(false);
			} else {
				// With a selection, reading starts at its start and stops at its end through
				// mMarkedTextEnd.
				if(textIsSelected()) {
					// Read the selected text
					enqueueNextSentence(-1);
				} else {
					// If nothing is left to read, start over from the beginning of the field
					InputConnection ic = getCurrentInputConnection();
					if (!TextHandling.anythingLeftToPronounce(ic)){
						// Rewinding only happens when the cursor is not already at 0. The
						// composition is finished before the move inside one batch.
						if(TextHandling.getCursorPosition(ic) != 0 && ic.beginBatchEdit()) {
							commitTyped(ic);

							moveCursor(0, ic);

							ic.endBatchEdit();
						}
					}

					MvLog.log("keyboardService", "Playing.");

					enqueueNextSentence(-1);
				}
			}
		} else {
			stopSpeakingIfNecessary();
		}
	}

	/** Moves the cursor to a position and records it as a planned move */
	private void moveCursor(int from, InputConnection ic) {
		// Nothing happens when there is no selection and the cursor is already at from. A pending
		// planned move to from also blocks a second move there.
		if(textIsSelected() || from != TextHandling.getCursorPosition(ic)) {
			// Make sure that we do not move to the same position again
			if (!mPlannedMoves.contains(from)) {
				// The position actually moved to may differ from from. The resolved position is
				// the one recorded as planned.
				int pos = TextHandling.findCursorEndPosition(ic, from);

				MvLog.log("keyboardService", "We are moving the cursor to: " + pos + " vs. " + from);

				mPlannedMoves.add(pos);

				// A negative from (the -1 of the stop path) does not move the cursor; 0 does
				if (from >= 0 && pos >= 0) {
					ic.setSelection(pos, pos);
				}
			} else {
				MvLog.log("keyboardService", "Asked to move cursor to the position we are waiting for an acknowledge of: " + from);
			}
		} else {
			MvLog.log("keyboardService", "Asked to move cursor to the position it is already at: " + from);
		}
	}

	/**
	 * Enqueues the current or next sentence to be spoken, or stops if there is nothing more to say.
	 *
	 * @param sentenceEndIfSpeaking end position of the text spoken last, or -1
	 */
	private void enqueueNextSentence(int sentenceEndIfSpeaking) {
		InternalSettings pS = InternalSettings.getCurrentSettings(KeyboardService.this);
		TextToSpeech.TtsSentence sentence;

		if (pS != null) {
			// Update button state
			setBarPlayButtonState(true);

			// When no indexed speech is running, reading starts at the sentence around the cursor.
			// Otherwise it continues with the sentence after the one being spoken.
			if(!(mTextToSpeech.isSpeakingWithIndices())){
				MvLog.log("keyboardService", "speaking getting current sentence.");

				sentence = analyseCurrentSentence(getCurrentInputConnection());
			} else {
				MvLog.log("keyboardService", "speaking getting next sentence.");

				sentence = analyseNextSentence(getCurrentInputConnection());
			}

			// End of the text to speak. If it equals the end of the text just spoken, nothing new
			// is left, so reading stops instead of repeating the same sentence.
			int cursorPos = sentence.mStartOfTextToSpeak + sentence.mTextToSpeak.length();
			if(TextHandling.anythingToSay(sentence.mTextToSpeak) && cursorPos != sentenceEndIfSpeaking) {
				MvLog.log("keyboardService", "speaking:" + sentence.mTextToSpeak);

				sentence.setOnSpeechChangeListener(mOnSpeechChanged);
				sentence.setOnIndicesChangedListener(mOnPlayIndicesChanged);

				mTextToSpeech.speakSentence(KeyboardService.this, sentence, pS.voice_id, true);
			} else {
				// Nothing more to say
				if(!(mTextToSpeech.isSpeakingWithIndices())){
					stopSpeakingIfNecessary();

					// The stop path still moves the cursor to the end of the last spoken text.
					moveCursor(sentenceEndIfSpeaking, getCurrentInputConnection());

					// Update candidate strip
					updateCandidates(true);
				}
			}
		} else {
			MvLog.log("keyboardService", "Not speaking due to settings being null");

			stopSpeakingIfNecessary();

			// Update candidate strip
			updateCandidates(true);
		}
	}

	/**
	 * Analyse as if current sentence is to be spoken
	 *
	 * @param ic input connection
	 * @return enqueued sentence
	 */
	private TextToSpeech.TtsSentence analyseCurrentSentence(InputConnection ic) {
		int markedTextEnd = -1;
		boolean highlightState = false;
		int currentTextViewPosition = 0;
		String afterSentence = "";
		String beforeSentence = "";

		if(ic != null) {
			currentTextViewPosition = TextHandling.getCursorPosition(ic);

			// Read a selection from its start and remember where it ends
			if (textIsSelected() && mMarkedTextEnd < 0) {
				mMarkedTextEnd = mCursorState.mSelectionEnd;
				currentTextViewPosition = mCursorState.mSelectionStart;
				moveCursor(mCursorState.mSelectionStart, ic);
			}

			beforeSentence = TextHandling.findSentenceBeforeCursor(ic, "[\n.!?;:]");
			afterSentence = TextHandling.findSentenceAfterCursor(ic, "[\n.!?;:]");

			InternalSettings pS = InternalSettings.getCurrentSettings(this);
			// Both of these strategy values enable highlight mode in the sentence parameters.
			if (pS != null && (pS.highlightStrategy == Constants.HIGHLIGHT_SENTENCE || pS.highlightStrategy == Constants.HIGHLIGHT_BOTH)) {
				highlightState = true;
			}

			markedTextEnd = mMarkedTextEnd;
		}

		return mTextToSpeech.fitSentenceParameters(markedTextEnd, highlightState, currentTextViewPosition, beforeSentence, afterSentence);
	}

	/**
	 * Analyse as if next sentence is to be spoken
	 *
	 * @param ic input connection
	 * @return enqueued sentence
	 */
	private TextToSpeech.TtsSentence analyseNextSentence(InputConnection ic) {
		int markedTextEnd = -1;
		boolean highlightState = false;
		int currentTextViewPosition = 0;
		String nextSentence = "";
		String afterSentence = "";

		if (ic != null) {
			currentTextViewPosition = TextHandling.getCursorPosition(ic);
			afterSentence = TextHandling.findSentenceAfterCursor(ic, "[\n.!?;:]");
			nextSentence = TextHandling.findNextSentence(ic, "[\n.!?;:]");

			InternalSettings pS = InternalSettings.getCurrentSettings(this);
			if (pS != null && (pS.highlightStrategy == Constants.HIGHLIGHT_SENTENCE || pS.highlightStrategy == Constants.HIGHLIGHT_BOTH)) {
				highlightState = true;
			}

			markedTextEnd = mMarkedTextEnd;
		}

		// The position is moved past the rest of the current sentence. With the cursor at 30 and
		// 12 characters left in its sentence, the next sentence starts at 42.
		return mTextToSpeech.fitSentenceParameters(markedTextEnd, highlightState, currentTextViewPosition + afterSentence.length(), "", nextSentence);
	}

	private boolean speakOnlyCurrentSentence() {
		InternalSettings pS = InternalSettings.getCurrentSettings(this.getBaseContext());

		return pS != null && pS.readingStrategy == Constants.READING_STRATEGY_SENTENCE;
	}

	/**
	 * Sends a key to the input connection. Newline and digits are sent as key events, anything else is committed as text.
	 *
	 * @param keyCode key code of the key to send
	 */
	private void sendKey(int keyCode) {
		switch (keyCode) {
		case '\n':
			sendDownUpKeyEvents(KeyEvent.KEYCODE_ENTER);
			break;
		default:
			if (keyCode >= '0' && keyCode <= '9') {
				// Example: '5' gives 7 + 5 = 12, the key code for 5.
				sendDownUpKeyEvents(KeyEvent.KEYCODE_0 + (keyCode - '0'));
			} else {
				// Any other code is committed as text from its code point.
				String value = inputCodeToString(keyCode);

				getCurrentInputConnection().commitText(value, 1);
			}
			break;
		}
	}

	/**
	 * Finishes the current composing text
	 *
	 * @param ic current service input connection
	 */
	private boolean commitTyped(InputConnection ic) {
		if(ic != null && ic.finishComposingText()) {
			return true;
		}
		return false;
	}

	/**
	 * Main test if service view is visible
	 *
	 * @return true / false depending on if the view is displayed or not
	 */
	private boolean viewIsShown() {
		return mInputView != null && mInputView.isShown();
	}


	/**
	 * Update word suggestions in candidates bar. Only updates if prediction is on,
	 * no text is marked and suggestions are enabled. Ignores updates when
	 * the request string is the same as the previous one unless forced.
	 *
	 * @param force true to request suggestions even if the sentence equals the last request
	 */
	@Override
	public void updateCandidates(boolean force) {
		boolean showEnabled = SharedPrefs.getBoolean(this, R.string.preference_suggestion_status);
		// Prediction needs a text field that allows it, no selection, and suggestions enabled in
		// settings.
		if (mPredictionOn && !textIsSelected() && showEnabled) {
			updateComposition();

			String sentence = getPredictionSentence();

			// An unchanged request is skipped unless forced.
			if (sentence != null && (force || !sentence.equalsIgnoreCase(mLastRequest))) {
				mLastRequest = sentence;
				InternalSettings pS = InternalSettings.getCurrentSettings(this);
				if (SessionManager.fetchLocalSessionID(this) != null && pS != null && ShouldBeInService.hasWordSuggestions(pS.lang_code)) {
					MvLog.log("keyboardService", "Updating candidates");

					// Debounce the request
					mSuggestionHandler.removeCallbacks(mSuggestionRunnable);
					mSuggestionRunnable = new WordSuggestionRunnable(this, sentence);
					mSuggestionHandler.postDelayed(mSuggestionRunnable, DEBOUNCE_DELAY);
				}
			}
		} else {
			commitTyped(getCurrentInputConnection());

			// Resetting the last request means the next enabled update always sends one.
			mLastRequest = "";

			setSuggestions(null);
		}
	}

	private boolean textIsSelected() {
		return mCursorState.mSelectionStart != mCursorState.mSelectionEnd;
	}

	@Override
	public String getLastRequest() {
		return mLastRequest;
	}

	/**
	 * Builds the sentence used to request word suggestions from the text before the cursor
	 */
	private String getPredictionSentence() {
		InputConnection ic = getCurrentInputConnection();
		if (ic != null) {
			// Only the last 150 characters before the cursor are used to build the prediction
			// sentence.
			String text = (String) ic.getTextBeforeCursor(150, 0);
			return TextHandling.generatePredictionSentence(text, "[ ,\t\n.!?;:]");
		}

		return null;
	}

	@Override
	public void setSuggestions(List<Word> allCompletions) {
		if (mIntoWordsBar != null) {
			mIntoWordsBar.setSuggestions(allCompletions);
		} else {
			MvLog.log("keyboardService", "mIntoWordsSuggestionBar was null");
		}
	}

	private IBinder getToken() {
		// The token comes from the input method's own window. It is null until that window exists.
		final Dialog dialog = getWindow();
		if (dialog == null) {
			return null;
		}

		final Window window = dialog.getWindow();
		if (window == null) {
			return null;
		}

		return window.getAttributes().token;
	}

	private void handleBackspace() {
		InputConnection ic = getCurrentInputConnection();
		if(ic == null) {
			return;
		}

		// The recorded selection is used here, not a fresh query of the field.
		if(mCursorState.mSelectionStart == mCursorState.mSelectionEnd) {
			// Nothing is selected, delete the character before the cursor
			if (TextHandling.getCursorPosition(ic) != 0 && ic.beginBatchEdit()) {
				commitTyped(ic);
				sendDownUpKeyEvents(KeyEvent.KEYCODE_DEL);
				ic.endBatchEdit();
			}
		}
		else
		{
			// Delete the selection
			ic.commitText("", 1);
		}
	}

	private void handleKeyboardSwitch() {
		mInputMethodManager.switchToNextInputMethod(getToken(), false);
	}

	private void handleShift() {
		if (mInputView == null) {
			return;
		}

		mInputView.handleShift();
	}

	private void handleAutoShift(int start, boolean forceUpdate) {
		// Determine shift state
		EditorInfo attribute = getCurrentInputEditorInfo();
		boolean caps = true;
		boolean allCaps = (attribute.inputType & InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS) != 0;
		boolean sentenceCaps = (attribute.inputType & InputType.TYPE_TEXT_FLAG_CAP_SENTENCES) != 0;
		boolean wordCaps = (attribute.inputType & InputType.TYPE_TEXT_FLAG_CAP_WORDS) != 0;

		MvLog.log("keyboardService", "allCaps: " + ((allCaps) ? "YES" : "NO") + " sentenceCaps: "
				+ ((sentenceCaps) ? "YES" : "NO") + " wordCaps: " + ((wordCaps) ? "YES" : "NO"));

		// At the start of the field any caps flag turns shift on.
		if (start <= 0) {
			// Start at or below 0, including -1 when no position is known, counts as the start of
			// the field.
			caps = allCaps || sentenceCaps || wordCaps;
		} else {
			if (allCaps) {
				caps = true;
			} else {
				if (sentenceCaps) {
					String s = TextHandling.findSentenceBeforeCursor(getCurrentInputConnection(), "[\n.!?;:]").trim();
					// Shift is on when the current sentence before the cursor is empty or only
					// whitespace.
					caps = s.length() == 0;
				} else {
					if (wordCaps) {
						// Shift if the character before the cursor is blank or a separator
						CharSequence c = getCurrentInputConnection().getTextBeforeCursor(1, 0);

						// Null text before the cursor gives no shift.
						caps = c != null && ((c.toString().trim().length() == 0) || c.toString().matches("[ ,\t\n.!?;:]"));
					} else {
						caps = false;
					}
				}
			}
		}

		if (mInputView != null) {
			mInputView.setAutoShift(caps, forceUpdate);
		}
	}

	private void setBarPlayButtonState(boolean value){
		if(mIntoWordsBar != null) {
			mIntoWordsBar.setPlayButtonState(value);
		}
	}

	/** Speaks the letter if enabled and commits the character to the editor */
	private void handleCharacter(int primaryCode, int[] keyCodes) {
		// The shift state decides the case of the code point before it is spoken or committed.
		if (isInputViewShown() && mInputView.isShifted()) {
			primaryCode = Character.toUpperCase(primaryCode);
		}

		if(mTextToSpeech != null && isIntoWordsEnabled()) {
			InternalSettings pS = InternalSettings.getCurrentSettings(this);

			if(Character.isLetter(primaryCode) && pS != null && mSpeechOn) {
				if (pS.letterName) {
					speakWord(inputCodeToString(primaryCode));

					// The typed character moves the cursor one position ahead
					mPlannedMoves.add(mCursorState.mSelectionStart + 1);
				} else if (pS.letterSound) {
					// Stop first, because stopping clears the planned moves. The move added next
					// would otherwise be lost.
					stopSpeakingIfNecessary();

					mPlannedMoves.add(mCursorState.mSelectionStart + 1);

					mTextToSpeech.speakLetterSound(this, pS.voice_id, inputCodeToString(primaryCode).toLowerCase());
				}
			}
		}

		InputConnection ic = getCurrentInputConnection();
		if (ic != null && ic.beginBatchEdit()) {
			commitTyped(ic);

			// Character.toChars also yields surrogate pairs for code points above the Basic
			// Multilingual Plane.
			ic.commitText(String.valueOf(Character.toChars(primaryCode)), 1);

			ic.endBatchEdit();
		}

	}

	private String inputCodeToString(int inputPrimaryCode) {
		return String.valueOf(Character.toChars(inputPrimaryCode));
	}

	@Override public boolean onEvaluateFullscreenMode() {
		if(mCompletionOn) {
			MvLog.log("keyboardService", "Will not go to Fullscreen because input view delivers it's own suggestions");
			return false;
		}

		EditorInfo editorInfo = getCurrentInputEditorInfo();
		if(editorInfo != null) {
			if((editorInfo.imeOptions & EditorInfo.IME_FLAG_NO_FULLSCREEN) != 0) {
				MvLog.log("keyboardService", "Will not go to Fullscreen because input view requested IME_FLAG_NO_FULLSCREEN");
				return false;
			}
			if((editorInfo.imeOptions & EditorInfo.IME_FLAG_NO_EXTRACT_UI) != 0) {
				MvLog.log("keyboardService", "Will not go to Fullscreen because input view requested IME_FLAG_NO_EXTRACT_UI");
				return false;
			}
		}

		// Without a blocking flag, fullscreen follows orientation and is used only in landscape.
		return getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
	}

	private void handleClose() {
		commitTyped(getCurrentInputConnection());
		requestHideSelf(0);
		mInputView.closing();
	}

	public boolean isIntoWordsEnabled() {
		return mIntoWordsBar != null && mIntoWordsBar.isBarEnabled();
	}

	@Override
	public void enableToolbar() {
		if(mIntoWordsBar != null) {
			MvLog.log("keyboardService", "Enabling IntoWords bar.");
			mIntoWordsBar.enableBar();
		}
	}

	@Override
	public void handleError(int code) {
		// Retry the setup after a delay, only one retry pending at a time
		if(code == Constants.ERROR_CONNECTION && mConnectionHandler == null){
			mConnectionHandler = new Handler();
			mConnectionHandler.postDelayed(mConnectionHandlerTask, 2000L);
		}
	}

	@Override
	public void disableToolbar() {
		if(mIntoWordsBar != null) {
			mIntoWordsBar.disableBar();
		}
	}

	public void updateIntoWordsUI(){
		if (mIntoWordsBar != null) {
			mIntoWordsBar.updateUI();
		}
	}

	/** Shows a dialog activity with the given payload */
	@SuppressWarnings("unused")
	private void showDialog(int payloadType, int optionalString) {
		Intent dialogIntent = new Intent(this, DialogActivity.class);
		dialogIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		dialogIntent.putExtra("error_payload", payloadType);
		dialogIntent.putExtra("dialog_osa", optionalString);
		startActivity(dialogIntent);
	}

	@Override
	public Context getCustomContext() {
		return this;
	}

	/*
	 * Requests word suggestions for a sentence when run.
	 */
	class WordSuggestionRunnable implements Runnable {
		private Context context;
		private String sentence;

		WordSuggestionRunnable(Context context, String sentence) {
			this.context = context;
			this.sentence = sentence;
		}

		@Override
		public void run() {
			ExternalServiceAccess.getWordSuggestion(context, sentence);
		}
	}

	/**
	 * Inserts text at the current cursor position.
	 *
	 * @param str String text
	 */
	@Override
	public void onText(CharSequence str) {
		InputConnection ic = getCurrentInputConnection();
		if (ic == null) return;

		ic.beginBatchEdit();
		ic.commitText(str, 1);
		ic.endBatchEdit();
	}

	@Override
	public void swipeDown() {
		handleClose();
	}

	@Override
	public void swipeRight() {}

	@Override
	public void swipeLeft() {}

	@Override
	public void swipeUp() {}

	/**
	 * Shows or hides the overlay; touching the overlay hides it and clears the bar states
	 *
	 * @param on true to show the overlay
	 */
	@Override
	public void toggleOverlay(boolean on) {
		if (on) {
			// While shown, the overlay takes every touch. The first touch hides it and clears the
			// bar states.
			mOverlay.setVisibility(View.VISIBLE);

			mOverlay.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					toggleOverlay(false);

					if (mIntoWordsBar != null) {
						mIntoWordsBar.clearStates();
					}

					return true;
				}
			});
		} else {
			mOverlay.setVisibility(View.GONE);

			mOverlay.setOnTouchListener(null);
		}
	}

	@Override
	public void toolbarStateChange(boolean activated) {
		if (activated) {
			// Update candidate strip
			updateCandidates(true);
		} else {
			stopSpeakingIfNecessary();
		}
	}

	@Override
	public void updateSuggestions() {
		updateCandidates(true);
	}

	/* Returns the selected text of the field, or an empty string */
	@Override
	public String getSelectedText() {
		InputConnection conn = getCurrentInputConnection();
		if (conn != null) {
			CharSequence selected = conn.getSelectedText(0);
			if (selected != null) {
				return selected.toString();
			}
		}
		return "";
	}

	private void handleHighlight(int startWord, int endWord, int startSentence, int endSentence, boolean movePositionAfterHighlight) {
		InternalSettings pS = InternalSettings.getCurrentSettings(this.getBaseContext());

		// Missing settings fall back to strategy 0, which only finishes the composition.
		int strategy = pS != null ? pS.highlightStrategy : Constants.HIGHLIGHT_NOT;

		InputConnection ic = getCurrentInputConnection();
		// Highlighting and the cursor move happen in one batch. If the batch cannot begin, neither
		// is done.
		if (ic != null && ic.beginBatchEdit()) {
			switch (strategy) {
				case Constants.HIGHLIGHT_NOT:
				default:
					// No highlighting
					commitTyped(ic);
					break;
				case Constants.HIGHLIGHT_BOTH:
				case Constants.HIGHLIGHT_WORD:
					// Mark as word
					setComposingRegion(startWord, endWord, ic);
					break;
				case Constants.HIGHLIGHT_SENTENCE:
					// Mark as sentence
					setComposingRegion(startSentence, endSentence, ic);
					break;
			}

			// Move cursor to new position if expected
			if (movePositionAfterHighlight) {
				// The cursor goes to the end of the current word and is recorded as a planned
				// move. Only play-mode callbacks ask for this.
				moveCursor(endWord, ic);
			}

			ic.endBatchEdit();
		}
	}

	@Override
	public void onDestroy() {
		// Speech and the receiver are released before the service is destroyed.
		if(mTextToSpeech != null){
			mTextToSpeech.closeTextToSpeech(this);
		}

		if(mBroadcastReceiver != null) {
			LocalBroadcastManager.getInstance(this).unregisterReceiver(mBroadcastReceiver);
		}

		super.onDestroy();
	}

	@Override
	public Context getUsefulContext() {
		return this;
	}

}
