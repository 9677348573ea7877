/*
 * Lets the user browse external storage one folder level below its root and keep a chosen folder
 * path in default shared preferences under the key "Path". Listing starts once write-storage
 * permission is held, either in onCreate or through the EasyPermissions callbacks, and fills
 * fileNames, which backs a new ArrayAdapter each time the list changes. currentDir, currentPath,
 * rootPath and inSubfolder are shared by the list-click, back-key, back-text, save and menu
 * handlers, and the back handlers relist the root in the same way. Saving from the save button,
 * the save menu item or the new-folder dialog goes through savePath and then finishes the
 * activity. Interstitial ads are shown, when one has loaded, after saves, dialog cancels and
 * resumes.
 */
package cctv.camera.monitor.wallpaper.free;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

public class CameraListActivity extends ListActivity implements EasyPermissions.PermissionCallbacks {
    /**
     * Set from the external storage root each time the root is first listed.
     */
    private File storageDir;
    String storagePath;
    ListView listView;
    SharedPreferences prefs;
    /**
     * Folder whose entries are shown; it stays null until the root is listed or onResume takes it
     * from the saved "Path" value.
     */
    private File currentDir;
    /**
     * String form of currentDir, null until a folder is listed; the save handlers write nothing
     * while it is null.
     */
    String currentPath;
    /**
     * Entry names of currentDir in listFiles order; the same list is cleared and refilled on each
     * navigation.
     */
    private List<String> fileNames;

    /**
     * commit writes synchronously, so the value is stored before the callers go on to finish();
     * the log reads it back from prefs.
     */
    private void savePath(String path) {
        prefs.edit().putString("Path", path).commit();
        Log.d("****Value****", prefs.getString("Path", ""));

        if (interstitialAd.isLoaded()) {
            interstitialAd.show();
        }
    }

    /**
     * True after entering a folder that has at least one entry; while true, list clicks are
     * ignored, so browsing goes at most one level below the root. The back handlers reset it when
     * they relist the root.
     */
    private boolean inSubfolder = false;
    private AdView bannerAd;


    /**
     * Only MEDIA_MOUNTED counts, so read-only or absent storage gives false and the save and back
     * handlers skip their work.
     */
    private boolean isSdCardMounted() {
        boolean isMounted = false;
        String state = Environment.getExternalStorageState();
        if (state.equals(Environment.MEDIA_MOUNTED)) {
            isMounted = true;
        }
        return isMounted;
    }

    @Override
    protected void onListItemClick(ListView l, View v,
                                   int position, long id) {
        super.onListItemClick(l, v, position, id);

        //Create file instance of your selected item in the list
        File selected = new File(currentDir, fileNames.get(position));
        // Files are never opened, and once inside a subfolder no deeper folder can be entered.
        if (inSubfolder == true || selected.isFile()) {
            return;
        }
        // currentDir is replaced before listing, so a later save uses the entered folder.
        currentDir = new File(currentDir, fileNames.get(position));

        File[] fileList = currentDir.listFiles();

        fileNames.clear();

        // listFiles gives null when the folder can't be read; the list then shows empty.
        if (fileList != null) {
            for (int i = 0; i < fileList.length; i++) {
                fileNames.add(fileList[i].getName());
                // Set inside the loop, so it becomes true only if the folder has at least one
                // entry.
                inSubfolder = true;
            }
        }
        Toast.makeText(getApplicationContext(), currentDir.getName().toString(), Toast.LENGTH_LONG).show();
        currentPath = currentDir.toString();
        // A new adapter over the same fileNames list replaces the old one instead of notifying it.
        ArrayAdapter<String> directoryList = new ArrayAdapter<String>(this,
                android.R.layout.simple_list_item_1, fileNames);

        listView.setAdapter(directoryList);
    }

    /**
     * Reached through EasyPermissions after the user grants the request made in onCreate; it
     * repeats onCreate's root listing.
     */
    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        // With storage unmounted nothing is listed, and currentPath and rootPath stay null.
        if (isSdCardMounted()) {
            storagePath = Environment.getExternalStorageDirectory().toString();
            storageDir = new File(storagePath);

            currentDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath());
            rootPath = currentDir.toString();

            File[] fileList = currentDir.listFiles();
            Log.d("***File List***", "" + currentDir.listFiles());
            Log.d("***SDCard***", "" + rootPath);

            for (int i = 0; i < fileList.length; i++) {
                fileNames.add(fileList[i].getName());
            }
            ArrayAdapter<String> directoryList = new ArrayAdapter<String>(this,
                    android.R.layout.simple_list_item_1, fileNames);

            listView.setAdapter(directoryList);

