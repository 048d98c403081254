package com.evrolia.intowords.activities;

import android.animation.LayoutTransition;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.evrolia.intowords.R;
import com.evrolia.intowords.appdata.InternalSettings;
import com.evrolia.intowords.components.BarCollapseListener;
import com.evrolia.intowords.components.IntoWordsBar;
import com.evrolia.intowords.components.SpeakEditText;
import com.evrolia.intowords.components.TextToSpeech;
import com.evrolia.intowords.components.ToolbarListener;
import com.evrolia.intowords.external.ExternalServiceAccess;
import com.evrolia.intowords.external.data.Word;
import com.evrolia.intowords.services.receivers.IntoWordsExpandedBroadcastInterface;
import com.evrolia.intowords.services.receivers.ServiceBroadcastReceiver;
import com.evrolia.intowords.util.Constants;
import com.evrolia.intowords.util.TextHandling;
import com.evrolia.intowords.util.Utility;

import java.util.List;

/**
 * Shows shared text in a text field and reads it aloud, either the selection or the text
 * from the cursor onwards.
 */

public class SpeakActivity extends AppCompatActivity
implements ToolbarListener, IntoWordsExpandedBroadcastInterface {
	/**
	 * Created in onCreate and closed in onDestroy, so it is never null between those two calls.
	 */
	private TextToSpeech mTextToSpeech;
	private IntoWordsBar mIntoWordsBar;
	private ServiceBroadcastReceiver mBroadcastReceiver;

	private int mCurrentPressPosition = 0;
	/**
	 * -1 means no selection is being read. Otherwise it holds the end of the selection captured
	 * when reading started, and it is reset only in stopSpeakingAndResetVariables.
	 */
	private int mMarkedTextEnd = -1;

	/**
	 * At most this many characters on each side of the cursor are searched for sentence bounds, so
	 * a longer sentence is cut at this limit.
	 */
	private static final int TEXT_CHUNK_TO_EXAMINE = 500;

	private SpeakEditText highlightTextField;


	private TextToSpeech.OnIndicesChangedListener indicesChanged = new TextToSpeech.OnIndicesChangedListener(){

		@Override
		public void indicesChanged(
				int startWord, int endWord,
				int startSentence, int endSentence) {

			sendDebugMessage("Running indicesChanged: "+startSentence+" - "+endSentence);
			handleHighlight(startWord, endWord,
					startSentence, endSentence);
		}

	};

	private TextToSpeech.OnSpeechChangeListener speechChanged = new TextToSpeech.OnSpeechChangeListener() {

		@Override
		public void speechStateChanged(boolean started,
				boolean stopped,
									   int startPosition, int endPosition) {
			// A stop means a sentence has ended. If it was not a pause, all state
			// is reset; in either case the cursor is parked after the sentence so the next play
			// resumes there.
			if(stopped){
				// New sentence mode
				if(!mTextToSpeech.isSpeakingWithIndices()){
					// Reset state (did not get there through a pause)
					stopSpeakingAndResetVariables();
					highlightTextField.clearHighlight();
				}

				// move the cursor to the text position just stopped on
				highlightTextField.moveCursor(endPosition);

			} else if(started && (mMarkedTextEnd > 0 || !speakOnlyCurrentSentence())){
				// Continue with the next sentence unless only the current one shall be read
				enqueueNextSentence();
			}

		}


	};


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_copymanager);


		// Paired with the unregister in onDestroy; registering anywhere else would leak the
		// receiver or receive twice.
		mBroadcastReceiver = new ServiceBroadcastReceiver(this);
		LocalBroadcastManager.getInstance(this).registerReceiver(mBroadcastReceiver,
				new IntentFilter("external_service_broadcast")
		);

		mTextToSpeech = new TextToSpeech(this);

		mIntoWordsBar = findViewById(R.id.copyMgrToolbar);
		mIntoWordsBar.setMainListener(this, false);

		// Find the text edit note by ID
		highlightTextField = findViewById(R.id.edittext);


		Intent intent = getIntent();
		if (intent != null) {
			// Extra text starting with "data:image/" goes to the image path; any other text fills
			// the field. With no extra the field stays empty.
			String text = intent.getStringExtra(Intent.EXTRA_TEXT);

			if(text != null) {
				// Handle image ClipData
				if (text.startsWith("data:image/")) {
					handleSendImage(
							intent); // Handle single image being sent
				} else {
					//  Handle plain ClipData
					handleSendText(text);
				}
			}
		}

		final View emptiness = findViewById(R.id.emptiness);
		emptiness.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		final ImageView fullScreenBtn = findViewById(R.id.fullscreen_btn);
		fullScreenBtn.setVisibility(View.VISIBLE);
		fullScreenBtn.setOnClickListener(new View.OnClickListener(){
			public void onClick(View view){
				RelativeLayout container = findViewById(R.id.copy_mgr_main_container);
				// Reinitialize layout transition animator
				container.setLayoutTransition(new LayoutTransition());

				// Hiding the blackout area lets the panel take the whole screen.
				if(emptiness.getVisibility() == View.GONE) {
					emptiness.setVisibility(View.VISIBLE);
				} else {
					emptiness.setVisibility(View.GONE);
				}
			}
		});

		mIntoWordsBar.setCollapseListener(new BarCollapseListener() {

			@Override
			public void collapseClick(boolean currentlyCollapsed) {
				if(currentlyCollapsed){
					// Bar is now scrolled, animate button away
					if(getString(R.string.bar_scroll_status).equals(getString(R.string.bar_scroll_true))){
						// The bar is scrolled
						fullScreenBtn.setVisibility(View.GONE);
					}
				} else {
					// Bar is now back, show full screen button
					fullScreenBtn.setVisibility(View.VISIBLE);
				}
			}
		});

		// Set the size of the blacked-out copy manager background
		int screenHeight = Utility.getScreenheightInPixels(this);
		// Panel height is half the screen, raised to the minimum dimension and then capped at 75%
		// of the screen; the cap wins if the minimum exceeds it. Example: screen 2000 px and
		// minimum 1200 px give a height of 1200 and a blackout of 800.
		int desiredCopyMgrHeight = screenHeight / 2;
		int minimumHeight = getResources()
				.getDimensionPixelSize(R.dimen.copy_manager_minimum_height);
		int maximumHeight = Math.round(
				0.75f * (float) Utility.getScreenheightInPixels(this)
		);
		int possibleHeight = Math.max(desiredCopyMgrHeight, minimumHeight);
		possibleHeight = Math.min(possibleHeight, maximumHeight);

		final int blackoutHeight =
				Utility.getScreenheightInPixels(this) - possibleHeight;
		emptiness.setLayoutParams(
				new RelativeLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT, blackoutHeight
				)
		);
	}

	@Override 
	public void onResume(){
		super.onResume();

		// The bar is disabled on every resume, whatever state it was left in.
		disableToolbar();

		// Refresh the setup of the external service
		ExternalServiceAccess.updateSetup(this);
	}

	public static void startCopyActivity(Context context, String copyString) {
		Intent startActivity = new Intent(context, SpeakActivity.class);
		// NEW_TASK allows starting from a non-Activity context. NO_HISTORY keeps the activity off
		// the back stack, and NEW_DOCUMENT gives it its own entry in recents.
		startActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK 
				| Intent.FLAG_ACTIVITY_NO_HISTORY
				| Intent.FLAG_ACTIVITY_NEW_DOCUMENT
				);
		startActivity.putExtra(Intent.EXTRA_TEXT, copyString);
		context.startActivity(startActivity);
	}

	/**
	 * Null checks let this run from any lifecycle callback, including onPause.
	 */
	private void stopSpeakingAndResetVariables(){
		if(mTextToSpeech !=null && mTextToSpeech.stopSpeaking()) {
			sendDebugMessage("stopped speech");
		}
		// Update player button
		if(mIntoWordsBar != null) mIntoWordsBar.setPlayButtonState(false);

		if(highlightTextField != null){
			highlightTextField.clearHighlight();
		}
		// Clearing this makes the next play capture the current selection again.
		mMarkedTextEnd = -1;

	}


	private void enqueueNextSentence(){
		Context context = this;
		InternalSettings internalSettings = InternalSettings.getCurrentSettings(context);

		if(internalSettings != null) {

			// If the floating bar is to be seen (it is not stopped by using an external app)
			if(mIntoWordsBar != null) mIntoWordsBar.setPlayButtonState(true);

			boolean hasAddedAnything = false;


			TextToSpeech.TtsSentence ttsSentence;
			// Without indexed speech reading starts from the cursor or selection; otherwise it
			// continues after the sentence just spoken.
			if(!mTextToSpeech.isSpeakingWithIndices()) {
				// We just started, set marked text to start from the beginning

				sendDebugMessage("speaking getting current sentence.");
				ttsSentence = analyseCurrentSentence();

			} else {
				// Speaking continues after a pause

				sendDebugMessage("speaking getting next sentence.");
				ttsSentence = analyseNextSentence();

			}


			if(TextHandling.anythingToSay(ttsSentence.mTextToSpeak)) {

				ttsSentence.setOnSpeechChangeListener(speechChanged);
				ttsSentence.setOnIndicesChangedListener(indicesChanged);

				mTextToSpeech.speakSentence(context, ttsSentence, internalSettings.voice_id, true);

				hasAddedAnything = true;
			}

			// A full reset happens only when nothing was queued and no indexed speech is still
			// running, so an ongoing reading is left alone.
			if(!hasAddedAnything && !mTextToSpeech.isSpeakingWithIndices()){
				stopSpeakingAndResetVariables();
			}

		} else {
			sendDebugMessage("Not speaking due to settings being null");
			stopSpeakingAndResetVariables();
		}
	}


	/**
	 *
	 * Looks at the part of the text that 'is about to' be introduced to the text to speech engine.
	 * Examines if there is a selection to be read and if not, finds the sentence start and ends before
	 * sending its data to the text to speech component.
	 *
	 */
	private TextToSpeech.TtsSentence analyseCurrentSentence() {
		// We use the part of the cursor that is currently marked by the movements in this activity
		int markedTextStart = highlightTextField.getSelectionStart();
		boolean hasActiveSelection = highlightTextField.textIsSelected();

		// Check if we have an active selection to read (ignoring sentences and such)
		if(hasActiveSelection && mMarkedTextEnd < 0){
			mMarkedTextEnd = highlightTextField.getSelectionEnd();
			markedTextStart = highlightTextField.getSelectionStart();
			// Move cursor to the start of the selection
			highlightTextField.moveCursor(highlightTextField.getSelectionStart());
		}

		// This must run after the cursor move above, because the text before and after is measured
		// from the cursor. Sentences end at a newline, '.', '!', '?', ';' or ':'.
		String textBeforeMarkedPosition = TextHandling.findSentenceBeforeCursor(
				highlightTextField.getTextBeforeCursor(TEXT_CHUNK_TO_EXAMINE),
				"[\n.!?;:]"
		);
		String textAfterMarkedPosition = TextHandling.findSentenceAfterCursor(
				highlightTextField.getTextAfterCursor(TEXT_CHUNK_TO_EXAMINE),
				"[\n.!?;:]", false
		);

		// Do we support sentence highlighting
		InternalSettings settings = InternalSettings.getCurrentSettings(this);
		// Strategies 2 and 3 include sentence highlighting, matching the cases in handleHighlight.
		// Missing settings mean no sentence highlighting.
		boolean highlightNeeded = settings != null
				? settings.highlightStrategy == Constants.HIGHLIGHT_SENTENCE
				|| settings.highlightStrategy == Constants.HIGHLIGHT_BOTH
				: false;

		return mTextToSpeech.fitSentenceParameters(
				mMarkedTextEnd,
				highlightNeeded,
				markedTextStart,
				textBeforeMarkedPosition,
				textAfterMarkedPosition
		);


	}


	/**
	 * Looks at 'current' cursor position to populate the upcoming sentence to the text to speech
	 * component.
	 */
	private TextToSpeech.TtsSentence analyseNextSentence() {
		// Just check what is after the current cursor
		// - do not taint mMarkedTextEnd, either nothing, a previously set or
		// something that is currently 'read'

		// Get the text between previous end of sentence and the next
		int selectionStart = highlightTextField.getSelectionStart();
		// The rest of the current sentence (flag false). Its length moves the start position past
		// it below.
		String restOfSentence = TextHandling.findSentenceAfterCursor(
				highlightTextField.getTextAfterCursor(TEXT_CHUNK_TO_EXAMINE),
				"[\n.!?;:]", false
		);
		String sentenceAfterCursor = TextHandling.findSentenceAfterCursor(
				highlightTextField.getTextAfterCursor(TEXT_CHUNK_TO_EXAMINE),
				"[\n.!?;:]", true
		);

		sendDebugMessage("Cursor position: "+restOfSentence+"|");

		// Do we support sentence highlighting
		InternalSettings settings = InternalSettings.getCurrentSettings(this);
		boolean highlightNeeded = settings != null
				? settings.highlightStrategy == Constants.HIGHLIGHT_SENTENCE
				|| settings.highlightStrategy == Constants.HIGHLIGHT_BOTH
				: false;



		// The start is the cursor plus the skipped text, and there is no preceding text.
		// mMarkedTextEnd is passed through unchanged.
		return mTextToSpeech.fitSentenceParameters(
				mMarkedTextEnd,
				highlightNeeded,
				selectionStart + restOfSentence.length(),
				"",
				sentenceAfterCursor
		);

	}



	/**
	 * Handles a shared image. Images are not supported yet, so this only reports it.
	 *
	 * @param intent
	 */
	private void handleSendImage(Intent intent) {
		// Images are only logged; the text field stays empty.
		Uri imageUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
		sendDebugMessage("Awesome an image was copied, we can't handle this atm");
		if (imageUri != null) {
			sendDebugMessage("Awesome an image was copied, we can't handle this atm");
		}
	}


	private void handleSendText(String receivedString) {
		if(receivedString != null){
			sendDebugMessage("Handling copy text.");

			highlightTextField.setText(receivedString);

		} else {
			sendDebugMessage("Copy string was null");
		}
	}

	private boolean speakOnlyCurrentSentence(){
		// Check settings if we should speak the whole marked text or not.
		InternalSettings settings = InternalSettings.getCurrentSettings(getBaseContext());

		// Strategy 2 reads only the current sentence. Missing settings mean reading continues.
		return settings != null ? (settings.readingStrategy == Constants.READING_STRATEGY_SENTENCE) : false;
	}


	private void handleHighlight(int startWord, int endWord, int startSentence, int endSentence){
		InternalSettings settings = InternalSettings.getCurrentSettings(getBaseContext());
		// Missing settings fall to the default case, which clears any highlight.
		int highlightStrategy = settings != null ? settings.highlightStrategy : Constants.HIGHLIGHT_NOT;

		switch (highlightStrategy){
			case Constants.HIGHLIGHT_WORD:
				// Words only
				highlightTextField.setHighlight(getBaseContext(), -1, -1, startWord, endWord);
				break;
			case Constants.HIGHLIGHT_SENTENCE:
				// Sentences only
				highlightTextField.setHighlight(getBaseContext(), startSentence, endSentence, -1, -1);
				break;
			case Constants.HIGHLIGHT_BOTH:
				// Words and sentences
				highlightTextField.setHighlight(getBaseContext(), startSentence, endSentence, startWord, endWord);
				break;
			default:
				// Removing potential previous highlight
				highlightTextField.clearHighlight();
				break;
		}

		// Move the text cursor to the end of the highlighted word
		highlightTextField.moveCursor(endWord);
	}

	@Override
	public void onPause(){
		super.onPause();


		stopSpeakingAndResetVariables();

	}

	@Override
	public void onDestroy(){
		// Speech is closed before the receiver is unregistered and before super.onDestroy.
		mTextToSpeech.closeTextToSpeech(getBaseContext());

		if (mBroadcastReceiver != null)
			LocalBroadcastManager.getInstance(SpeakActivity.this).
					unregisterReceiver(mBroadcastReceiver);
		super.onDestroy();
	}

	@Override 
	public void speakWord(String wordToSpeak) {


	}

	@Override 
	public void updateIntoWordsKeyboard() { 
		// Do nothing
	}

	@Override 
	public void updateCandidates(boolean force) { 
		// Do nothing
	}

	@Override 
	public void handleError(int error) {
	}

	@Override 
	public void pickSuggestion(String word) {
	}

	@Override 
	public void updateSuggestions() {
	}

	@Override
	public String getSelectedText() {
		return null;
	}

	@Override
	public void handlePlayPause(boolean state) {
		// Passing on state to underlying mechanisms
		if(!state){
			sendDebugMessage("Stopping.");
			stopSpeakingAndResetVariables();

		} else {
			if(highlightTextField.textIsSelected()){
				// Read the selected text
				sendDebugMessage("Text is selected.");
				enqueueNextSentence();
			} else {
				// Just try to play whatever is at the cursor and hope for correct sentence
				// detection

				// If the whole text is currently visited, start reading from the start
				if(!TextHandling.anythingToSay(highlightTextField.getTextAfterCursor(TEXT_CHUNK_TO_EXAMINE))){
					highlightTextField.moveCursor(0);
				}

				sendDebugMessage("Playing.");
				enqueueNextSentence();
			}
			
			
		}


	}
	
	@Override
	public void toggleOverlay(boolean showOverlay){
		RelativeLayout container = findViewById(R.id.copy_mgr_main_container);
		// Disable layout transition animations
		container.setLayoutTransition(null);
		
		View overlay = findViewById(R.id.overlay);
		// The overlay is just a final view hidden under all of the user interface
		// elements. The goal of this view is to add an easy 'close' operation
		if(showOverlay){
			overlay.setVisibility(View.VISIBLE);
			
            overlay.setOnTouchListener(new View.OnTouchListener(){

            	@Override
            	public boolean onTouch(View view, MotionEvent ev){
            		
            		// The touch hides the overlay and clears bar states, then returns true so the
            		// touch goes no further.
            		toggleOverlay(false);

                    if(mIntoWordsBar != null){
                        // Clear the state of the bar in case there is a custom
                        // kbd replacement
                        mIntoWordsBar.clearStates();
                    }
            		
            		// The touch event has been managed and shall not be passed on by
            		// the current display.
            		return true;
            	}
            });
		} else {
			overlay.setVisibility(View.GONE);
			// The listener is removed when the overlay is hidden so a hidden overlay holds no
			// handler.
			overlay.setOnTouchListener(null);
		}
	}
	
	
	@Override
	public void toolbarStateChange(boolean currentlyActive){
		if(!currentlyActive){
			// Stop any active speaking
			stopSpeakingAndResetVariables();

		}
	}

	
	
	@Override 
	public void disableToolbar() {
		mIntoWordsBar.disableBar();
	} 

	@Override 
	public void enableToolbar() {
		mIntoWordsBar.enableBar();
		// The bar is enabled before expanding.
		mIntoWordsBar.expandBar();
	}

    @Override
    public String getLastRequest() {
        return null;
    }


    private void sendDebugMessage(String newMessage){
    }

	@Override
	public void setSuggestions(List<Word> suggestions) {
		// No suggestions necessary in this Activity		
	}


	@Override
	public Context getCustomContext() {
		return this;
	}


	@Override
	public Context getUsefulContext() {
		return this;
	}
}
