/*
 * Builds a widget's RemoteViews from its "package_", "activity_" and "appName_" entries in "prefs"
 * and pushes them with AppWidgetManager. If ImageManager holds an image under the name formatName
 * builds from package and activity, the widget shows that icon on a transparent background and
 * launches that activity when tapped. Otherwise it shows the "downloading" text over a dark
 * background. setWidgetFailure replaces the widget with the failure message when the stored image
 * cannot be loaded.
 */
package com.veltetix.giganticon;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

public class WidgetUpdater {
    private Context context;
    private ImageManager imageManager;

    public WidgetUpdater(Context context) {
        this.context = context;
        imageManager = new ImageManager(context);
    }

    public void updateWidget(int appWidgetId) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        // Placeholder strings stand in for missing entries, so the lookups below never receive
        // null.
        String packageName = sharedPreferences.getString("package_" + appWidgetId, "Unknown Package");
        String activityName = sharedPreferences.getString("activity_" + appWidgetId, "Unknown Activity");
        String appName = sharedPreferences.getString("appName_" + appWidgetId, "Unknown App");

        Log.i("WidgetUpdater", "PackageName: " + packageName + " activityName: " + activityName);

        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_layout);

        if (imageManager.hasImage(ImageManager.formatName(packageName, activityName))) {
            Bitmap appIcon = imageManager.loadImage(ImageManager.formatName(packageName, activityName));

            // The image name exists but loading gave null, so the widget shows the failure message
            // instead.
            if (appIcon == null) {
                setWidgetFailure(appWidgetId);
                return;
            }

            views.setViewVisibility(R.id.app_icon, View.VISIBLE);
            views.setViewVisibility(R.id.icon_download_progress, View.GONE);
            views.setViewVisibility(R.id.icon_name, View.GONE);

            views.setImageViewBitmap(R.id.app_icon, appIcon);
            // 0x00000000 is fully transparent ARGB; the downloading branch uses 0xCC000000, black
            // at alpha 204 of 255 (about 80%).
            views.setInt(R.id.widget_layout, "setBackgroundColor", 0x00000000);
            views.setCharSequence(R.id.app_icon, "setContentDescription", appName);

            Intent clickIntent = new Intent(Intent.ACTION_MAIN);
            // An explicit component launches exactly the stored activity rather than whatever the
            // package's launch intent resolves to.
            clickIntent.setComponent(new ComponentName(packageName, activityName));
            clickIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

            // Using the widget id as request code gives each widget its own PendingIntent, even
            // when two widgets launch the same activity.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, appWidgetId, clickIntent, 0);

            views.setOnClickPendingIntent(R.id.app_icon, pendingIntent);
        } else {
            // The downloading_icon resource is a format string that receives the app name as its
            // only argument.
            views.setTextViewText(R.id.icon_name, String.format(context.getResources().getString(R.string.downloading_icon), appName));
            views.setTextColor(R.id.icon_name, 0xFFFFFFFF);
            views.setInt(R.id.widget_layout, "setBackgroundColor", 0xCC000000);
        }

        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    public void setWidgetFailure(int appWidgetId) {
        // A fresh RemoteViews replaces the whole widget view, so only the settings made here
        // apply.
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_layout);
        views.setViewVisibility(R.id.icon_download_progress, View.GONE);
        views.setTextViewText(R.id.icon_name, context.getResources().getString(R.string.downloading_icon_failed));
        AppWidgetManager.getInstance(context).updateAppWidget(appWidgetId, views);
    }
}
