/*
 * Tests CameraPreviewActivity and ServiceOfRecording together under Robolectric: the startup
 * screen and disclaimer, setting a wallpaper from the pager, choosing a camera, the quality
 * dialog, the exit dialog, the ad banner, runtime permissions, and recording from start to stop.
 * The static state that the activity and service share is reset before each test so that it cannot
 * leak between tests. Dialogs are read after idling the main looper. Recording is checked by
 * building the service from the intent the activity started, then inspecting the shadow
 * MediaRecorder and Camera.
 */
package cctv.camera.monitor.wallpaper.free;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.RECORD_AUDIO;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import cctv.camera.service.ServiceOfRecording;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.File;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class CameraPreviewActivityTest {
    /**
     * The three permissions that the record toggle asks for together, which the tests grant or
     * deny as one set.
     */
    private static final String[] PERMS = {WRITE_EXTERNAL_STORAGE, RECORD_AUDIO, CAMERA};

    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // These statics outlive any one activity, so each is cleared to keep the tests
        // independent.
        CameraPreviewActivity.recordingState = 0;
        CameraPreviewActivity.camera = null;
        ServiceOfRecording.recorder = null;
    }

    /**
     * Storing "Agree" in the Agree preferences before building the activity skips the disclaimer
     * dialog.
     */
    private CameraPreviewActivity startAgreed() {
        app.getSharedPreferences("Agree", Context.MODE_PRIVATE).edit().putString("name", "Agree").commit();
        return Robolectric.buildActivity(CameraPreviewActivity.class).setup().get();
    }

    private static AlertDialog latestDialog() {
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Idles after the click so that the dialog's handlers, and anything they post, have run before
     * the assertions.
     */
    private static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Finds the settings button by its visible text "Select Camera", then picks an item in the
     * list dialog it opens.
     */
    private static void chooseCamera(CameraPreviewActivity activity, int item) {
        ArrayList<View> settingButton = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(settingButton, "Select Camera", View.FIND_VIEWS_WITH_TEXT);
        settingButton.get(0).performClick();
        shadowOf(latestDialog()).clickOnItem(item);
    }

    @Test
    public void startShowsStatusPagerAndDisclaimerOnFirstStart() {
        CameraPreviewActivity activity = Robolectric.buildActivity(CameraPreviewActivity.class).setup().get();

        // Robolectric builds the application class named in the manifest, so this checks which
        // class that is.
        assertTrue(app instanceof CCTVApplication);
        assertEquals("Back Selected", ((TextView) activity.findViewById(R.id.textView1)).getText().toString());
        // The pager has 17 pages, and the wallpaper test uses the last one, index 16.
        assertEquals(17, activity.viewPager.getAdapter().getCount());
        assertEquals("Disclaimer!", shadowOf(latestDialog()).getTitle().toString());
    }

    @Test
    public void disclaimerAgreeIsRememberedDeclineClosesAndMenuShowsItAgain() {
        Robolectric.buildActivity(CameraPreviewActivity.class).setup();
        // Agreeing stores "Agree" under the key name, which later starts read to skip the dialog.
        click(latestDialog(), BUTTON_POSITIVE);
        assertEquals("Agree", app.getSharedPreferences("Agree", Context.MODE_PRIVATE).getString("name", null));

        // The remembered dialog is cleared, so a null result shows that the second start opened
        // none.
        ShadowAlertDialog.reset();
        CameraPreviewActivity again = Robolectric.buildActivity(CameraPreviewActivity.class).setup().get();
        assertNull(latestDialog());

        shadowOf(again).clickMenuItem(R.id.action_v_disclaimer);
        // Declining stores "Decline" and finishes the activity.
        click(latestDialog(), BUTTON_NEGATIVE);
        assertEquals("Decline", app.getSharedPreferences("Agree", Context.MODE_PRIVATE).getString("name", null));
        assertTrue(again.isFinishing());
    }

    @Test
    public void wallpaperIsTheCurrentPageOnlyWhenConfirmed() {
        CameraPreviewActivity activity = startAgreed();
        // Page 16 corresponds to R.drawable.wall_q, as the assertions below show.
        activity.viewPager.setCurrentItem(16);
        WallpaperManager wallpapers = WallpaperManager.getInstance(app);

        activity.findViewById(R.id.imgwall).performClick();
        // Cancelling leaves the wallpaper as it is, and only the positive button sets it.
        click(latestDialog(), BUTTON_NEGATIVE);
        assertFalse(wallpapers.hasResourceWallpaper(R.drawable.wall_q));

        activity.findViewById(R.id.imgwall).performClick();
        click(latestDialog(), BUTTON_POSITIVE);
        assertTrue(wallpapers.hasResourceWallpaper(R.drawable.wall_q));
    }

    @Test
    public void cameraChoiceFrontFallsBackWithoutFrontCameraAndBackResets() {
        CameraPreviewActivity activity = startAgreed();
        TextView status = activity.findViewById(R.id.textView1);

        // Item 0 asks for the front camera, but without the front-camera feature the choice stays
        // on camera 0 with the back label.
        chooseCamera(activity, 0);
        assertEquals(0, CameraPreviewActivity.cameraId);
        assertEquals("Back Selected", status.getText().toString());

        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FRONT, true);
        chooseCamera(activity, 0);
        assertEquals(1, CameraPreviewActivity.cameraId);
        assertEquals("Front Selected", status.getText().toString());

        // Item 1 picks the back camera and sets a label different from the startup text.
        chooseCamera(activity, 1);
        assertEquals(0, CameraPreviewActivity.cameraId);
        assertEquals("Back Camera Selected", status.getText().toString());
    }

    @Test
    public void qualityOkStoresTheCheckedCodeAndCancelStoresNothing() {
        CameraPreviewActivity activity = startAgreed();

        shadowOf(activity).clickMenuItem(R.id.action_v_quality);
        AlertDialog dialog = latestDialog();
        ((RadioButton) dialog.findViewById(R.id.radiolow320)).performClick();
        // Checking radiolow320 and confirming stores code 3, which ServiceOfRecording maps to
        // QUALITY_QVGA.
        click(dialog, BUTTON_POSITIVE);
        assertEquals(3, prefs.getInt("Qulity", -1));

        shadowOf(activity).clickMenuItem(R.id.action_v_quality);
        dialog = latestDialog();
        ((RadioButton) dialog.findViewById(R.id.radiolowMMS)).performClick();
        // Cancel keeps the earlier 3 even though another radio button was checked.
        click(dialog, BUTTON_NEGATIVE);
        assertEquals(3, prefs.getInt("Qulity", -1));
    }

    @Test
    public void exitDialogNoStaysRateOpensStoreOrWebAndOkStopsRecordingAndCloses() {
        CameraPreviewActivity activity = startAgreed();
        ShadowActivity shadow = shadowOf(activity);

        activity.onBackPressed();
        AlertDialog dialog = latestDialog();
        // NO closes the dialog and leaves the activity running.
        dialog.findViewById(R.id.dialogButtonNO).performClick();
        assertFalse(dialog.isShowing());
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        dialog = latestDialog();
        // The first Rate click opens the market: link, since nothing checks yet whether an
        // activity can handle it.
        dialog.findViewById(R.id.dialogButtonRate).performClick();
        assertEquals("market://details?id=cctv.camera.monitor.wallpaper.free", shadow.getNextStartedActivity().getDataString());

        String web = "https://play.google.com/store/apps/details?id=cctv.camera.monitor.wallpaper.free";
        // A fake browser is registered for the web address, so that only this intent can be
        // resolved.
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new android.content.pm.ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(web)), browser);
        // With activity checks on, the market intent no longer resolves, so the next Rate click
        // falls back to the web address.
        shadowOf(app).checkActivities(true);
        dialog.findViewById(R.id.dialogButtonRate).performClick();
        assertEquals(web, shadow.getNextStartedActivity().getDataString());

        // Simulating a running recording makes OK stop the recording service, set the state back
        // to 0 and finish.
        CameraPreviewActivity.recordingState = 1;
        dialog.findViewById(R.id.dialogButtonOK).performClick();
        assertEquals(ServiceOfRecording.class.getName(), shadow.getNextStoppedService().getComponent().getClassName());
        assertEquals(0, CameraPreviewActivity.recordingState);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void bannerLoadsWithNetworkAndHidesWithout() {
        ActivityController<CameraPreviewActivity> controller = Robolectric.buildActivity(CameraPreviewActivity.class).setup();
        View banner = controller.get().findViewById(R.id.adView);
        // With Robolectric's default connected network, the banner is shown and has a background.
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertNotNull(banner.getBackground());

        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Removing the active network makes AdChecker report false, and after the pause and resume
        // cycle the banner is hidden.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        controller.pause().resume();
        assertEquals(View.GONE, banner.getVisibility());
    }

    @Test
    public void toggleWithoutPermissionsRequestsThemAndGrantStartsRecording() {
        CameraPreviewActivity activity = startAgreed();

        // Without the permissions, the toggle requests all three under code 124 and opens no
        // camera.
        activity.findViewById(R.id.toggle).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(124, request.requestCode);
        assertEquals(3, request.requestedPermissions.length);
        assertNull(CameraPreviewActivity.camera);

        shadowOf(app).grantPermissions(PERMS);
        // After the grant, the result callback opens the camera and starts ServiceOfRecording.
        activity.onRequestPermissionsResult(124, PERMS, new int[]{0, 0, 0});
        assertNotNull(CameraPreviewActivity.camera);
        assertEquals(ServiceOfRecording.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void deniedPermissionsAreAskedAgainOrSendToSettingsWhenDeniedForGood() {
        CameraPreviewActivity activity = startAgreed();
        // -1 is PERMISSION_DENIED, one value for each of the three permissions.
        int[] denied = {-1, -1, -1};
        for (String perm : PERMS) {
            shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(perm, true);
        }
        // A denial while the rationale may still be shown opens no dialog straight away.
        activity.onRequestPermissionsResult(124, PERMS, denied);
        assertNull(latestDialog());

        activity.findViewById(R.id.toggle).performClick();
        // The next toggle click shows the camera rationale, and its OK asks again with code 124.
        AlertDialog rationale = latestDialog();
        assertEquals(activity.getString(R.string.rationale__camera), shadowOf(rationale).getMessage().toString());
        click(rationale, BUTTON_POSITIVE);
        assertEquals(124, shadowOf(activity).getLastRequestedPermission().requestCode);

        // With the rationale turned off, the denial counts as permanent, so a dialog offers the
        // app settings screen, which opens for a result with code 125.
        for (String perm : PERMS) {
            shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(perm, false);
        }
        activity.onRequestPermissionsResult(124, PERMS, denied);
        AlertDialog settings = latestDialog();
        assertEquals(activity.getString(R.string.title_settings_dialog), shadowOf(settings).getTitle().toString());
        click(settings, BUTTON_POSITIVE);
        ShadowActivity.IntentForResult opened = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, opened.intent.getAction());
        assertEquals(125, opened.requestCode);
    }

    /**
     * Clicks the toggle, checks that it started ServiceOfRecording, then runs that service's
     * create and onStartCommand with the same intent, because Robolectric only records the start.
     */
    private ServiceController<ServiceOfRecording> recordFromToggle(CameraPreviewActivity activity) {
        activity.findViewById(R.id.toggle).performClick();
        Intent requested = shadowOf(app).getNextStartedService();
        assertEquals(ServiceOfRecording.class.getName(), requested.getComponent().getClassName());
        return Robolectric.buildService(ServiceOfRecording.class, requested).create().startCommand(0, 1);
    }

    @Test
    public void recordingUsesChosenCameraSavedFolderAndQualityAndStopFreesCamera() {
        shadowOf(app).grantPermissions(PERMS);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FRONT, true);
        // Registers a back camera (facing 0) and a front camera (facing 1) so that camera 1 can be
        // opened.
        for (int id = 0; id < 2; id++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = id;
            ShadowCamera.addCameraInfo(id, info);
        }
        // Only camera 1 gets a QVGA profile, and its width of 320 is checked below to show that
        // code 3 was used instead of the HIGH fallback.
        ShadowCamcorderProfile.addProfile(1, CamcorderProfile.QUALITY_QVGA,
                ShadowCamcorderProfile.createProfile(0, CamcorderProfile.QUALITY_QVGA, 2, 2, 384000, 15, 320, 240, 3, 12200, 8000, 1));
        File folder = new File(Environment.getExternalStorageDirectory(), "Cam");
        // The saved path ends in a slash and the folder does not exist yet, so the service has to
        // create it.
        prefs.edit().putString("Path", folder.getPath() + "/").putInt("Qulity", 3).commit();
        CameraPreviewActivity activity = startAgreed();
        // Item 0 now picks the front camera, because the front-camera feature is turned on.
        chooseCamera(activity, 0);

        ServiceController<ServiceOfRecording> service = recordFromToggle(activity);
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        Camera camera = CameraPreviewActivity.camera;
        ShadowMediaRecorder recorder = shadowOf(ServiceOfRecording.recorder);
        // The recorder uses the same Camera object that the activity opened.
        assertSame(camera, recorder.getCamera());
        assertTrue(folder.isDirectory());
        assertEquals(folder, new File(recorder.getOutputPath()).getParentFile());
        assertEquals(320, recorder.getVideoWidth());
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());

        // The second toggle click stops the service, and destroy is then run by hand.
        activity.findViewById(R.id.toggle).performClick();
        assertEquals(ServiceOfRecording.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        service.destroy();
        // onDestroy released the recorder, cleared both statics and released the camera.
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, recorder.getState());
        assertNull(ServiceOfRecording.recorder);
        assertNull(CameraPreviewActivity.camera);
        assertTrue(shadowOf(camera).isReleased());
    }

    @Test
    public void recordingWithoutSavedFolderGoesToCctvFolderAndMissingQualityFallsBackToHigh() {
        shadowOf(app).grantPermissions(PERMS);
        // Only a HIGH profile exists for camera 0, so the stored code 1 (720P) has no profile and
        // recording falls back.
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_HIGH,
                ShadowCamcorderProfile.createProfile(0, CamcorderProfile.QUALITY_HIGH, 2, 2, 12000000, 30, 1920, 1080, 3, 96000, 48000, 2));
        prefs.edit().putInt("Qulity", 1).commit();

        recordFromToggle(startAgreed());
        ShadowMediaRecorder recorder = shadowOf(ServiceOfRecording.recorder);
        // With no Path saved, the file goes into the CCTV folder on external storage.
        assertEquals(new File(Environment.getExternalStorageDirectory(), "CCTV"), new File(recorder.getOutputPath()).getParentFile());
        // 1920 is the HIGH profile's width, which confirms the fallback.
        assertEquals(1920, recorder.getVideoWidth());
    }
}
