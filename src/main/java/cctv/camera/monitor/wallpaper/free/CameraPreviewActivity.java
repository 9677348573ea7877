/*
 * Runs the app's main screen. It shows a pager of bundled wallpaper images and a toggle that
 * starts or stops a background recording service, plus dialogs for choosing a camera, a video
 * quality, a disclaimer and exiting, with banner and interstitial ads around these actions.
 * Tapping the toggle checks storage, audio and camera permissions through EasyPermissions; once
 * they are held, toggleRecording opens the chosen camera into the static camera field and starts
 * or stops ServiceOfRecording. The static recordingState, cameraId and savedPageIndex outlive this
 * instance, so a recreated screen restores the toggle's checked state. onCreate builds the
 * interstitial, pager and preferences that every click handler later uses.
 */
package cctv.camera.monitor.wallpaper.free;

import android.Manifest;
import android.app.AlertDialog;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import cctv.camera.service.ServiceOfRecording;

import com.appnext.appnextsdk.Appnext;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;
import java.io.IOException;
import java.util.List;

import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

/**
 * Implements the EasyPermissions callbacks so permission results reach onPermissionsGranted and
 * onPermissionsDenied, and SurfaceHolder.Callback so it can register itself on the preview surface
 * in onCreate.
 */
public class CameraPreviewActivity extends AppCompatActivity implements EasyPermissions.PermissionCallbacks, SurfaceHolder.Callback {

    /**
     * Holds 1 while recording has been started from the toggle and 0 otherwise. It is static so
     * onCreate can restore the toggle after the activity is recreated, and showExitDialog reads it
     * to decide whether to stop the service.
     */
    public static int recordingState;
    public static SurfaceView surfaceView;
    public static SurfaceHolder surfaceHolder;
    public static Camera camera;
    public static ToggleButton recordToggle;
    /**
     * Pager page that was showing when recording last started.
     */
    public static int savedPageIndex;
    /**
     * Passed to Camera.open: 0 is the back camera and 1 the front. onCreate resets it to 0, and
     * only the Setting dialog changes it.
     */
    public static int cameraId;
    ImageView previewImage;
    Context context = this;
    String path, folderName;
    File folder;
    Boolean sdCardMounted;
    SharedPreferences prefs;
    /**
     * Chooses the source setWallpaper uses on confirmation: 1 is the pager's current drawable and
     * 2 is an image file from photoPaths. onCreate sets it to 1.
     */
    private int wallpaperTarget;
    /**
     * One pager page per drawable; a pager position indexes this array directly, so page count and
     * wallpaper choice both follow its order.
     */
    private int[] wallpapers = {R.drawable.wall_a, R.drawable.wall_b, R.drawable.wall_c, R.drawable.wall_d, R.drawable.wall_e,
            R.drawable.wall_f, R.drawable.wall_g, R.drawable.wall_h, R.drawable.wall_i, R.drawable.wall_j, R.drawable.wall_k,
            R.drawable.wall_l, R.drawable.wall_m, R.drawable.wall_n, R.drawable.wall_o, R.drawable.wall_p, R.drawable.wall_q};
    Appnext appnext;
    boolean isReady = false;
    TextView statusText;
    PackageManager packageManager;
    protected int selectedIndex;
    Gallery gallery;
    private AdView adView;
    private InterstitialAd interstitialAd;
    private String[] photoPaths;
    private int viewCount = 0;
    /**
     * Name of the private preferences file that stores the disclaimer answer under the key name.
     */
    String prefsName = "Agree";
    public ViewPager viewPager;
    ImageView wallpaperView;

