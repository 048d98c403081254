/*
 * Runs a setup guide that walks the user through enabling this app's keyboard, selecting it,
 * logging in, watching a YouTube video and finishing. Every resume and every keyboard-poll tick
 * recomputes the current step from live device state in updateCurrentStep, then redraws it with
 * initAndShowCurrentStep. Either of two layouts is handled: one with per-step view ids, or
 * vertical containers that reuse the same child ids. The next button, the active bullet and the
 * active description all route clicks to the doStepN action for the current step. The local step
 * videos use MediaPlayers that are collected in a list and released in onPause; the final steps
 * use an embedded YouTube player.
 */
package com.evrolia.intowords.activities;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerFragment;
import com.evrolia.intowords.AppExtension;
import com.evrolia.intowords.R;
import com.evrolia.intowords.components.TextToSpeech;
import com.evrolia.intowords.services.GuideService;
import com.evrolia.intowords.util.LanguageManager;
import com.evrolia.intowords.util.SharedPrefs;
import com.evrolia.intowords.util.ShouldBeInService;
import com.evrolia.intowords.util.Utility;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Both listeners are shared by the next button, every bullet and every description, so what a
 * click does depends only on mCurrentStep, never on which view was tapped.
 */
public class GuideActivity extends AppCompatActivity implements View.OnClickListener, View.OnLongClickListener
{
	/**
	 * Holds per-step view and resource ids; STEP5 reuses STEP4's bullet, description and
	 * container, so the last two steps occupy the same row. A videoId of 0 or an empty imageName
	 * marks a step without a local video or asset image.
	 */
	private enum GuideStep
	{
		STEP1(R.id.guide_bullet_step1, R.id.text_guide_step1, R.string.guide_button_step_1, R.id.guide_step_container_1, GuideActivity.GUIDE_STEP_1, R.raw.video1),
		STEP2(R.id.guide_bullet_step2, R.id.text_guide_step2, R.string.guide_button_step_2, R.id.guide_step_container_2, GuideActivity.GUIDE_STEP_2, R.raw.video2),
		STEP3(R.id.guide_bullet_step3, R.id.text_guide_step3, R.string.guide_button_step_3, R.id.guide_step_container_3, GuideActivity.GUIDE_STEP_3, 0),
		STEP4(R.id.guide_bullet_step4, R.id.text_guide_step4, R.string.guide_button_step_4, R.id.guide_step_container_4, "", 0),
		STEP5(R.id.guide_bullet_step4, R.id.text_guide_step4, R.string.guide_button_step_5, R.id.guide_step_container_4, "", 0);
		
		public final int bulletId;
		public final int descriptionId;
		public final int buttonTextId;
		public final int verticalContainerViewId;
		public final String imageName;
		public final int videoId;
		
		private GuideStep(int bulletId, int descriptionId, int buttonTextId, int verticalContainerViewId, String imageName, int videoId)
		{
			this.bulletId = bulletId;
			this.descriptionId = descriptionId;
			this.buttonTextId = buttonTextId;
			this.verticalContainerViewId = verticalContainerViewId;
			this.imageName = imageName;
			this.videoId = videoId;
		}
	}

	/**
	 * Every MediaPlayer created by prepareVideo is added here so onPause can release all of them,
	 * including ones from earlier redraws.
	 */
	private ArrayList<MediaPlayer> mMediaPlayers = new ArrayList<MediaPlayer>();

	private static final String GUIDE_STEP_1 = "guide/image1.png";
	private static final String GUIDE_STEP_2 = "guide/image2.png";
	private static final String GUIDE_STEP_3 = "guide/image3.png";

	private ImageView mBullet1;
	private ImageView mBullet2;
	private ImageView mBullet3;
	private ImageView mBullet4;
	private TextView mText1;
	private TextView mText2;
	private TextView mText3;
	private TextView mText4;
	private GuideStep mCurrentStep;
	private TextToSpeech mTextToSpeech;

	private static final String SOUNDS_FOLDER = "guide/sounds";

