package com.evrolia.intowords.components;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.SeekBar;

import com.evrolia.intowords.R;
import com.evrolia.intowords.activities.DialogActivity;
import com.evrolia.intowords.activities.PermissionRequestActivity;
import com.evrolia.intowords.appdata.InternalSettings;
import com.evrolia.intowords.appdata.InternalSetupData;
import com.evrolia.intowords.external.ExternalServiceAccess;
import com.evrolia.intowords.external.data.Profile;
import com.evrolia.intowords.external.data.SetupData;
import com.evrolia.intowords.external.data.Voice;
import com.evrolia.intowords.external.data.Word;
import com.evrolia.intowords.util.SharedPrefs;
import com.evrolia.intowords.util.ShouldBeInService;

import java.util.List;

/**
 * The IntoWords bar over the keyboard (KeyboardService) and over the text of SpeakActivity:
 * play/pause, the word suggestions, look-up, the current profile (flag and voice) and the reading
 * settings. Every action goes to the host through ToolbarListener. Changed settings are written to
 * the cached copy first and then sent to the server; the answer is saved only when it matches the
 * cache (InternalSettings.updateSettings).
 */
public class IntoWordsBar extends LinearLayout {
    private ToolbarListener mListener;
    private BarCollapseListener mCollapseListener;
    private boolean mEnabled = false;
    private boolean mPlaying = false;
    private boolean mCollapsed = false;
    /** Last state reported through toolbarStateChange: expanded with no panel open */
    private boolean mActive = true;
    /** Set while updateUI fills the settings panel, so its own changes are not saved */
    private boolean mUpdatingUI = false;

    private Button mCollapseBtn;
    private View mContent;
    private Button mPlayBtn;
    private LinearLayout mSuggestions;
    private Button mLookUpBtn;
    private View mProfileBtn;
    private ImageView mFlag;
    private ImageView mGender;
    private Button mSettingsBtn;
    private View mProfilePanel;
    private LinearLayout mProfileList;
    private View mSettingsPanel;
    private RadioGroup mReading;
    private RadioGroup mHighlight;
    private CheckBox mLetterName;
    private CheckBox mLetterSound;
    private CheckBox mReadWord;
    private CheckBox mReadSentence;
    private SeekBar mSpeed;
    private CheckBox mSuggestionsOn;
    private CheckBox mPredictNext;
    private CheckBox mShowAlternative;
    private int mMinSpeed;

    public IntoWordsBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        inflate(context, R.layout.intowords_bar, this);

        mCollapseBtn = findViewById(R.id.bar_collapse);
        mContent = findViewById(R.id.bar_content);
        mPlayBtn = findViewById(R.id.bar_play);
        mSuggestions = findViewById(R.id.bar_suggestions);
        mLookUpBtn = findViewById(R.id.bar_look_up);
        mProfileBtn = findViewById(R.id.bar_profile);
        mFlag = findViewById(R.id.bar_flag);
        mGender = findViewById(R.id.bar_gender);
        mSettingsBtn = findViewById(R.id.bar_settings);
        mProfilePanel = findViewById(R.id.bar_profiles);
        mProfileList = findViewById(R.id.bar_profile_list);
        mSettingsPanel = findViewById(R.id.bar_settings_panel);
        mReading = findViewById(R.id.bar_reading);
        mHighlight = findViewById(R.id.bar_highlight);
        mLetterName = findViewById(R.id.bar_letter_name);
        mLetterSound = findViewById(R.id.bar_letter_sound);
        mReadWord = findViewById(R.id.bar_read_word);
        mReadSentence = findViewById(R.id.bar_read_sentence);
        mSpeed = findViewById(R.id.bar_speed);
        mSuggestionsOn = findViewById(R.id.bar_suggestions_on);
        mPredictNext = findViewById(R.id.bar_predict_next);
        mShowAlternative = findViewById(R.id.bar_show_alternative);

        mCollapseBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mCollapsed) {
                    expandBar();
                } else {
                    collapseBar();
                }
            }
        });
        mPlayBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The host answers through setPlayButtonState
                mListener.handlePlayPause(!mPlaying);
            }
        });
        mLookUpBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                lookUp();
            }
        });
        mProfileBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                openPanel(mProfilePanel);
            }
        });
        mSettingsBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                openPanel(mSettingsPanel);
            }
        });

        RadioGroup.OnCheckedChangeListener strategyListener = new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (mUpdatingUI || checkedId == -1) {
                    return;
                }
                // The tag of each radio button is the strategy value it stands for
                int value = Integer.parseInt((String) group.findViewById(checkedId).getTag());
                Context context = mListener.getUsefulContext();
                saveSettings(group == mReading ? InternalSettings.updateReadingStrategy(context, value)
                        : InternalSettings.updateHighlightStrategy(context, value));
            }
        };
        mReading.setOnCheckedChangeListener(strategyListener);
        mHighlight.setOnCheckedChangeListener(strategyListener);

        CompoundButton.OnCheckedChangeListener checkListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                if (mUpdatingUI) {
                    return;
                }
                Context context = mListener.getUsefulContext();
                if (button == mSuggestionsOn) {
                    // Suggestions on or off is kept on the device; KeyboardService reads it
                    SharedPrefs.saveBoolean(context, R.string.preference_suggestion_status, checked);
                    mListener.updateSuggestions();
                } else if (button == mPredictNext) {
                    saveSettings(InternalSettings.updatePredictNext(context, checked));
                } else if (button == mShowAlternative) {
                    saveSettings(InternalSettings.updateShowAlternative(context, checked));
                } else {
                    saveSettings(InternalSettings.updateWriteStrategy(context, mLetterName.isChecked(),
                            mLetterSound.isChecked(), mReadWord.isChecked(), mReadSentence.isChecked()));
                }
            }
        };
        for (CheckBox box : new CheckBox[]{mLetterName, mLetterSound, mReadWord, mReadSentence,
                mSuggestionsOn, mPredictNext, mShowAlternative}) {
            box.setOnCheckedChangeListener(checkListener);
        }

        mSpeed.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {}

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                saveSettings(InternalSettings.updateVoiceSpeed(mListener.getUsefulContext(),
                        mMinSpeed + seekBar.getProgress()));
            }
        });
    }

    /**
     * @param keyboard true when the host is the keyboard, false for SpeakActivity; suggestions,
     *                 look-up and the writing settings are shown only over the keyboard
     */
    public void setMainListener(ToolbarListener listener, boolean keyboard) {
        mListener = listener;
        int visibility = keyboard ? VISIBLE : GONE;
        // the strip keeps its room, which puts the profile and settings buttons at the end
        findViewById(R.id.bar_suggestions_scroll).setVisibility(keyboard ? VISIBLE : INVISIBLE);
        mLookUpBtn.setVisibility(visibility);
        findViewById(R.id.bar_writing_group).setVisibility(visibility);
        findViewById(R.id.bar_prediction_group).setVisibility(visibility);
    }

    public void setCollapseListener(BarCollapseListener listener) {
        mCollapseListener = listener;
    }

    /**
     * Closes an open panel and the host's overlay with it.
     */
    public void clearStates() {
        if (mProfilePanel.getVisibility() == VISIBLE || mSettingsPanel.getVisibility() == VISIBLE) {
            mProfilePanel.setVisibility(GONE);
            mSettingsPanel.setVisibility(GONE);
            mListener.toggleOverlay(false);
        }
        reportState();
    }

    public void expandBar() {
        expandBar(true);
    }

    /**
     * Brings a collapsed bar back; nothing happens when it is not collapsed.
     *
     * @param animate slide the bar's content in
     */
    public void expandBar(boolean animate) {
        if (!mCollapsed) {
            return;
        }
        mCollapsed = false;
        mContent.setVisibility(VISIBLE);
        mCollapseBtn.setText(R.string.bar_hide);
        if (animate) {
            mContent.setTranslationX(-mContent.getWidth());
            mContent.animate().translationX(0);
        }
        if (mCollapseListener != null) {
            mCollapseListener.collapseClick(false);
        }
        reportState();
    }

    private void collapseBar() {
        clearStates();
        mCollapsed = true;
        mContent.setVisibility(GONE);
        mCollapseBtn.setText(R.string.bar_show);
        if (mCollapseListener != null) {
            mCollapseListener.collapseClick(true);
        }
        reportState();
    }

    /** Tells the host when the bar goes from its normal state to collapsed or to a panel, and back */
    private void reportState() {
        boolean active = !mCollapsed && mProfilePanel.getVisibility() != VISIBLE
                && mSettingsPanel.getVisibility() != VISIBLE;
        if (active != mActive) {
            mActive = active;
            mListener.toolbarStateChange(active);
        }
    }

    private void openPanel(View panel) {
        boolean open = panel.getVisibility() == VISIBLE;
        clearStates();
        if (!open) {
            panel.setVisibility(VISIBLE);
            mListener.toggleOverlay(true);
            reportState();
        }
    }

    /**
     * One SuggestionText per word; a single tap picks the word, the other taps speak it.
     *
     * @param words the suggestions, or null to clear them
     */
    public void setSuggestions(List<Word> words) {
        mSuggestions.removeAllViews();
        if (words == null) {
            return;
        }
        for (final Word word : words) {
            SuggestionText text = (SuggestionText) LayoutInflater.from(getContext())
                    .inflate(R.layout.intowords_bar_suggestion, mSuggestions, false);
            text.setText(word.word);
            text.setOnTapListener(new SuggestionText.OnTapListener() {
                @Override
                public void onTap(boolean isSingleTap) {
                    if (isSingleTap) {
                        mListener.pickSuggestion(word.word);
                    } else {
                        mListener.speakWord(word.word);
                    }
                }
            });
            mSuggestions.addView(text);
        }
    }

    public void setPlayButtonState(boolean playing) {
        mPlaying = playing;
        mPlayBtn.setText(playing ? R.string.bar_pause : R.string.bar_play);
        mPlayBtn.setBackgroundResource(playing ? R.drawable.bar_button_active : R.drawable.button_background);
    }

    public boolean isBarEnabled() {
        return mEnabled;
    }

    /**
     * Called once the setup and settings are saved; the bar then shows them.
     */
    public void enableBar() {
        mEnabled = true;
        setButtonsEnabled(true);
        updateUI();
    }

    public void disableBar() {
        mEnabled = false;
        clearStates();
        setSuggestions(null);
        setPlayButtonState(false);
        setButtonsEnabled(false);
    }

    private void setButtonsEnabled(boolean enabled) {
        mPlayBtn.setEnabled(enabled);
        mLookUpBtn.setEnabled(enabled);
        mProfileBtn.setEnabled(enabled);
        mSettingsBtn.setEnabled(enabled);
    }

    /**
     * Shows the saved setup and the current profile's settings: flag and voice, the profiles to
     * switch to, and the values in the settings panel.
     */
    public void updateUI() {
        Context context = mListener.getUsefulContext();
        SetupData setup = InternalSetupData.getSetupData(context);
        Profile current = InternalSetupData.getCurrentProfile(context);
        InternalSettings settings = InternalSettings.getCurrentSettings(context);
        if (setup == null || current == null || settings == null) {
            return;
        }
        // The voice is the one of the settings, which the server keeps per profile
        Voice voice = InternalSetupData.getVoice(context, settings.voice_id);

        mFlag.setImageDrawable(ComponentFactory.getScaledFlagDrawable(context, current.lang_code));
        mGender.setImageDrawable(voice == null ? null : ComponentFactory.getScaledGenderDrawable(context,
                ShouldBeInService.isGenderMale(voice.name), voiceNumber(setup, voice)));
        mLookUpBtn.setEnabled(ShouldBeInService.isDictionarySupported(current.lang_code));

        mProfileList.removeAllViews();
        for (final Profile profile : setup.mUserProfiles) {
            // The current profile's button has no listener, which disables it
            OnClickListener listener = profile.profile_id == current.profile_id ? null : new OnClickListener() {
                @Override
                public void onClick(View v) {
                    clearStates();
                    // The server's answer reloads the setup, and the host enables the bar with it
                    ExternalServiceAccess.updateProfile(mListener.getUsefulContext(), profile.profile_id);
                }
            };
            mProfileList.addView(ComponentFactory.createLanguageBtn(context, mProfileList, profile.lang_code, listener));
        }

        mUpdatingUI = true;
        check(mReading, settings.readingStrategy);
        check(mHighlight, settings.highlightStrategy);
        mLetterName.setChecked(settings.letterName);
        mLetterSound.setChecked(settings.letterSound);
        mLetterName.setEnabled(voice != null && voice.supportLetterName);
        mLetterSound.setEnabled(voice != null && voice.supportLetterSound);
        mReadWord.setChecked(settings.readWhileTypingWord);
        mReadSentence.setChecked(settings.readWhileTypingSentence);
        mSuggestionsOn.setChecked(SharedPrefs.getBoolean(context, R.string.preference_suggestion_status));
        mPredictNext.setChecked(settings.predictNextWord);
        mShowAlternative.setChecked(settings.showAlternative);
        mMinSpeed = voice != null ? voice.min_speed : settings.voiceSpeed;
        mSpeed.setMax(voice != null ? voice.max_speed - voice.min_speed : 0);
        mSpeed.setProgress(settings.voiceSpeed - mMinSpeed);
        mUpdatingUI = false;
    }

    private void check(RadioGroup group, int value) {
        View button = group.findViewWithTag(String.valueOf(value));
        if (button != null) {
            group.check(button.getId());
        } else {
            group.clearCheck();
        }
    }

    /** The voice's place among the voices of its language, so two voices get two icons */
    private int voiceNumber(SetupData setup, Voice voice) {
        int number = 0;
        for (Voice v : setup.mServerProfiles) {
            if (v.voice_id.equalsIgnoreCase(voice.voice_id)) {
                break;
            }
            if (v.lang_code.equals(voice.lang_code)) {
                number++;
            }
        }
        return number;
    }

    private void saveSettings(InternalSettings settings) {
        // null when no settings are cached, so there is nothing to change
        if (settings == null) {
            return;
        }
        Context context = mListener.getUsefulContext();
        int profileId = InternalSetupData.getCurrentProfileId(context);
        String json = settings.toJson();
        InternalSettings.saveCacheSettings(context, json, profileId);
        ExternalServiceAccess.updateSettings(context, profileId, json);
    }

    /**
     * Looks the selected text up in the dictionary, or says that nothing is selected.
     */
    private void lookUp() {
        Context context = mListener.getUsefulContext();
        String selected = mListener.getSelectedText();
        Intent intent;
        if (selected == null || selected.trim().isEmpty()) {
            intent = new Intent(context, DialogActivity.class);
            intent.putExtra(DialogActivity.MESSAGE_TYPE, DialogActivity.MESSAGE_TYPE_DICT_NO_SELECTION);
        } else {
            intent = new Intent(context, PermissionRequestActivity.class);
            intent.putExtra(PermissionRequestActivity.REQUEST_TYPE_KEY, PermissionRequestActivity.REQUEST_DICTIONARY_PERMISSION);
            intent.putExtra(Intent.EXTRA_PROCESS_TEXT, selected);
        }
        // The keyboard is no activity
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
