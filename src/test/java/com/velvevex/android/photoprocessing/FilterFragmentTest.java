package com.velvevex.android.photoprocessing;

import static com.velvevex.android.photoprocessing.TestSupport.idle;
import static com.velvevex.android.photoprocessing.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.edmodo.cropper.CropImageView;
import com.intecons.selfysocial.R;
import com.velvevex.android.photoprocessing.fragment.FilterFragment;
import com.velvevex.android.photoprocessing.fragment.UploadImageFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FilterFragmentTest {

    /**
     * Rebuilt before every test, so no state carries over between tests.
     */
    MainActivity main;
    /**
     * Kept so that a test can check that the editing works on a copy and not on this file.
     */
    File camera;
    /**
     * Looked up once, after the fragment's views exist.
     */
    HorizontalListView list;

    @Before
    public void open() throws Exception {
        // The server and the session come before the activity is built, so MainActivity starts as
        // a logged-in user.
        TestSupport.startServer();
        TestSupport.loggedIn();
        main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        // Written under the external files folder, which is a different place from the cache
        // folder where the test later looks for the working copy.
        camera = TestSupport.turnedJpeg(new File(main.getExternalFilesDir(null), "Photo_camera.jpg"), 400, 200);
        Bundle bundle = new Bundle();
        // The fragment reads both arguments; the first test then finds the camera photo copied
        // into the cache folder.
        bundle.putString("file_path", camera.getPath());
        bundle.putBoolean("camera", true);
        // Position 11 is also the key that filter() uses to look the fragment up again.
        main.addCustomFragment(null, 1, 11, bundle);
        // Runs the pending main-looper work so that the fragment transaction is committed before
        // its views are looked up.
        idle();
        list = (HorizontalListView) main.findViewById(R.id.lv_horizontal);
    }


    /**
     * Custom fragments are found by their position written as a string, as "12" is for the upload
     * screen.
     */
    FilterFragment filter() {
        return (FilterFragment) main.getCustomFragment("11");
    }

    /** A finger tap on the list's item, dragging the row first until the item is in view. */
    void tap(int index) {
        // Read before any dragging; the assert at the end requires the list to start at its first
        // item, so that a child index also matches the adapter position.
        int first = list.getFirstVisiblePosition();
        // The index counts child views, so the item must already be laid out, even if it is off
        // screen to the right.
        View item = list.getChildAt(index);
        long t = SystemClock.uptimeMillis();
        // Each pass is a slow drag to the left, starting at x 200, that moves at most 150 px. For
        // example, with a right edge of 500 and a list width of 360, dx is min(141, 150) = 141 and
        // the finger goes 200, 129.5, 59.
        while (item.getRight() > list.getWidth()) {
            float dx = Math.min(item.getRight() - list.getWidth() + 1, 150);
            list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 200, 20, 0));
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + 400, MotionEvent.ACTION_MOVE, 200 - dx / 2, 20, 0));
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + 800, MotionEvent.ACTION_MOVE, 200 - dx, 20, 0));
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + 1200, MotionEvent.ACTION_UP, 200 - dx, 20, 0));
            // Moves the next gesture past this one's up event at t + 1200, so the timestamps keep
            // rising.
            t += 2000;
        }
        // The tap lands in the middle of the item, at the same height as the drags.
        float x = item.getLeft() + item.getWidth() / 2f;
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 20, 0));
        // A down and an up 50 ms apart at the same point count as a tap, not a drag.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, 20, 0));
        // Lets the click handler and anything it posts run before the caller asserts.
        idle();
        assertEquals(0, first);
    }

    String label(int index) {
        return ((TextView) list.getChildAt(index).findViewById(R.id.tv_filter_item)).getText().toString();
    }

    String title() {
        return ((TextView) main.findViewById(R.id.title_text)).getText().toString();
    }

    /**
     * With no fragment arguments, the path passed to decodeFile is null.
     */
    Bitmap working() {
        return BitmapFactory.decodeFile(filter().getArguments() == null ? null : workingPath());
    }

    String workingPath() {
        // Rebuilds the path in the cache folder from the name of the first "Photo_" file that
        // filesIn finds there.
        return new File(main.getCacheDir(), new File(filesIn(main.getCacheDir())).getName()).getPath();
    }

    /**
     * Returns the first entry whose name starts with "Photo_", or null when there is none.
     * File.listFiles gives no fixed order, so with several matches the pick depends on the file
     * system.
     */
    static String filesIn(File dir) {
        for (File file : dir.listFiles()) {
            if (file.getName().startsWith("Photo_")) {
                return file.getPath();
            }
        }
        return null;
    }

    @Test
    public void opensOnTheMenuWithACopyOfTheCameraPhoto() {
        assertEquals(2, list.getChildCount());
        assertEquals("Filter", label(0));
        assertEquals("Crop", label(1));
        assertEquals("OK", ((TextView) main.findViewById(R.id.bt_done)).getText().toString());
        // The copy in the cache folder exists as soon as the screen opens, before any edit.
        assertTrue("the camera photo is copied to the cache folder", filesIn(main.getCacheDir()) != null);
        Bitmap shown = ((BitmapDrawable) ((ImageView) main.findViewById(R.id.imageViewPhoto2)).getDrawable()).getBitmap();
        // The preview has the source's 400 px width.
        assertEquals(400, shown.getWidth());
    }

    @Test
    public void filtersPreviewWithTheirMessageAndApplySavesAtFullSizeRotated() throws Exception {
        // Tapping the menu's first item swaps in the 12 filters and relabels the done button
        // "Apply".
        tap(0);
        assertEquals(12, list.getChildCount());
        assertEquals("Apply", ((TextView) main.findViewById(R.id.bt_done)).getText().toString());
        assertEquals("Sepia", label(7));

        tap(7);
        // The progress dialog names the chosen filter while it runs, and waitFor polls until it
        // closes.
        final ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals("Applying Sepia", shadowOf(progress).getMessage().toString());
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !progress.isShowing();
            }
        });
        Bitmap preview = ((BitmapDrawable) ((ImageView) main.findViewById(R.id.imageViewPhoto2)).getDrawable()).getBitmap();
        int pixel = preview.getPixel(100, 350);
        // Sepia is checked by the order of the channels, red over green over blue, not by exact
        // values.
        assertTrue("sepia: red over green over blue", Color.red(pixel) > Color.green(pixel) && Color.green(pixel) > Color.blue(pixel));

        // In the filter list, the first item undoes the preview back to the original.
        tap(0);
        assertEquals("Reverting to original", shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !ShadowDialog.getLatestDialog().isShowing();
            }
        });
        // Item 6 is the filter that the save is later checked against as black and white.
        tap(6);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !ShadowDialog.getLatestDialog().isShowing();
            }
        });

        // Apply writes the file and brings back the two-item menu, which is what waitFor waits
        // for.
        main.findViewById(R.id.bt_done).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return list.getChildCount() == 2;
            }
        });
        Bitmap saved = working();
        // Width and height come out swapped from the 400 by 200 source, which is the rotation
        // named in the assert message.
        assertEquals("EXIF rotation applied", 200, saved.getWidth());
        assertEquals(400, saved.getHeight());
        int savedPixel = saved.getPixel(100, 350);
        // Black and white is taken as red and blue within 3 of each other at that pixel.
        assertEquals("B&W", Color.red(savedPixel), Color.blue(savedPixel), 3);
        assertFalse(camera.getPath().equals(workingPath()));
    }

    @Test
    public void aFilterStillWorkingWhenTheScreenIsLeftEndsWithoutIt() {
        // The held tasks stay queued until the test runs them itself, so the Sepia task can finish
        // after the screen has been left.
        List<Runnable> working = TestSupport.holdAsyncTasks();
        tap(0);
        tap(7);
        // Switches to screen 4 while the filter is still pending.
        main.addFragment(4, -1);
        idle();
        // Runs the held filter task late; the screen must stay on position 4 afterwards.
        working.get(0).run();
        idle();
        assertEquals(4, main.getCurrentPosition());
    }

    @Test
    public void cropRatiosSetTheFrameAndApplyWritesTheCrop() {
        // The menu's second item opens cropping: title "Crop", the crop view shown and 12 ratio
        // labels.
        tap(1);
        assertEquals("Crop", title());
        CropImageView crop = (CropImageView) main.findViewById(R.id.imageViewPhoto);
        assertEquals(View.VISIBLE, crop.getVisibility());
        String[] ratios = { "Free", "1:2", "2:3", "3:4", "3:5", "4:5", "4:6", "5:6", "5:7", "11:14", "9:16", "10:16" };
        for (int i = 0; i < 12; i++) {
            assertEquals(ratios[i], label(i));
        }
        // Index 2 is the "2:3" ratio.
        tap(2);
        // the frame follows the ratio when the screen is next drawn
        View screen = main.getWindow().getDecorView();
        // Only the draw pass matters; the bitmap it draws into is thrown away.
        screen.draw(new android.graphics.Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888)));
        RectF frame = crop.getActualCropRect();
        // 2/3 is about 0.667, and a tolerance of 0.05 allows for rounding to whole pixels.
        assertEquals(2 / 3f, frame.width() / frame.height(), 0.05);

        main.findViewById(R.id.bt_done).performClick();
        idle();
        assertEquals(2, list.getChildCount());
        Bitmap saved = working();
        // The saved crop keeps the chosen ratio within the same tolerance.
        assertEquals(2 / 3f, saved.getWidth() / (float) saved.getHeight(), 0.05);
    }

    @Test
    public void backReturnsToTheMenuThenLeavesAndOkOpensUpload() {
        tap(0);
        // From the filter list, back returns to the menu instead of leaving the screen.
        main.onBackPressed();
        idle();
        assertEquals(2, list.getChildCount());
        // On the menu, the done button opens the upload screen at position 12.
        main.findViewById(R.id.bt_done).performClick();
        idle();
        UploadImageFragment upload = (UploadImageFragment) main.getCustomFragment("12");
        assertEquals(12, main.getCurrentPosition());
        assertTrue(upload.isAdded());

        // The first back returns from upload to the filter screen; the second leaves it, after
        // which the fragment may be gone or only hidden.
        main.onBackPressed();
        idle();
        assertTrue(filter().isVisible());
        main.onBackPressed();
        idle();
        assertFalse(filter() != null && filter().isVisible());
    }
}
