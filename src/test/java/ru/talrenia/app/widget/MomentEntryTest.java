/*
 * Drives the quick-entry screen the way the home-screen widget opens it. A test signs in through
 * the WidgetBridge plugin, places a MomentWidgetProvider widget, clicks its write or photo button,
 * and starts MomentEntryActivity with the intent that click started. The helper open then waits
 * for the screen's limit request to finish. MomentBackendStub runs on a local port, records saved
 * moments and counts the photos used today. The camera is a fake resolve entry, and the test
 * itself writes each photo to the EXTRA_OUTPUT URI and delivers the result. Checks cover uploads
 * through MomentUploadWorker, the daily photo limit, the camera file lifecycle in the cache folder
 * moment_widget, and recreation mid-flow.
 */
package ru.talrenia.app.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.work.WorkManager;

import backend.MomentBackendStub;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.time.Duration;
import java.util.HashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import ru.talrenia.app.Device;
import ru.talrenia.app.MainActivity;
import ru.talrenia.app.R;
import ru.talrenia.app.WebSide;

/** The quick-entry screen as the widget opens it, saving through the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MomentEntryTest {

    /**
     * The only token the backend accepts; any other token is refused, as the rejected-save test
     * shows.
     */
    private static final String TOKEN = "tok-entry";

    private Application context;
    private MomentBackendStub backend;

    @Before
    public void start() throws Exception {
        // Resets androidx singletons, so WorkManager and the FileProvider cache belong to this
        // test's application.
        Device.startProcess();
        context = RuntimeEnvironment.getApplication();
        // A new server for each test, so every test starts with no moments and no photos used
        // today; stop() shuts it down.
        backend = new MomentBackendStub(0, TOKEN, 30);
    }

    @After
    public void stop() {
        backend.stop();
    }

    /** Signs in as the web side does. */
    private void signIn(String token, String baseUrl) throws Exception {
        // Built without an intent, because only the bridge is needed to send syncAuth.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // baseUrl goes in as given: one test passes a trailing slash and the others don't, so both
        // forms must reach the same endpoints.
        String options = "{\"token\":\"" + token + "\",\"userId\":7,\"timezone\":\"Europe/Moscow\",\"baseUrl\":\"" + baseUrl + "\"}";
        assertTrue(WebSide.call(main, "WidgetBridge", "syncAuth", options).getBoolean("success"));
    }

    /** The intent that a tap on the placed widget's write or photo button starts. */
    private Intent tapWidget(int buttonId) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        int id = shadowOf(manager).createWidget(MomentWidgetProvider.class, R.layout.widget_moment_1x2);
        // performClick fires the button's pending intent, and the started intent is then taken
        // from the application's shadow.
        shadowOf(manager).getViewFor(id).findViewById(buttonId).performClick();
        return shadowOf(context).getNextStartedActivity();
    }

    /** Starts the screen and waits for its limit request to end. */
    private ActivityController<MomentEntryActivity> open(Intent intent) throws InterruptedException {
        // Threads that exist before setup are excluded, so only threads the screen starts are
        // joined below.
        Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
        ActivityController<MomentEntryActivity> controller =
                Robolectric.buildActivity(MomentEntryActivity.class, intent).setup();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Only default-named threads ("Thread-" prefix) started during setup are joined, each
            // for up to 10 seconds; idling the main looper afterwards applies whatever they posted
            // back.
            if (!before.contains(thread) && thread.getName().startsWith("Thread-")) thread.join(10_000);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    private void installCamera() {
        // Registering a resolver for ACTION_IMAGE_CAPTURE is what makes the screen find a camera;
        // without it the add-photo button only shows a toast.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "com.example.camera.Capture";
        shadowOf(context.getPackageManager())
                .addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
    }

    /** The camera app's part: writes the photo (or nothing) to the given URI and answers. */
    private Uri capture(Activity activity, byte[] jpeg, int resultCode) throws Exception {
        // Takes the capture request the screen just started; calling this with no pending request
        // fails the test.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, request.intent.getAction());
        Uri output = request.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // A null jpeg leaves the output file as the screen created it, which imitates a camera
        // that returns OK without writing.
        if (jpeg != null) {
            try (OutputStream out = context.getContentResolver().openOutputStream(output)) {
                out.write(jpeg);
            }
        }
        shadowOf(activity).receiveResult(request.intent, resultCode, null);
        // Idle so the screen handles the result before the caller inspects the views.
        shadowOf(Looper.getMainLooper()).idle();
        return output;
    }

    private static byte[] jpeg(int width, int height) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A blank bitmap at quality 90; only its pixel size matters to the tests.
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 1000 times with a 20 ms sleep, about 20 seconds, idling the main looper each
        // round so that results posted to it are applied.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(20);
        }
        fail("condition not reached");
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Sends n photos to the stand-in as another device would, so that today's count grows. */
    private void usePhotos(int count) throws Exception {
        MultipartBody.Builder body = new MultipartBody.Builder().setType(MultipartBody.FORM);
        for (int i = 0; i < count; i++) {
            // Each part is a one-byte JPEG under the field name photos, so the backend counts
            // count photos against today.
            body.addFormDataPart("photos", "p" + i + ".jpg", RequestBody.create(new byte[] {1}, MediaType.parse("image/jpeg")));
        }
        new OkHttpClient().newCall(new Request.Builder().url(backend.baseUrl() + "/blog/moments-of-day/quick/")
                .header("Authorization", "Bearer " + TOKEN).post(body.build()).build()).execute().close();
    }

    @Test
    public void savesTextAndRotatedPhotoThroughWorker() throws Exception {
        // The trailing slash checks that a base URL ending in "/" still reaches the upload
        // endpoint.
        signIn(TOKEN, backend.baseUrl() + "/");
        installCamera();
        ActivityController<MomentEntryActivity> controller = open(tapWidget(R.id.widget_moment_btn_write));
        MomentEntryActivity screen = controller.get();

        // The folder where the screen creates each camera output file; counts of its entries show
        // which captures are kept or deleted.
        File cameraDir = new File(context.getCacheDir(), "moment_widget");
        screen.findViewById(R.id.moment_entry_add_photo).performClick();
        Uri output = capture(screen, jpeg(2400, 1800), Activity.RESULT_OK);
        assertEquals("content", output.getScheme());
        // The content URI's last segment is the file name inside cameraDir.
        File photo = new File(cameraDir, output.getLastPathSegment());
        ExifInterface exif = new ExifInterface(photo.getAbsolutePath());
        // The EXIF orientation is set only after the capture, so the upload must read it from the
        // file when it sends.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        assertEquals(1, ((LinearLayout) screen.findViewById(R.id.moment_entry_photos_strip)).getChildCount());

        ((EditText) screen.findViewById(R.id.moment_entry_text)).setText("  Утро у моря  ");
        screen.findViewById(R.id.moment_entry_save).performClick();
        // The status switches to saving as soon as save is clicked, before the upload ends.
        assertEquals(screen.getString(R.string.moment_entry_saving), text(screen, R.id.moment_entry_status));
        // A rotation while saving keeps the photo and picks up the same work's result.
        controller.recreate();
        MomentEntryActivity rotated = controller.get();
        waitFor(() -> rotated.getString(R.string.moment_entry_saved).equals(text(rotated, R.id.moment_entry_status)));

        // After recreation the photo is still attached, and the saved status comes from the same
        // queued work.
        assertEquals(1, ((LinearLayout) rotated.findViewById(R.id.moment_entry_photos_strip)).getChildCount());
        assertEquals(View.VISIBLE, rotated.findViewById(R.id.moment_entry_done_row).getVisibility());
        assertEquals(View.GONE, rotated.findViewById(R.id.moment_entry_actions_row).getVisibility());
        assertFalse(rotated.findViewById(R.id.moment_entry_text).isEnabled());

        assertEquals(1, backend.moments().size());
        MomentBackendStub.Moment moment = backend.moments().get(0);
        // The text is sent trimmed of its surrounding spaces.
        assertEquals("Утро у моря", moment.text);
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(moment.photos.get(0), 0, moment.photos.get(0).length, bounds);
        // Worked size: 2400x1800 turned 90 degrees is 1800x2400, and scaling by 0.6 gives
        // 1440x1920, a long side of 1920.
        assertEquals(1440, bounds.outWidth);
        assertEquals(1920, bounds.outHeight);
        assertEquals(1, backend.usedToday());
        // The camera file is still there after a successful upload, as MomentUploadWorkerTest also
        // checks.
        assertEquals(1, cameraDir.list().length);

        rotated.findViewById(R.id.moment_entry_close).performClick();
        assertTrue(rotated.isFinishing());
    }

    @Test
    public void rejectedSaveShowsErrorAndUnlocks() throws Exception {
        // A token the backend refuses, so the save gets an auth rejection.
        signIn("expired-token", backend.baseUrl());
        MomentEntryActivity screen = open(tapWidget(R.id.widget_moment_btn_write)).get();
        ((EditText) screen.findViewById(R.id.moment_entry_text)).setText("Вечер");
        screen.findViewById(R.id.moment_entry_save).performClick();
        waitFor(() -> screen.getString(R.string.moment_entry_error_auth).equals(text(screen, R.id.moment_entry_status)));
        // After the rejection the save button is enabled again, and the server stored no moment.
        assertTrue(screen.findViewById(R.id.moment_entry_save).isEnabled());
        assertTrue(backend.moments().isEmpty());
    }

    @Test
    public void withoutTokenScreenClosesAtOnce() throws Exception {
        signIn(TOKEN, backend.baseUrl());
        // The intent is taken while signed in; clearing the token afterwards tests the check made
        // when the screen starts.
        Intent tap = tapWidget(R.id.widget_moment_btn_write);
        // The token is gone between the tap and the start.
        new WidgetState(context).clearAuth();
        MomentEntryActivity screen = open(tap).get();
        assertEquals(screen.getString(R.string.widget_moment_requires_login), ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void dailyLimitBoundsPhotos() throws Exception {
        installCamera();
        signIn(TOKEN, backend.baseUrl());
        // 25 photos used today leave 5, so after one capture the counter reads 1 of 5.
        usePhotos(25);
        MomentEntryActivity screen = open(tapWidget(R.id.widget_moment_btn_write)).get();
        screen.findViewById(R.id.moment_entry_add_photo).performClick();
        capture(screen, jpeg(40, 30), Activity.RESULT_OK);
        assertEquals(screen.getString(R.string.moment_entry_add_photo_counter, 1, 5),
                text(screen, R.id.moment_entry_add_photo_label));

        // The earlier capture was never saved, so the day's total is 25 + 5 = 30; the next screen
        // shows 30 of 30 and disables add-photo.
        usePhotos(5);
        screen = open(tapWidget(R.id.widget_moment_btn_write)).get();
        assertFalse(screen.findViewById(R.id.moment_entry_add_photo).isEnabled());
        assertEquals(screen.getString(R.string.moment_entry_photo_quota_done_detailed, 30, 30),
                text(screen, R.id.moment_entry_add_photo_label));

        // An unanswered limit request leaves 20.
        backend.stop();
        screen = open(tapWidget(R.id.widget_moment_btn_write)).get();
        screen.findViewById(R.id.moment_entry_add_photo).performClick();
        capture(screen, jpeg(40, 30), Activity.RESULT_OK);
        assertEquals(screen.getString(R.string.moment_entry_add_photo_counter, 1, 20),
                text(screen, R.id.moment_entry_add_photo_label));
    }

    @Test
    public void cameraCapturesAttachRemoveAndCancel() throws Exception {
        signIn(TOKEN, backend.baseUrl());
        File cameraDir = new File(context.getCacheDir(), "moment_widget");
        MomentEntryActivity screen = open(tapWidget(R.id.widget_moment_btn_write)).get();
        screen.findViewById(R.id.moment_entry_add_photo).performClick();
        assertEquals(screen.getString(R.string.widget_moment_camera_unavailable), ShadowToast.getTextOfLatestToast());
        // The folder exists but no file was created, because the screen gave up before it set up a
        // camera output.
        assertEquals(0, cameraDir.list().length);

        installCamera();
        // open_camera starts the camera by itself once the limit is known.
        screen = open(tapWidget(R.id.widget_moment_btn_photo)).get();
        // The camera returned OK but wrote nothing, and the cancelled capture after it wrote a
        // photo; neither file is kept.
        capture(screen, null, Activity.RESULT_OK);
        screen.findViewById(R.id.moment_entry_add_photo).performClick();
        capture(screen, jpeg(40, 30), Activity.RESULT_CANCELED);
        assertEquals(0, cameraDir.list().length);
        // With no photos attached, the thumbnail strip's scroll view stays hidden.
        assertEquals(View.GONE, screen.findViewById(R.id.moment_entry_photos_scroll).getVisibility());

        screen.findViewById(R.id.moment_entry_add_photo).performClick();
        capture(screen, jpeg(40, 30), Activity.RESULT_OK);
        LinearLayout strip = screen.findViewById(R.id.moment_entry_photos_strip);
        assertEquals(1, strip.getChildCount());
        // Removing a thumbnail deletes its file from cameraDir as well.
        strip.getChildAt(0).findViewById(R.id.moment_entry_thumb_remove).performClick();
        assertEquals(0, strip.getChildCount());
        assertEquals(0, cameraDir.list().length);
    }

    @Test
    public void emptySaveSendsNothingAndStaleCacheGoes() throws Exception {
        signIn(TOKEN, backend.baseUrl());
        File cameraDir = new File(context.getCacheDir(), "moment_widget");
        assertTrue(cameraDir.mkdirs());
        File stale = new File(cameraDir, "old.jpg");
        File recent = new File(cameraDir, "recent.jpg");
        assertTrue(stale.createNewFile() && recent.createNewFile());
        // One day in milliseconds is 86,400,000; the stale file is 8 days old and the recent one 6
        // days old.
        long day = 24L * 60 * 60 * 1000;
        assertTrue(stale.setLastModified(System.currentTimeMillis() - 8 * day));
        assertTrue(recent.setLastModified(System.currentTimeMillis() - 6 * day));

        MomentEntryActivity screen = open(tapWidget(R.id.widget_moment_btn_write)).get();
        // Opening the screen deletes the 8-day-old file and keeps the 6-day-old one, so the cutoff
        // lies between those ages.
        assertFalse(stale.exists());
        assertTrue(recent.exists());

        ((EditText) screen.findViewById(R.id.moment_entry_text)).setText("   ");
        screen.findViewById(R.id.moment_entry_save).performClick();
        assertEquals(screen.getString(R.string.moment_entry_empty), text(screen, R.id.moment_entry_status));
        assertTrue(screen.findViewById(R.id.moment_entry_save).isEnabled());
        // The queued upload work is looked up by a tag equal to the worker's class name.
        assertTrue(WorkManager.getInstance(context).getWorkInfosByTag(MomentUploadWorker.class.getName()).get().isEmpty());
    }

    @Test
    public void autoCameraFallbackOpensCameraOnlyWhileScreenLives() throws Exception {
        signIn(TOKEN, backend.baseUrl());
        installCamera();
        // The limit request finds no server, so only the 2.5 s fallback opens the camera.
        backend.stop();
        File cameraDir = new File(context.getCacheDir(), "moment_widget");
        open(tapWidget(R.id.widget_moment_btn_photo));
        // Before the fallback delay passes, no camera file exists, so the camera has not been
        // opened.
        assertFalse(cameraDir.exists());
        // Advancing the main looper by 2500 ms reaches the fallback's delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        // Opening the camera creates the file it writes to.
        assertEquals(1, cameraDir.list().length);

        ActivityController<MomentEntryActivity> closed = open(tapWidget(R.id.widget_moment_btn_photo));
        // This screen is destroyed before its delay passes, so the file count below must stay at
        // 1.
        closed.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        assertEquals(1, cameraDir.list().length);
    }

    @Test
    public void photoTakenAcrossRotationIsAttached() throws Exception {
        signIn(TOKEN, backend.baseUrl());
        installCamera();
        ActivityController<MomentEntryActivity> controller = open(tapWidget(R.id.widget_moment_btn_write));
        controller.get().findViewById(R.id.moment_entry_add_photo).performClick();
        // The request is read by hand, so the photo can be written before recreation and the
        // result delivered after it.
        ShadowActivity.IntentForResult request = shadowOf(controller.get()).getNextStartedActivityForResult();
        Uri output = request.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream out = context.getContentResolver().openOutputStream(output)) {
            out.write(jpeg(40, 30));
        }
        // The screen is recreated while the camera app is in front.
        controller.recreate();
        // The result goes to the new instance with the original request code and is still attached
        // there.
        shadowOf(controller.get()).callOnActivityResult(request.requestCode, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ((LinearLayout) controller.get().findViewById(R.id.moment_entry_photos_strip)).getChildCount());
    }
}
