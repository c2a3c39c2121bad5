/*
 * Writes and reads icon bitmaps as PNG files in the app's private files directory. formatName
 * gives saving and lookup for the same package and activity one file name.
 */
package com.veltetix.giganticon;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageManager {

    Context context;

    public ImageManager(Context context) {
        this.context = context;
    }

    public static String formatName(String packageName, String activityName) {
        // Example: package com.android.camera with activity com.android.camera.CameraEntry gives
        // com.android.camera.com.android.camera.CameraEntry.png.
        return packageName + "." + activityName + ".png";
    }

    public boolean hasImage(String name) {
        File file = context.getFileStreamPath(name);
        // Checks only that the file exists, not that it decodes.
        return file.exists();
    }

    public void saveImage(Bitmap bitmap, String name) throws FileNotFoundException {
        if (bitmap == null) {
            // A null bitmap is reported through the same checked exception as a file that cannot
            // be opened, so callers handle both in one catch.
            throw new FileNotFoundException("Unable to save NULL image.");
        }
        // MODE_PRIVATE replaces any earlier file of the same name.
        FileOutputStream fileOutputStream = context.openFileOutput(name, Context.MODE_PRIVATE);
        // PNG is lossless, so the quality value of 90 has no effect.
        bitmap.compress(Bitmap.CompressFormat.PNG, 90, fileOutputStream);
        try {
            fileOutputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public Bitmap loadImage(String name) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        Bitmap bitmap = null;
        // A missing file raises FileNotFoundException, which is an IOException, so the method
        // returns null instead of throwing; decodeStream also gives null for data it cannot
        // decode.
        try {
            FileInputStream fileInputStream = context.openFileInput(name);
            bitmap = BitmapFactory.decodeStream(fileInputStream);
            fileInputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return bitmap;
    }
}
