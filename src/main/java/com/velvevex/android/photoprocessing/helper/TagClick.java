/*
 * Callback invoked with the tag string a user clicked.
 */
package com.velvevex.android.photoprocessing.helper;

public interface TagClick {
    public void clickedTag(String sTag);
}
