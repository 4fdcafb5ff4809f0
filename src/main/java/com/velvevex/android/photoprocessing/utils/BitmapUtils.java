package com.velvevex.android.photoprocessing.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class BitmapUtils {

    /**
     * Decodes the file with the largest power-of-two sample size that keeps it at least about
     * width x height; for example 4000x3000 asked for 1080x1920 decodes at 2000x1500.
     */
    public static Bitmap getSampledBitmap(String filePath, int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // Reads only the size into outWidth and outHeight; no pixels are allocated.
        BitmapFactory.decodeFile(filePath, options);

        int sample = 1;
        // width and height must be above zero. The sample doubles while either side would stay at
        // least its target. For 4000x3000 and 1080x1920 this gives 2, as 4 gives 1000x750.
        while (options.outWidth / (sample * 2) >= width || options.outHeight / (sample * 2) >= height) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        return BitmapFactory.decodeFile(filePath, options);
    }
}