	private YouTubePlayer mYoutubePlayer;

	private boolean mYoutubeWasActivated;

	/**
	 * A value of 0 means no layout has measured the guide image yet; addVideo then waits for a
	 * layout pass before starting a local video instead of preparing it at once.
	 */
	private int mVideoHeight = 0;

	private int mVideoWidth;

	/**
	 * Set from intent extras in onNewIntent and cleared only in startLogin, so the matching dialog
	 * reappears on each onResume until a new login is started.
	 */
	public boolean mIsNoAccessError = false;

	public boolean mIsServiceComError = false;

	private	String getLanguageStringExtension() {
		// Maps the device language to a sound-folder suffix, with the three Norwegian codes
		// sharing one; for "nb" the result is "-no", so onLongClick reads from "guide/sounds-no",
		// and any other language gives "" and the base "guide/sounds" folder.
		String currentLangCode = Locale.getDefault().getLanguage();
		String langString = "";
		if( currentLangCode.equalsIgnoreCase("da") )
			langString = "-da";
		else if(currentLangCode.equalsIgnoreCase("sv") )
			langString = "-sv";
		else if(currentLangCode.equalsIgnoreCase("no") ||
				currentLangCode.equalsIgnoreCase("nb") ||
				currentLangCode.equalsIgnoreCase("nn") )
			langString = "-no";

		return langString;
	}

	// STATE HANDLING
	@Override
	public boolean onLongClick(View view)
	{
		// Only descriptions have a long-click listener, and setBulletAndDescription makes only the
		// active one long-clickable. STEP4 and STEP5 share one recording because they share one
		// row.
		String path = SOUNDS_FOLDER + getLanguageStringExtension();

		switch (mCurrentStep)
		{
			case STEP1:
				mTextToSpeech.playAssetsFile(path, "step1.ogg");
				break;
			case STEP2:
				mTextToSpeech.playAssetsFile(path, "step2.ogg");
				break;
			case STEP3:
				mTextToSpeech.playAssetsFile(path, "step3.ogg");
				break;
			case STEP4:
			case STEP5:
				mTextToSpeech.playAssetsFile(path, "step4.ogg");
				break;
		}
		return true;
	}

	@Override
	public void onClick(View view)
	{
		// Inactive bullets and descriptions are made unclickable in setBulletAndDescription, so in
		// practice only the active row and the next button reach this switch.
		switch (mCurrentStep)
		{
			case STEP1:
				doStep1();
				break;
			case STEP2:
				doStep2();
				break;
			case STEP3:
				doStep3();
				break;
			case STEP4:
				doStep4();
				break;
			case STEP5:
				doStep5();
				break;
		}
	}

