/*
 * Checks the photo filters in PhotoProcessing on real pixels: a six-pixel swatch of known colours
 * is run through each filter index, and every result is compared with the input, with the other
 * filters' results and with colour rules for single filters. A second test loads a JPEG with the
 * native resizing loader, filters with a null bitmap so the loaded image is the input, and rotates
 * the result.
 */
package com.velvevex.android.photoprocessing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.util.HashSet;
import java.util.Set;

/**
 * NATIVE graphics mode gives Bitmap real pixel storage and JPEG encoding, which both tests read
 * back.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoProcessingTest {

    /**
     * Six colours on one row: red, green and blue, a mid grey, a near-black shadow at index 4 and
     * a near-white highlight at index 5; the contrast, HDR and Retro checks read indices 4 and 5.
     */
    static final int[] COLOURS = { Color.rgb(200, 40, 40), Color.rgb(40, 160, 60), Color.rgb(40, 60, 200),
            Color.rgb(128, 128, 128), Color.rgb(30, 30, 30), Color.rgb(230, 220, 210) };

    /**
     * Builds a new 6x1 ARGB_8888 bitmap on each call, so no filter run sees pixels that an earlier
     * run changed.
     */
    static Bitmap swatch() {
        Bitmap bitmap = Bitmap.createBitmap(COLOURS.length, 1, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(COLOURS, 0, COLOURS.length, 0, 0, COLOURS.length, 1);
        return bitmap;
    }

    static int[] filtered(int filter) {
        int[] pixels = new int[COLOURS.length];
        // The row stride equals the width because the bitmap is one row high.
        PhotoProcessing.filterPhoto(swatch(), filter).getPixels(pixels, 0, COLOURS.length, 0, 0, COLOURS.length, 1);
        return pixels;
    }

    @Test
    public void eachFilterChangesThePixelsInItsOwnWay() {
        assertEquals(12, PhotoProcessing.FILTERS.length);
        // Filter 0 returns the input unchanged; comparing the arrays as text makes a failure print
        // both of them.
        assertEquals(java.util.Arrays.toString(COLOURS), java.util.Arrays.toString(filtered(0)));
        Set<String> results = new HashSet<String>();
        // HashSet.add returns false on a repeat, so any two filters with identical output fail
        // here, including a filter that matches filter 0's unchanged pixels.
        for (int filter = 0; filter < 12; filter++) {
            assertTrue("filter " + filter + " is distinct", results.add(java.util.Arrays.toString(filtered(filter))));
        }

        for (int pixel : filtered(6)) { // B&W
            assertEquals(Color.red(pixel), Color.green(pixel));
            assertEquals(Color.green(pixel), Color.blue(pixel));
        }
        int[] bw = filtered(6), ansel = filtered(2);
        // Shadow pixel (30,30,30) must come out darker and highlight (230,220,210) lighter under
        // filter 2 than under filter 6.
        assertTrue("Ansel has more contrast than B&W", Color.red(ansel[4]) < Color.red(bw[4]) && Color.red(ansel[5]) > Color.red(bw[5]));
        for (int pixel : filtered(7)) { // Sepia
            assertTrue(Color.red(pixel) >= Color.green(pixel) && Color.green(pixel) >= Color.blue(pixel));
        }
        for (int pixel : filtered(8)) { // Cyano
            assertTrue(Color.blue(pixel) > Color.green(pixel) && Color.green(pixel) > Color.red(pixel));
        }
        int[] hdr = filtered(11);
        // Red of the shadow must fall below its input of 30, and red of the highlight must rise
        // above its input of 230.
        assertTrue("HDR darkens shadows and lights highlights", Color.red(hdr[4]) < 30 && Color.red(hdr[5]) > 230);
        int[] retro = filtered(5);
        // Red of the shadow pixel must rise from 30 to above 60.
        assertTrue("Retro lifts the blacks", Color.red(retro[4]) > 60);
    }

    @Test
    public void loadedJpegIsResizedToTheLimitAndFilteredWhenNoBitmapIsGiven() {
        Bitmap big = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        big.eraseColor(Color.rgb(40, 60, 200));
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        big.compress(Bitmap.CompressFormat.JPEG, 95, jpeg);
        byte[] data = jpeg.toByteArray();

        // The last argument limits the pixel count: 400x300 is 120000 pixels, so the loaded image
        // must shrink, to about 200x150 if the 4:3 shape is kept.
        PhotoProcessing.nativeLoadResizedJpegBitmap(data, data.length, 30000);
        // A null bitmap makes the filter work on the image loaded just above, as the size checks
        // below require.
        Bitmap sepia = PhotoProcessing.filterPhoto(null, 7);
        assertTrue(sepia.getWidth() * sepia.getHeight() <= 30000);
        // The 4:3 aspect must survive resizing to within 0.05.
        assertEquals(4 / 3f, sepia.getWidth() / (float) sepia.getHeight(), 0.05);
        int pixel = sepia.getPixel(10, 10);
        // The input was blue (40,60,200); after sepia, red must exceed blue.
        assertTrue(Color.red(pixel) > Color.blue(pixel));

        // A 90-degree turn swaps width and height, and the result must stay mutable.
        Bitmap rotated = PhotoProcessing.rotate(sepia, 90);
        assertEquals(sepia.getHeight(), rotated.getWidth());
        assertTrue(rotated.isMutable());
        assertNotEquals(0, rotated.getHeight());
    }
}
