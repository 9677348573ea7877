package cctv.camera.monitor.wallpaper.free;

import android.app.Application;

/**
 * Startup only calls the base class and prints one line.
 */
public class CCTVApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        // This method is called when the application starts executing.
        System.out.println("Application");

    }
}
