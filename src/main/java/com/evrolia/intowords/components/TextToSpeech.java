/*
 * Queues text for speech and plays it, one clip at a time, through a single MediaPlayer. A
 * sentence passed to speakSentence gets the next command number and is stored in a map before the
 * external service is asked for audio. The local broadcast reply, matched by that number, fills in
 * the sound URL and word timings, and then startPlayIfNecessary prepares the player. Clips play in
 * command-number order: when one completes it is removed and the next number is tried. While a
 * clip plays, a Handler task polls the position every 100 ms to report the spoken word, and asset
 * clips clear the queue before playing.
 */
package com.evrolia.intowords.components;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.evrolia.intowords.R;
import com.evrolia.intowords.external.ExternalServiceAccess;
import com.evrolia.intowords.external.cloud.JsonManager;
import com.evrolia.intowords.external.data.TextToSpeak;
import com.evrolia.intowords.util.MvLog;
import com.evrolia.intowords.util.TextHandling;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

public class TextToSpeech {

    /**
     * Wires both player listeners and registers for service replies. The no-argument Handler binds
     * to the calling thread's Looper, so progress polling runs on that thread.
     */
    public TextToSpeech(Context context) {
        mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mMediaPlayer.setOnPreparedListener(preparedListener);
        mMediaPlayer.setOnCompletionListener(completedListener);
        mAssetManager = context.getAssets();
        LocalBroadcastManager.getInstance(context).registerReceiver(mBroadcastReceiver,
                new IntentFilter("external_service_broadcast"));
        mHandler = new Handler();
    }

    /**
     * TtsSentence is an inner class and needs an outer instance, so callers get fresh sentences
     * here.
     */
    public TtsSentence getTtsSentence() { return new TtsSentence(); }

    /**
     * Releases the player and sets the field to null, so this instance must not be used for speech
     * afterwards.
     */
    public void closeTextToSpeech(Context context) {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(mBroadcastReceiver);
        resetPlayback();
        synchronized (mMediaPlayerLock) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }

    /**
     * Empties the queue and sets the active and next command numbers to -1, so the next command
     * number handed out becomes the first to play. Replies for dropped commands later find no
     * stored sentence and change nothing.
     */
    private void resetPlayback() {
        synchronized (mMediaPlayerLock) {
            stopRepeatingTask();
            mActiveSentenceCommand = -1;
            mNextSentenceCommand = -1;
            mSentencesStored.clear();
            indicesInQueue = false;
            if (mMediaPlayer != null) {
                mMediaPlayer.reset();
            }
        }
    }

    /**
     * Numbers rise by one per call and are never reused. When nothing is pending (next is -1), the
     * number handed out becomes the next to play: with the counter at 7 after a reset, this
     * returns 7, sets next to 7 and leaves the counter at 8.
     */
    private synchronized int getACommandNumber() {
        if(mNextSentenceCommand < 0) {
            mNextSentenceCommand = mCommandCounter;
        }
        return mCommandCounter++;
    }

    /*
        Use this method when speaking a new sentence.
     */
    public boolean speakSentence(Context context, TtsSentence parameters, String languageCode, boolean useSync) {
        return speakSentence(context, parameters, languageCode, -1, useSync);
    }

    /**
     * Returns false without queuing when the parameters are null or the text holds only spaces and
     * punctuation. The sentence is stored under its command number before the request, so the
     * reply, which carries that number, can find it.
     */
    private synchronized boolean speakSentence(Context context, TtsSentence parameters,
                                                 String languageCode, int endAt, boolean useSync) {
        boolean rv = false;
        if(parameters != null && sentenceIsWorthSpeaking(parameters.mTextToSpeak)) {
            rv = true;
            boolean useSyncBool = false;
            // The flag is set only when the caller asks for sync and a word listener is attached.
            // It is cleared here only when the queue is empty, so one synced sentence keeps it
            // true while later ones queue behind it.
            if(parameters.getOnIndicesChangedListener() != null && useSync) {
                indicesInQueue = true;
                useSyncBool = true;
            } else if(mSentencesStored.size() == 0) {
                indicesInQueue = false;
            }
            parameters.mCommandNumber = getACommandNumber();
            mSentencesStored.put(parameters.mCommandNumber, parameters);
            MvLog.log("tts", "Quering external service for speech.");
            ExternalServiceAccess.getTTS(context, parameters.mTextToSpeak,
                    parameters.mCommandNumber, languageCode, endAt, useSyncBool);
        }
        return rv;
    }

