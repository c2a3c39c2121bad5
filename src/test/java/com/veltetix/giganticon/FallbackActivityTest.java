/*
 * Exercises the screen that replaces a widget's icon with an image the user picks. open() first
 * saves a grey icon under the app's image name, so the screen has something to show. It then
 * starts the activity with the extras the icon notification carries. The first test answers the
 * gallery chooser through the shadow content resolver and runs the async save inline. The second
 * checks that confirming with nothing picked leaves the stored icon and the fallback flag
 * untouched.
 */
package com.veltetix.giganticon;

import static com.veltetix.giganticon.ConfigureWidgetActivityTest.hostWidget;
import static com.veltetix.giganticon.LauncherActivityTest.frames;
import static com.veltetix.giganticon.WidgetProviderTest.centre;
import static com.veltetix.giganticon.WidgetProviderTest.square;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.ImageView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class FallbackActivityTest {

    private static final String PACKAGE = "com.example.a";
    private static final String ACTIVITY = "com.example.a.Main";

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("prefs", 0);
    /**
     * Works on the app's internal files, so images saved or loaded here are the same ones the
     * screen and the widget use.
     */
    private final ImageManager images = new ImageManager(app);

    /** Opened as the icon notification opens it. */
    private FallbackActivity open(int widgetId) throws Exception {
        // Saved before the activity starts because the screen shows the stored icon as soon as
        // setup() completes, as the first assertion of the next test checks.
        images.saveImage(square(Color.GRAY), ImageManager.formatName(PACKAGE, ACTIVITY));
        Intent intent = new Intent(app, FallbackActivity.class)
                .putExtra("packageName", PACKAGE).putExtra("activityName", ACTIVITY).putExtra("widgetId", widgetId);
        return Robolectric.buildActivity(FallbackActivity.class, intent).setup().get();
    }

    @Test
    public void aPickedImageIsSavedScaledToTheDisplayAndDrawnOnTheWidget() throws Exception {
        int widgetId = hostWidget();
        // The widget's keys point at the same package and activity, so the new image can be drawn
        // on this widget after saving.
        prefs.edit().putString("package_" + widgetId, PACKAGE).putString("activity_" + widgetId, ACTIVITY)
                .putString("appName_" + widgetId, "A").commit();
        FallbackActivity activity = open(widgetId);
        ImageView image = activity.findViewById(R.id.fallback_image);
        assertEquals(Color.GRAY, centre(((BitmapDrawable) image.getDrawable()).getBitmap()));

        // The gallery answers the chooser with an 800 x 800 image.
        Bitmap picked = Bitmap.createBitmap(800, 800, Bitmap.Config.ARGB_8888);
        picked.eraseColor(Color.MAGENTA);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        picked.compress(Bitmap.CompressFormat.PNG, 100, png);
        final byte[] bytes = png.toByteArray();
        Uri uri = Uri.parse("content://gallery/images/1");
        // Every open of this uri gets a fresh stream over the same PNG bytes, so the activity may
        // read it more than once.
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(bytes));

        image.performClick();
        // The tap starts a chooser for result. The actual ACTION_GET_CONTENT image request travels
        // inside it as EXTRA_INTENT.
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        Intent wanted = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, wanted.getAction());
        assertEquals("image/*", wanted.getType());
        // Delivers the chosen uri back to the activity as the gallery's RESULT_OK answer.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(uri));

        // Runs the activity's AsyncTask on the calling thread, so the decode and save finish
        // inside the click instead of on a background executor.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        activity.findViewById(R.id.fallback_button).performClick();
        // One main-looper frame delivers what the task posts back to the main thread.
        frames(1);

        // 640000 pixels on a 320 x 470 display: every 5th pixel of each side.
        Bitmap saved = images.loadImage(ImageManager.formatName(PACKAGE, ACTIVITY));
        // 800 / 5 gives 160 pixels a side.
        assertEquals(160, saved.getWidth());
        assertEquals(Color.MAGENTA, centre(saved));
        ImageView icon = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widgetId).findViewById(R.id.app_icon);
        assertEquals(Color.MAGENTA, centre(((BitmapDrawable) icon.getDrawable()).getBitmap()));
        // The flag key joins package and activity with a dot, marking the stored icon as
        // user-supplied.
        assertTrue(prefs.getBoolean("used_fallback_" + PACKAGE + "." + ACTIVITY, false));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withNothingPickedTheButtonJustCloses() throws Exception {
        FallbackActivity activity = open(hostWidget());

        activity.findViewById(R.id.fallback_button).performClick();

        assertTrue(activity.isFinishing());
        // The grey image saved by open() is still the stored icon, and no fallback flag was
        // written.
        assertEquals(Color.GRAY, centre(images.loadImage(ImageManager.formatName(PACKAGE, ACTIVITY))));
        assertFalse(prefs.contains("used_fallback_" + PACKAGE + "." + ACTIVITY));
    }
}
