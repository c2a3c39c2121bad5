/*
 * Compares two bitmaps by colour distribution rather than pixel positions. Each image becomes
 * three normalized 256-bin histograms, one per channel, and the average Euclidean distance between
 * matching channels is tested against a threshold. Images of different sizes can therefore be
 * compared directly.
 */
package com.veltetix.giganticon;

import android.graphics.Bitmap;
import android.util.Log;

public class ImageUtils {

    private static final String TAG = ImageUtils.class.getSimpleName();

    /**
     * Returns false if either image is null. Each channel distance lies between 0 for identical
     * histograms and the square root of 2, reached when each image's whole mass sits in a
     * different single bin, so useful thresholds fall in that range.
     */
    public static boolean imagesAreSimilar(Bitmap image1, Bitmap image2, float threshold) {
        if (image1 == null || image2 == null) {
            return false;
        }

        float[] histoRed1 = new float[256];
        float[] histoGreen1 = new float[256];
        float[] histoBlue1 = new float[256];

        float[] histoRed2 = new float[256];
        float[] histoGreen2 = new float[256];
        float[] histoBlue2 = new float[256];

        computeHistogram(image1, histoRed1, histoGreen1, histoBlue1);
        computeHistogram(image2, histoRed2, histoGreen2, histoBlue2);

        float redDistance = computeHistogramDistance(histoRed1, histoRed2);
        float greenDistance = computeHistogramDistance(histoGreen1, histoGreen2);
        float blueDistance = computeHistogramDistance(histoBlue1, histoBlue2);

        double distance = (redDistance + greenDistance + blueDistance) / 3.0;

        return distance <= threshold;
    }

    private static void computeHistogram(Bitmap image, float[] histoRed, float[] histoGreen, float[] histoBlue) {
        for (int j = 0; j < image.getHeight(); j++) {
            for (int i =0; i < image.getWidth(); i++) {
                int pixel = image.getPixel(i, j);
                // Each channel is scaled by alpha before binning, so fully transparent pixels all
                // land in bin 0 whatever their colour; for example red 200 at alpha 128 (0.502)
                // goes to bin 100.
                float alpha = ((float) ((pixel >> 24) & 0xff)) / 255.0f;

                int rValue = ((pixel >> 16) & 0xff);
                int gValue = ((pixel >> 8) & 0xff);
                int bValue = ((pixel) & 0xff);

                histoRed[(int) (rValue * alpha)]++;
                histoGreen[(int) (gValue * alpha)]++;
                histoBlue[(int) (bValue * alpha)]++;
            }
        }

        normalizeHistogram(histoRed);
        normalizeHistogram(histoGreen);
        normalizeHistogram(histoBlue);
    }

    /**
     * Divides each bin by the total count so the histogram sums to 1; for example a 10×10 image
     * adds 100 counts per channel, and each bin becomes its share of those 100.
     */
    private static void normalizeHistogram(float[] histogram) {
        float sum = 0;
        for (float h: histogram) {
            sum += h;
        }

        for (int i = 0; i < histogram.length; i++) {
            histogram[i] /= sum;
        }
    }

    private static float computeHistogramDistance(float[] h1, float[] h2) {
        // Returns -1 for arrays of different length; imagesAreSimilar always passes arrays of 256.
        if (h1.length != h2.length) {
            return -1;
        }

        float sum = 0;

        for (int i = 0; i < h1.length; i++) {
            sum += (h1[i] - h2[i]) * (h1[i] - h2[i]);
        }

        return (float) Math.sqrt(sum);
    }

    private static void printHistoPair(float[] h1, float[] h2) {
        for (int i = 0; i < h1.length; i++) {
            Log.d(TAG, i + ": (" + h1[i] + ", " + h2[i] + ")");
        }
    }
}
