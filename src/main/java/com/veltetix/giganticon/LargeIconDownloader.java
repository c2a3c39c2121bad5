/*
 * Gets an app's large icon by scraping its store details page. It fetches the HTML with jsoup,
 * takes the src of the first child of the icon container div, replaces the size suffix of that
 * image URL and decodes the response into a Bitmap. Every failure on the way is logged and
 * returned as null, which IconDownloadService takes as the cue to use the activity's own icon.
 */
package com.veltetix.giganticon;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class LargeIconDownloader {

    private static final String TAG = LargeIconDownloader.class.getSimpleName();

    public static Bitmap fetchIconForPackageName(String packageName) {
        Log.d(TAG, "About to fetch icon for package " + packageName);
        
        Document doc = null;
        try {
             // The base URL can be replaced through the store.detailsUrl system property; the
             // package name is appended directly as the id query value. Connection errors,
             // timeouts and HTTP error statuses surface as IOException and end in null.
             doc = Jsoup.connect(System.getProperty("store.detailsUrl",
                    "https://play.google.com/store/apps/details?id=") +
                    packageName).userAgent("Mozilla/5.0 (Windows NT 6.1; Win64; x64; rv:25.0) Gecko/20100101 Firefox/25.0")
                    .referrer("http://www.google.com").get();
            Log.d(TAG, "Fetching play store page was successful.");
        } catch (IOException e) {
            Log.e(TAG, "Timed out fetching play store page: " + e);
            return null;
        }

        // Finds the div holding the app icon
        Elements divs = doc.select("div.xSyT2c");
        if (divs == null) {
            Log.e(TAG, "Unable to find div xSyT2c.");
        }

        // first() returns null when the selector matched nothing.
        Element iconDiv = divs.first();
        if (iconDiv == null) {
            Log.e(TAG, "Unable to find the icon div.");
            return null;
        }
        if (iconDiv.childrenSize() == 0) {
            Log.e(TAG, "There were no children of div.xSyT2c.");
            return null;
        }

        // Selects the image URL from the play store
        String[] resize = iconDiv.child(0).attr("src").split("=");
        Log.i(TAG, "URL to fetch is: " + resize[0]);

        if (resize[0].startsWith("//")) {
            resize[0] = "https:" + resize[0];
        }
        //We change the size however we want here
        resize[0] += "=s1000-rw";

        Bitmap bmp = null;
        try {
            URL url = new URL(resize[0]);
            URLConnection uconn = url.openConnection();
            uconn.connect();
            InputStream is = uconn.getInputStream();
            BufferedInputStream bis = new BufferedInputStream(is);

            // decodeStream returns null rather than throwing for data that is not an image, so the
            // method can return null even after a successful request.
            bmp = BitmapFactory.decodeStream(bis);
            bis.close();
            is.close();
        } catch (IOException e) {
            Log.e("IconDownloader", "Error getting bitmap", e);
            return null;
        }

        Log.d(TAG, "Fetching icon for " + packageName + " was successful.");

        return bmp;
    }
}
