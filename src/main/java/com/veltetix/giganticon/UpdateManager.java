/*
 * Moves per-widget data in the "prefs" SharedPreferences, and the icon images saved through
 * ImageManager, from two older storage layouts to the current one, running each step once per
 * install. processUpdate checks marker keys in the "updates" preferences and runs handle101Update
 * before handle11Update. That order matters because the second step reads the "activity_<id>"
 * entries and "<activity>.png" images that the first step writes. Each step finds widgets by their
 * "appName_<id>" keys, copies the icon under a new file name, moves the "used_fallback_" flag to
 * the matching new key, and then sets its marker.
 */
package com.veltetix.giganticon;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.util.Log;

import java.io.FileNotFoundException;
import java.util.Map;

public class UpdateManager {

    private final static String TAG = UpdateManager.class.getSimpleName();

    private static final String PAST_1_0_1 = "Past 1.0.1";

    private static final String PAST_1_1 = "Past 1.1";

    private Context context;

    public UpdateManager(Context context) {
        this.context = context;
    }

    public void processUpdate() {
        SharedPreferences updatePrefs = context.getSharedPreferences("updates", Context.MODE_PRIVATE);

        // A step runs only while its marker key is absent; each step sets its marker after its
        // loop even if some widgets were skipped, so skipped widgets are never retried.
        if (!updatePrefs.contains(PAST_1_0_1))
            handle101Update();

        if (!updatePrefs.contains(PAST_1_1))
            handle11Update();
    }

    private void handle101Update() {
        Log.d(TAG, "Performing update from 1.0.1.");

        SharedPreferences sharedPreferences = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        PackageManager packageManager = context.getPackageManager();
        ImageManager imageManager = new ImageManager(context);

        Map<String, ?> keys = sharedPreferences.getAll();
        // appName_<appWidgetId> -> package_<appWidgetId>
        for (Map.Entry<String, ?> entry : keys.entrySet()) {
            if (entry.getKey().startsWith("appName_")) {
                // The widget id is the key's suffix, e.g. "appName_42" gives "42", which then
                // addresses the "package_42" and "activity_42" entries.
                String appWidgetId = entry.getKey().substring("appName_".length());
                // A missing package entry yields the empty string rather than null.
                String packageName = sharedPreferences.getString("package_" + appWidgetId, "");
                Intent intent = packageManager.getLaunchIntentForPackage(packageName);
                if (intent == null)
                    continue;
                ComponentName componentName = intent.getComponent();
                if (componentName == null)
                    continue;
                // The launch activity's class name becomes the new key for both the image file
                // name and the fallback flag.
                String activityName = componentName.getClassName();
                try {
                    // The icon stored under "<package>.png" is copied to "<activity>.png"; the old
                    // file is left in place.
                    Bitmap appIcon = imageManager.loadImage(packageName + ".png");
                    if (appIcon == null)
                        continue;
                    imageManager.saveImage(appIcon, activityName + ".png");
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    continue;
                }
                // The activity entry is written only after the image copy succeeded, so
                // handle11Update finds activity names only for widgets migrated here.
                sharedPreferences.edit()
                        .putString("activity_" + appWidgetId, activityName)
                        .commit();

                // fix the fallback as well
                if (sharedPreferences.getBoolean("used_fallback_" + packageName, false)) {
                    // The flag is set under the activity key before the package key is removed,
                    // each in its own commit.
                    sharedPreferences.edit()
                            .putBoolean("used_fallback_" + activityName, true)
                            .commit();
                    sharedPreferences.edit()
                            .remove("used_fallback_" + packageName)
                            .commit();

                }
            }
        }

        context.getSharedPreferences("updates", Context.MODE_PRIVATE).edit()
                .putBoolean(PAST_1_0_1, true)
                .commit();
    }

    private void handle11Update() {
        Log.d(TAG, "Performing update from 1.1.");

        SharedPreferences sharedPreferences = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        ImageManager imageManager = new ImageManager(context);

        Map<String, ?> keys = sharedPreferences.getAll();
        // appName_<appWidgetId> -> package_<appWidgetId>
        for (Map.Entry<String, ?> entry : keys.entrySet()) {
            if (entry.getKey().startsWith("appName_")) {
                String appWidgetId = entry.getKey().substring("appName_".length());
                String packageName = sharedPreferences.getString("package_" + appWidgetId, "");
                // Widgets skipped by the first step have no activity entry, so the empty default
                // makes the image name just ".png" and the load targets that file.
                String activityName = sharedPreferences.getString("activity_" + appWidgetId, "");
                try {
                    Bitmap appIcon = imageManager.loadImage(activityName + ".png");
                    // The image is saved under the name ImageManager.formatName builds from
                    // package and activity, the same name WidgetUpdater later looks up.
                    imageManager.saveImage(appIcon, ImageManager.formatName(packageName, activityName));


                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    continue;
                }

                // fix the fallback as well
                if (sharedPreferences.getBoolean("used_fallback_" + activityName, false)) {
                    sharedPreferences.edit()
                            .putBoolean("used_fallback_" + packageName + "." + activityName, true)
                            .commit();
                    sharedPreferences.edit()
                            .remove("used_fallback_" + activityName)
                            .commit();

                }
            }
        }

        context.getSharedPreferences("updates", Context.MODE_PRIVATE).edit()
                .putBoolean(PAST_1_1, true)
                .commit();
    }
}