    /**
     * A value of 0 decodes the file at photoPaths[selectedIndex]; any other value uses the
     * drawable of the pager's current page, so page 2 sets wall_c. An IOException from
     * WallpaperManager is only printed. The interstitial check runs in both branches.
     */
    private void setWallpaper(int which) {
        WallpaperManager manager = WallpaperManager.getInstance(getApplicationContext());
        try {
            if (which == 0) {
                Bitmap externalImage = BitmapFactory.decodeFile(photoPaths[selectedIndex]);
                // decodeFile returns null for a missing or undecodable file; the wallpaper is then
                // left as it was.
                if (externalImage != null) {
                    manager.setBitmap(externalImage);
                }
                Toast.makeText(this, "Wallpaper has been changed!", Toast.LENGTH_SHORT).show();
            } else {
                int position = viewPager.getCurrentItem();
                manager.setResource(wallpapers[position]);
                Toast.makeText(this, "Wallpaper has been changed!", Toast.LENGTH_SHORT).show();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (interstitialAd.isLoaded()) {
            interstitialAd.show();
        }
    }

    /**
     * Acts on the toggle's new state: checked starts recording and unchecked stops it. It is
     * reached only with the three permissions held, either straight from the click or through
     * onPermissionsGranted.
     */
    private void toggleRecording() {
        // The folder named in the toasts is the last segment of the Path preference; without that
        // preference a fixed label is shown instead.
        path = prefs.getString("Path", null);
        if (path != null) {
            folder = new File(path);
            folderName = folder.getName().toString();
        } else {
            folderName = "CCTV folder";
        }
        if (recordToggle.isChecked()) {
            Log.d("***Togle***", "Clicked.." + CameraPreviewActivity.camera);
            recordingState = 1;
            recordToggle.setText(null);
            //Check instance
            if (camera != null) {
                Log.d("**Camera**", "cam destroyed!");
                camera.release();
                camera = null;
            }
            // Opens the camera chosen with Setting. Any camera this class still held was released
            // just above, because open throws a RuntimeException while the camera is in use.
            camera = Camera.open(cameraId);
            startService(new Intent(this, ServiceOfRecording.class)); //start the recording service
            savedPageIndex = viewPager.getCurrentItem();
            //Displaying Toast
            Toast.makeText(getApplicationContext(), "Video Recording Started",
                    Toast.LENGTH_SHORT).show();
            Toast.makeText(getApplicationContext(), "Recording will Save in Sd Card, " + folderName, Toast.LENGTH_SHORT).show();
            Toast.makeText(getApplicationContext(), "You can also Lock your Screen", Toast.LENGTH_SHORT).show();
        } else {
            recordToggle.setText(null);
            recordingState = 0;
            // Stopping recording
            Intent serviceIntent = new Intent(this, ServiceOfRecording.class);
            Toast.makeText(getApplicationContext(), "Please wait!",
                    Toast.LENGTH_LONG).show();
            stopService(serviceIntent);
            // Only when the service no longer holds a recorder is the activity's camera locked and
            // released, so the next start can open it again. Any exception, including one from a
            // camera that is already null, is swallowed.
            if (ServiceOfRecording.recorder == null) {
                try {
                    camera.lock();
                    camera.release();
                    camera = null;
                } catch (Exception e) {
                }
            }
        }

    }

    /**
     * Fetches a fresh interstitial. onCreate calls it once, and the listener calls it again after
     * each ad closes, so a new ad is requested after every display.
     */
    private void loadInterstitial() {
        AdRequest adRequest = new AdRequest.Builder().build();
        interstitialAd.loadAd(adRequest);
    }


    /**
     * Creates the Appnext object with the ID from resources and shows its bubble.
     */
    private void initAppnext() {
        appnext = new Appnext(this);
        appnext.setAppID(getResources().getString(R.string.appnext_id));
        appnext.showBubble();
    }

    /**
     * Binds the views and hides the gallery and preview image. A tap on the wallpaper image opens
     * the wallpaper confirmation dialog.
     */
    private void initViews() {
        statusText = findViewById(R.id.textView1);
        statusText.setText("Back Selected");
        viewPager = findViewById(R.id.view_pager);
        ImagePagerAdapter adapter = new ImagePagerAdapter();
        wallpaperView = findViewById(R.id.imgwall);
        viewPager.setAdapter(adapter);
        gallery = findViewById(R.id.gallery1);
        previewImage = findViewById(R.id.imageView1);
        gallery.setSpacing(3);
        gallery.setVisibility(View.GONE);
        previewImage.setVisibility(View.GONE);
        wallpaperView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showWallpaperDialog();
            }
        });
    }

    @SuppressWarnings("incomplete-switch")
    public void Setting(View view) {
        AlertDialog.Builder alter1 = new AlertDialog.Builder(this);
        alter1.setIcon(R.drawable.ic_launcher);
        alter1.setTitle("Select Camera");
        final ArrayAdapter<String> arrayAdapter1 = new ArrayAdapter<String>(this, android.R.layout.select_dialog_singlechoice);
        arrayAdapter1.add("Front");
        arrayAdapter1.add("Back");


        alter1.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alter1.setAdapter(arrayAdapter1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String choose = arrayAdapter1.getItem(which);
                final AlertDialog.Builder confirmDialog = new AlertDialog.Builder(CameraPreviewActivity.this);
                // The two switches each have a single case, so exactly one of them acts for a
                // given pick.
                switch (choose) {
                    case "Back":
                        if (interstitialAd.isLoaded()) {
                            interstitialAd.show();
                        }
                        cameraId = 0;
                        statusText.setText("Back Camera Selected");
                }
                switch (choose) {
                    case "Front":
                        packageManager = context.getPackageManager();
                        cameraId = 1;
                        // Front is kept only if the device reports a front camera. Otherwise
                        // cameraId falls back to 0 and the confirmation reads No Front Camera.
                        if (packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT)) {
                            cameraId = 1;
                            statusText.setText("Front Selected");
                        } else {
                            cameraId = 0;
                            choose = "No Front Camera";
                            statusText.setText("Back Selected");
                        }
                        if (interstitialAd.isLoaded()) {
                            interstitialAd.show();
                        }
                }
                confirmDialog.setMessage(choose);
                confirmDialog.setTitle("Camera Selected");
                confirmDialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (interstitialAd.isLoaded()) {
                            interstitialAd.show();
                        }
                        dialog.dismiss();
                    }
                });
                confirmDialog.show();
            }
        });
        alter1.show();
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> list) {
        toggleRecording();
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> list) {
        // The user is pointed to app settings, through a dialog with request code 125, only when a
        // permission was permanently denied; a plain denial changes nothing.
        if (EasyPermissions.somePermissionPermanentlyDenied(this, list)) {
            new AppSettingsDialog.Builder(this, getString(R.string.rationale_ask_again))
                    .setTitle(getString(R.string.title_settings_dialog))
                    .setPositiveButton(getString(R.string.setting))
                    .setNegativeButton(getString(R.string.cancel), null)
                    .setRequestCode(125)
                    .build()
                    .show();
        }
    }

    /**
     * Creates one page per wallpaper resource. Each page is a new ImageView added at index 0 and
     * removed from the container by destroyItem.
     */
    private class ImagePagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return wallpapers.length;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Context context = CameraPreviewActivity.this;
            ImageView imageView = new ImageView(context);
            int padding = context.getResources().getDimensionPixelSize(R.dimen.padding_single);
            imageView.setPadding(padding, padding, padding, padding);
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            imageView.setImageResource(wallpapers[position]);
            container.addView(imageView, 0);
            viewCount++;
            if (viewCount >= 4) {
                viewCount = 0;
            }
            return imageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((ImageView) object);

        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page is keyed by its own ImageView, so identity comparison matches a page to
            // its view.
            return view == object;
        }
    }

    /**
     * The dialog can't be dismissed by back or outside taps. Ok applies the wallpaper by
     * wallpaperTarget (1 is the current page, 2 is the photo file); any other value applies
     * nothing. Cancel only closes it.
     */
    public void showWallpaperDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setMessage("Do you want this as wallpaper?");
        builder.setTitle("Wallpaper");
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                if (wallpaperTarget == 2) {
                    setWallpaper(0);
                } else if (wallpaperTarget == 1) {
                    setWallpaper(1);
                }
                if (interstitialAd.isLoaded()) {
                    interstitialAd.show();
                }
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        builder.show();
    }

    /**
     * Loads the bundled disclaimer page into a WebView inside a dialog that can't be cancelled,
     * and stores the answer under key name in the prefsName file. Decline also finishes the
     * activity. It is also reachable from the menu.
     */
    public void showDisclaimer() {
        LayoutInflater inflater = LayoutInflater.from(context);
        View ll = inflater.inflate(R.layout.activity_second, null);
        WebView web = ll.findViewById(R.id.webview);
        AlertDialog.Builder alert = new AlertDialog.Builder(context);
        alert.setTitle("Disclaimer!");
        alert.setView(ll);
        web.loadUrl("file:///android_asset/desclaimer.html");
        alert.setCancelable(false).setPositiveButton("Agree", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                SharedPreferences pref = getSharedPreferences(prefsName, MODE_PRIVATE);
                SharedPreferences.Editor editor = pref.edit();
                editor.putString("name", "Agree");
                editor.apply();
            }
        });

        alert.setNegativeButton("Decline", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                SharedPreferences pref = getSharedPreferences(prefsName, MODE_PRIVATE);
                SharedPreferences.Editor editor = pref.edit();
                editor.putString("name", "Decline");
                editor.apply();
                finish();
            }
        });
        alert.create().show();
    }

    /**
     * Replaces the plain back action. OK stops the recording service when recordingState is 1 and
     * then finishes, No closes the dialog and may show an interstitial, and Rate opens the store
     * listing.
     */
    public void showExitDialog() {
        LayoutInflater inflater = LayoutInflater.from(this);
        View ll = inflater.inflate(R.layout.custom, null);
        Button okButton = ll.findViewById(R.id.dialogButtonOK);
        Button noButton = ll.findViewById(R.id.dialogButtonNO);
        Button rateButton = ll.findViewById(R.id.dialogButtonRate);
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setView(ll);
        final AlertDialog dialogDetails = dialog.create();
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // if recording is going on, stop it
                if (recordingState == 1) {
                    recordingState = 0;
                    Intent serviceIntent = new Intent(CameraPreviewActivity.this, ServiceOfRecording.class);
                    Toast.makeText(getApplicationContext(), "Video Recording Service Stoped", Toast.LENGTH_SHORT)
                            .show();
                    stopService(serviceIntent);
                }
                // close this activity
                finish();
            }
        });
        noButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialogDetails.dismiss();
                if (interstitialAd.isLoaded()) {
                    interstitialAd.show();
                }
            }
        });
        rateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String appPackageName = context.getPackageName();
                try {
                    // The market scheme targets the store app; when no activity handles it, the
                    // same listing is opened as a web address instead.
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                } catch (ActivityNotFoundException anfe) {
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                }
            }
        });
        dialogDetails.show();
    }

    @Override
    public void onBackPressed() {
        showExitDialog();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        SharedPreferences sharedPreferences = getSharedPreferences(prefsName, MODE_PRIVATE);
        // A missing answer reads as Decline, so the disclaimer appears on first launch and on
        // every launch after a decline.
        String strs = sharedPreferences.getString("name", "Decline");
        if (strs.equalsIgnoreCase("Decline")) {
            showDisclaimer();
        }
        setContentView(R.layout.activity_main);
        adView = findViewById(R.id.adView);
        initAppnext();
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getResources().getString(R.string.interstetial_id));
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                loadInterstitial();
            }
        });
        loadInterstitial();
        initViews();
        // Camera selection returns to the back camera on every creation, whatever was chosen
        // earlier.
        CameraPreviewActivity.cameraId = 0;
        surfaceView = findViewById(R.id.surfaceview);
        surfaceHolder = surfaceView.getHolder();
        // Adds a callback interface for the Surface lifecycle
        surfaceHolder.addCallback(this);
        // The platform ignores this setting from API 11 on; older versions required it for camera
        // preview surfaces.
        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        wallpaperTarget = 1;
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        sdCardMounted = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
        recordToggle = findViewById(R.id.toggle);
        recordToggle.setText(null);
        // Restores the toggle from the static state, so a recreated activity still shows recording
        // as running.
        if (CameraPreviewActivity.recordingState == 1) {

            recordToggle.setChecked(true);
        } else {
            recordToggle.setChecked(false);
        }
        recordToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // All three permissions are required. Request code 124 ties the system result,
                // forwarded by onRequestPermissionsResult, back to onPermissionsGranted or
                // onPermissionsDenied.
                String[] perms = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA};
                if (EasyPermissions.hasPermissions(CameraPreviewActivity.this, perms)) {
                    toggleRecording();
                } else {

                    EasyPermissions.requestPermissions(CameraPreviewActivity.this,
                            getString(R.string.rationale__camera),
                            124, perms);
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.id.action_v_disclaimer:
                showDisclaimer();
                return true;
            case R.id.action_v_quality:
                // The quality dialog writes its choice to the default preferences and may show the
                // shared interstitial.
                QualityDialog dialog = new QualityDialog(CameraPreviewActivity.this);
                dialog.showQualityDialog(interstitialAd);
                return true;
            case R.id.action_path:
                Intent intent = new Intent(this, CameraListActivity.class);
                context.startActivity(intent);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Hands the raw result to EasyPermissions, which then calls onPermissionsGranted or
        // onPermissionsDenied on this activity.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The banner check runs on every resume through AdChecker, and each time ads are allowed a
        // new banner request is made.
        if (!AdChecker.canShowAds(CameraPreviewActivity.this)) {
            adView.setVisibility(View.GONE);
        } else {
            adView.setVisibility(View.VISIBLE);
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }
}
