/*
 * Callback through which one component hands a single integer to another.
 */
package com.velvevex.android.photoprocessing.helper;

public interface OnDataPass {
    public void onDataPass(int data);
}