	// INIT
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_guide);

		// The result starts as cancelled; no other shown code sets a result, so finishing from
		// STEP5 still reports RESULT_CANCELED.
		setResult(Activity.RESULT_CANCELED);

		TextView button = findViewById(R.id.btn_guide_next);
		button.setOnClickListener(this);

		// The presence of the shared id guide_bullet_step identifies the vertical layout, in which
		// each step container holds its own bullet and text with the same ids, so the lookups must
		// be scoped to the container.
		if (findViewById(R.id.guide_bullet_step) == null)
		{
			mBullet1 = findViewById(R.id.guide_bullet_step1);
			mBullet2 = findViewById(R.id.guide_bullet_step2);
			mBullet3 = findViewById(R.id.guide_bullet_step3);
			mBullet4 = findViewById(R.id.guide_bullet_step4);
			mText1 = findViewById(R.id.text_guide_step1);
			mText2 = findViewById(R.id.text_guide_step2);
			mText3 = findViewById(R.id.text_guide_step3);
			mText4 = findViewById(R.id.text_guide_step4);
		}
		else
		{
			mBullet1 = findViewById(R.id.guide_step_container_1).findViewById(R.id.guide_bullet_step);
			mBullet2 = findViewById(R.id.guide_step_container_2).findViewById(R.id.guide_bullet_step);
			mBullet3 = findViewById(R.id.guide_step_container_3).findViewById(R.id.guide_bullet_step);
			mBullet4 = findViewById(R.id.guide_step_container_4).findViewById(R.id.guide_bullet_step);
			mText1 = findViewById(R.id.guide_step_container_1).findViewById(R.id.text_guide_step);
			mText2 = findViewById(R.id.guide_step_container_2).findViewById(R.id.text_guide_step);
			mText3 = findViewById(R.id.guide_step_container_3).findViewById(R.id.text_guide_step);
			mText4 = findViewById(R.id.guide_step_container_4).findViewById(R.id.text_guide_step);
		}

		// setOnClickListener makes each view clickable; showActiveBulletAndDescription later turns
		// this off again for the inactive rows.
		mBullet1.setOnClickListener(this);
		mBullet2.setOnClickListener(this);
		mBullet3.setOnClickListener(this);
		mBullet4.setOnClickListener(this);
		mText1.setOnClickListener(this);
		mText2.setOnClickListener(this);
		mText3.setOnClickListener(this);
		mText4.setOnClickListener(this);

		mText1.setOnLongClickListener(this);
		mText2.setOnLongClickListener(this);
		mText3.setOnLongClickListener(this);
		mText4.setOnLongClickListener(this);
	}

	private void initAndShowCurrentStep()
	{
		// Runs on every resume and after the keyboard poll succeeds, so everything below must be
		// safe to repeat on views that are already set up.
		updateTextOfNextButton();
		if (findViewById(R.id.guide_bullet_step) == null)
		{
			// Single-step layout: only the current step's video and image area are configured, in
			// the shared content view.
			View content = findViewById(android.R.id.content);
			addVideo(content, mCurrentStep);
			showActiveBulletAndDescription(findViewById(mCurrentStep.bulletId), findViewById(mCurrentStep.descriptionId));
			final ImageView image = findViewById(R.id.guide_image);

			setImage(mCurrentStep.imageName, image);
		}
		else
		{
			final LinearLayout container = findViewById(mCurrentStep.verticalContainerViewId);

			showActiveBulletAndDescription(container.findViewById(R.id.guide_bullet_step), container.findViewById(R.id.text_guide_step));

			final ScrollView scrollView = findViewById(R.id.guide_scroll);
			// Posted so it runs after the next layout, when getTop is valid; the first step is
			// left at the top, and other steps scroll 20 pixels above their container.
			container.post(new Runnable() {
				@Override
				public void run()
				{
					if (GuideStep.STEP1 != mCurrentStep)
					{
						int top = container.getTop();
						scrollView.smoothScrollTo(0, top - 20);
					}
				}
			});
			addVerticalStepDescription(R.id.guide_step_container_1, R.string.guide_step_1);
			addVerticalStepDescription(R.id.guide_step_container_2, R.string.guide_step_2);
			addVerticalStepDescription(R.id.guide_step_container_3, R.string.guide_step_3);
			addVerticalStepDescription(R.id.guide_step_container_4, R.string.guide_step_4);

			// The first step has no earlier step to connect to, so its upper connector line is
			// hidden.
			View step1Container = findViewById(R.id.guide_step_container_1);
			if (step1Container != null)
			{
				View topLine = step1Container.findViewById(R.id.guide_line_step_top);
				if (topLine != null)
				{
					topLine.setVisibility(View.INVISIBLE);
				}
			}

			setImage(GuideStep.STEP1.imageName, findViewById(R.id.guide_step_container_1).findViewById(R.id.guide_image));
			setImage(GuideStep.STEP2.imageName, findViewById(R.id.guide_step_container_2).findViewById(R.id.guide_image));
			setImage(GuideStep.STEP3.imageName, findViewById(R.id.guide_step_container_3).findViewById(R.id.guide_image));
			setImage(GuideStep.STEP4.imageName, findViewById(R.id.guide_step_container_4).findViewById(R.id.guide_image));

			// In the vertical layout every step's media area is configured, but addVideo only
			// starts a local video or sizes the YouTube view for the step equal to mCurrentStep.
			addVideo(findViewById(R.id.guide_step_container_1), GuideStep.STEP1);
			addVideo(findViewById(R.id.guide_step_container_2), GuideStep.STEP2);
			addVideo(findViewById(R.id.guide_step_container_3), GuideStep.STEP3);
			addVideo(findViewById(R.id.guide_step_container_4), GuideStep.STEP4);
		}
	}

	private void updateTextOfNextButton()
	{
		TextView button = findViewById(R.id.btn_guide_next);
		button.setText(mCurrentStep.buttonTextId);
	}

	private void addVideo(View content, final GuideStep step)
	{
		// The three views are looked up inside content, which is either the whole screen or one
		// step container, so the ids resolve to that step's own views.
		final ImageView playButton = content.findViewById(R.id.guide_play_button);
		final ImageView guideImage = content.findViewById(R.id.guide_image);
		final TextureView videoView = content.findViewById(R.id.video_view);

		// The YouTube steps hide the local image and video views and show the shared player
		// fragment instead.
		if (step == GuideStep.STEP4 || step == GuideStep.STEP5)
		{
			playButton.setVisibility(View.GONE);
			guideImage.setVisibility(View.GONE);
			videoView.setVisibility(View.GONE);

			YouTubePlayerFragment youTubePlayerFragment = (YouTubePlayerFragment) getFragmentManager().findFragmentById(R.id.player_fragment);
			getFragmentManager().beginTransaction().show(youTubePlayerFragment).commit();

			// Initialization is asynchronous; mYoutubePlayer stays null until success, and until
			// then startYoutube does nothing.
			youTubePlayerFragment.initialize("YOUR_YOUTUBE_API_KEY", new YouTubePlayer.OnInitializedListener() {
				@Override
				public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer player, boolean wasRestored) {
					mYoutubePlayer = player;
					// A restored player keeps its own video, so only a fresh one is cued with the
					// link for the phone's language.
					if (!wasRestored) {
						player.cueVideo(ShouldBeInService.getReadyYoutubeLink(LanguageManager.determineLanguageFromPhone()));
					}
				}

				@Override
				public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult result) {
					// Only a missing YouTube service or one that needs an update leads to the
					// store dialog; other failures just leave the player unset.
					mYoutubeWasActivated = false;
					if (result == YouTubeInitializationResult.SERVICE_MISSING || result == YouTubeInitializationResult.SERVICE_VERSION_UPDATE_REQUIRED) {
						showAlertDialog(getString(R.string.guide_missing_youtube));
					}
				}
			});

			if (mCurrentStep == step)
			{
				guideImage.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout()
					{
						// Calculate the size of the video view and apply it to the view.
						int screenHeight = Utility.getScreenheightInPixels(GuideActivity.this);
						// Worked example: screen 2000, logo 200 and button 150 give boundaries 350
						// and 1650 available; a 1500-high player gives ratio about 0.91, so 318
						// more is taken off, leaving 1332; since 1500 exceeds that, the width 2000
						// scales to about 1776 and the height becomes 1332.
						View playerView = getFragmentManager().findFragmentById(R.id.player_fragment).getView();
						int videoHeight = playerView.getHeight();
						int videoWidth = playerView.getWidth();
						
						int mvlogoHeight = findViewById(R.id.mvlogo).getHeight();
						int buttonHeight = findViewById(R.id.btn_guide_next).getHeight();
						int videoBoundaries = mvlogoHeight + buttonHeight;

						int availableVideoHeight = screenHeight - videoBoundaries;
						float ratio = (float) videoHeight / (float) availableVideoHeight;

						availableVideoHeight -= (int) (videoBoundaries * ratio);

						if (videoHeight > availableVideoHeight)
						{
							videoWidth = (int) (videoWidth * ((float) availableVideoHeight / (float) videoHeight));
							videoHeight = availableVideoHeight;
						}

						RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(videoWidth, videoHeight);
						params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
						playerView.setLayoutParams(params);

						playerView.requestLayout();
						// Removed after the first pass so later layouts, including the one
						// triggered by requestLayout above, do not resize the player again.
						guideImage.getViewTreeObserver().removeOnGlobalLayoutListener(this);
					}
				});
			}
		}
		else
		{
			// STEP3 shows only its still image; the shared YouTube fragment is hidden so it does
			// not cover it.
			if (step == GuideStep.STEP3)
			{
				guideImage.setVisibility(View.VISIBLE);
				playButton.setVisibility(View.GONE);
				videoView.setVisibility(View.GONE);
				YouTubePlayerFragment youTubePlayerFragment = (YouTubePlayerFragment) getFragmentManager().findFragmentById(R.id.player_fragment);
				if (youTubePlayerFragment != null) {
					getFragmentManager().beginTransaction().hide(youTubePlayerFragment).commit();
				}
			}
			else
			{

				playButton.setVisibility(View.GONE);
				guideImage.setVisibility(View.VISIBLE);
				videoView.setVisibility(View.GONE);
				YouTubePlayerFragment youTubePlayerFragment = (YouTubePlayerFragment) getFragmentManager().findFragmentById(R.id.player_fragment);
				if (youTubePlayerFragment != null) {
					getFragmentManager().beginTransaction().hide(youTubePlayerFragment).commit();
				}
				if (mCurrentStep == step)
				{
					// A size measured by an earlier layout (from setImage or a previous pass) lets
					// the video start at once; otherwise it waits for the image to be laid out so
					// the video can take the image's size.
					if (mVideoHeight != 0)
					{
						prepareVideo(playButton, guideImage, videoView, step);
					}
					else
					{

						guideImage.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
						{
							@Override
							public void onGlobalLayout()
							{
								// The video view takes the image's measured size, capped and
								// reshaped by calculateBaseVideoSize, and the image is then hidden
								// by prepareVideo.
								mVideoHeight = guideImage.getHeight();
								mVideoWidth = guideImage.getWidth();
								calculateBaseVideoSize();


								RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) videoView.getLayoutParams();
								layoutParams.height = mVideoHeight;
								layoutParams.width = mVideoWidth;

								videoView.setLayoutParams(layoutParams);

								prepareVideo(playButton, guideImage, videoView, step);

								guideImage.getViewTreeObserver().removeOnGlobalLayoutListener(this);

							}
						});
					}
				}
			}
		}
	}

	private void showAlertDialog(String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogStyle);
		builder.setTitle(getString(R.string.guide_missing_youtube_title));
		builder.setMessage(message);

		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// Tries the store app's market scheme first; if no activity resolves it, the web
				// store page is opened instead, so the button works on devices without the store
				// app.
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + "com.google.android.youtube"));
				PackageManager packageManager = GuideActivity.this.getPackageManager();
				List activities = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
				if( activities.size() == 0 )
					intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + "com.google.android.youtube"));

				startActivity(intent);
				dialog.cancel();
			}
		});

		// A null listener means cancel just dismisses the dialog.
		builder.setNegativeButton(android.R.string.cancel, null);
		builder.show();
	}

	// Limits the video to 75% of the screen height with a 4:3 aspect ratio.
	private void calculateBaseVideoSize()
	{
		// Worked example: screen 2000 gives a cap of 1500; a 1200 by 1800 view becomes 1000 by
		// 1500, and then the width is recomputed from the height alone as (1500 / 3) * 4 = 2000.
		// Integer division rounds down, so a height of 1000 gives a width of 1332.
		int maxHeight = (int) (Utility.getScreenheightInPixels(GuideActivity.this) * 0.75);

		if (mVideoHeight > maxHeight)
		{
			mVideoWidth = (mVideoWidth * maxHeight) / mVideoHeight;
			mVideoHeight = maxHeight;
		}
		
		mVideoWidth = (mVideoHeight / 3) * 4;

	}

	private void prepareVideo(final ImageView playButton, final ImageView guideImage, final TextureView videoView, final GuideStep step)

	{
		// The views are switched before playback begins, so the video area shows even while the
		// surface is still being created.
		playButton.setVisibility(View.GONE);
		guideImage.setVisibility(View.GONE);
		videoView.setVisibility(View.VISIBLE);
		// A TextureView only has a SurfaceTexture after it is attached and laid out; until then
		// the player is created in the listener callback.
		if (videoView.isAvailable())
			{

			MediaPlayer mediaPlayer = MediaPlayer.create(GuideActivity.this, step.videoId);
			mMediaPlayers.add(mediaPlayer);
			playVideo(videoView.getSurfaceTexture(), mediaPlayer);
		}
		else
		{
			videoView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener()
			{
				@Override
				public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height)
				{
					MediaPlayer mediaPlayer = MediaPlayer.create(GuideActivity.this, step.videoId);
					mMediaPlayers.add(mediaPlayer);
					playVideo(surface, mediaPlayer);
				}

				@Override
				public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height)
				{
				}

				@Override
				public boolean onSurfaceTextureDestroyed(SurfaceTexture surface)
				{
					// Returning false leaves the SurfaceTexture for the caller to release rather
					// than the TextureView.
					return false;
				}

				@Override
				public void onSurfaceTextureUpdated(SurfaceTexture surface)
				{
				}
			});
		}
	}

	private void playVideo(SurfaceTexture surface, MediaPlayer mediaPlayer)
	{
		// The Surface wraps the TextureView's texture so MediaPlayer can render into it; the video
		// loops until onPause releases the player.
		Surface sur = new Surface(surface);

		try {
			mediaPlayer.setSurface(sur);
			mediaPlayer.setLooping(true);
			mediaPlayer.start();
		} catch (IllegalArgumentException e) {
			// Errors are only logged, so a failed start leaves the video view visible but without
			// playback.
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The asset is opened twice because the first decode consumes the stream. An IOException
	 * leaves the view without a new bitmap. The layout listener then resizes the image view and
	 * stores that size in mVideoHeight and mVideoWidth, which addVideo reuses.
	 */
	private void setImage(final String imageName, final ImageView imageView)
	{
		int size = imageView.getWidth();

		final BitmapFactory.Options options = new BitmapFactory.Options();
		// The first pass only fills outWidth and outHeight without allocating pixels, which is
		// what calculateInSampleSize needs.
		options.inJustDecodeBounds = true;
		InputStream inputStream;
		try
		{
			inputStream = getAssets().open(imageName);
			BitmapFactory.decodeStream(inputStream, null, options);
			// Before the first layout the view has no width yet, and the image is decoded whole.
			options.inSampleSize = size > 0 ? calculateInSampleSize(options.outWidth, size) : 1;
			options.inJustDecodeBounds = false;
			inputStream.close();
			inputStream = getAssets().open(imageName);
			Bitmap bmp = BitmapFactory.decodeStream(inputStream, null, options);
			inputStream.close();
			imageView.setImageBitmap(bmp);
		}
		catch (IOException e)
		{
		}


		imageView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
		{
			@Override
			public void onGlobalLayout()
			{
				// Runs once on the first layout after this call, overwriting the size shared with
				// addVideo, so whichever image is laid out last sets the size used for local
				// videos.
				mVideoHeight = imageView.getHeight();
				mVideoWidth = imageView.getWidth();
				calculateBaseVideoSize();


				RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) imageView.getLayoutParams();
				layoutParams.height = mVideoHeight;
				layoutParams.width = mVideoWidth;

				imageView.setLayoutParams(layoutParams);

				imageView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

			}
		});
	}

	private static int calculateInSampleSize(int height, int reqHeight)
	{
		// Worked example: 1600 against 300 gives half 800; 800 > 300 so the factor goes to 2, 400
		// > 300 so it goes to 4, and 200 stops the loop, returning 4. An input not larger than the
		// requested size returns 1.
		int inSampleSize = 1;

		if (height > reqHeight)
		{
			int halfHeight = height / 2;
			// Largest power of 2 that keeps half the size above the requested size.
			while ((halfHeight / inSampleSize) > reqHeight)
			{
				inSampleSize *= 2;
			}
		}


		return inSampleSize;
	}

	private void addVerticalStepDescription(int containerId, int descriptionId)
	{
		// The single-step layout has no step containers, so this does nothing there.
		View container = findViewById(containerId);
		if (container != null)
		{
			TextView text = container.findViewById(R.id.text_guide_step);
			if (text != null)
			{
				text.setText(descriptionId);
			}
		}
	}

	private void doStep1()
	{
		// GuideService is started before the system input-method settings open, and those settings
		// are launched with NO_HISTORY in a cleared new task, so they are not kept in the back
		// stack once the user leaves them.
		Intent guideIntent = new Intent(getApplicationContext(), GuideService.class);
		startService(guideIntent);
		Intent intent = new Intent(Settings.ACTION_INPUT_METHOD_SETTINGS);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_TASK);

		startActivity(intent);
	}

	private void doStep2()
	{
		// Polling starts before the picker opens because the picker is a system dialog that sends
		// no result back here; the handler redraws the guide once the keyboard is selected.
		new KeyboardCheckHandler(this).sendEmptyMessageDelayed(0, KeyboardCheckHandler.DELAY);
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showInputMethodPicker();
	}

	private void doStep3()
	{
		startLogin();
	}

	private void doStep4()
	{
		// When the player is ready, startYoutube sets mYoutubeWasActivated, so updateCurrentStep
		// can move to STEP5 and mark the guide completed; if the player is still null the step
		// stays as computed. Only the button text is refreshed here, not the bullets.
		startYoutube();
		updateCurrentStep();
		updateTextOfNextButton();
	}

	private void doStep5()
	{
		finish();
	}

	private void startYoutube()
	{
		if (mYoutubePlayer != null)
		{
			mYoutubeWasActivated = true;
			mYoutubePlayer.play();
		}
	}

	private void showActiveBulletAndDescription(ImageView selectedBullet, TextView selectedDescription)
	{
		setBulletAndDescription(mBullet1, mText1, false);
		setBulletAndDescription(mBullet2, mText2, false);
		setBulletAndDescription(mBullet3, mText3, false);
		setBulletAndDescription(mBullet4, mText4, false);
		setBulletAndDescription(selectedBullet, selectedDescription, true);
	}

	private void setBulletAndDescription(ImageView bullet, TextView description, boolean active)
	{
		// The inactive state also removes click and long-click ability, so the shared listeners
		// ignore rows other than the current one.
		bullet.setImageResource(active ? R.drawable.guide_active_bullet_selector : R.drawable.guide_bullet);
		bullet.setClickable(active);
		description.setClickable(active);
		description.setLongClickable(active);
	}

	private void markGuideAsCompleted()
	{
		SharedPrefs.saveBoolean(getBaseContext(), R.string.preference_guide_completed, true);
	}

	// UTILITY METHODS
	private void updateCurrentStep()
	{
		// The checks are ordered so the earliest unmet requirement wins: a selected keyboard goes
		// on to registration and then the YouTube flag, and an unselected one falls back to STEP2
		// if the keyboard is enabled, otherwise STEP1.
		if (Utility.isKeyboardSelected(this))
		{
			if (isDeviceRegistered())
			{
				if (mYoutubeWasActivated)
				{
					mCurrentStep = GuideStep.STEP5;
					// User has completed the guide.
					markGuideAsCompleted();
				}
				else
				{
					mCurrentStep = GuideStep.STEP4;
				}
			}
			else
			{
				mCurrentStep = GuideStep.STEP3;
			}
		}
		else
		{
			if (isInputDeviceEnabled())
			{
				mCurrentStep = GuideStep.STEP2;
			}
			else
			{
				mCurrentStep = GuideStep.STEP1;
			}
		}
	}

	private boolean isInputDeviceEnabled()
	{
		String myPackageName = this.getPackageName();
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		boolean isAdded = false;
		// Enabled is looser than selected: any enabled input method from this package counts, even
		// if another keyboard is currently in use.
		for (InputMethodInfo method : imm.getEnabledInputMethodList())
		{
			if (method.getPackageName().equals(myPackageName))
			{
				isAdded = true;
				break;
			}
		}

		return isAdded;
	}

	private boolean isDeviceRegistered()
	{

		AppExtension appExtension = (AppExtension) getApplicationContext();
		boolean sessionInfoRetrieved = false;

		if (appExtension != null)
		{
			// Has a side effect: a device-connection session is created if none exists before the
			// device hash is checked.
			if( !appExtension.devConnSessionExists() )
			{
				appExtension.createNewDevConnSession( getBaseContext() );
			}
			sessionInfoRetrieved = appExtension.hasDeviceHash();
		}

		return sessionInfoRetrieved;
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// Runs after onNewIntent when the activity is brought back, so flags set there are shown
		// here before the step is recomputed.
		if(mIsNoAccessError)
		{
			showPermissionDialog();
		}
		else if(mIsServiceComError)
		{
			showCommunicationDialog();
		}

		updateCurrentStep();
		initAndShowCurrentStep();
		// Recreated here because onPause closes and discards it.
		if (mTextToSpeech == null)
		{
			mTextToSpeech = new TextToSpeech(this);
		}
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		// Flags change only when extras are present; an intent without extras keeps the previous
		// error state.
		if (intent.getExtras() != null)
		{
			mIsNoAccessError = intent.getExtras().getBoolean("login_no_access_key", false);
			mIsServiceComError = intent.getExtras().getBoolean("login_service_com_error_key", false);
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();
		if (mTextToSpeech != null)
		{
			mTextToSpeech.closeTextToSpeech(this);
			mTextToSpeech = null;
		}

		// Every player from this visit is released and the list emptied, because onResume redraws
		// the step and creates new players.
		for (MediaPlayer player : mMediaPlayers)
		{
			if (player != null)
			{
				player.release();
			}
		}
		mMediaPlayers.clear();
	}

	private void startLogin()
	{
		if (Utility.isNetworkConnected(this))
		{
			// Clearing the flags first means an earlier error dialog does not reappear when the
			// guide resumes after the new login.
			mIsNoAccessError = false;
			mIsServiceComError = false;
			Intent loginIntent = new Intent(GuideActivity.this, LoginActivity.class);
			startActivity(loginIntent);
		}
		else
		{
			Toast.makeText(this, getString(R.string.error_connection_message), Toast.LENGTH_LONG).show();
		}
	}

	private void showPermissionDialog()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(GuideActivity.this);
		builder.setTitle(getString(R.string.error_permission_title));
		builder.setMessage(R.string.error_permission_message_in_guide);
		builder.setPositiveButton(android.R.string.ok, null);
		builder.setNegativeButton(android.R.string.cancel, null);
		builder.show();
	}

	private void showCommunicationDialog()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(GuideActivity.this);
		builder.setTitle(getString(R.string.error_general_title));
		builder.setMessage(R.string.error_service_comm);
		builder.setPositiveButton(android.R.string.ok, null);
		builder.setNegativeButton(android.R.string.cancel, null);
		builder.show();
	}

	// Polls until the keyboard has been selected, then refreshes the guide.
	static class KeyboardCheckHandler extends Handler
	{
		private static final long DELAY = 150;
		public final WeakReference<GuideActivity> mActivity;

		KeyboardCheckHandler(GuideActivity activity)
		{
			mActivity = new WeakReference<GuideActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg)
		{
			GuideActivity activity = mActivity.get();
			if (activity != null)
			{
				if (Utility.isKeyboardSelected(activity.getBaseContext()))
				{
					activity.updateCurrentStep();
					activity.initAndShowCurrentStep();
					// Drops any other pending check on this handler; each doStep2 click creates a
					// separate handler with its own polling loop.
					removeMessages(0);
				}
				else
				{
					sendEmptyMessageDelayed(0, DELAY);
				}
			}

		}
	}

}
