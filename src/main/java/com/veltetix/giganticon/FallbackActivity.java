/*
 * Lets the user replace a widget's icon with a picture of their own. It shows the image stored for
 * the package and activity passed in the intent, opens a picker when that image is tapped, and
 * remembers the picked URI. On the button press it decodes that picture at about display size,
 * saves it under the same name, refreshes the widget and finishes. With no picture picked, the
 * button just closes the screen.
 */
package com.veltetix.giganticon;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import java.io.FileNotFoundException;

public class FallbackActivity extends Activity {

    private static final String TAG = "FallbackActivity";
    /**
     * Request code passed to startActivityForResult and checked in onActivityResult.
     */
    static final int PICK_IMAGE=0;

    ImageManager imageManager;

    ImageView fallbackImage = null;
    Button fallbackButton = null;
    /**
     * Set only by a successful pick; null means the button just closes the activity.
     */
    Uri contentURI = null;
    WidgetUpdater widgetUpdater;

    /**
     * Display size in pixels, used as the target area when sampling the picked image.
     */
    int displayHeight;
    int displayWidth;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        // Inflate layout
        setContentView(R.layout.fallback_layout);

        imageManager = new ImageManager(this);
        widgetUpdater = new WidgetUpdater(this);

        final String activityName = getIntent().getStringExtra(IconDownloadService.ACTIVITY_NAME);
        final String packageName = getIntent().getStringExtra(IconDownloadService.PACKAGE_NAME);
        // widgetId falls back to 0 when the intent does not carry it.
        final int widgetId = getIntent().getIntExtra(IconDownloadService.WIDGET_ID, 0);

        Display display = getWindowManager().getDefaultDisplay();
        displayWidth = display.getWidth();
        displayHeight = display.getHeight();

        fallbackImage = findViewById(R.id.fallback_image);
        fallbackButton = findViewById(R.id.fallback_button);

        // Load fallback image
        fallbackImage.setImageBitmap(imageManager.loadImage(
                ImageManager.formatName(packageName, activityName)));

        // Set click listeners
        fallbackImage.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // Open Intent for choosing image from gallery
                Intent intent = new Intent();
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);
                startActivityForResult(
                        Intent.createChooser(intent, "Select Picture"), PICK_IMAGE);
            }
        });

        fallbackButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (contentURI == null) {
                    finish();
                    return;
                }

                // Disabling the button before the background work starts keeps a second tap from
                // starting another save.
                fallbackButton.setEnabled(false);

                new AsyncTask<Void, Integer, Void>() {

                    @Override
                    protected void onPreExecute() {
                        fallbackButton.setText(R.string.fallback_button_in_progress);
                    }

                    @Override
                    protected Void doInBackground(Void... voids) {
                        Bitmap bitmap;
                        try {
                            // Decoding, saving and the widget update run off the main thread. A
                            // FileNotFoundException skips them, but the fallback flag below is
                            // still written.
                            bitmap = decodeSampledBitmap(contentURI, displayWidth, displayHeight);
                            imageManager.saveImage(bitmap,
                                    ImageManager.formatName(packageName, activityName));
                            bitmap.recycle();

                            widgetUpdater.updateWidget(widgetId);

                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        }

                        SharedPreferences prefs =
                                getSharedPreferences("prefs", MODE_PRIVATE);

                        // The key joins package and activity with a dot: package p and activity a
                        // give "used_fallback_p.a".
                        prefs.edit().putBoolean("used_fallback_" + packageName
                                        + "." + activityName, true).commit();
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void res) {
                        // Runs on the main thread once the background work returns.
                        finish();
                    }
                }.execute((Void)null);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Cancelling the picker leaves any earlier choice and the button state unchanged.
        if (requestCode == PICK_IMAGE && resultCode == Activity.RESULT_OK) {

            contentURI = data.getData();

            fallbackImage.setImageURI(contentURI);
            fallbackButton.setEnabled(true);
        }
    }

    /**
     * Decodes in two passes. The first pass, with inJustDecodeBounds, reads only the dimensions;
     * the second decodes the pixels with the computed sample size. Each pass opens its own stream
     * because the first pass consumes its stream.
     */
    private Bitmap decodeSampledBitmap(Uri contentURI, int reqWidth, int reqHeight) throws FileNotFoundException {

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        ContentResolver resolver = getContentResolver();
        BitmapFactory.decodeStream(resolver.openInputStream(contentURI), null, options);

        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;

        return BitmapFactory.decodeStream(resolver.openInputStream(contentURI), null, options);
    }


    private static int calculateInSampleSize(BitmapFactory.Options options,
                                             int reqWidth,
                                             int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        long bitmapSize = width * height;
        long displaySize = reqWidth * reqHeight;

        // Downsample only when the image has more pixels than the display.
        if (bitmapSize > displaySize) {
            // The sample size is the ratio of image pixels to display pixels, rounded up. Example:
            // a 4000x3000 photo (12,000,000 pixels) on a 1080x1920 display (2,073,600 pixels)
            // gives 5.79, so 6. An image no larger than the display keeps 1.
            inSampleSize = (int)Math.ceil((float)bitmapSize / (float)displaySize);
        }

        return inSampleSize;
    }

}
