/*
 * Robolectric tests of MainActivity's camera screen, driven the way a user would drive it:
 * buttons, volume keys, activity results and looper time. Setup registers a back camera with id 0
 * and a front camera with id 1, opens the camera screen, and through preview() fires the surface
 * creation that Robolectric does not perform itself. The tests then check which camera opened,
 * which intents were started and what file_path the filter screen at position 11 receives. later()
 * advances the main looper in 100 ms steps and repeats preview(), so a camera child fragment
 * recreated during the wait also gets its surface.
 */
package com.velvevex.android.photoprocessing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.intecons.selfysocial.R;
import com.velvevex.android.photoprocessing.fragment.FilterFragment;
import com.velvevex.android.photoprocessing.fragment.SelfyCameraFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;

/**
 * Native graphics mode runs Android's real graphics code rather than no-op shadows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraTest {

    /**
     * The ids under which setup registers the cameras with ShadowCamera; the tests compare them
     * with the last opened id.
     */
    static final int BACK = 0, FRONT = 1;

    ActivityController<MainActivity> controller;
    MainActivity main;

    @Before
    public void openTheCameraScreen() throws Exception {
        TestSupport.startServer();
        TestSupport.loggedIn();
        // Both cameras are registered before the activity starts, because CameraChildFragment
        // searches for them when its surface is created.
        for (int id : new int[] { BACK, FRONT }) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = id == BACK ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
            ShadowCamera.addCameraInfo(id, info);
        }
        controller = Robolectric.buildActivity(MainActivity.class).setup().visible();
        main = controller.get();
        // Side-menu entry 2 must bring up the camera screen, whose fragment the tests then look up
        // under "1".
        main.perFormSidemenuclick(2);
        preview();
    }

    /**
     * The child fragment whose surface callbacks have already run, so preview() never creates a
     * surface twice for the same one.
     */
    Fragment surfaced;

    /** Android creates the preview's surface once its view is shown. */
    void preview() {
        // Runs pending work first, so a freshly added child fragment already has its view.
        shadowOf(Looper.getMainLooper()).idle();
        Fragment child = camera().getChildFragmentManager().findFragmentByTag("childcamera");
        if (child != null && child.getView() != null && child != surfaced) {
            surfaced = child;
            SurfaceView view = (SurfaceView) child.getView();
            // A copy of the list is iterated, so callbacks that change the holder's callback list
            // do not disturb the loop.
            for (SurfaceHolder.Callback callback : new ArrayList<SurfaceHolder.Callback>(shadowOf(view).getFakeSurfaceHolder().getCallbacks())) {
                callback.surfaceCreated(view.getHolder());
            }
        }
    }

    SelfyCameraFragment camera() {
        return (SelfyCameraFragment) main.getCustomFragment("1");
    }

    void later(long millis) {
        for (long t = 0; t < millis; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // Checking after every step catches a child fragment replaced during the wait, for
            // example after a pause and resume.
            preview();
        }
    }

    FilterFragment filterScreen() {
        shadowOf(Looper.getMainLooper()).idle();
        // Fails early with a clear message if a shot did not lead to the filter screen.
        assertEquals(11, main.getCurrentPosition());
        return (FilterFragment) main.getCustomFragment("11");
    }

    @Test
    public void previewRunsOnTheFrontCameraAndTheFlipButtonSwitches() {
        assertEquals(FRONT, ShadowCamera.getLastOpenedCameraId());
        main.findViewById(R.id.ibt_front).performClick();
        // Flipping brings in a new child fragment, and only after preview() creates its surface
        // does the other camera open.
        preview();
        assertEquals(BACK, ShadowCamera.getLastOpenedCameraId());
        main.findViewById(R.id.ibt_front).performClick();
        preview();
        assertEquals(FRONT, ShadowCamera.getLastOpenedCameraId());
    }

    @Test
    public void shutterAndVolumeKeySaveAPhotoAndOpenTheFilterScreen() {
        main.findViewById(R.id.ibt_camera).performClick();
        FilterFragment filter = filterScreen();
        // The name must be Photo_ followed by eight date digits, an underscore and six time
        // digits, the pattern savePhoto uses.
        assertTrue(filter.getArguments().getString("file_path").matches(".*/Photo_\\d{8}_\\d{6}\\.jpg"));
        assertTrue(new File(filter.getArguments().getString("file_path")).exists());

        main.onBackPressed();
        preview();
        // Back from the filter screen must return to the camera screen before the volume key is
        // tried.
        assertEquals(1, main.getCurrentPosition());
        main.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        filterScreen();
    }

    @Test
    public void galleryPickIsCopiedToTheCacheAndEdited() throws Exception {
        // A real 30x30 JPEG, so the copy can be compared with it by size.
        File picked = TestSupport.makeJpeg(new File(main.getExternalFilesDir(null), "beach.jpg"), 30, 30);
        main.findViewById(R.id.ibt_gallery).performClick();
        Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // The result carries a URI that Gallery.install made for the picked file, in the way a
        // gallery app would answer ACTION_PICK.
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(TestSupport.Gallery.install(picked.getPath())));
        File copy = new File(filterScreen().getArguments().getString("file_path"));
        // The edited copy must sit in the cache folder and have the same byte count as the picked
        // file.
        assertEquals(main.getCacheDir(), copy.getParentFile());
        assertEquals(picked.length(), copy.length());
    }

    /** Sets the timer as a person would and lets it run until it hands its shots to the picker. */
    Intent runTimer(int after, int take, int every, int fors) {
        main.findViewById(R.id.ibt_timer).performClick();
        Intent timer = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals("selfy.ACTION_TIMER", timer.getAction());
        // Pausing before the result and resuming after it mirrors the activity lying behind the
        // timer screen when the result arrives.
        controller.pause();
        shadowOf(main).receiveResult(timer, Activity.RESULT_OK, new Intent().putExtra("iAfter", after).putExtra("iTake", take)
                .putExtra("iEvery", every).putExtra("iFors", fors));
        controller.resume();
        preview();

        View dot = main.findViewById(R.id.iv_red_dot);
        boolean blinked = false;
        // Samples the dot five times, 200 ms apart; seeing it visible once is enough, since it
        // blinks on and off.
        for (int i = 0; i < 5; i++) {
            later(200);
            blinked |= dot.getVisibility() == View.VISIBLE;
        }
        assertTrue("the red dot blinks while the timer runs", blinked);
        main.findViewById(R.id.ibt_timer).performClick();
        // A second timer press while one is running must only show this toast.
        assertEquals("Timer is already running", ShadowToast.getTextOfLatestToast());
        int toasts = ShadowToast.shownToastCount();
        main.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        main.onKeyUp(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP));
        // Key down and key up together must add exactly one toast, so a single press is counted as
        // one shot, not two.
        assertEquals("one press, one shot", toasts + 1, ShadowToast.shownToastCount());

        // Polls for up to 100 steps of 100 ms, about 10 s of looper time, for the picker intent
        // that carries the shots in "images".
        for (int i = 0; i < 100; i++) {
            later(100);
            ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
            if (started != null) {
                assertEquals("ACTION_PICK_SELECTED", started.intent.getAction());
                return started.intent;
            }
        }
        throw new AssertionError("the timer did not finish");
    }

    @Test
    public void timerTakesEveryShotOfEachRound() {
        // (For / Every + 1) rounds of Take shots: (4 / 2 + 1) * 1, Every seconds apart
        long start = SystemClock.uptimeMillis();
        assertEquals(3, runTimer(1, 1, 2, 4).getStringArrayListExtra("images").size());
        // SystemClock follows the looper time that later() advances, so this checks the spacing of
        // the shots without waiting in real time.
        assertTrue("two seconds between shots", SystemClock.uptimeMillis() - start >= 5000);
    }

    @Test
    public void timerTakesItsShotsThenThePickedOneIsEdited() {
        // For equal to Every: one round of Take shots
        Intent picker = runTimer(1, 2, 1, 1);
        ArrayList<String> shots = picker.getStringArrayListExtra("images");
        // Take 2 in a single round gives exactly two shots.
        assertEquals(2, shots.size());

        // The gallery is started with a copy of the picker intent, as the system would deliver it.
        Activity gallery = Robolectric.buildActivity(CustomGalleryActivity.class, new Intent(picker)).setup().get();
        GridView list = (GridView) ((ViewGroup) gallery.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(2, list.getAdapter().getCount());
        // Picks the second shot, at position 1.
        list.performItemClick(null, 1, 1);
        // The gallery's result code and intent are fed back to main as the answer to the picker
        // request.
        shadowOf(main).receiveResult(picker, shadowOf(gallery).getResultCode(), shadowOf(gallery).getResultIntent());
        assertEquals(shots.get(1), filterScreen().getArguments().getString("file_path"));
    }

    @Test
    public void leavingTheScreenStopsTheTimer() {
        main.findViewById(R.id.ibt_timer).performClick();
        Intent timer = shadowOf(main).getNextStartedActivityForResult().intent;
        // Only a delay is given; the pause and resume that follow must stop that timer, so the
        // next press opens the timer screen again instead of showing the "already running" toast.
        shadowOf(main).receiveResult(timer, Activity.RESULT_OK, new Intent().putExtra("iAfter", 5));
        controller.pause();
        controller.resume();
        main.findViewById(R.id.ibt_timer).performClick();
        assertEquals("selfy.ACTION_TIMER", shadowOf(main).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void facebookPickersOpenTheSdksLogin() {
        main.selectImage();
        // Item 2 of the image-source dialog is the Facebook picker.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals("viyaa.ACTION_PICK_FB", pick.getAction());
        // Pinning the package checks that the action resolves to this app's CustomGalleryActivity.
        Intent resolved = new Intent(pick).setPackage(main.getPackageName());
        assertEquals(CustomGalleryActivity.class.getName(),
                main.getPackageManager().resolveActivity(resolved, 0).activityInfo.name);
        Activity gallery = Robolectric.buildActivity(CustomGalleryActivity.class, pick).setup().get();
        // Started with that intent, the gallery must at once launch the Facebook SDK's
        // LoginActivity.
        assertEquals(com.facebook.LoginActivity.class.getName(),
                shadowOf(gallery).getNextStartedActivity().getComponent().getClassName());
    }
}
