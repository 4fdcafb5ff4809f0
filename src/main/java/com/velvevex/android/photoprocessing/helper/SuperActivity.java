package com.velvevex.android.photoprocessing.helper;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;

/**
 * Base of the app's plain activities: a full screen without a title.
 */
public class SuperActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must run before setContentView, which subclasses call after super.onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }
}
