/*
 * Finds a large icon for one widget's app shortcut on a worker thread, saves it as a PNG in
 * app-private storage, refreshes the widget and posts a notification. Each request tries a saved
 * image first, then a bundled drawable matched by activity class name, then a downloaded icon, and
 * last the activity's own launcher icon. A boolean in the "prefs" SharedPreferences, keyed
 * "used_fallback_" plus package and activity, marks a saved image that came from that last step,
 * so the next request skips the saved copy and tries the download again. Each notification carries
 * an intent for FallbackActivity built from the same extras.
 */
package com.veltetix.giganticon;

import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;

import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class IconDownloadService extends IntentService {

    private static final String TAG = IconDownloadService.class.getSimpleName();

    /**
     * Extra keys shared by the incoming request intent and the notification intent built by
     * generateNotificationIntent.
     */
    public static final String WIDGET_ID = "widgetId";
    public static final String PACKAGE_NAME = "packageName";
    public static final String ACTIVITY_NAME = "activityName";
    public static final String APP_NAME = "appName";
    public static final String MULTIPLE_LAUNCH_ACTIVITIES = "multipleLaunchActivities";

    /**
     * Packages for which no download is tried; they go straight to the activity icon unless
     * internalIcons matched first. Double-brace initialization creates an anonymous subclass for
     * each service instance.
     */
    Set<String> knownNoIcons = new HashSet<String>() {{
        add("com.android.calculator2");
        add("com.android.contacts");
        add("com.android.mms");
        add("com.android.settings");
        add("com.android.browser");
    }};

    /**
     * Keyed by fully qualified activity class name, not by package, so a match supplies the icon
     * with no network access.
     */
    Map<String, Integer> internalIcons = new HashMap<String, Integer>() {{
        put("com.android.vending.AssetBrowserActivity", R.drawable.icon_play_store);
        put("com.android.browser.BrowserActivity", R.drawable.icon_browser);
        // The same image is used for the different camera app activities
        put("com.android.camera.CameraEntry", R.drawable.icon_camera);
        put("com.sec.android.app.camera.Camera", R.drawable.icon_camera);
        put("com.android.mms.ui.ConversationList", R.drawable.icon_messages);
    }};

    ImageManager imageManager;
    WidgetUpdater widgetUpdater;

    public IconDownloadService() {
        super("IconDownloadService");
        // ImageManager only stores the Context here and uses it later, when files are read or
        // written.
        imageManager = new ImageManager(this);
        widgetUpdater = new WidgetUpdater(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Without a widget id there is nothing to update or notify, so the request is dropped
        // without any output.
        int widgetId = intent.getIntExtra(WIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            return;
        }

        String packageName = intent.getStringExtra(PACKAGE_NAME);
        String appName = intent.getStringExtra(APP_NAME);
        String activityName = intent.getStringExtra(ACTIVITY_NAME);

        String foundIconMessage = String.format("Got HD icon for %s", appName);

        SharedPreferences prefs = getSharedPreferences("prefs", MODE_PRIVATE);
        // Reuse path: the file exists and did not come from the activity-icon fallback, so nothing
        // is fetched. When the flag is true, for example after an earlier request whose download
        // failed, execution falls through and the download is tried again.
        if (imageManager.hasImage(ImageManager.formatName(packageName, activityName))
                && !prefs.getBoolean("used_fallback_" + packageName + "." + activityName, false)) {
            widgetUpdater.updateWidget(widgetId);
            showNotification(
                    foundIconMessage,
                    widgetId,
                    generateNotificationIntent(packageName, activityName, appName, widgetId)
            );
            return;
        }

        // INTERNAL IMAGES LOGIC
        Integer resourceId = internalIcons.get(activityName);
        // The lookup uses the activity name, so a request for com.android.browser.BrowserActivity
        // gets icon_browser even though its package is also in knownNoIcons.
        if (resourceId != null) {
            Bitmap image = BitmapFactory.decodeResource(getResources(), resourceId);

            // saveImage reports a null bitmap as FileNotFoundException too, so a failed decode or
            // write only logs and falls through to the download path below.
            try {
                imageManager.saveImage(image, ImageManager.formatName(packageName, activityName));
                widgetUpdater.updateWidget(widgetId);
                // Do this check after the widget update has been successful
                prefs.edit().putBoolean("used_fallback_" + packageName + "." + activityName, false)
                        .commit();
                showNotification(
                        foundIconMessage,
                        widgetId,
                        generateNotificationIntent(packageName, activityName, appName, widgetId)
                );
                return;
            } catch (FileNotFoundException e) {
                // Hopefully this will never happen...
                e.printStackTrace();
            }
        }

        boolean fallbackIcon = false;

        Bitmap largeIcon = null;
        if (!knownNoIcons.contains(packageName)) {
            // This is blocking network I/O. It runs on the IntentService worker thread, which
            // handles queued requests one at a time.
            largeIcon = LargeIconDownloader.fetchIconForPackageName(packageName);
        }

        Log.i(TAG, "Large Icon: " + largeIcon);

        Log.i(TAG, "Multiple launch activities: " + false);

        Bitmap fallback = null;
        // Only use the fallback version if we need to.
        if (largeIcon == null) {
            try {
                // Reached only when no download succeeded. If the component cannot be found, the
                // widget is marked failed and nothing is saved or notified.
                Drawable fallbackDrawable = getPackageManager().getActivityIcon(
                        new ComponentName(packageName, activityName));
                fallback = getBitmapFromDrawable(fallbackDrawable);
            } catch (PackageManager.NameNotFoundException e) {
                Log.e(TAG, "Unable to get icon for " + activityName);
                widgetUpdater.setWidgetFailure(widgetId);
                return;
            }
        }

        Bitmap imageToSave;
        if (largeIcon != null) {
            imageToSave = largeIcon;
            prefs.edit().putBoolean("used_fallback_" + packageName + "." + activityName, false)
                    .commit();
        } else {
            // Storing true here is what makes the next request for this activity bypass the saved
            // file and try the download again.
            imageToSave = fallback;
            fallbackIcon = true;
            // The fallback gets used only one time, and then we will try to replace it with
            // a downloaded icon.
            prefs.edit().putBoolean("used_fallback_" + packageName + "." + activityName, true)
                    .commit();
        }

        // A failed save is only logged; the widget update and the notification below still run.
        try {
            imageManager.saveImage(imageToSave, ImageManager.formatName(packageName, activityName));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        widgetUpdater.updateWidget(widgetId);

        // The title tells the user whether a downloaded icon or the smaller activity icon was
        // used.
        String message = foundIconMessage;
        if (fallbackIcon) {
            message = String.format("No HD icon for %s", appName);
        }

        showNotification(
                message,
                widgetId,
                generateNotificationIntent(packageName, activityName, appName, widgetId)
        );

    }

    private void showNotification(String title, int widgetId, Intent intent) {
        NotificationManager notificationManager = (NotificationManager) getSystemService(
                Context.NOTIFICATION_SERVICE);

        // Creating a channel whose id already exists does not add a second channel, so this runs
        // on every call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(
                    "my_notifications", "My Notifications", importance);
            channel.setDescription("Giganticon Notifications");
            notificationManager.createNotificationChannel(channel);
        }

        // The channel id must match the one created above for the notification to show on Android
        // 8.0 and later.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "my_notifications")
                .setSmallIcon(R.drawable.notification_cloud)
                .setContentTitle(title)
                .setContentText(getResources().getString(R.string.fallback_notification_content))
                .setAutoCancel(true);

        TaskStackBuilder tsb = TaskStackBuilder.create(this);
        // Places the parent activities declared for FallbackActivity below the intent, so Back
        // from it goes to that parent.
        tsb.addParentStack(FallbackActivity.class);

        tsb.addNextIntent(intent);

        // widgetId serves as both the request code and the notification id, so each widget keeps
        // its own notification and a newer request for the same widget replaces it; FLAG_ONE_SHOT
        // lets the pending intent be sent only once.
        PendingIntent resultPendingIntent =
                tsb.getPendingIntent(widgetId, PendingIntent.FLAG_ONE_SHOT);
        builder.setContentIntent(resultPendingIntent);

        notificationManager.notify(widgetId, builder.build());
    }

    private Intent generateNotificationIntent(String packageName, String activityName,
                                              String appName, int widgetId) {
        Intent intent = new Intent(this, FallbackActivity.class);
        intent.putExtra(PACKAGE_NAME, packageName);
        intent.putExtra(ACTIVITY_NAME, activityName);
        intent.putExtra(APP_NAME, appName);
        intent.putExtra(WIDGET_ID, widgetId);
        return intent;
    }

    /**
     * Since we're only dealing with small by definition sized icons, this is ok ;)
     *
     * @param drawable the drawable to convert
     * @return a bitmap of the drawable's bounds and depiction
     */
    @NonNull
    private static Bitmap getBitmapFromDrawable(@NonNull final Drawable drawable) {
        // The bitmap takes the drawable's intrinsic size; for example a 192×192 launcher icon
        // yields a 192×192 ARGB_8888 bitmap of 147,456 bytes.
        final Bitmap bmp = Bitmap
                .createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(),
                        Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(bmp);
        // A drawable draws only within its bounds, so they are set to the full canvas before
        // drawing.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bmp;
    }
}