    /**
     * Only the first character is used. It is mapped through applySpecialCharsWorkAround and
     * played as "<letter directory>/<language>/<char>.mp3" from the assets. This stops any queued
     * speech.
     */
    public void speakLetterSound(Context context, String language, String inChar) {
        if(inChar != null && inChar.length() > 0) {
            inChar = inChar.substring(0, 1);
            if(sentenceIsWorthSpeaking(inChar)) {
                inChar = applySpecialCharsWorkAround(inChar) + ".mp3";
                String startDir = context.getString(R.string.letter_sound_directory) + "/" + language;
                playAssetsFile(startDir + "/" + inChar);
            }
        }
    }

    /**
     * Joins the parts with exactly one slash: "sounds/" with "a.mp3" and "sounds" with "a.mp3"
     * both give "sounds/a.mp3". Returns false without playing if either part is null or empty.
     */
    public boolean playAssetsFile(String directory, String file) {
        boolean rv = false;
        if(directory != null && directory.length() > 0) {
            if(file != null && file.length() > 0) {
                if(directory.endsWith("/")) {
                    rv = playAssetsFile(directory + file);
                } else {
                    rv = playAssetsFile(directory + "/" + file);
                }
            }
        }
        return rv;
    }

    /*
        TODO: This method will overwrite the existing queue. Make sure no one
        TODO: wants to incorporate speech using assetfiles into a queue of
        TODO: files streamed from the cloud.
     */
    private boolean playAssetsFile(String fileName) {
        boolean rv = false;
        // The reset makes the asset the only entry. Because next is then -1, its command number
        // becomes the next to play, and startPlayIfNecessary prepares it at once.
        resetPlayback();
        TtsSentence sentence = new TtsSentence();
        try {
            sentence.mDescriptor = mAssetManager.openFd(fileName);
            sentence.mCommandNumber = getACommandNumber();
            mSentencesStored.put(sentence.mCommandNumber, sentence);
            startPlayIfNecessary();
            rv = true;
        } catch (IOException e) {
            MvLog.log("tts", "Asset file does not exist or can't " +
                    "be played by our media player: " + fileName);
        }
        return rv;
    }

    /**
     * Lowercases the letter and replaces æ and ä with "ae", ø and ö with "oe", and å with "aa".
     * Any other letter comes back unchanged in its original case, so "Æ" becomes "ae" but "B"
     * stays "B".
     */
    private String applySpecialCharsWorkAround(String letter) {
        String rv = letter.toLowerCase();
        switch (rv) {
            case "\u00e6":
                rv = "ae";
                break;
            case "\u00e4":
                rv = "ae";
                break;
            case "\u00f8":
                rv = "oe";
                break;
            case "\u00f6":
                rv = "oe";
                break;
            case "\u00e5":
                rv = "aa";
                break;
            default:
                rv = letter;
                break;
        }
        return rv;
    }

    /**
     * True if anything remains after removing spaces, tabs, newlines and the marks , . ! ? ; :.
     * For example ".., !" gives false and "a." gives true.
     */
    private boolean sentenceIsWorthSpeaking(String sentenceToSpeak) {
        boolean worthy = false;
        if (sentenceToSpeak != null && sentenceToSpeak.length() > 0) {
            String test = sentenceToSpeak.replaceAll("[ ,\t\n.!?;:]", "");
            worthy = test.length() > 0;
        }
        return worthy;
    }

