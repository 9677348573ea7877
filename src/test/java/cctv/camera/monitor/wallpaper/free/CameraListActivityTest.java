/*
 * Drives CameraListActivity, which browses folders, under Robolectric against fake external
 * storage that holds DCIM/Camera and Movies. The tests cover opening folders and going back,
 * saving the shown folder as the "Path" preference, creating a named folder through a dialog, the
 * action bar items, and the behaviour before and after storage permission is granted. Results are
 * checked through the list adapter, the default shared preferences and whether the activity is
 * finishing.
 */
package cctv.camera.monitor.wallpaper.free;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Window;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CameraListActivityTest {
    private Application app;
    private SharedPreferences prefs;
    /**
     * The external storage root. Listings and saved paths are compared against it.
     */
    private File root;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // Granted by default so that the listing appears, and the permission tests deny it again
        // before building the activity.
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        // The mounted state makes external storage count as available.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        root = Environment.getExternalStorageDirectory();
        // mkdirs also creates the parent DCIM, which gives two top-level folders and one child
        // folder to browse into.
        new File(root, "DCIM/Camera").mkdirs();
        new File(root, "Movies").mkdirs();
    }

    /**
     * The adapter's order is not relied on, so the names are sorted before comparing. A missing
     * adapter gives an empty list.
     */
    private static List<String> listed(CameraListActivity activity) {
        List<String> names = new ArrayList<>();
        ListAdapter adapter = activity.getListView().getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            names.add((String) adapter.getItem(i));
        }
        names.sort(null);
        return names;
    }

    /**
     * Clicks the row whose item equals name. If none matches it does nothing, and the assertion
     * that follows then fails.
     */
    private static void open(CameraListActivity activity, String name) {
        ListView list = activity.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (name.equals(list.getAdapter().getItem(i))) {
                list.performItemClick(null, i, i);
                return;
            }
        }
    }

    /**
     * Idling the main looper first runs pending posted work before the latest dialog is read.
     */
    private static AlertDialog latestDialog() {
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void menuOpensListThatBrowsesGoesBackAndSavesTheCurrentFolder() {
        // Storing "Agree" skips the disclaimer dialog on the preview screen.
        app.getSharedPreferences("Agree", Context.MODE_PRIVATE).edit().putString("name", "Agree").commit();
        // a folder saved earlier does not move the listing it opens on
        prefs.edit().putString("Path", new File(root, "Movies").getPath()).commit();
        CameraPreviewActivity preview = Robolectric.buildActivity(CameraPreviewActivity.class).setup().get();
        shadowOf(preview).clickMenuItem(R.id.action_path);
        Intent started = shadowOf(preview).getNextStartedActivity();
        // The list activity is built from the intent that the menu item started, so the real
        // launch intent is what gets tested.
        CameraListActivity activity = Robolectric.buildActivity(CameraListActivity.class, started).setup().get();
        assertEquals(Arrays.asList("DCIM", "Movies"), listed(activity));

        open(activity, "DCIM");
        assertEquals(Arrays.asList("Camera"), listed(activity));
        // Back inside a subfolder returns to the parent folder rather than closing the screen.
        activity.onBackPressed();
        assertEquals(Arrays.asList("DCIM", "Movies"), listed(activity));
        open(activity, "DCIM");
        // The textViewback control moves up one level the same way.
        activity.findViewById(R.id.textViewback).performClick();
        assertEquals(Arrays.asList("DCIM", "Movies"), listed(activity));

        // Saving at the root stores the root path, replacing the earlier Movies value, and then
        // closes the screen.
        activity.findViewById(R.id.imageView_save).performClick();
        assertEquals(root.getPath(), prefs.getString("Path", null));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void newFolderNeedsANameThenSavesItUnderTheCurrentFolder() {
        CameraListActivity activity = Robolectric.buildActivity(CameraListActivity.class).setup().get();
        activity.findViewById(R.id.imageView_newfolder).performClick();
        // Confirming with an empty name shows a toast and saves nothing.
        latestDialog().getButton(BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("field must be filled!", ShadowToast.getTextOfLatestToast());
        assertNull(prefs.getString("Path", null));

        // The dialog is fetched again after the failed attempt and given a name this time.
        AlertDialog reopened = latestDialog();
        ((EditText) reopened.findViewById(R.id.ed_folder)).setText("Cam");
        reopened.getButton(BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The saved path is the current folder plus the new name and a trailing slash, for example
        // root/Cam/.
        assertEquals(root.getPath() + "/Cam/", prefs.getString("Path", null));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void actionBarMenuHoldsNewFolderAndSave() {
        // visible() attaches the window so that options menu items can be run through
        // performPanelIdentifierAction.
        CameraListActivity activity = Robolectric.buildActivity(CameraListActivity.class).setup().visible().get();
        Window window = activity.getWindow();

        // action_new opens a dialog titled Path Setting.
        assertTrue(window.performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, R.id.action_new, 0));
        assertEquals("Path Setting", shadowOf(latestDialog()).getTitle().toString());
        // action_save stores the root path and finishes, just like the save button.
        assertTrue(window.performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, R.id.action_save, 0));
        assertEquals(root.getPath(), prefs.getString("Path", null));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withoutStoragePermissionItAsksAndListsOnceGranted() {
        shadowOf(app).denyPermissions(WRITE_EXTERNAL_STORAGE);
        CameraListActivity activity = Robolectric.buildActivity(CameraListActivity.class).setup().get();
        // 124 is the request code for the storage request, and until it is granted the list stays
        // empty.
        assertEquals(124, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertTrue(listed(activity).isEmpty());

        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        // The result handler is called directly after the grant, and the listing then appears.
        activity.onRequestPermissionsResult(124, new String[]{WRITE_EXTERNAL_STORAGE}, new int[]{0});
        assertEquals(Arrays.asList("DCIM", "Movies"), listed(activity));
    }

    @Test
    public void withoutStoragePermissionBackAndSaveOnlyFinish() {
        shadowOf(app).denyPermissions(WRITE_EXTERNAL_STORAGE);
        CameraListActivity activity = Robolectric.buildActivity(CameraListActivity.class).setup().get();
        // Without the permission, back closes the screen instead of moving up a folder.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());

        // With Movies saved and no permission, neither save nor a named new folder changes the
        // stored path.
        prefs.edit().putString("Path", new File(root, "Movies").getPath()).commit();
        activity = Robolectric.buildActivity(CameraListActivity.class).setup().get();
        activity.findViewById(R.id.imageView_save).performClick();
        assertTrue(activity.isFinishing());
        activity = Robolectric.buildActivity(CameraListActivity.class).setup().get();
        activity.findViewById(R.id.imageView_newfolder).performClick();
        AlertDialog dialog = latestDialog();
        ((EditText) dialog.findViewById(R.id.ed_folder)).setText("Cam");
        dialog.getButton(BUTTON_POSITIVE).performClick();
        assertEquals(new File(root, "Movies").getPath(), prefs.getString("Path", null));
    }
}
