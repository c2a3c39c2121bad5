/*
 * Runs the icon download service end to end against a local store site kept in a temporary folder.
 * The downloader finds that site through the store.detailsUrl system property. fetch() hosts a
 * widget, picks an app in a real configuration screen to capture the service intent, and then runs
 * that intent through a built IntentService on the test thread. assertFetched checks the saved
 * image, the used_fallback flag and the icon drawn on the widget. It also checks the notification,
 * whose back stack ends at the fallback screen. Before each test the limit is raised so repeated
 * picks never land on the upgrade screen.
 */
package com.veltetix.giganticon;

import static com.veltetix.giganticon.ConfigureWidgetActivityTest.configure;
import static com.veltetix.giganticon.ConfigureWidgetActivityTest.hostWidget;
import static com.veltetix.giganticon.ConfigureWidgetActivityTest.installLauncherApp;
import static com.veltetix.giganticon.WidgetProviderTest.centre;
import static com.veltetix.giganticon.WidgetProviderTest.square;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import store.StoreSite;

@RunWith(RobolectricTestRunner.class)
public class IconDownloadServiceTest {

    /**
     * Each test gets a fresh folder, so one test's store icons never reach another.
     */
    @Rule
    public TemporaryFolder storeFolder = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("prefs", 0);
    private final NotificationManager notifications =
            (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    private StoreSite store;

    @Before
    public void startStore() throws IOException {
        store = new StoreSite(storeFolder.getRoot(), 0);
        // Set before any download runs and cleared after each test, so a later test never reaches
        // a stopped site.
        System.setProperty("store.detailsUrl", store.detailsUrl());
        // A limit of 100 keeps every pick in a test on the chooser, however far num_widgets
        // climbs.
        prefs.edit().putLong("max_widgets", 100).commit();
    }

    @After
    public void stopStore() {
        store.stop();
        System.clearProperty("store.detailsUrl");
    }

    /**
     * The store answers for a package only when a <package>.png file exists here, so this decides
     * which packages have a store icon.
     */
    private void storeHolds(String packageName, int color) throws IOException {
        FileOutputStream out = new FileOutputStream(new File(storeFolder.getRoot(), packageName + ".png"));
        square(color).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
    }

    /** Picks the app in a new widget's chooser and returns the service intent that the pick starts. */
    private Intent choose(int widgetId, String label) {
        ConfigureWidgetActivity activity = configure(widgetId).setup().get();
        GridView grid = activity.findViewById(R.id.app_list);
        // Walks the adapter's views until the label matches, then clicks that position.
        int position = 0;
        while (!label.equals(((TextView) grid.getAdapter().getView(position, null, grid)
                .findViewById(R.id.app_name)).getText().toString())) {
            position++;
        }
        grid.performItemClick(null, position, position);
        return shadowOf(app).getNextStartedService();
    }

    private static void handle(Intent intent) {
        // create() followed by handleIntent() runs the service's work synchronously, so every
        // effect is visible when this returns.
        Robolectric.buildIntentService(IconDownloadService.class, intent).create().handleIntent();
    }

    private int fetch(String label) {
        int widgetId = hostWidget();
        handle(choose(widgetId, label));
        return widgetId;
    }

    private void assertFetched(int widgetId, String packageName, String activityName, int color,
                               String title, boolean usedFallback) {
        assertEquals(color, centre(new ImageManager(app).loadImage(ImageManager.formatName(packageName, activityName))));
        // The default is the opposite of the expected value, so a missing flag fails the check
        // instead of passing by chance.
        assertEquals(usedFallback, prefs.getBoolean("used_fallback_" + packageName + "." + activityName, !usedFallback));
        ImageView icon = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widgetId).findViewById(R.id.app_icon);
        assertEquals(color, centre(((BitmapDrawable) icon.getDrawable()).getBitmap()));

        Notification notification = shadowOf(notifications).getNotification(widgetId);
        assertEquals(title, notification.extras.getString(Notification.EXTRA_TITLE));
        // The PendingIntent holds a whole activity stack: the launcher screen first as the parent,
        // and the fallback screen last as the one that opens.
        Intent[] stack = shadowOf(notification.contentIntent).getSavedIntents();
        assertEquals(LauncherActivity.class.getName(), stack[0].getComponent().getClassName());
        Intent open = stack[stack.length - 1];
        assertEquals(FallbackActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(packageName, open.getStringExtra("packageName"));
        assertEquals(activityName, open.getStringExtra("activityName"));
        assertEquals(widgetId, open.getIntExtra("widgetId", -1));
    }

    @Test
    public void fetchesTheBundledTheStoresOrTheActivitysOwnIcon() throws IOException {
        // Four apps cover four sources: Camera has a bundled icon, Held is in the store, Lacking
        // has only its own activity icon, and Settings has its own icon plus a store file.
        installLauncherApp("com.android.camera", "com.android.camera.CameraEntry", "Camera");
        installLauncherApp("com.example.held", "com.example.held.Main", "Held");
        installLauncherApp("com.example.lacking", "com.example.lacking.Main", "Lacking");
        installLauncherApp("com.android.settings", "com.android.settings.Settings", "Settings");
        shadowOf(app.getPackageManager()).addActivityIcon(new ComponentName("com.example.lacking", "com.example.lacking.Main"),
                new BitmapDrawable(app.getResources(), square(Color.YELLOW)));
        shadowOf(app.getPackageManager()).addActivityIcon(new ComponentName("com.android.settings", "com.android.settings.Settings"),
                new BitmapDrawable(app.getResources(), square(Color.CYAN)));
        storeHolds("com.example.held", Color.GREEN);
        storeHolds("com.android.settings", Color.GREEN);  // known to have none: the store is not asked

        // Camera's bundled icon is drawn in a fixed colour and does not count as a fallback.
        assertFetched(fetch("Camera"), "com.android.camera", "com.android.camera.CameraEntry",
                0xFF546E7A, "Got HD icon for Camera", false);
        assertFetched(fetch("Held"), "com.example.held", "com.example.held.Main",
                Color.GREEN, "Got HD icon for Held", false);
        // Lacking is not in the store, so its activity icon is used, flagged as a fallback, and
        // announced with a "No HD icon" title.
        assertFetched(fetch("Lacking"), "com.example.lacking", "com.example.lacking.Main",
                Color.YELLOW, "No HD icon for Lacking", true);
        assertFetched(fetch("Settings"), "com.android.settings", "com.android.settings.Settings",
                Color.CYAN, "No HD icon for Settings", true);

        // A saved icon that was not a fallback is reused.
        storeHolds("com.example.held", Color.RED);
        // Still green although the store now holds red: the earlier non-fallback icon is kept
        // without asking the store.
        assertFetched(fetch("Held"), "com.example.held", "com.example.held.Main",
                Color.GREEN, "Got HD icon for Held", false);
    }

    @Test
    public void anActivityThatCantBeFoundMarksTheWidgetFailedAndNoWidgetIdDoesNothing() {
        installLauncherApp("com.example.gone", "com.example.gone.Main", "Gone");
        int widgetId = hostWidget();
        Intent intent = choose(widgetId, "Gone");
        // Removed after the pick but before the service runs, so the service cannot resolve the
        // chosen activity.
        shadowOf(app.getPackageManager()).removePackage("com.example.gone");

        handle(intent);

        View widget = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widgetId);
        assertEquals(app.getString(R.string.downloading_icon_failed),
                ((TextView) widget.findViewById(R.id.icon_name)).getText().toString());
        // The failure shows only on the widget, with no notification.
        assertEquals(0, shadowOf(notifications).size());

        // Without a widget id not even a bundled icon is saved.
        handle(new Intent(app, IconDownloadService.class)
                .putExtra(IconDownloadService.PACKAGE_NAME, "com.android.camera")
                .putExtra(IconDownloadService.ACTIVITY_NAME, "com.android.camera.CameraEntry")
                .putExtra(IconDownloadService.APP_NAME, "Camera"));
        // The service returns before saving anything when the widget id is missing.
        assertEquals(0, shadowOf(notifications).size());
        assertFalse(new ImageManager(app).hasImage(
                ImageManager.formatName("com.android.camera", "com.android.camera.CameraEntry")));
    }

    @Test
    public void largeIconComesFromTheStoresDetailsPage() throws IOException {
        storeHolds("com.example.held", Color.GREEN);

        // Reads the package's details page from the store and returns the decoded icon, or null
        // when the store has none for that package.
        assertEquals(Color.GREEN, centre(LargeIconDownloader.fetchIconForPackageName("com.example.held")));
        assertNull(LargeIconDownloader.fetchIconForPackageName("com.example.lacking"));

        // A page whose icon div holds only whitespace has no icon either.
        HttpServer blank = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        blank.createContext("/", exchange -> {
            byte[] page = "<html><body><div class=\"xSyT2c\">\n </div></body></html>".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/html");
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        blank.start();
        // Points the downloader at the blank page, appending the package after "?id=". The @After
        // method clears this property again.
        System.setProperty("store.detailsUrl", "http://127.0.0.1:" + blank.getAddress().getPort() + "/?id=");
        try {
            assertNull(LargeIconDownloader.fetchIconForPackageName("com.example.blank"));
        } finally {
            // Stopping in finally shuts the server even when the assertion fails.
            blank.stop(0);
        }
    }
}
