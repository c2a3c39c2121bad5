/*
 * Handles widget lifecycle callbacks. On update it first runs any pending data migrations through
 * UpdateManager and then redraws each listed widget through WidgetUpdater. On deletion it removes
 * each widget's entries from "prefs" and lowers the stored "num_widgets" count.
 */
package com.veltetix.giganticon;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

public class WidgetProvider extends AppWidgetProvider {

    private static final String TAG = WidgetProvider.class.getSimpleName();

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // manage updates
        UpdateManager updateManager = new UpdateManager(context);
        // Migrations run before any redraw so WidgetUpdater looks up images and keys in the
        // current layout.
        updateManager.processUpdate();
        WidgetUpdater widgetUpdater = new WidgetUpdater(context);
        for (int appWidgetId : appWidgetIds) {
            widgetUpdater.updateWidget(appWidgetId);
        }
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        int numWidgetsRemoved = 0;
        for (int appWidgetId : appWidgetIds) {
            // Only widgets that have a package entry are counted, so ids that were never
            // configured leave the count unchanged.
            if (sharedPreferences.contains("package_" + appWidgetId)) {
                ++numWidgetsRemoved;
                String activityName = sharedPreferences.getString("activity_" + appWidgetId, "unknown_package");
                editor.remove("package_" + appWidgetId);
                editor.remove("appName_" + appWidgetId);
                editor.remove("activity_" + appWidgetId);
            }
        }
        // A value of -1 means no count was ever stored; in that branch the editor is never
        // committed, so the removals above are not saved either.
        long numWidgets = sharedPreferences.getLong("num_widgets", -1);
        if (numWidgets == -1) {
            Log.e(TAG, "There were no widgets?!");
        } else {
            // E.g. a stored count of 3 with 2 configured widgets deleted leaves 1.
            numWidgets -= numWidgetsRemoved;
            editor.putLong("num_widgets", numWidgets);
            editor.commit();
        }
    }
}