    /*
        Causes media player to start speaking the first sentence in
        the queue if it is not already done. Everything related to
        queueing should go through this method.
     */
    private synchronized void startPlayIfNecessary() {
        TtsSentence currentSentence = null;
        // A new clip is chosen only when the active command no longer has a stored sentence. The
        // next sentence must already have a URL or descriptor; otherwise it waits for its reply,
        // which calls this again.
        if (mSentencesStored.get(mActiveSentenceCommand) == null) {
            currentSentence = mSentencesStored.get(mNextSentenceCommand);
            if (currentSentence != null &&
                    (sentenceHasUrl(currentSentence) || sentenceHasDescriptor(currentSentence))) {
                mActiveSentenceCommand = currentSentence.mCommandNumber;
                // Next moves up by exactly one, so a later reply cannot overtake an earlier
                // sentence that is still waiting.
                mNextSentenceCommand = currentSentence.mCommandNumber + 1;
            }
        }
        // When a clip is still active or the next one has no source yet, currentSentence is null
        // and the player is left alone.
        if(currentSentence != null) {
            try {
                synchronized (mMediaPlayerLock) {
                    mMediaPlayer.reset();
                    if (sentenceHasUrl(currentSentence)) {
                        MvLog.log("tts", "Preparing with url: " + currentSentence.mSoundUrl);
                        mMediaPlayer.setDataSource(currentSentence.mSoundUrl);
                        mMediaPlayer.prepareAsync();
                    } else if (sentenceHasDescriptor(currentSentence)) {
                        MvLog.log("tts", "Preparing with descriptor");
                        mMediaPlayer.setDataSource(currentSentence.mDescriptor.getFileDescriptor(),
                                currentSentence.mDescriptor.getStartOffset(),
                                currentSentence.mDescriptor.getLength());
                        // The descriptor is closed once it is set as the data source; the sentence
                        // does not use it again.
                        currentSentence.mDescriptor.close();
                        mMediaPlayer.prepareAsync();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            MvLog.log("tts", "Not starting media source in startPlayIfNecessary.");
        }
    }

    private boolean sentenceHasUrl(TtsSentence sentence) {
        return sentence != null && sentence.mSoundUrl != null && sentence.mSoundUrl.length() > 0;
    }

    private boolean sentenceHasDescriptor(TtsSentence sentence) {
        return sentence != null && sentence.mDescriptor != null;
    }

    /**
     * Playback starts as soon as prepareAsync finishes.
     */
    MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer player) {
            MvLog.log("tts", "Speech buffered and ready to be played.");
            startSpeaking();
        }
    };

    /**
     * Records the wall-clock start that caps the reported position in handleWordIndicesBroadcast.
     * Then it tells the active sentence's listener that playing started and begins polling if the
     * sentence has word timings.
     */
    private void startSpeaking() {
        synchronized (mMediaPlayerLock) {
            mlStartTime = System.currentTimeMillis();
            MvLog.log("tts", "Starting playback.");
            mMediaPlayer.start();
        }
        sendSpeechStateChange(true, false, mSentencesStored.get(mActiveSentenceCommand));
        handleProgressUpdates();
    }

    /**
     * Always returns true. It drops the whole queue, not just the active sentence, and sends no
     * state change to listeners.
     */
    public boolean stopSpeaking() {
        resetPlayback();
        return true;
    }

    /**
     * True while anything is queued and a synced sentence with a word listener was added since the
     * queue was last empty.
     */
    public boolean isSpeakingWithIndices() { return indicesInQueue && mSentencesStored.size() > 0; }

    /**
     * Polling starts only for sentences with word timings. lastIndex is reset so the first word is
     * reported even if its position matches the last word of the previous sentence.
     */
    private void handleProgressUpdates() {
        TtsSentence sentence = mSentencesStored.get(mActiveSentenceCommand);
        if (sentence != null && sentence.mCurrentIndices.size() > 0) {
            lastIndex = -1;
            setNewHandlerTime(100);
        }
    }

    /**
     * The list is copied into a new ArrayList, so later changes to the reply's list do not reach
     * the stored sentence.
     */
    private void setSentenceIndicesByCommandNumber(int commandNumber, ArrayList<TextToSpeak.Indices> indexList) {
        synchronized (mMediaPlayerLock) {
            TtsSentence currentSentence = mSentencesStored.get(commandNumber);
            if (currentSentence != null) {
                currentSentence.mCurrentIndices = new ArrayList<>(indexList);
            }
        }
    }

    private void setSentenceUrlByCommandNumber(int commandNumber, String url) {
        TtsSentence currentSentence = mSentencesStored.get(commandNumber);
        if (currentSentence != null) {
            currentSentence.mSoundUrl = url;
        }
    }

    /**
     * Passes the playing and ended flags with the whole-sentence bounds. Nothing happens if the
     * sentence or its listener is null.
     */
    private void sendSpeechStateChange(boolean playing, boolean playEnd, TtsSentence parameter) {
        if (parameter != null && parameter.getOnSpeechChangeListener() != null) {
            parameter.getOnSpeechChangeListener().speechStateChanged(playing, playEnd,
                    parameter.mStartOfWholeSentence, parameter.mEndOfWholeSentence);
        }
    }

    private void sendIndicesChanged(int textStartIndex, int textEndIndex, int stringStartIndex,
                                    int stringEndIndex, TtsSentence parameter) {
        if (parameter != null && parameter.getOnIndicesChangedListener() != null) {
            MvLog.log("tts", "Start: " + textStartIndex + " end: " + textEndIndex);
            parameter.getOnIndicesChangedListener().indicesChanged(textStartIndex, textEndIndex,
                    stringStartIndex, stringEndIndex);
        }

    }

    /**
     * Position in mCurrentIndices of the last word reported, or -1 before any. It stops the same
     * word from being reported twice.
     */
    int lastIndex = -1;

    /**
     * Caps the player position at the real time since start. Each timing is scaled by 1000 to
     * match the millisecond position, and the first index whose interval holds the position is
     * reported, offset by mStartOfTextToSpeak. Example: mWavStart 0.5 and mWavEnd 0.9 give 500 to
     * 900; at position 600, with mTextIndex 3, mTextLength 4 and a text start of 10, the reported
     * range is 13 to 17.
     */
    private void handleWordIndicesBroadcast(long currentPlaybackTime) {
        long now = System.currentTimeMillis();
        long realTimeElapsed = now - mlStartTime;
        if (currentPlaybackTime > realTimeElapsed) {
            currentPlaybackTime = realTimeElapsed;
        }
        TtsSentence currentSentence = mSentencesStored.get(mActiveSentenceCommand);
        int indexPos = 0;
        int size = 0;
        if(currentSentence != null) {
            size = currentSentence.mCurrentIndices.size();
        }
        for(; indexPos < size; ++indexPos) {
            long wavStart =
                    (long)(currentSentence.mCurrentIndices.get(indexPos).mWavStart * 1000.0f);
            long wavEnd =
                    (long)(currentSentence.mCurrentIndices.get(indexPos).mWavEnd * 1000.0f);
            // Both bounds are strict, so a position exactly on a boundary matches no word and the
            // earlier report stands.
            if(currentPlaybackTime > wavStart && currentPlaybackTime < wavEnd) {
                if(indexPos != lastIndex) {
                    lastIndex = indexPos;
                    int textStart = currentSentence.mCurrentIndices.get(indexPos).mTextIndex
                            + currentSentence.mStartOfTextToSpeak;
                    int textEnd = textStart + currentSentence.mCurrentIndices.get(indexPos).mTextLength;
                    sendIndicesChanged(textStart, textEnd, currentSentence.mStartOfWholeSentence,
                            currentSentence.mEndOfWholeSentence, currentSentence);
                }
                break;
            }
        }
        // Keep polling until the last word of the sentence has been reported.
        if (currentSentence != null && lastIndex < size - 1) {
            setNewHandlerTime(100);
        } else {
            stopRepeatingTask();
        }
    }

    /**
     * Removes the finished sentence, stops polling and starts the next queued clip before telling
     * the finished sentence's listener that it ended. If the next reply has not arrived yet,
     * playback resumes when it does.
     */
    MediaPlayer.OnCompletionListener completedListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer player) {
            MvLog.log("tts", "Completed playback.");
            TtsSentence sentence = mSentencesStored.remove(mActiveSentenceCommand);
            if(mSentencesStored.size() <= 0) {
                indicesInQueue = false;
            }
            stopRepeatingTask();
            startPlayIfNecessary();
            sendSpeechStateChange(false, true, sentence);
        }
    };

    /**
     * Ignores every broadcast while nothing is queued. Success replies are matched by their
     * counter, which is the command number sent with the request. The URL is stored even if it is
     * null, and a sentence without a URL or descriptor does not play.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(mSentencesStored.size() <= 0) {
                return;
            }
            String message = intent.getStringExtra("broadcast_payload_string_1");
            String method = intent.getStringExtra("request_method");
            // A non-zero error_payload marks a failed request.
            if(intent.getIntExtra("error_payload", 0) == 0) {
                switch (method) {
                    case "get_tts":
                        MvLog.log("tts", "Got reply from external service.");
                        TextToSpeak jsonTts = JsonManager.jsonToTTS(message);
                        if(jsonTts != null) {
                            if (jsonTts.indices != null && jsonTts.indices.size() > 0) {
                                setSentenceIndicesByCommandNumber(jsonTts.counter, jsonTts.indices);
                            }
                            setSentenceUrlByCommandNumber(jsonTts.counter, jsonTts.data_url);
                            startPlayIfNecessary();
                        }
                        break;
                }
            } else {
                MvLog.log("tts", "Got error from external service.");
                // The sentence waiting for this reply gets no speech: it is dropped as if played,
                // so that the next one can play.
                TtsSentence sentence = mSentencesStored.get(mNextSentenceCommand);
                // The failure is tied to the waiting sentence by comparing its text with the
                // second payload string. Errors for any other sentence are ignored.
                if ("get_tts".equals(method) && sentence != null && !sentenceHasUrl(sentence)
                        && sentence.mTextToSpeak.equals(intent.getStringExtra("broadcast_payload_string_2"))) {
                    // The post-increment removes the waiting command and then moves next past it.
                    mSentencesStored.remove(mNextSentenceCommand++);
                    if (mSentencesStored.size() <= 0) {
                        indicesInQueue = false;
                    }
                    startPlayIfNecessary();
                    sendSpeechStateChange(false, true, sentence);
                }
            }
        }
    };

    /**
     * Reads the playing state and position under the lock. While playing, it hands off to
     * handleWordIndicesBroadcast, which decides whether to post again. When not playing and no
     * sentence is active, it cancels; otherwise it simply does not post again.
     */
    Runnable mHandlerTask = new Runnable() {
        @Override
        public void run() {
            MvLog.log("tts", "Running indices check.");
            boolean playing = false;
            long current = 0;
            synchronized (mMediaPlayerLock) {
                if(mMediaPlayer != null && mMediaPlayer.isPlaying()) {
                    playing = true;
                    current = mMediaPlayer.getCurrentPosition();
                }
            }
            if(playing) {
                handleWordIndicesBroadcast(current);
            } else if (mSentencesStored.get(mActiveSentenceCommand) == null) {
                stopRepeatingTask();
            }
        }
    };

    /**
     * Removing first keeps at most one pending post of the task.
     */
    private void setNewHandlerTime(long ms) {
        stopRepeatingTask();
        mHandler.postDelayed(mHandlerTask, ms);
    }

    private void stopRepeatingTask() {
        mHandler.removeCallbacks(mHandlerTask);
    }

    /**
     * Works out where the spoken text sits in the caller's text. The whole-sentence start is the
     * cursor minus the word length, clamped to 0; the text start is the cursor minus (text length
     * minus sentence length). Example: cursor 20, sentence length 8 and text length 12 give a
     * start of 16. With maxEnd 22 the text is cut to 6 characters, so the end is 22. If maxEnd
     * does not pass the start, an empty TtsSentence is returned, which speakSentence rejects.
     */
    public TtsSentence fitSentenceParameters(int maxEnd, boolean readWhole, int cursor,
                                              String word, String sentence) {
        TtsSentence rv = new TtsSentence();
        rv.mStartOfWholeSentence = cursor - word.length();
        if(rv.mStartOfWholeSentence < 0) {
            rv.mStartOfWholeSentence = 0;
        }
        rv.mTextToSpeak = TextHandling.fixSplitWord(word, sentence);
        rv.mStartOfTextToSpeak = cursor - (rv.mTextToSpeak.length() - sentence.length());
        if(rv.mStartOfTextToSpeak < 0) {
            rv.mStartOfTextToSpeak = 0;
        }
        if(maxEnd > 0) {
            if(maxEnd - rv.mStartOfTextToSpeak <= 0){ return new TtsSentence(); }
            if(readWhole){ rv.mStartOfWholeSentence = rv.mStartOfTextToSpeak; }
            int overlap = rv.mStartOfTextToSpeak + rv.mTextToSpeak.length();
            MvLog.log("tts", "speaking, markedTextEnd: " + maxEnd + " mStartOfTextToSpeak: "
                    + rv.mStartOfTextToSpeak + " diff: " + (maxEnd - rv.mStartOfTextToSpeak));
            if(maxEnd < overlap) {
                rv.mTextToSpeak = rv.mTextToSpeak.substring(
                        0, maxEnd - rv.mStartOfTextToSpeak);
            }
        }
        rv.mEndOfWholeSentence = rv.mStartOfTextToSpeak + rv.mTextToSpeak.length();
        return rv;
    }

    /**
     * Static, so this one lock object is shared by all instances.
     */
    private static final String mMediaPlayerLock = "mpl";
    private MediaPlayer mMediaPlayer = new MediaPlayer();
    AssetManager mAssetManager;
    private int mCommandCounter = 0;
    /**
     * Command number of the clip now prepared or playing, or -1 for none.
     */
    private int mActiveSentenceCommand = -1;
    /**
     * Command number that must play next; -1 until the next number is handed out.
     */
    private int mNextSentenceCommand = -1;
    /**
     * Sentences keyed by command number. An entry stays until it completes, its request fails, or
     * resetPlayback clears the map.
     */
    private HashMap<Integer, TtsSentence> mSentencesStored = new HashMap<>();
    private boolean indicesInQueue = false;

    public interface OnIndicesChangedListener {
        void indicesChanged(int pos, int end, int sentenceContextBegin, int sentenceContextEnd);
    }

    public interface OnSpeechChangeListener {
        void speechStateChanged(boolean started, boolean stopped, int startOfSentence,
                          int endOfSentence);
    }

    /**
     * The clip source is either mSoundUrl or mDescriptor, with the URL preferred. The
     * whole-sentence bounds go to both listeners, and mStartOfTextToSpeak offsets the word
     * timings.
     */
    public class TtsSentence {
        private OnSpeechChangeListener mOnSpeechChangeListener = null;
        private OnIndicesChangedListener mOnIndicesChangedListener = null;
        public int mStartOfWholeSentence = -1;
        public int mEndOfWholeSentence = -1;
        public int mStartOfTextToSpeak = -1;
        public int mCommandNumber = -1;
        public String mTextToSpeak = "";
        public ArrayList<TextToSpeak.Indices> mCurrentIndices = new ArrayList<>();
        AssetFileDescriptor mDescriptor;
        public String mSoundUrl;
        public void setOnSpeechChangeListener(OnSpeechChangeListener listener) {
            mOnSpeechChangeListener = listener;
        }

        public OnSpeechChangeListener getOnSpeechChangeListener() {
            return mOnSpeechChangeListener;
        }

        public OnIndicesChangedListener getOnIndicesChangedListener() {
            return mOnIndicesChangedListener;
        }

        public void setOnIndicesChangedListener(OnIndicesChangedListener listener) {
            mOnIndicesChangedListener = listener;
        }
    }

    Handler mHandler;

    /**
     * Wall-clock milliseconds when the current clip started playing.
     */
    private long mlStartTime = 0;
}
