/*
 * Checks ImageUtils.imagesAreSimilar at a 0.1 threshold. Two solid red images match despite
 * different sizes and shapes (40 x 40 against 80 x 20), red against blue does not, and a null
 * image gives false rather than an exception.
 */
package com.veltetix.giganticon;

import static com.veltetix.giganticon.WidgetProviderTest.square;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImageUtilsTest {

    @Test
    public void imagesOfTheSameColoursAreSimilarOthersAndNullAreNot() {
        Bitmap large = Bitmap.createBitmap(80, 20, Bitmap.Config.ARGB_8888);
        large.eraseColor(Color.RED);

        assertTrue(ImageUtils.imagesAreSimilar(square(Color.RED), large, 0.1f));
        assertFalse(ImageUtils.imagesAreSimilar(square(Color.RED), square(Color.BLUE), 0.1f));
        assertFalse(ImageUtils.imagesAreSimilar(square(Color.RED), null, 0.1f));
    }
}
