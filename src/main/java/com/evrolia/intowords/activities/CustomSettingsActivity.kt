/*
 * Settings screen that loads two stored boolean preferences (space after a word, bubble enabled)
 * into switches and saves them back when a row or switch is tapped. It also sends a start intent
 * to the bubble service after each bubble change. Other rows open the guide, a video, or web pages
 * picked from the phone language. Long-pressing a row reads its first two text lines aloud through
 * a TextToSpeech object that exists only between onResume and onPause. A profile reset is handed
 * to ExternalServiceAccess after a local broadcast receiver is registered, and doneResetting
 * clears the progress state afterwards. onResume sends the user to GuideActivity and closes this
 * screen while the guide is not completed.
 */
package com.evrolia.intowords.activities

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Bundle
import android.preference.Preference
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import androidx.appcompat.widget.Toolbar
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.evrolia.intowords.AppExtension
import com.evrolia.intowords.R
import com.evrolia.intowords.appdata.InternalSetupData
import com.evrolia.intowords.components.TextToSpeech
import com.evrolia.intowords.external.ExternalServiceAccess
import com.evrolia.intowords.services.IntoWordsBubbleService
import com.evrolia.intowords.services.receivers.IntoWordsBroadcastInterface
import com.evrolia.intowords.services.receivers.SettingsBroadcastReceiver
import com.evrolia.intowords.util.Language
import com.evrolia.intowords.util.LanguageManager
import com.evrolia.intowords.util.SharedPrefs
import com.evrolia.intowords.util.ShouldBeInService

/**
 * The activity is its own click, long-click and item-long-click listener, so onClick and
 * onLongClick tell rows apart by view id or by reading the row's children.
 */