            currentPath = currentDir.toString();

        }

    }

    /**
     * Only a permanently denied permission opens the dialog that leads to the app settings, using
     * request code 125; a plain denial leaves the list empty.
     */
    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {

        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            new AppSettingsDialog.Builder
                    (this, getString(R.string.rationale_ask_again))
                    .setTitle(getString(R.string.title_settings_dialog))
                    .setPositiveButton(getString(R.string.setting))
                    .setNegativeButton(getString(R.string.cancel), null)
                    .setRequestCode(125)
                    .build().show();

        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // EasyPermissions routes the result of the 124 request into onPermissionsGranted or
        // onPermissionsDenied on this activity.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, CameraListActivity.this);
    }


    /**
     * External storage root as listed; while null, every back action just finishes the activity.
     */
    String rootPath;

    /**
     * Example: with root "/storage/emulated/0" and currentDir ".../0/DCIM", the parent equals the
     * root, so the root is relisted and the activity stays open; at the root itself the parent
     * "/storage/emulated" differs and the activity finishes.
     */
    @Override
    public void onBackPressed() {
        if (isSdCardMounted() && rootPath != null) {
            String parentPath = currentDir.getParent().toString();
            if (rootPath.equals(parentPath)) {
                currentDir = new File(parentPath);
                File[] fileList = currentDir.listFiles();

                // Clearing inSubfolder lets list clicks enter a folder again.
                inSubfolder = false;
                fileNames.clear();

                for (int i = 0; i < fileList.length; i++) {
                    fileNames.add(fileList[i].getName());
                }

                Toast.makeText(getApplicationContext(), parentPath, Toast.LENGTH_LONG).show();

                currentPath = currentDir.toString();
                ArrayAdapter<String> directoryList = new ArrayAdapter<String>(this,
                        android.R.layout.simple_list_item_1, fileNames);
                listView.setAdapter(directoryList);
                return;


            }

            finish();

        } else {
            finish();
        }

    }

    /**
     * A single interstitial instance, reloaded after each close by the listener set in onCreate.
     */
    private InterstitialAd interstitialAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.path_item);

        bannerAd = findViewById(R.id.adView);

        // prefs must exist before onResume reads "Path" and before any save.
        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        interstitialAd = new InterstitialAd(CameraListActivity.this);
        interstitialAd.setAdUnitId(getResources().getString(R.string.interstetial_id));
        // Reloading on close keeps an ad ready for the next save, cancel or resume.
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                loadInterstitialAd();
            }
        });
        loadInterstitialAd();

        ImageView newFolder = findViewById(R.id.imageView_newfolder);
        ImageView save = findViewById(R.id.imageView_save);
        TextView back = findViewById(R.id.textViewback);
        listView = findViewById(android.R.id.list);
        // Created before the listing below, since every listing path adds to it.
        fileNames = new ArrayList<String>();


        // With permission already held the root is listed here; otherwise listing waits for
        // onPermissionsGranted.
        String[] perms = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        if (EasyPermissions.hasPermissions(this, perms))  // Has permissions, do what you need.
        {
            if (isSdCardMounted()) {
                storagePath = Environment.getExternalStorageDirectory().toString();
                storageDir = new File(storagePath);

                currentDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath());
                rootPath = currentDir.toString();

                File[] fileList = currentDir.listFiles();
                Log.d("***File List***", "" + currentDir.listFiles());
                Log.d("***SDCard***", "" + rootPath);

                for (int i = 0; i < fileList.length; i++) {
                    fileNames.add(fileList[i].getName());
                }
                ArrayAdapter<String> directoryList = new ArrayAdapter<String>(this,
                        android.R.layout.simple_list_item_1, fileNames);

                listView.setAdapter(directoryList);

                currentPath = currentDir.toString();

            }

        } else {

            // Request one permission
            EasyPermissions.requestPermissions(this, getString(R.string._sdcard_read),
                    124, perms);
        }

        // Saves currentDir's full path as is; the toast shows only its last name segment.
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isSdCardMounted() && currentPath != null) {
                    savePath(currentPath);
                    Toast.makeText(getApplicationContext(), "Path saved is " + currentDir.getName().toString(), Toast.LENGTH_SHORT).show();

                }
                // The activity finishes even when nothing was saved because storage is unmounted
                // or no folder was listed.
                finish();
            }
        });

        newFolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPathDialog();
            }
        });
        // Same navigation rule as onBackPressed: relist the root when one level down, otherwise
        // finish.
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (isSdCardMounted() && rootPath != null) {
                    String parentPath = currentDir.getParent().toString();
                    Log.d("Parent", "" + parentPath);
                    if (rootPath.equals(parentPath)) {
                        currentDir = new File(parentPath);
                        File[] fileList = currentDir.listFiles();

                        inSubfolder = false;
                        fileNames.clear();

                        for (int i = 0; i < fileList.length; i++) {
                            fileNames.add(fileList[i].getName());
                        }

                        Toast.makeText(getApplicationContext(), parentPath, Toast.LENGTH_LONG).show();

                        currentPath = currentDir.toString();
                        ArrayAdapter<String> directoryList = new ArrayAdapter<String>(CameraListActivity.this,
                                android.R.layout.simple_list_item_1, fileNames);
                        listView.setAdapter(directoryList);
                        return;
                    }

                }

                finish();
            }
        });
    }

    private void loadInterstitialAd() {
        AdRequest adRequest = new AdRequest.Builder().build();
        interstitialAd.loadAd(adRequest);
    }

    /**
     * Asks for a folder name and saves it appended under currentPath. Example: currentPath
     * "/storage/emulated/0/DCIM" and input "Cam" give "/storage/emulated/0/DCIM/Cam/". Only the
     * path string is stored; this method makes no directory.
     */
    public void showPathDialog() {
        LayoutInflater li = LayoutInflater.from(CameraListActivity.this);
        View promptsView = li.inflate(R.layout.dilog, null);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(CameraListActivity.this);

        // set the dialog layout
        alertDialogBuilder.setView(promptsView);

        alertDialogBuilder.setTitle("Path Setting");
        alertDialogBuilder.setCancelable(false);

        final EditText folderEdit = promptsView.findViewById(R.id.ed_folder);

        alertDialogBuilder
                .setCancelable(false)
                .setPositiveButton("OK",
                        new DialogInterface.OnClickListener() {


                            public void onClick(DialogInterface dialog, int id) {
                                // matches("") is true only for empty text, so input of spaces
                                // passes; the dialog is shown again because the button press has
                                // already closed it.
                                if (folderEdit.getText().toString().matches("")) {
                                    Toast.makeText(CameraListActivity.this, "field must be filled!", Toast.LENGTH_SHORT).show();
                                    showPathDialog();
                                    return;
                                }

                                // With no folder listed nothing is saved, yet the activity still
                                // finishes.
                                if (currentPath != null) {
                                    savePath(currentPath + "/" + folderEdit.getText().toString() + "/");
                                }
                                CameraListActivity.this.finish();
                            }
                        })
                .setNegativeButton("Cancel",
                        new DialogInterface.OnClickListener() {
                            // Cancel keeps the activity open on the current listing.
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();

                                if (interstitialAd.isLoaded()) {
                                    interstitialAd.show();
                                }

                            }
                        }
                );

        // create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();

        // show it
        alertDialog.show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_path, menu);
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // new opens the same dialog as the folder icon, and save behaves like the save button.
            case R.id.action_new:
                showPathDialog();
                return true;

            case R.id.action_save:
                if (isSdCardMounted() && currentPath != null) {
                    savePath(currentPath);
                    Toast.makeText(getApplicationContext(), "Path saved is " + currentDir.getName().toString(), Toast.LENGTH_SHORT).show();

                }

                finish();
                return true;

            // The home item follows the same one-level-up rule as the back key.
            case android.R.id.home:
                if (isSdCardMounted() && rootPath != null) {
                    String parentPath = currentDir.getParent().toString();
                    Log.d("Parent", "" + parentPath);
                    if (rootPath.equals(parentPath)) {
                        currentDir = new File(parentPath);
                        File[] fileList = currentDir.listFiles();

                        inSubfolder = false;
                        fileNames.clear();

                        for (int i = 0; i < fileList.length; i++) {
                            fileNames.add(fileList[i].getName());
                        }

                        Toast.makeText(getApplicationContext(), parentPath, Toast.LENGTH_LONG).show();

                        currentPath = currentDir.toString();
                        ArrayAdapter<String> directoryList = new ArrayAdapter<String>(this,
                                android.R.layout.simple_list_item_1, fileNames);
                        listView.setAdapter(directoryList);
                        return true;
                    }

                }

                finish();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The saved path is taken for currentDir only while no folder is listed, so that
        // currentDir stays the listed folder.
        String parentPath = prefs.getString("Path", null);
        if (parentPath != null && currentDir == null) {
            currentDir = new File(parentPath);
        }

        // AdChecker.canShowAds decides on each resume whether the banner is hidden or loaded with
        // a fresh request.
        if (!AdChecker.canShowAds(this)) {
            bannerAd.setVisibility(View.GONE);
        } else {
            bannerAd.setVisibility(View.VISIBLE);
            AdRequest adRequest = new AdRequest.Builder().build();
            bannerAd.loadAd(adRequest);
        }

        // The interstitial is shown on every resume for which one has finished loading.
        if (interstitialAd.isLoaded()) {
            interstitialAd.show();
        }

    }
}
