/*
 * Turns the stored preferences and the camera shared by the activity into a running MediaRecorder
 * when started, and frees both when destroyed. It reads CameraPreviewActivity's static camera,
 * cameraId and surfaceHolder directly, so that activity must have opened the camera and set the
 * surface first. The recorder lives in a static field so that onDestroy, and tests, reach the
 * instance that onStartCommand made.
 */
package cctv.camera.service;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import cctv.camera.monitor.wallpaper.free.CameraPreviewActivity;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Records from the camera that CameraPreviewActivity opened, at the quality saved under "Qulity",
 * into a new file in the folder saved under "Path" (or the CCTV folder on external storage).
 * Stopping the service saves the file and frees the recorder and the camera.
 */
public class ServiceOfRecording extends Service {

    /**
     * Null whenever nothing is recording, including after a failed prepare or start, which is what
     * onDestroy checks.
     */
    public static MediaRecorder recorder;

    // Indexed by the quality code that QualityDialog stores.
    private static final int[] QUALITIES = {CamcorderProfile.QUALITY_HIGH, CamcorderProfile.QUALITY_720P,
            CamcorderProfile.QUALITY_LOW, CamcorderProfile.QUALITY_QVGA, CamcorderProfile.QUALITY_QCIF,
            CamcorderProfile.QUALITY_480P};

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String path = prefs.getString("Path", null);
        File folder = path != null ? new File(path) : new File(Environment.getExternalStorageDirectory(), "CCTV");
        // CameraListActivity saves new folder names without creating them.
        folder.mkdirs();
        int cameraId = CameraPreviewActivity.cameraId;
        // An unset quality reads 0 and gives QUALITY_HIGH, while code 3 picks QUALITY_QVGA. A code
        // above 5 throws ArrayIndexOutOfBoundsException.
        int quality = QUALITIES[prefs.getInt("Qulity", 0)];
        // If the camera lacks the chosen profile, for example 720P on a camera that has only HIGH,
        // recording uses QUALITY_HIGH.
        if (!CamcorderProfile.hasProfile(cameraId, quality)) {
            quality = CamcorderProfile.QUALITY_HIGH;
        }
        // The file is named after the start time to the second, so the recordings sort by when
        // they began.
        String name = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + ".mp4";

        recorder = new MediaRecorder();
        // The camera must be unlocked before setCamera so that the recorder can use it, and
        // onDestroy locks it again before releasing it.
        CameraPreviewActivity.camera.unlock();
        recorder.setCamera(CameraPreviewActivity.camera);
        // Audio and video sources are set before setProfile, which then applies the profile's
        // output format, encoders and size.
        recorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
        recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
        recorder.setProfile(CamcorderProfile.get(cameraId, quality));
        recorder.setOutputFile(new File(folder, name).getPath());
        recorder.setPreviewDisplay(CameraPreviewActivity.surfaceHolder.getSurface());
        try {
            recorder.prepare();
            recorder.start();
        } catch (IOException e) {
            // A failed prepare or start leaves recorder null, so a later onDestroy does not try to
            // stop it.
            Log.e("ServiceOfRecording", "recording failed", e);
            recorder.release();
            recorder = null;
        }
        // With START_NOT_STICKY the system does not restart the service if it is killed, so
        // recording never resumes on its own.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // The recorder is stopped, reset and released in that order, and the field is then cleared
        // so that a second destroy skips this block.
        if (recorder != null) {
            recorder.stop();
            recorder.reset();
            recorder.release();
            recorder = null;
        }
        if (CameraPreviewActivity.camera != null) {
            // lock takes the camera back from the recorder before it is released, and the shared
            // reference is cleared.
            CameraPreviewActivity.camera.lock();
            CameraPreviewActivity.camera.release();
            CameraPreviewActivity.camera = null;
        }
        super.onDestroy();
    }
}
