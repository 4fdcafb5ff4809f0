/*
 * Holds one gallery entry: a source string, an optional SD card path and a selection flag; the
 * two-argument constructor leaves sdcardPath null.
 */
package com.velvevex.android.photoprocessing.helper;

public class CustomGallery {
    public String sdcardPath;
    public boolean isSeleted = false;
    public String source;

    public CustomGallery(String sdcardPath, String source, boolean isSeleted) {
        this.sdcardPath = sdcardPath;
        this.isSeleted = isSeleted;
        this.source = source;
    }

    public CustomGallery(String source, boolean isSeleted) {
        this.source = source;
        this.isSeleted = isSeleted;
    }
}