class CustomSettingsActivity : AppCompatActivity(), IntoWordsBroadcastInterface,
    AdapterView.OnItemLongClickListener, View.OnClickListener, View.OnLongClickListener {

    /**
     * Receives the external service's local broadcasts during a profile reset; stays null until
     * the first reset is started.
     */
    private var broadcastReceiver: SettingsBroadcastReceiver? = null
    /**
     * Non-null only while the activity is resumed: onResume creates it and onPause closes and
     * clears it, so both long-press handlers check it before speaking.
     */
    private var textToSpeech: TextToSpeech? = null

    /**
     * Gives the broadcast interface and the TTS calls this activity as their Context.
     */
    override fun getCustomContext(): Context = this

    /**
     * Danish, Norwegian and Swedish phones get their own support page; any other language, or one
     * that could not be detected (null), falls back to the English page.
     */
    private val supportUrl: String
        get() {
            val language = LanguageManager.determineLanguageFromPhone()
            if (language != null) {
                return when (language) {
                    Language.DANISH -> "https://www.vendor.example/dk/support"
                    Language.NORWEGIAN -> "https://www.vendor.example/no/support"
                    Language.SWEDISH -> "https://www.vendor.example/se/support"
                    else -> "https://www.vendor.example/en/"
                }
            }
            // Reached only when the phone language could not be determined.
            return "https://www.vendor.example/en/"
        }

    private val websiteUrl: String
        get() {
            val language = LanguageManager.determineLanguageFromPhone()
            if (language != null) {
                return when (language) {
                    Language.DANISH -> "https://www.vendor.example/dk"
                    Language.NORWEGIAN -> "https://www.vendor.example/no"
                    Language.SWEDISH -> "https://www.vendor.example/se"
                    else -> "https://www.vendor.example/en"
                }
            }
            return "https://www.vendor.example/en"
        }

    /**
     * Same lookup again, but Dutch has its own branch pointing to a page on a different host, so
     * this getter has one more case than the other two.
     */
    private val privacyUrl: String
        get() {
            val language = LanguageManager.determineLanguageFromPhone()
            if (language != null) {
                return when (language) {
                    Language.DANISH -> "https://www.vendor.example/dk/om-os/#privatlivspolitik"
                    Language.NORWEGIAN -> "https://www.vendor.example/no/om-os/#personvern"
                    Language.SWEDISH -> "https://www.vendor.example/se/om-os/#privacy-policy"
                    Language.DUTCH -> "http://www.partner.example/privacy/"
                    else -> "https://www.vendor.example/en/privacy-policy/"
                }
            }
            return "https://www.vendor.example/en/privacy-policy/"
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_custom_settings)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)

        //set spaceAfterCheckbox based on sharedPrefs
        val spaceAfterWordEnabled =
            SharedPrefs.getBoolean(this, R.string.preference_auto_insert_space_after_word)
        val spaceAfterCheckbox = findViewById<SwitchCompat>(R.id.space_after_checkbox)
        spaceAfterCheckbox.isChecked = spaceAfterWordEnabled

        //set bubble checkbox based on saved status
        val bubbleActive = SharedPrefs.getBoolean(this, R.string.preference_bubble_enabled_status, true)
        // The bubble switch passes true as the fallback, so it shows as enabled when nothing has
        // been saved yet; the space switch above relies on the helper's own default.
        val bubbleCheckbox = findViewById<SwitchCompat>(R.id.bubble_checkbox)
        bubbleCheckbox.isChecked = bubbleActive

        //set click listeners
        findViewById<View>(R.id.start_guide_btn).setOnClickListener(this)
        findViewById<View>(R.id.logout_btn).setOnClickListener(this)
        findViewById<View>(R.id.reset_btn).setOnClickListener(this)
        findViewById<View>(R.id.space_after_btn).setOnClickListener(this)
        findViewById<View>(R.id.bubble_btn).setOnClickListener(this)
        findViewById<View>(R.id.play_video_btn).setOnClickListener(this)
        findViewById<View>(R.id.support_btn).setOnClickListener(this)
        findViewById<View>(R.id.copyright_btn).setOnClickListener(this)
        findViewById<View>(R.id.version_btn).setOnClickListener(this)
        // Both each row and its switch get click listeners: a row tap toggles the switch in code,
        // while a direct switch tap lets the switch flip itself first and then only saves.
        findViewById<View>(R.id.space_after_checkbox).setOnClickListener(this)
        findViewById<View>(R.id.bubble_checkbox).setOnClickListener(this)
        findViewById<View>(R.id.privacy_btn).setOnClickListener(this)

        //set long click listeners for sounds
        findViewById<View>(R.id.start_guide_btn).setOnLongClickListener(this)
        // Only rows get long-click listeners, not the switches, because onLongClick casts the view
        // to a ViewGroup whose first two children must be TextViews.
        findViewById<View>(R.id.logout_btn).setOnLongClickListener(this)
        findViewById<View>(R.id.reset_btn).setOnLongClickListener(this)
        findViewById<View>(R.id.space_after_btn).setOnLongClickListener(this)
        findViewById<View>(R.id.bubble_btn).setOnLongClickListener(this)
        findViewById<View>(R.id.play_video_btn).setOnLongClickListener(this)
        findViewById<View>(R.id.support_btn).setOnLongClickListener(this)
        findViewById<View>(R.id.copyright_btn).setOnLongClickListener(this)
        findViewById<View>(R.id.version_btn).setOnLongClickListener(this)
        findViewById<View>(R.id.privacy_btn).setOnLongClickListener(this)

        //remove unneeded log out option
        findViewById<View>(R.id.logout_btn).visibility = View.GONE
    }

    /**
     * A profile id of -1 is treated as no current profile and nothing happens. Otherwise the
     * receiver is registered for the "external_service_broadcast" action before the restore
     * request is sent, and the button stays disabled until doneResetting re-enables it.
     */
    private fun startResetProfile() {
        //get profileId
        val profileId = InternalSetupData.getCurrentProfileId(this)
        if (profileId == -1) {
            return
        }

        //Create broadcast receiver, to get info from reseter
        broadcastReceiver = SettingsBroadcastReceiver(this)
        // A new receiver is created and registered on each reset request.
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver!!,
            IntentFilter("external_service_broadcast"))

        //restore the current profile
        ExternalServiceAccess.restoreProfile(this, profileId)

        //show progress wheel
        findViewById<View>(R.id.reset_profile_progress).visibility = View.VISIBLE
        // Disabling the button stops a second reset from being started from this screen while one
        // is in progress.
        findViewById<View>(R.id.reset_btn).isEnabled = false
    }

    //reset progress bar
    fun doneResetting() {
        // Reverses the progress state set at the end of startResetProfile.
        findViewById<View>(R.id.reset_profile_progress).visibility = View.GONE
        findViewById<View>(R.id.reset_btn).isEnabled = true
    }

    public override fun enableToolbar() {

    }

    public override fun disableToolbar() {

    }

    public override fun handleError(errorCode: Int) {

    }

    override fun onPause() {
        super.onPause()

        //stop reading voice
        if (textToSpeech != null) {
            // After this, a long press while paused does nothing, and onResume builds a fresh
            // engine.
            textToSpeech!!.closeTextToSpeech(customContext)
            textToSpeech = null
        }
    }

    override fun onResume() {
        super.onResume()

        //initialize reading voice
        if (textToSpeech == null) {
            textToSpeech = TextToSpeech(customContext)
        }

        //show reset profile btn?
        val profileId = InternalSetupData.getCurrentProfileId(this)
        // The reset row is shown only when a current profile exists, checked again on every
        // resume.
        if (profileId == -1) {
            findViewById<View>(R.id.reset_btn).visibility = View.GONE
        } else {
            findViewById<View>(R.id.reset_btn).visibility = View.VISIBLE
        }

        //return if guide is not completed yet
        val guideCompleted = SharedPrefs.getBoolean(baseContext, R.string.preference_guide_completed)
        // Until the guide is completed, this screen hands over to GuideActivity and closes itself;
        // the TTS engine created above is released again in onPause.
        if (!guideCompleted) {
            val intent = Intent(this, GuideActivity::class.java)
            startActivity(intent)
            finish()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Only the Up/home item closes the screen, but every item is reported as handled by
        // returning true.
        if (item.itemId == android.R.id.home) {
            finish()
        }
        return true
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.start_guide_btn -> startGuide()
            // Logout clears the device hash and the guide-completed flag, then opens the guide.
            R.id.logout_btn -> {
                logout()
                startGuide()
            }
            R.id.reset_btn -> startResetProfile()
            R.id.space_after_btn -> toggleSpaceSwitch()
            R.id.bubble_btn -> {
                toggleBubbleSwitch()
                updateBubble()
            }
            R.id.play_video_btn -> startVideo()
            R.id.support_btn -> startWebsiteIntent(supportUrl)
            R.id.copyright_btn -> startWebsiteIntent(websiteUrl)
            R.id.space_after_checkbox -> saveSpaceAfterStatus()
            // Here the switch has already flipped by itself, so it is only saved and the service
            // notified.
            R.id.bubble_checkbox -> {
                saveBubbleStatus()
                updateBubble()
            }
            R.id.privacy_btn -> startWebsiteIntent(privacyUrl)
        }
    }

    /**
     * The cast expects the adapter to hold android.preference.Preference items. Title and summary
     * are joined with ". ", so a title "Voice" with summary "Reads aloud" speaks "Voice. Reads
     * aloud". With only one of them, that one is spoken alone; with neither, nothing is spoken.
     * The event is consumed in every case.
     */
    override fun onItemLongClick(parent: AdapterView<*>, view: View, position: Int, id: Long): Boolean {
        if (textToSpeech == null) {
            return true
        }

        //get preference
        val pref = parent.getItemAtPosition(position) as Preference

        //create the ttsSentence we will pass to TextToSpeech
        val ttsSentence = textToSpeech!!.ttsSentence
        // The engine's sentence object is reused, so its old text is cleared before building.
        ttsSentence.mTextToSpeak = ""
        //text 1
        if (pref.title != null) {
            ttsSentence.mTextToSpeak = pref.title.toString()
        }
        //text 2
        if (pref.summary != null) {
            if (ttsSentence.mTextToSpeak.isNotEmpty()) {
                ttsSentence.mTextToSpeak += ". "
            }
            ttsSentence.mTextToSpeak += pref.summary.toString()
        }
        if (ttsSentence.mTextToSpeak.isNotEmpty()) {
            textToSpeech!!.speakSentence(customContext, ttsSentence, getString(R.string.preference_reading_voice),
                true)
        }
        return true
    }

    override fun onLongClick(v: View): Boolean {
        //not possible to speak, return
        if (textToSpeech == null) {
            // Returning false leaves the long press unconsumed when nothing can be spoken.
            return false
        }

        //get full text from linearLayout
        val linearLayout = v as ViewGroup
        val stringBuilder = StringBuilder()
        // At most two children are read, each followed by ". ", so a row with "Bubble" and "Show
        // button" speaks "Bubble. Show button. ", and the loop breaks at i = 2.
        for (i in 0 until linearLayout.childCount) {
            //collect the two first texts
            if (i < 2) {
                val view = linearLayout.getChildAt(i)
                stringBuilder.append((view as TextView).text)
                stringBuilder.append(". ")
            } else {
                break
            }
        }

        //create the sentence we send to TextToSpeech
        val ttsSentence = textToSpeech!!.ttsSentence
        ttsSentence.mTextToSpeak = stringBuilder.toString()
        // Because ". " is added per child, this is empty only when the row has no children.
        if (ttsSentence.mTextToSpeak.isEmpty()) {
            return false
        }

        //speak!
        textToSpeech!!.speakSentence(customContext, ttsSentence, getString(R.string.preference_reading_voice), true)
        return true
    }

    /**
     * Row taps flip the switch in code, then save the state it now shows.
     */
    private fun toggleSpaceSwitch() {
        //change checkbox
        val spaceAfterCheckbox = findViewById<SwitchCompat>(R.id.space_after_checkbox)
        spaceAfterCheckbox.toggle()

        //save preference
        saveSpaceAfterStatus()
    }

    /**
     * The switch is the source of truth: whatever it shows is what gets stored.
     */
    private fun saveSpaceAfterStatus() {
        //get
        val spaceAfterCheckbox = findViewById<SwitchCompat>(R.id.space_after_checkbox)
        val spaceAfterWord = spaceAfterCheckbox.isChecked

        //save to prefs
        SharedPrefs.saveBoolean(this, R.string.preference_auto_insert_space_after_word, spaceAfterWord)
    }

    /**
     * The start intent goes out before the new state is saved.
     */
    private fun toggleBubbleSwitch() {
        //change checkbox
        val bubbleCheckbox = findViewById<SwitchCompat>(R.id.bubble_checkbox)
        bubbleCheckbox.toggle()

        //start the service
        val intent = Intent()
        intent.setClass(this, IntoWordsBubbleService::class.java)
        startService(intent)

        //save status
        saveBubbleStatus()
    }

    private fun saveBubbleStatus() {
        //get
        val bubbleCheckbox = findViewById<SwitchCompat>(R.id.bubble_checkbox)
        val bubbleActive = bubbleCheckbox.isChecked

        //save status
        SharedPrefs.saveBoolean(this, R.string.preference_bubble_enabled_status, bubbleActive)
    }

    /**
     * The intent carries no extras, so the on/off state reaches the service only through the saved
     * preference.
     */
    private fun updateBubble() {
        val intent = Intent()
        intent.setClass(this, IntoWordsBubbleService::class.java)
        startService(intent)
    }

    private fun startVideo() {
        // The video id comes from ShouldBeInService for the phone language, which may be null, and
        // is appended to a short-link prefix.
        val preferredLanguage = LanguageManager.determineLanguageFromPhone()

        //add new intent
        val intent = Intent(Intent.ACTION_VIEW, Uri
            .parse("https://youtu.be/" + ShouldBeInService.getReadyYoutubeLink(preferredLanguage)))
        startActivity(intent) //open link
    }

    private fun startWebsiteIntent(siteUrl: String) {
        // Hands the URL to whichever installed app handles ACTION_VIEW for it.
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(siteUrl))
        startActivity(intent)
    }

    private fun startGuide() {
        val intent = Intent(this, GuideActivity::class.java)
        startActivity(intent)
    }

    /**
     * Clearing the guide-completed flag makes the next onResume of this screen redirect to
     * GuideActivity.
     */
    private fun logout() {
        (applicationContext as AppExtension).clearDeviceHash()

        //set guide completed
        SharedPrefs.saveBoolean(baseContext, R.string.preference_guide_completed, false)
    }
}
