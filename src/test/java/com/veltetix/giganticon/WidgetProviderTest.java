/*
 * Sends widget broadcasts straight to WidgetProvider and checks what it draws and stores. Tests
 * configure widgets by writing the package_, activity_ and appName_ keys, and supply icons through
 * ImageManager or raw file writes. broadcast() then idles the main looper so the receiver has run
 * before any assertion. Separate tests cover updates with a stored, a missing and an unreadable
 * icon, deletes that clean up keys and the widget count, and old-format data converted on the
 * first update only. square and centre are shared with the other test classes.
 */
package com.veltetix.giganticon;

import static com.veltetix.giganticon.ConfigureWidgetActivityTest.hostWidget;
import static com.veltetix.giganticon.ConfigureWidgetActivityTest.installLauncherApp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WidgetProviderTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("prefs", 0);

    /**
     * A solid 40 x 40 image; its centre pixel is (20, 20).
     */
    static Bitmap square(int color) {
        Bitmap bitmap = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    /**
     * Samples the middle pixel, so scaled or decoded images can be compared by colour without
     * matching sizes. For a 160 x 160 image it reads (80, 80).
     */
    static int centre(Bitmap bitmap) {
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    /** As the system delivers widget broadcasts to the provider. */
    private void broadcast(Intent intent) {
        // setClass makes the broadcast explicit to the provider, and idle() runs the queued
        // onReceive before returning.
        app.sendBroadcast(intent.setClass(app, WidgetProvider.class));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * All listed ids go into one EXTRA_APPWIDGET_IDS array, so a single broadcast updates every
     * one of them.
     */
    private static Intent update(int... widgetIds) {
        return new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, widgetIds);
    }

    private static Intent delete(int widgetId) {
        return new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
    }

    private void configured(int widgetId, String packageName, String activityName, String appName) {
        prefs.edit().putString("package_" + widgetId, packageName)
                .putString("activity_" + widgetId, activityName)
                .putString("appName_" + widgetId, appName).commit();
    }

    private View widget(int widgetId) {
        return shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widgetId);
    }

    private static String text(View widget) {
        return ((TextView) widget.findViewById(R.id.icon_name)).getText().toString();
    }

    @Test
    public void updateDrawsSavedIconsTheDownloadingStateAndFailures() throws Exception {
        int withIcon = hostWidget();
        int downloading = hostWidget();
        int unreadable = hostWidget();
        configured(withIcon, "com.example.a", "com.example.a.Main", "A");
        configured(downloading, "com.example.b", "com.example.b.Main", "B");
        configured(unreadable, "com.example.c", "com.example.c.Main", "C");
        new ImageManager(app).saveImage(square(Color.RED), ImageManager.formatName("com.example.a", "com.example.a.Main"));
        // Text written under the icon's file name gives a file that exists but cannot be decoded,
        // which keeps "unreadable" apart from "not yet downloaded".
        FileOutputStream garbage = app.openFileOutput(ImageManager.formatName("com.example.c", "com.example.c.Main"), 0);
        garbage.write("not an image".getBytes());
        garbage.close();

        broadcast(update(withIcon, downloading, unreadable));

        ImageView icon = widget(withIcon).findViewById(R.id.app_icon);
        assertEquals(View.VISIBLE, icon.getVisibility());
        assertEquals(Color.RED, centre(((BitmapDrawable) icon.getDrawable()).getBitmap()));
        // Once an icon is drawn, the name text is hidden.
        assertEquals(View.GONE, widget(withIcon).findViewById(R.id.icon_name).getVisibility());
        // Tapping the icon starts the configured activity by its explicit component.
        icon.performClick();
        Intent launch = shadowOf(app).getNextStartedActivity();
        assertEquals(new ComponentName("com.example.a", "com.example.a.Main"), launch.getComponent());

        // B has keys but no image file, so it shows the downloading text with its name. C's file
        // fails to decode and shows the failure text.
        assertEquals(app.getString(R.string.downloading_icon, "B"), text(widget(downloading)));
        assertEquals(app.getString(R.string.downloading_icon_failed), text(widget(unreadable)));
    }

    @Test
    public void deletingDropsTheConfiguredWidgetsKeysAndCount() {
        int configuredId = hostWidget();
        // This widget has no keys, so its delete must leave the count alone.
        int neverConfigured = hostWidget();
        configured(configuredId, "com.example.a", "com.example.a.Main", "A");
        prefs.edit().putLong("num_widgets", 2).commit();

        broadcast(delete(configuredId));
        broadcast(delete(neverConfigured));

        assertFalse(prefs.contains("package_" + configuredId));
        assertFalse(prefs.contains("activity_" + configuredId));
        assertFalse(prefs.contains("appName_" + configuredId));
        // Only the configured widget's delete counts, so 2 drops to 1.
        assertEquals(1, prefs.getLong("num_widgets", 0));
    }

    @Test
    public void updateMigratesDataStoredBy101Once() throws Exception {
        installLauncherApp("com.example.old", "com.example.old.Home", "Old");
        int widgetId = hostWidget();
        // As 1.0.1 left them: its keys and icon, and no record of updates.
        app.getSharedPreferences("updates", 0).edit().clear().commit();
        // Old-format data: no activity key, a fallback flag keyed by the package alone, and an
        // icon named <package>.png.
        prefs.edit().putString("package_" + widgetId, "com.example.old")
                .putString("appName_" + widgetId, "Old")
                .putBoolean("used_fallback_com.example.old", true).commit();
        ImageManager images = new ImageManager(app);
        images.saveImage(square(Color.BLUE), "com.example.old.png");
        String current = ImageManager.formatName("com.example.old", "com.example.old.Home");

        // The update finds the package's launcher activity, Home, to fill the missing activity
        // key. It also moves the icon and the fallback flag to names built from package and
        // activity.
        broadcast(update(widgetId));

        assertEquals("com.example.old.Home", prefs.getString("activity_" + widgetId, null));
        assertTrue(images.hasImage(current));
        assertTrue(prefs.getBoolean("used_fallback_com.example.old.com.example.old.Home", false));
        assertFalse(prefs.contains("used_fallback_com.example.old"));
        assertFalse(prefs.contains("used_fallback_com.example.old.Home"));
        assertNotNull(((ImageView) widget(widgetId).findViewById(R.id.app_icon)).getDrawable());

        // A second update runs neither step again.
        app.deleteFile(current);
        broadcast(update(widgetId));
        assertFalse(images.hasImage(current));
    }
}
