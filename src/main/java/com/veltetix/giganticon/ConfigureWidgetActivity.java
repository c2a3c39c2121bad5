/*
 * Configures a newly placed home-screen widget. It lists the launcher activities, and a tap stores
 * the chosen package, activity and label for that widget id, refreshes the widget, starts
 * IconDownloadService and returns RESULT_OK. A stored count of created widgets is compared with a
 * stored limit. At the limit, an upgrade screen offers an in-app purchase through
 * SimpleBillingManager, or three taps on the cloud image grant one extra widget. onCreate picks a
 * screen from stored values at once, and the billing connection callback picks again later.
 */
package com.veltetix.giganticon;

import android.Manifest;
import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnticipateOvershootInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import com.veltetix.giganticon.util.SimpleBillingManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ConfigureWidgetActivity extends Activity
        implements SimpleBillingManager.PurchaseCompleteListener {

    private static final String TAG = "ConfigureWidgetActivity";

    /**
     * Number of cloud taps needed before the extra widget is granted; the first two taps only
     * change the cloud's picture.
     */
    private static final int NUM_TAPS_FOR_FREE_ICON = 3;

    /**
     * Limit assumed when "max_widgets" has never been stored. The tap reward raises it to 3, and a
     * purchase raises it to 100000.
     */
    private static final int INITIAL_FREE_ICONS = 2;

    private GridView appList;
    private Context context;
    private SimpleBillingManager billingManager;

    private WidgetUpdater widgetUpdater;

    /**
     * Stays INVALID_APPWIDGET_ID until it is read from the launching intent near the end of
     * onCreate. The click listeners read it only when a row is tapped, so they see the id from the
     * intent.
     */
    private int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

    private ImageView upgradeCloudImage;

    /**
     * populateAppList replaces this list rather than filling it in place. Adapters are handed the
     * list right after that call, so they index the same sorted list that the click listeners
     * read.
     */
    private List<ResolveInfo> launcherApps = new ArrayList<>();

    /**
     * Launcher activity count per package name, rebuilt by populateAppList. A count above 1 adds
     * MULTIPLE_LAUNCH_ACTIVITIES to the service intent.
     */
    Map<String, Integer> activitiesPerPackage = new HashMap<>();

    /**
     * Counts cloud taps for the life of this activity instance. It is not stored in preferences,
     * so it starts again at 0 when the activity is recreated.
     */
    private int numCloudTaps = 0;

    @Override
    protected void onCreate(final Bundle icicle) {
        super.onCreate(icicle);

        this.context = this;
        widgetUpdater = new WidgetUpdater(this);

        // Inflate layout
        setContentView(R.layout.widget_config_layout);
        // All counters, limits and per-widget choices live in this one private "prefs" file.
        final SharedPreferences prefs = getSharedPreferences("prefs", MODE_PRIVATE);

        // Connect to billing
        billingManager = new SimpleBillingManager(this);
        billingManager.setListener(this);
        // The callback may run after onCreate returns. It stores the raised limit if hasPurchased
        // reports a purchase, then runs pickAppropriateMainView, which can replace the screen
        // chosen below.
        billingManager.connect(new SimpleBillingManager.BillingClientConnectionListener() {
            @Override
            public void onConnectingFinished(boolean connectedSuccessfully) {
            if (!connectedSuccessfully) {
                Log.e(TAG, "Failed to connect to billing.");
            }
            // This check runs whether or not the connection succeeded.
            if (billingManager.hasPurchased()) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putLong("max_widgets", 100000);
                editor.commit();
            }
            pickAppropriateMainView();
            }
        });

        // Example: with nothing stored, 0 widgets against the default limit of 2 shows the
        // chooser. After two widgets, 2 < 2 fails and the upgrade screen shows.
        long numWidgets = prefs.getLong("num_widgets", 0);

        long maxAllowedWidgets = prefs.getLong("max_widgets", INITIAL_FREE_ICONS);
        if (numWidgets < maxAllowedWidgets) {
            // Show the app-choosing view.
            findViewById(R.id.upgrade_layout).setVisibility(View.GONE);
        } else {
            // Show the upgrade view.
            findViewById(R.id.configure_layout).setVisibility(View.GONE);
        }

        // Set up "upgrade cloud" image
        upgradeCloudImage = findViewById(R.id.happy_cloud_image);
        upgradeCloudImage.setOnClickListener(new UpgradeCloudImageClickListener());

        // Set up list of app choices
        appList = findViewById(R.id.app_list);
        // The list must be populated before the adapter is built, because setAppList takes the
        // current launcherApps reference.
        populateAppList();

        AppListAdapter adapter = new AppListAdapter(this);
        adapter.setAppList(launcherApps);
        appList.setAdapter(adapter);
        appList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // position indexes launcherApps directly, because the adapter was given that same
                // list.
                PackageManager pm = getPackageManager();
                final String appName = (String) launcherApps.get(position).loadLabel(pm);
                final String packageName = launcherApps.get(position).activityInfo.packageName;
                final String activityName = launcherApps.get(position).activityInfo.name;

                // Set package, activity, and name in SharedPrefs
                SharedPreferences.Editor editor = prefs.edit();
                // Keys are suffixed with the widget id, so each placed widget keeps its own app
                // choice. num_widgets becomes one more than the value read when onCreate ran.
                editor.putString("package_" + mAppWidgetId, packageName);
                editor.putString("activity_" + mAppWidgetId, activityName);
                editor.putString("appName_" + mAppWidgetId, appName);
                editor.putLong("num_widgets", numWidgets + 1);
                editor.commit();

                // Update widget appearance
                widgetUpdater.updateWidget(mAppWidgetId);

                // Start IconDownloadService
                Intent iconDownloadServiceIntent =
                        new Intent(context, IconDownloadService.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);

                iconDownloadServiceIntent.putExtra(IconDownloadService.WIDGET_ID, mAppWidgetId);
                iconDownloadServiceIntent.putExtra(IconDownloadService.PACKAGE_NAME, packageName);
                iconDownloadServiceIntent.putExtra(IconDownloadService.APP_NAME, appName);
                iconDownloadServiceIntent.putExtra(IconDownloadService.ACTIVITY_NAME, activityName);

                // The tapped package has a count here because populateAppList counted each entry
                // of the same list. The flag is added only when that count is 2 or more.
                if (activitiesPerPackage.get(packageName) > 1) {
                    iconDownloadServiceIntent.putExtra(IconDownloadService.MULTIPLE_LAUNCH_ACTIVITIES, true);
                }
                context.startService(iconDownloadServiceIntent);

                // Make sure we pass back the original appWidgetId
                Intent resultValue = new Intent();
                // Returning the id with RESULT_OK lets the widget host keep the new widget; finish
                // then closes the screen.
                resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
                setResult(RESULT_OK, resultValue);

                finish();
            }
        });

        // Find the widget id from the intent.
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        // The id is read after the views are set up; nothing above uses it until a row is tapped.
        if (extras != null) {
            mAppWidgetId = extras.getInt(
                    AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        }

        // If they gave us an intent without the widget id, just bail.
        if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            // finish does not stop the rest of onCreate; the activity only ends after it returns.
            finish();
        }

        // Set the result to CANCELED.
        Intent resultValue = new Intent();
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
        // Setting RESULT_CANCELED up front means that leaving without choosing an app, by back
        // press or a refused permission, reports a cancellation to the widget host. A later row
        // tap replaces this with RESULT_OK.
        setResult(RESULT_CANCELED, resultValue);
    }

    /**
     * Shows either the "Choose an app" screen or the "Upgrade now" screen,
     * depending on how many widgets you've already made.
     */
    private void pickAppropriateMainView() {
        // Hide the appropriate layout.
        SharedPreferences sharedPrefs = getSharedPreferences("prefs", MODE_PRIVATE);
        // The permission request runs every time a screen is chosen. Its boolean result is not
        // used here; a refusal ends the activity in onRequestPermissionsResult.
        requestPermissions();

        long numWidgets = sharedPrefs.getLong("num_widgets", 0);
        long maxWidgets = sharedPrefs.getLong("max_widgets", INITIAL_FREE_ICONS);
        // Unlike onCreate, this sets both layouts, because it may run after one of them was
        // already hidden.
        if (numWidgets < maxWidgets) {
            // Show the app-choosing view.
            findViewById(R.id.upgrade_layout).setVisibility(View.GONE);
            findViewById(R.id.configure_layout).setVisibility(View.VISIBLE);
            // This also rebuilds the app list and reads the widget id again.
            prepareAppChooserView();
        } else {
            // Show the upgrade view.
            findViewById(R.id.configure_layout).setVisibility(View.GONE);
            prepareUpgradeView();
        }
    }

    /**
     * Attaches the purchase flow to the upgrade button; nothing happens until the button is
     * tapped.
     */
    private void prepareUpgradeView() {
        final Button upgrade_button = findViewById(R.id.upgrade_button);

        upgrade_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button is disabled before any check so repeated taps cannot start a second
                // purchase. In this class, only onPurchaseComplete with a failure enables it
                // again.
                upgrade_button.setText(R.string.fallback_button_in_progress);
                upgrade_button.setEnabled(false);

                if (!billingManager.isConnected()) {
                    Toast.makeText(context, R.string.billing_setup_error, Toast.LENGTH_LONG).show();
                    return;
                }

                // An existing purchase skips the store flow: the limit is raised and the chooser
                // is prepared directly.
                if (billingManager.hasPurchased()) {
                    SharedPreferences prefs = getSharedPreferences("prefs", MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putLong("max_widgets", 100000);  // Effectively infinite
                    editor.commit();
                    prepareAppChooserView();
                    return;
                }

                // purchase only launches the flow; its outcome arrives later through
                // onPurchaseComplete.
                boolean launchedPurchase = billingManager.purchase();
                if (!launchedPurchase) {
                    Toast.makeText(context, R.string.billing_setup_error, Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Called by billingManager through the listener set in onCreate. On failure it restores the
     * button. On success it stores the raised limit, spins the cloud once, and shows the chooser
     * and a thank-you message when the spin ends.
     */
    @Override
    public void onPurchaseComplete(boolean isSuccess) {
        if (!isSuccess) {
            Log.d(TAG, "Error purchasing.");
            Button upgrade_button = findViewById(R.id.upgrade_button);
            upgrade_button.setText(R.string.upgrade_button);
            upgrade_button.setEnabled(true);
            return;
        }

        SharedPreferences prefs = getSharedPreferences("prefs", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("max_widgets", 100000);  // Effectively infinite.
        editor.commit();

        // Pivots of 0.5 relative to the view rotate the cloud about its own centre; 0 to -360
        // degrees is one full turn.
        RotateAnimation spinOnce = new RotateAnimation(0, -360,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        spinOnce.setDuration(1000);
        spinOnce.setRepeatCount(0);
        spinOnce.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                showAppChoiceList();
                Toast.makeText(context, R.string.upgrade_thankyou, Toast.LENGTH_LONG).show();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        upgradeCloudImage.startAnimation(spinOnce);
    }

    /**
     * Rebuilds the app list and its tap handler the same way onCreate does. It reads num_widgets
     * at call time, so the stored count includes widgets added since onCreate. It then reads the
     * widget id again and resets the result to RESULT_CANCELED.
     */
    private void prepareAppChooserView() {
        final SharedPreferences prefs = getSharedPreferences("prefs", MODE_PRIVATE);
        final long numWidgets = prefs.getLong("num_widgets", 0);

        // Set up list of app choices
        appList = findViewById(R.id.app_list);
        populateAppList();

        AppListAdapter adapter = new AppListAdapter(ConfigureWidgetActivity.this);
        adapter.setAppList(launcherApps);
        appList.setAdapter(adapter);
        appList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                PackageManager pm = getPackageManager();
                final String appName = (String) launcherApps.get(position).loadLabel(pm);
                final String packageName = launcherApps.get(position).activityInfo.packageName;
                final String activityName = launcherApps.get(position).activityInfo.name;

                // Set package, activity, and name in SharedPrefs
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("package_" + mAppWidgetId, packageName);
                editor.putString("activity_" + mAppWidgetId, activityName);
                editor.putString("appName_" + mAppWidgetId, appName);
                editor.putLong("num_widgets", numWidgets + 1);
                editor.commit();

                // Update widget appearance
                widgetUpdater.updateWidget(mAppWidgetId);

                // Start IconDownloadService
                Intent iconDownloadServiceIntent =
                        new Intent(context, IconDownloadService.class)
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);

                iconDownloadServiceIntent.putExtra(IconDownloadService.WIDGET_ID, mAppWidgetId);
                iconDownloadServiceIntent.putExtra(IconDownloadService.PACKAGE_NAME, packageName);
                iconDownloadServiceIntent.putExtra(IconDownloadService.APP_NAME, appName);
                iconDownloadServiceIntent.putExtra(IconDownloadService.ACTIVITY_NAME, activityName);

                if (activitiesPerPackage.get(packageName) > 1) {
                    iconDownloadServiceIntent.putExtra(IconDownloadService.MULTIPLE_LAUNCH_ACTIVITIES, true);
                }
                context.startService(iconDownloadServiceIntent);

                // Make sure we pass back the original appWidgetId
                Intent resultValue = new Intent();
                resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
                setResult(RESULT_OK, resultValue);

                finish();
            }
        });

        // Find the widget id from the intent.
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            mAppWidgetId = extras.getInt(
                    AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        }

        // If they gave us an intent without the widget id, just bail.
        if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
        }

        // Set the result to CANCELED.
        Intent resultValue = new Intent();
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
        setResult(RESULT_CANCELED, resultValue);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the billing connection opened in onCreate.
        billingManager.destroy();
    }

    /**
     * Queries every ACTION_MAIN / CATEGORY_LAUNCHER activity, sorts the entries by display label
     * and counts entries per package. Example: an app with two launcher icons yields two entries
     * with the same packageName, so its count becomes 2.
     */
    private void populateAppList() {

        PackageManager pm = this.getPackageManager();
        Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);

        // The query returns a new list, so launcherApps must be passed to adapters after this
        // call, not before.
        launcherApps = context.getPackageManager().queryIntentActivities(mainIntent, 0);
        // Clearing first keeps counts from an earlier call from adding to this one.
        activitiesPerPackage.clear();

        // Sort launcher apps
        Collections.sort(launcherApps,
                new ResolveInfo.DisplayNameComparator(pm));

        // Count number of app startup activities per package.
        for (ResolveInfo appInfo : launcherApps) {
            String packageName = appInfo.activityInfo.packageName;
            Integer activityCount = activitiesPerPackage.get(packageName);
            // The first entry seen for a package has no map value yet, so null counts as 0.
            if (activityCount == null) {
                activityCount = 0;
            }
            activitiesPerPackage.put(packageName, activityCount + 1);
        }
    }

    /**
     * Used after a successful purchase or the tap reward. Unlike pickAppropriateMainView, it does
     * not reload the list and relies on the one built in onCreate.
     */
    private void showAppChoiceList() {
        // Show the app-choosing view.
        findViewById(R.id.configure_layout).setVisibility(View.VISIBLE);
        findViewById(R.id.upgrade_layout).setVisibility(View.GONE);
        // Lets the user's own orientation setting apply.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
    }

    /**
     * Returns true when write access to external storage is already granted. Otherwise it starts
     * the system prompt and returns false, and the answer arrives in onRequestPermissionsResult
     * under request code 17.
     */
    private boolean requestPermissions() {

        int writePermission = ContextCompat.checkSelfPermission(context,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // If we don't have permission, launch permissions request
        if (writePermission != PackageManager.PERMISSION_GRANTED) {

            ActivityCompat.requestPermissions(this,
                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    17);

            return false;
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {

        switch (requestCode) {
            // Matches the request code passed in requestPermissions.
            case 17: {

                // If result is an empty array then we didn't get permission
                if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {

                // If we didn't get storage permission, we can't proceed
                String toast = "Giganticon requires storage permission to store the large icons.";
                Toast.makeText(context, toast, Toast.LENGTH_LONG).show();

                // Finishing here leaves the RESULT_CANCELED set earlier in place, so no widget is
                // configured.
                finish();
                }
            }
        }
    }

    /**
     * Handles taps on the cloud image on the upgrade screen. Each accepted tap spins the cloud
     * twice, and the picture or reward changes only when the spin ends.
     */
    private class UpgradeCloudImageClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // A tap is dropped while the view's current animation reports that it has started, so
            // taps during a spin are not counted.
            if (upgradeCloudImage.getAnimation() != null && upgradeCloudImage.getAnimation().hasStarted()) {
                return;
            }

            // The count rises when the tap happens, but onAnimationEnd reads it later.
            numCloudTaps++;

            RotateAnimation spinTwice = new RotateAnimation(0, -720,
                    RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                    RotateAnimation.RELATIVE_TO_SELF, 0.5f);
            spinTwice.setDuration(1700);
            spinTwice.setRepeatCount(0);
            // Both tensions of 1.5 make the spin pull back before turning and overshoot before
            // settling.
            spinTwice.setInterpolator(new AnticipateOvershootInterpolator(1.5f, 1.5f));

            // Register a listener to show new frames when the animation ends
            spinTwice.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    SharedPreferences prefs = getSharedPreferences("prefs", MODE_PRIVATE);
                    // Example: tap 1 shows cloud 2, and tap 2 shows cloud 3. Tap 3 grants the
                    // reward if the limit is still 2 or less. After that, further taps or a
                    // purchased limit of 100000 change nothing.
                    if (numCloudTaps == 1) {
                        upgradeCloudImage.setImageResource(R.drawable.happy_cloud_2);
                    } else if (numCloudTaps == 2) {
                        upgradeCloudImage.setImageResource(R.drawable.happy_cloud_3);
                    } else if (numCloudTaps >= NUM_TAPS_FOR_FREE_ICON && prefs.getLong("max_widgets", INITIAL_FREE_ICONS) <= INITIAL_FREE_ICONS) {
                        // They earned an extra free icon!
                        showAppChoiceList();
                        SharedPreferences.Editor editor = prefs.edit();
                        // The limit becomes exactly 3, so the 2-or-less check above blocks a
                        // second reward.
                        editor.putLong("max_widgets", INITIAL_FREE_ICONS + 1);
                        editor.commit();
                        Toast.makeText(context, R.string.free_icon_notification, Toast.LENGTH_LONG).show();
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });

            upgradeCloudImage.startAnimation(spinTwice);
        }
    }
}
