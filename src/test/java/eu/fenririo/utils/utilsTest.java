/*
 * Tests the utils bridge on the host activity that HostTest starts, with native graphics so
 * bitmaps are really encoded, decoded and compared. It covers key-value storage, orientation
 * locks, and the splash view with the pause and resume scripts it holds back. It also covers the
 * daily-word notification service and broadcast receiver, the review and install-referrer paths,
 * and image picking and screenshot sharing. For these the test answers Android's permission
 * prompts and chooser itself through Robolectric shadows.
 */
package eu.fenririo.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Base64;

import com.facebook.share.widget.ShareDialog;

import eu.fenririo.HostTest;
import eu.fenririo.installtracker.InstallTracker;

import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class utilsTest extends HostTest {

    private static final String READ = Manifest.permission.READ_EXTERNAL_STORAGE;
    private static final String WRITE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void storesItems() {
        assertTrue(utils.setItem("name", "Ann"));
        assertEquals("Ann", utils.getItem("name"));
        assertTrue(utils.removeItem("name"));
        // A removed or missing key reads back as "", not null.
        assertEquals("", utils.getItem("name"));
    }

    @Test
    public void locksAndUnlocksOrientation() {
        utils.lockOrientationLandscape();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        utils.unlockOrientationLandscape();
        // Unlocking asks for SENSOR, not UNSPECIFIED.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, activity.getRequestedOrientation());
        utils.lockOrientationPortrait();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
    }

    @Test
    public void splashCoversTheGameUntilHidden() {
        // The splash is attached by the activity setup; hide_splash removes it only once the main
        // looper runs, and it also marks JavaScript as ready.
        assertTrue(utils.splash_view.isAttachedToWindow());
        assertFalse(utils.hasNotch());
        utils.hide_splash();
        idle();
        assertFalse(utils.splash_view.isAttachedToWindow());
        assertTrue(utils.js_ready);
    }

    @Test
    public void pauseAndResumeReachJavaScriptOnlyAfterSplash() {
        controller.pause().resume();
        // Before hide_splash, pausing and resuming send no scripts at all; afterwards each sends
        // one.
        assertEquals(Collections.emptyList(), scripts());
        utils.hide_splash();
        controller.pause().resume();
        assertEquals(Arrays.asList("cc.gameControl.onAppPause()", "cc.gameControl.onAppResume()"), scripts());
    }

    private static Notification tick(NotificationService service) {
        // Runs one timer tick directly instead of waiting for the Timer, then idles so main-thread
        // work lands; the result is notification 0, or null if none was posted.
        service.timerTask.run();
        idle();
        return shadowOf((NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
    }

    @Test
    public void dailyWordIsPostedOnceDue() {
        // Setting up the activity has already started NotificationService.
        assertEquals(NotificationService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        ServiceController<NotificationService> controller = Robolectric.buildService(NotificationService.class).create().startCommand(0, 1);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

        utils.scheduleDailyWordNotification("vārds");
        long due = prefs.getLong("dailyWordTimestamp", -1);
        // The due time is about two days ahead: 2 × 24 × 3600 × 1000 = 172,800,000 ms, within an
        // hour.
        assertEquals(2 * 24 * 3600 * 1000.0, due - System.currentTimeMillis(), 60 * 60 * 1000.0);
        // Not due yet, so the tick posts nothing and keeps the word.
        assertNull(tick(controller.get()));
        assertEquals("vārds", prefs.getString("dailyWord", null));

        // With the due time one second in the past, the next tick posts the word upper-cased after
        // the fixed text and removes both keys, so the word is posted once.
        prefs.edit().putLong("dailyWordTimestamp", System.currentTimeMillis() - 1000).commit();
        Notification notification = tick(controller.get());
        assertEquals("Tavs dienas vārds: VĀRDS", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertFalse(prefs.contains("dailyWord"));
        assertFalse(prefs.contains("dailyWordTimestamp"));
        controller.destroy();
    }

    @Test
    public void cancelledDailyWordIsForgotten() {
        utils.scheduleDailyWordNotification("vārds");
        // Cancelling removes both the word and its due time.
        utils.cancelDailyWordNotification();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        assertFalse(prefs.contains("dailyWord"));
        assertFalse(prefs.contains("dailyWordTimestamp"));
    }

    @Test
    public void destroyedNotificationServiceIsStartedAgain() {
        shadowOf(app).clearStartedServices();
        ServiceController<NotificationService> service = Robolectric.buildService(NotificationService.class).create().startCommand(0, 1);
        // The first start's Timer is kept so the test can check it was cancelled after a second
        // start and a destroy.
        final Timer first = service.get().timer;
        service.startCommand(0, 2).destroy();
        idle();
        // A cancelled Timer refuses new tasks: the second start must not leave the first one polling.
        assertThrows(IllegalStateException.class, () -> first.schedule(new TimerTask() { public void run() {} }, 1000));
        // Destroying the service requests a new start of it.
        assertEquals(NotificationService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void receiverPostsTheNotificationItIsHanded() {
        utils.instance = null; // the process was restarted without the game
        Notification notification = new Notification.Builder(app, "words").setContentText("hi").build();
        // The notification and its id travel as extras; the receiver posts it under that id, 7,
        // even with utils.instance cleared.
        app.sendBroadcast(new Intent(app, VarduKaujasBroadcastReceiver.class)
                .putExtra("notification", notification).putExtra("notification-id", 7));
        idle();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("hi", shadowOf(manager).getNotification(7).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void failedReviewReachesJavaScript() {
        utils.showIAPReview();
        // The failure callback is expected as the only script.
        assertEquals(Arrays.asList("cc.FenririoUtils.onIAPReviewFailed()"), scripts());
    }

    @Test
    public void installReferrerIsAskedForAtInit() {
        boolean asked = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(InstallTracker.TAG)) {
            // The referrer answer is read from the log; code 2 takes the non-OK branch, so nothing
            // is stored.
            asked |= item.msg.equals("install referrer setup answered 2");
        }
        assertTrue(asked);
        assertEquals("", utils.getItem("install_referrer"));
    }

    private void answerPermission(String permission, int requestCode, boolean granted) {
        // Checks that this permission was the one just requested, then grants it in the shadow
        // before delivering the result. The request code must match the one utils uses: 12341 for
        // picking, 12342 for sharing.
        assertEquals(permission, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        if (granted) {
            shadowOf(app).grantPermissions(permission);
        }
        activity.onRequestPermissionsResult(requestCode, new String[] {permission},
                new int[] {granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
    }

    /** A picture with a green middle square and red bands at both ends of its long side. */
    private static Bitmap banded(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        // For banded(300, 500) the side is 300, so x 0–299 and y 100–399 are green, and rows 0–99
        // and 400–499 stay red.
        int side = Math.min(width, height);
        for (int x = (width - side) / 2; x < (width + side) / 2; x++) {
            for (int y = (height - side) / 2; y < (height + side) / 2; y++) {
                bitmap.setPixel(x, y, Color.GREEN);
            }
        }
        return bitmap;
    }

    private void assertPickedImageIsGreenSquare(Bitmap picked) {
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().putExtra("data", picked));
        List<String> scripts = scripts();
        assertEquals(1, scripts.size());
        // Strips the callback call and its quotes, leaving the base64 PNG.
        String base64 = scripts.get(0).replaceAll("^cc\\.gameControl\\.profileImageSelectCallback\\('|'\\)$", "");
        byte[] png = Base64.decode(base64, Base64.DEFAULT);
        Bitmap image = BitmapFactory.decodeByteArray(png, 0, png.length);
        // The picture must come back as 200×200 with green near every corner and at the centre, so
        // the red bands were cropped off before scaling.
        assertEquals(200, image.getWidth());
        assertEquals(200, image.getHeight());
        for (int[] at : new int[][] {{2, 2}, {197, 2}, {2, 197}, {197, 197}, {100, 100}}) {
            assertEquals(Color.GREEN, image.getPixel(at[0], at[1]));
        }
    }

    @Test
    public void pickedImagesAreCroppedToTheirMiddleSquare() {
        utils.pickImage();
        answerPermission(READ, 12341, true);
        assertPickedImageIsGreenSquare(banded(300, 500));
        // READ was granted above, so this second pick goes straight to the chooser with no
        // permission step.
        utils.pickImage();
        assertPickedImageIsGreenSquare(banded(500, 300));
    }

    @Test
    public void deniedImagePermissionAsksJavaScriptOrOpensSettings() {
        // With a rationale due, a denial asks JavaScript through profileImageSelectPermissions.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(READ, true);
        utils.pickImage();
        answerPermission(READ, 12341, false);
        assertEquals(Arrays.asList("cc.gameControl.profileImageSelectPermissions()"), scripts());

        // Without a rationale, a denial opens the app's details screen in Settings instead.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(READ, false);
        utils.pickImage();
        answerPermission(READ, 12341, false);
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals(Uri.parse("package:lv.fubla.wb"), settings.getData());
    }

    @Test
    public void screenshotIsSharedOnceBothPermissionsAreGranted() throws Exception {
        // Writes a 40×20 PNG to the file that sharing reads.
        try (FileOutputStream out = new FileOutputStream(activity.getFilesDir() + "/game_screenshot.png")) {
            banded(40, 20).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        utils.shareImageFacebook();
        // READ and then WRITE are asked for in turn, under the same request code.
        answerPermission(READ, 12342, true);
        answerPermission(WRITE, 12342, true);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(ShareDialog.ACTION_SHARE, share.getAction());
        List<Bitmap> photos = share.getParcelableArrayListExtra(ShareDialog.EXTRA_PHOTOS);
        // The photo keeps its width of 40, so the screenshot is shared without the square crop
        // used for picked images.
        assertEquals(40, photos.get(0).getWidth());
        assertNotNull(photos.get(0));
    }
}
