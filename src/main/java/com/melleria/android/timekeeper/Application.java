/*
 * Application subclass that keeps the application Context in a static field for getContext and, at
 * startup, runs two GeneralSettings upgrade steps, upgrade before upgrade_136.
 */
package com.melleria.android.timekeeper;

import android.content.Context;
import android.os.Environment;

import com.melleria.android.timekeeper.settings.GeneralSettings;

import java.io.File;

public class Application extends android.app.Application {
    static final String dataPath = "/Android/data/com.melleria.android.timekeeper/files";
    public static File getExternalRootFolder() {
        File root = new File(Environment.getExternalStorageDirectory(), dataPath);
        // Creates the folder if needed; the result is ignored, so the File is returned even if it
        // could not be created.
        root.mkdirs();
        return root;
    }
    static Context applicationContext;

    @Override
    public void onCreate() {
        super.onCreate();
        applicationContext = getApplicationContext();
        GeneralSettings.upgrade(applicationContext);
        GeneralSettings.upgrade_136(applicationContext);
    }

    public static Context getContext() {
        return applicationContext;
    }
}
