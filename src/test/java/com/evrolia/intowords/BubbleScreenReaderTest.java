/*
 * End-to-end Robolectric tests with native graphics for the floating bubble, the capture grant,
 * ScreenReaderService and ScreenReaderActivity. Robolectric only queues the services the app
 * starts. The pump helper therefore creates and runs ExternalService and IntoWordsBubbleService
 * from that queue and advances the main looper until a condition holds. Along the way it records
 * each text sent for speech in spokenTexts, and the MediaPlayer shadow records each played source
 * in played. The capture and OCR tests draw known pictures and check pixels and spoken text.
 * bubble carries one bubble-service instance across the pump calls within a test.
 */
package com.evrolia.intowords;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.media.ImageReader;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.evrolia.intowords.activities.CustomSettingsActivity;
import com.evrolia.intowords.activities.PermissionRequestActivity;
import com.evrolia.intowords.activities.ScreenReaderActivity;
import com.evrolia.intowords.appdata.InternalSettings;
import com.evrolia.intowords.external.ExternalService;
import com.evrolia.intowords.services.IntoWordsBubbleService;
import com.evrolia.intowords.services.ScreenReaderService;
import com.evrolia.intowords.util.SharedPrefs;
import com.google.firebase.FirebaseApp;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Job 14: the floating bubble, the screenshot and the screen reader. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BubbleScreenReaderTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Created by pump on the first bubble start; replaced when the current instance has stopped
     * itself; null again once a test destroys it.
     */
    private ServiceController<IntoWordsBubbleService> bubble;
    /**
     * Payload text of each GET_TTS request pump sees, in order.
     */
    private final List<String> spokenTexts = new ArrayList<>();
    private final List<DataSource> played = new ArrayList<>();

    @Before
    public void setUp() {
        // The overlay permission is reported as granted, so the bubble can add its window.
        ShadowSettings.setCanDrawOverlays(true);
        SharedPrefs.saveBoolean(app, R.string.preference_guide_completed, true);
        // Each opened source is recorded and reported as 3000 ms long with no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(3000, 0);
        });
    }

    @Test
    public void bubbleShowsAndHidesWithTheSetting() {
        // The start screen asks for the overlay permission, which starts the bubble (on by default).
        Robolectric.buildActivity(PermissionRequestActivity.class,
                new Intent().putExtra(PermissionRequestActivity.REQUEST_TYPE_KEY, 2)).setup();
        // pump runs the bubble-service start that the permission screen queued.
        pump(() -> bubbleView() != null);
        assertEquals("Read", bubbleView().getText().toString());

        CustomSettingsActivity settings = Robolectric.buildActivity(CustomSettingsActivity.class).setup().get();
        settings.findViewById(R.id.bubble_btn).performClick();
        // The setting button stops the bubble: its view leaves the window manager, the preference
        // turns false and the service stopped itself.
        pump(() -> bubbleView() == null);
        assertFalse(SharedPrefs.getBoolean(app, R.string.preference_bubble_enabled_status, true));
        assertTrue(shadowOf(bubble.get()).isStoppedBySelf());

        settings.findViewById(R.id.bubble_checkbox).performClick();
        // Because the old instance stopped itself, pump builds a new bubble service for this
        // start.
        pump(() -> bubbleView() != null);
    }

    @Test
    public void tapLeadsThroughThePermissionToTheScreenshotAndTheReader() {
        TextView view = startBubble();
        tap(view);
        assertEquals(Color.BLACK, view.getCurrentTextColor()); // OCR mode
        Intent ask = shadowOf(app).getNextStartedActivity();
        assertEquals(1, ask.getIntExtra(PermissionRequestActivity.REQUEST_TYPE_KEY, 0));

        PermissionRequestActivity permission = Robolectric.buildActivity(PermissionRequestActivity.class, ask).setup().get();
        // The permission screen asked for the capture with startActivityForResult; its intent is
        // used to deliver the answer.
        Intent capture = shadowOf(permission).getNextStartedActivityForResult().intent;
        // Clears earlier starts, so the next started activity checked below is the one the
        // screenshot service opens.
        shadowOf(app).clearNextStartedActivities();
        // A granted result makes the permission screen start ScreenReaderService with the grant.
        shadowOf(permission).receiveResult(capture, Activity.RESULT_OK, grantedCapture());
        Intent shot = shadowOf(app).getNextStartedService();
        ServiceController<ScreenReaderService> service =
                Robolectric.buildService(ScreenReaderService.class, shot).create().startCommand(0, 1);
        assertNotNull(shadowOf(service.get()).getLastForegroundNotification());

        // Nothing draws the screen under Robolectric: the test posts a frame to the capture's surface.
        ImageReader reader = ReflectionHelpers.getField(service.get(), "imageReader");
        Canvas canvas = reader.getSurface().lockHardwareCanvas();
        canvas.drawColor(Color.WHITE);
        Paint red = new Paint();
        red.setColor(Color.RED);
        // The red rectangle spans x 40 to 120 and y 40 to 80 on a white frame; posting it fires
        // the image listener.
        canvas.drawRect(40, 40, 120, 80, red);
        reader.getSurface().unlockCanvasAndPost(canvas);
        // Idling runs the listener, which saves the image, opens the reader and stops the service.
        pump(() -> shadowOf(service.get()).isStoppedBySelf());

        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(ScreenReaderActivity.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra(ScreenReaderActivity.REQUEST_OPEN_KEY, false));
        Bitmap saved = BitmapFactory.decodeFile(open.getStringExtra(ScreenReaderActivity.IMAGE_URL_KEY));
        // Equal to the display width, which shows the padded row was cropped back.
        assertEquals(app.getResources().getDisplayMetrics().widthPixels, saved.getWidth());
        // Point (80, 60) lies inside the rectangle (40 ≤ 80 < 120, 40 ≤ 60 < 80); point (10, 10)
        // lies outside it.
        assertEquals(Color.RED, saved.getPixel(80, 60));
        assertEquals(Color.WHITE, saved.getPixel(10, 10));
    }

    @Test
    public void touchingAWordSpeaksItWithItsBoxHighlighted() throws Exception {
        // The session id returned here is expected in the speak request below.
        String session = TestServer.signIn("alice");
        int width = app.getResources().getDisplayMetrics().widthPixels;
        int height = app.getResources().getDisplayMetrics().heightPixels;
        // A picture the size of the display, as a screenshot would be.
        Bitmap picture = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(picture);
        canvas.drawColor(Color.WHITE);
        Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
        text.setTextSize(56);
        canvas.drawText("Hello", 30, 120, text);
        canvas.drawText("world", 30, 300, text);
        Rect world = new Rect();
        text.getTextBounds("world", 0, 5, world);
        // getTextBounds is relative to the text origin, so shifting it by the draw position (30,
        // 300) gives the word's box in the picture.
        world.offset(30, 300);
        ScreenReaderActivity reader = openReader(save(picture));
        ImageView overlay = reader.findViewById(R.id.image_reader_overlay);
        // The setup arrives from the server and the word boxes are drawn.
        pump(() -> InternalSettings.getCurrentSettings(app) != null && boxesDrawn(overlay));
        assertFalse(FirebaseApp.getApps(app).isEmpty());

        View screen = reader.findViewById(R.id.screenshot_background);
        touch(screen, MotionEvent.ACTION_DOWN, world.centerX(), world.centerY());
        touch(screen, MotionEvent.ACTION_UP, world.centerX(), world.centerY());
        // The touched word counts as highlighted once the overlay's red channel there exceeds 200.
        pump(() -> Color.red(overlayColor(overlay, world.centerX(), world.centerY())) > 200);

        assertEquals("World. ", spokenTexts.get(0));
        // The same speak request is sent to the test server to learn its ogg_url. The player must
        // have been given the server's base address plus that path.
        JSONObject speech = TestServer.jsonwsp("https://backend.example/intowords-v3/tts/jsonwsp", "speak", new JSONObject()
                .put("text", "World. ").put("application", "intowords").put("return_indices", "true")
                .put("session_id", session).put("type", "ogg").put("speak_normal", "false")
                .put("voice_id", InternalSettings.getCurrentSettings(app).voice_id));
        assertEquals(DataSource.toDataSource("https://backend.example"
                + speech.getJSONObject("result").getJSONObject("value").getString("ogg_url")), played.get(0));
    }

    @Test
    public void fileThatIsNoPictureShowsTheErrorAndItsDismissClosesTheReader() throws Exception {
        File file = new File(app.getFilesDir(), "notes.png");
        // Text bytes under a picture's name, which cannot be decoded as an image.
        Files.write(file.toPath(), "no picture".getBytes(StandardCharsets.UTF_8));
        ScreenReaderActivity reader = openReader(file);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.error_ocr_image_message),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.dismiss();
        // Runs the dismiss handling, which finishes the reader.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(reader.isFinishing());
    }

    @Test
    @Config(qualifiers = "w640dp")
    public void aWordReachingIntoTwoLinesOfWordsIsReadOnce() throws Exception {
        TestServer.signIn("bob");
        Bitmap picture = Bitmap.createBitmap(640, app.getResources().getDisplayMetrics().heightPixels, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(picture);
        canvas.drawColor(Color.WHITE);
        Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
        // tall TOP, then OWL lower down, then CAT whose middle lies within both
        text.setTextSize(60);
        canvas.drawText("TOP", 10, 144, text);
        text.setTextSize(44);
        canvas.drawText("OWL", 240, 166, text);
        text.setTextSize(40);
        canvas.drawText("CAT", 460, 155, text);
        ScreenReaderActivity reader = openReader(save(picture));
        ImageView overlay = reader.findViewById(R.id.image_reader_overlay);
        pump(() -> InternalSettings.getCurrentSettings(app) != null && boxesDrawn(overlay));
        View screen = reader.findViewById(R.id.screenshot_background);
        touch(screen, MotionEvent.ACTION_DOWN, 495, 140);
        touch(screen, MotionEvent.ACTION_UP, 495, 140);
        pump(() -> !spokenTexts.isEmpty());
        // Lower-cased, so the check does not depend on the case that recognition returns.
        assertEquals("cat. ", spokenTexts.get(0).toLowerCase());
    }

    @Test
    public void dragMovesTheBubbleAndItKeepsItsPlace() {
        TextView view = startBubble();
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) view.getLayoutParams();
        int x = params.x;
        int y = params.y;
        touch(view, MotionEvent.ACTION_DOWN, 20, 20);
        touch(view, MotionEvent.ACTION_MOVE, 120, 70);
        touch(view, MotionEvent.ACTION_UP, 120, 70);
        // A 100 by 50 px drag moves the window by the same amounts.
        assertEquals(x + 100, params.x);
        assertEquals(y + 50, params.y);
        // No activity is started, so the drag is not taken for a tap.
        assertNull(shadowOf(app).getNextStartedActivity()); // a drag is no tap

        bubble.destroy();
        // Cleared so the next pump creates a new instance rather than reusing the destroyed one.
        bubble = null;
        assertNull(bubbleView());
        params = (WindowManager.LayoutParams) startBubble().getLayoutParams();
        // The new instance opens at the dragged place, so the position outlives the service.
        assertEquals(x + 100, params.x);
        assertEquals(y + 50, params.y);
    }

    @Test
    public void refusedCaptureSetsTheBubbleBackToStandardMode() {
        TextView view = startBubble();
        tap(view);
        PermissionRequestActivity permission = Robolectric.buildActivity(PermissionRequestActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        assertEquals(Color.BLACK, view.getCurrentTextColor());
        // The refusal arrives with no data.
        shadowOf(permission).receiveResult(shadowOf(permission).getNextStartedActivityForResult().intent,
                Activity.RESULT_CANCELED, null);
        assertTrue(permission.isFinishing());
        // The next queued service is the bubble, not ScreenReaderService.
        assertEquals(IntoWordsBubbleService.class.getName(),
                shadowOf(app).peekNextStartedService().getComponent().getClassName()); // no screenshot
        // White text marks standard mode again.
        pump(() -> view.getCurrentTextColor() == Color.WHITE);
    }

    // ---------------------------------------------------------------- helpers

    private File save(Bitmap picture) throws Exception {
        // The same name on each call, so an earlier picture is overwritten.
        File file = new File(app.getFilesDir(), "picture.png");
        try (OutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /**
     * Opens the reader with the same extras ScreenReaderService sets.
     */
    private static ScreenReaderActivity openReader(File file) {
        return Robolectric.buildActivity(ScreenReaderActivity.class, new Intent()
                .putExtra(ScreenReaderActivity.REQUEST_OPEN_KEY, true)
                .putExtra(ScreenReaderActivity.IMAGE_URL_KEY, file.getPath())).setup().get();
    }

    private TextView startBubble() {
        // Only queues the start; pump creates the service and runs it.
        app.startService(new Intent(app, IntoWordsBubbleService.class));
        pump(() -> bubbleView() != null);
        return bubbleView();
    }

    private TextView bubbleView() {
        WindowManager windowManager = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        // The shadow lists the views added to the window manager; the bubble is found by its id,
        // and null means it has been removed.
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews()) {
            if (view.getId() == R.id.bubble_view) {
                return (TextView) view;
            }
        }
        return null;
    }

    /**
     * A down and an up at the same point count as a tap; idling runs the work the tap posts.
     */
    private static void tap(View view) {
        touch(view, MotionEvent.ACTION_DOWN, 30, 30);
        touch(view, MotionEvent.ACTION_UP, 30, 30);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are the same, with no meta state.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /**
     * Any non-zero (non-transparent) pixel means at least one box has been drawn.
     */
    private static boolean boxesDrawn(ImageView overlay) {
        Bitmap boxes = ((BitmapDrawable) overlay.getDrawable()).getBitmap();
        int[] pixels = new int[boxes.getWidth() * boxes.getHeight()];
        boxes.getPixels(pixels, 0, boxes.getWidth(), 0, 0, boxes.getWidth(), boxes.getHeight());
        for (int pixel : pixels) {
            if (pixel != 0) {
                return true;
            }
        }
        return false;
    }

    private static int overlayColor(ImageView overlay, int x, int y) {
        // Reads the overlay bitmap at the given coordinates, the same x and y that are touched on
        // the screenshot view.
        return ((BitmapDrawable) overlay.getDrawable()).getBitmap().getPixel(x, y);
    }

    /** Runs the services the app starts (as Android would) and the main looper, until done. */
    private void pump(BooleanSupplier done) {
        // Each round empties the started-service queue and then advances the main looper by 50 ms.
        // TestServer.waitFor repeats the rounds until done holds.
        TestServer.waitFor(30000, () -> {
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                String name = intent.getComponent().getClassName();
                if (name.equals(ExternalService.class.getName())) {
                    if (ExternalService.GET_TTS.equals(intent.getStringExtra(ExternalService.METHOD_NAME))) {
                        spokenTexts.add(intent.getStringExtra(ExternalService.PAYLOAD_STRING_1));
                    }
                    // Each ExternalService request runs on a fresh instance.
                    Robolectric.buildService(ExternalService.class, intent).create().startCommand(0, 1);
                } else if (name.equals(IntoWordsBubbleService.class.getName())) {
                    // The bubble is created only on its first start or after it has stopped
                    // itself; the stopped instance is destroyed first. Other starts go to the same
                    // instance, as Android delivers repeated onStartCommand calls.
                    if (bubble == null || shadowOf(bubble.get()).isStoppedBySelf()) {
                        if (bubble != null) {
                            bubble.destroy();
                        }
                        bubble = Robolectric.buildService(IntoWordsBubbleService.class, intent).create();
                    }
                    bubble.withIntent(intent).startCommand(0, 1);
                }
            }
            // Advancing the clock also runs work that was posted with a delay.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }, done);
    }

    /** The capture the system grants: a media projection token in the result's extras. */
    private static Intent grantedCapture() {
        // The binder implements the default IMediaProjection stub, so a local-interface lookup
        // finds it.
        Binder token = new Binder();
        token.attachInterface(new IMediaProjection.Default(), "android.media.projection.IMediaProjection");
        Bundle extras = new Bundle();
        // Stored under EXTRA_MEDIA_PROJECTION, the extra from which getMediaProjection takes the
        // projection token.
        extras.putBinder(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, token);
        return new Intent().putExtras(extras);
    }
}
