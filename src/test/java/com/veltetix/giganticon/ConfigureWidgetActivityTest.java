/*
 * Drives the widget configuration screen under Robolectric the way a widget host would. Each test
 * registers fake launcher apps in the shadow package manager and hosts a widget to get an id. It
 * then builds the activity with that id and checks the result code, the stored preferences, the
 * drawn widget and the download service it starts. The shared "prefs" file carries the widget
 * count and limit between test and activity, so the upgrade tests seed num_widgets before the
 * screen is created. Several tests pause the choreographer so animations and delayed layout
 * changes advance only through frames(). Other test classes in the package reuse the static
 * helpers.
 */
package com.veltetix.giganticon;

import static com.veltetix.giganticon.LauncherActivityTest.frameByFrame;
import static com.veltetix.giganticon.LauncherActivityTest.frames;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.veltetix.giganticon.util.SimpleBillingManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ConfigureWidgetActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Same file name and private mode as the code under test reads, so values written here are the
     * ones the activity and provider see, and values they write can be asserted here.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("prefs", 0);

    /**
     * Registers an activity with a MAIN/LAUNCHER intent filter so that launcher-app queries return
     * it. The label is set directly as nonLocalizedLabel because no resources back the fake app,
     * and it becomes the name the chooser shows.
     */
    static void installLauncherApp(String packageName, String activityName, String label) {
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        ComponentName component = new ComponentName(packageName, activityName);
        pm.addActivityIfNotPresent(component).nonLocalizedLabel = label;
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(component, filter);
    }

    /**
     * Creates a widget for WidgetProvider in the shadow AppWidgetManager and returns the id it
     * assigns. Tests call it once per widget they need.
     */
    static int hostWidget() {
        return shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()))
                .createWidget(WidgetProvider.class, R.layout.widget_layout);
    }

    /** Started as the widget host starts it; billing answers once the main looper runs. */
    static ActivityController<ConfigureWidgetActivity> configure(Integer widgetId) {
        // The class name is set explicitly so the intent resolves to this activity. Only the
        // controller is built, so each caller decides how far the lifecycle runs.
        Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                .setClassName("com.veltetix.giganticon", ConfigureWidgetActivity.class.getName());
        // A null id leaves the extra out entirely, which is the input the cancelled-close test
        // needs.
        if (widgetId != null) {
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        }
        return Robolectric.buildActivity(ConfigureWidgetActivity.class, intent);
    }

    /**
     * Replaces the activity's private billingManager through reflection so a test can decide how
     * billing answers. Callers do this after the activity exists and before the step they want the
     * replacement to handle.
     */
    private static void setBilling(ConfigureWidgetActivity activity, SimpleBillingManager billing) throws Exception {
        Field field = ConfigureWidgetActivity.class.getDeclaredField("billingManager");
        field.setAccessible(true);
        field.set(activity, billing);
    }

    /**
     * Both checks are needed because the two layouts are exclusive: the chooser state requires
     * configure_layout VISIBLE and upgrade_layout GONE, not merely INVISIBLE.
     */
    private static boolean showsChooser(Activity activity) {
        return activity.findViewById(R.id.configure_layout).getVisibility() == View.VISIBLE
                && activity.findViewById(R.id.upgrade_layout).getVisibility() == View.GONE;
    }

    private static boolean showsUpgrade(Activity activity) {
        return activity.findViewById(R.id.configure_layout).getVisibility() == View.GONE
                && activity.findViewById(R.id.upgrade_layout).getVisibility() == View.VISIBLE;
    }

    @Test
    public void pickingAnAppStoresItDrawsTheWidgetStartsTheDownloadAndReturnsOk() {
        // Installed out of alphabetical order, so the label list below proves the grid sorts by
        // name rather than by install order.
        installLauncherApp("com.example.zeta", "com.example.zeta.Main", "Zeta");
        installLauncherApp("com.example.alpha", "com.example.alpha.Main", "Alpha");
        int widgetId = hostWidget();
        ConfigureWidgetActivity activity = configure(widgetId).setup().get();
        assertTrue(showsChooser(activity));

        GridView grid = activity.findViewById(R.id.app_list);
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            View item = grid.getAdapter().getView(i, null, grid);
            labels.add(((TextView) item.findViewById(R.id.app_name)).getText().toString());
        }
        // Giganticon appears because this app's own launcher activity is among the installed
        // launcher apps.
        assertEquals(Arrays.asList("Alpha", "Giganticon", "Zeta"), labels);

        // Position 0 is Alpha after sorting. No view is passed, so the pick has to work from the
        // position alone.
        grid.performItemClick(null, 0, 0);

        assertEquals("com.example.alpha", prefs.getString("package_" + widgetId, null));
        assertEquals("com.example.alpha.Main", prefs.getString("activity_" + widgetId, null));
        assertEquals("Alpha", prefs.getString("appName_" + widgetId, null));
        // A fresh prefs file has no count, so one configured widget takes num_widgets from 0 to 1.
        assertEquals(1, prefs.getLong("num_widgets", 0));

        View widget = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widgetId);
        assertEquals(app.getString(R.string.downloading_icon, "Alpha"),
                ((TextView) widget.findViewById(R.id.icon_name)).getText().toString());

        // The pick starts the download service with every detail of the chosen app as extras.
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(IconDownloadService.class.getName(), service.getComponent().getClassName());
        assertEquals(widgetId, service.getIntExtra(IconDownloadService.WIDGET_ID, -1));
        assertEquals("com.example.alpha", service.getStringExtra(IconDownloadService.PACKAGE_NAME));
        assertEquals("com.example.alpha.Main", service.getStringExtra(IconDownloadService.ACTIVITY_NAME));
        assertEquals("Alpha", service.getStringExtra(IconDownloadService.APP_NAME));
        // Alpha has a single launcher activity, and for it the intent carries no
        // MULTIPLE_LAUNCH_ACTIVITIES extra.
        assertFalse(service.hasExtra(IconDownloadService.MULTIPLE_LAUNCH_ACTIVITIES));

        ShadowActivity shadow = shadowOf(activity);
        // The host keeps the widget only on RESULT_OK carrying the same widget id.
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertEquals(widgetId, shadow.getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
    }

    @Test
    public void withoutAWidgetIdTheScreenClosesCancelled() {
        // setup() runs the whole lifecycle, and without an id the activity finishes during it.
        ConfigureWidgetActivity activity = configure(null).setup().get();

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    @Test
    public void storagePermissionIsAskedAndADenialClosesTheScreen() {
        ConfigureWidgetActivity activity = configure(hostWidget()).setup().get();

        // The request was already made during setup(). Answering it with PERMISSION_DENIED acts as
        // the user's refusal.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, request.requestedPermissions);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] { PackageManager.PERMISSION_DENIED });

        assertTrue(activity.isFinishing());
        assertEquals("Giganticon requires storage permission to store the large icons.",
                ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    @Test
    public void atTheLimitUpgradeStaysUnpaidWithTheStandInAndAPaidPurchaseLiftsTheLimit() throws Exception {
        // Paused frames let the button's disabled state be seen before any frame runs.
        frameByFrame();
        // Two widgets already counted against a limit of 2 (the default getLong uses below) puts
        // the screen at its limit.
        prefs.edit().putLong("num_widgets", 2).commit();
        final ConfigureWidgetActivity activity = configure(hostWidget()).setup().get();
        // Billing answers on the main looper, and that answer settles which layout shows.
        ShadowLooper.idleMainLooper();
        assertTrue(showsUpgrade(activity));

        Button upgrade = activity.findViewById(R.id.upgrade_button);
        // The click disables the button at once. After one frame the purchase attempt has failed,
        // the button is enabled again with its normal text, and max_widgets is unchanged.
        upgrade.performClick();
        assertFalse(upgrade.isEnabled());
        frames(1);
        assertEquals(app.getString(R.string.upgrade_button), upgrade.getText().toString());
        assertTrue(upgrade.isEnabled());
        // The default of 2 also makes this pass while the key is still absent.
        assertEquals(2, prefs.getLong("max_widgets", 2));
        assertTrue(showsUpgrade(activity));

        // Set paid by the test alone: the purchase flow ends paid.
        setBilling(activity, new SimpleBillingManager(activity) {
            @Override
            public boolean isConnected() {
                return true;
            }

            @Override
            public boolean purchase() {
                activity.onPurchaseComplete(true);
                return true;
            }
        });
        upgrade.performClick();
        // The limit is raised inside the click, but the switch to the chooser waits for animation.
        // 70 frames of 20 ms (1.4 s of clock) let it complete.
        assertEquals(100000, prefs.getLong("max_widgets", 2));
        assertTrue(showsUpgrade(activity));
        frames(70);
        assertTrue(showsChooser(activity));
        assertEquals(app.getString(R.string.upgrade_thankyou), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aPurchaseFoundOnConnectingShowsTheChooser() throws Exception {
        prefs.edit().putLong("num_widgets", 2).commit();
        // Only create() runs, so the billing manager can be replaced before start and resume let
        // it connect and query purchases.
        ActivityController<ConfigureWidgetActivity> controller = configure(hostWidget()).create();
        ConfigureWidgetActivity activity = controller.get();
        assertTrue(showsUpgrade(activity));

        // Set paid by the test alone, before billing answers.
        setBilling(activity, new SimpleBillingManager(activity) {
            @Override
            public boolean hasPurchased() {
                return true;
            }
        });
        // Start and resume trigger the billing connection. Idling then delivers its answer, which
        // finds the purchase and lifts the limit.
        controller.start().resume().visible();
        ShadowLooper.idleMainLooper();

        assertEquals(100000, prefs.getLong("max_widgets", 2));
        assertTrue(showsChooser(activity));
    }

    @Test
    public void threeFinishedSpinsOfTheCloudEarnAFreeWidget() {
        frameByFrame();
        prefs.edit().putLong("num_widgets", 2).commit();
        ConfigureWidgetActivity activity = configure(hostWidget()).setup().get();
        ShadowLooper.idleMainLooper();
        ImageView cloud = activity.findViewById(R.id.happy_cloud_image);

        // The second tap lands three frames into the first spin and is ignored. 90 frames (1.8 s)
        // let the spin end, so exactly one finished spin moves the cloud to its second image.
        cloud.performClick();
        frames(3);
        cloud.performClick();  // mid-spin: not counted
        frames(90);
        assertEquals(R.drawable.happy_cloud_2, shadowOf(cloud.getDrawable()).getCreatedFromResId());
        assertTrue(showsUpgrade(activity));

        // Each further finished spin advances the image.
        cloud.performClick();
        frames(90);
        assertEquals(R.drawable.happy_cloud_3, shadowOf(cloud.getDrawable()).getCreatedFromResId());

        // The third spin grants one widget, raising max_widgets from 2 to 3. With num_widgets at
        // 2, that reopens the chooser.
        cloud.performClick();
        frames(90);
        assertEquals(3, prefs.getLong("max_widgets", 2));
        assertTrue(showsChooser(activity));
        assertEquals(app.getString(R.string.free_icon_notification), ShadowToast.getTextOfLatestToast());
    }
}
