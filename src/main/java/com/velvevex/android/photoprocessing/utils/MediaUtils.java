/*
 * Turns a photo's EXIF orientation tag into a clockwise rotation in degrees.
 */
package com.velvevex.android.photoprocessing.utils;

import android.media.ExifInterface;

import java.io.IOException;

public class MediaUtils {

    /** The clockwise rotation (0, 90, 180 or 270) that the photo's EXIF orientation asks for. */
    public static int getExifOrientation(String filepath) throws IOException {
        // A missing tag reads as ORIENTATION_NORMAL; an IOException from reading the file is
        // passed on to the caller.
        int orientation = new ExifInterface(filepath).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_NORMAL);
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                return 90;
            case ExifInterface.ORIENTATION_ROTATE_180:
                return 180;
            case ExifInterface.ORIENTATION_ROTATE_270:
                return 270;
            // The mirrored, transposed, normal and undefined values all give 0, so mirroring is
            // ignored.
            default:
                return 0;
        }
    }
}
