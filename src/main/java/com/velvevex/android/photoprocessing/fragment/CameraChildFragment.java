/*
 * Runs a camera preview on a SurfaceView it builds, keeps the latest picture's JPEG bytes in
 * memory and writes them to the app's external pictures folder on request. The surface callbacks
 * drive the camera: surfaceCreated picks, opens and starts it, and surfaceDestroyed and onPause
 * release it, so the camera is held only while the view has a live surface. takePhoto must have
 * delivered a picture before savePhoto has anything to write. savePhoto always reports back
 * through onPhotoSaved, with a null path when there was nothing to write or the write failed.
 */
package com.velvevex.android.photoprocessing.fragment;

import android.hardware.Camera;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.velvevex.android.photoprocessing.helper.OnDataPass;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The camera preview. Argument "useBC": true uses the back camera, false the front one. The host
 * hears of the running preview through OnDataPass, and of each photo through the listener.
 */
public class CameraChildFragment extends Fragment implements SurfaceHolder.Callback {

    /**
     * Callbacks to the host: onPhotoCaptured once a picture's bytes are in memory, onPhotoSaved
     * with the saved file's absolute path or null.
     */
    public interface OnCameraEventListener {
        void onPhotoCaptured();

        void onPhotoSaved(String filepath);
    }

    private OnCameraEventListener mListener;
    /**
     * Told the id of the opened camera, and only after its preview has started.
     */
    private OnDataPass mDataPass;
    private Camera mCamera;
    /**
     * -1 means no camera with the wanted facing was found; surfaceCreated then stops without
     * opening anything.
     */
    private int mCameraId = -1;
    /**
     * Bytes of the latest picture, replaced by each new one; savePhoto writes whatever is here.
     */
    private byte[] mJpeg;
    /**
     * True from takePicture until its callback, so a second takePhoto in that window is ignored
     * rather than stacking pictures.
     */
    private boolean mTaking = false;

    public void setListener(OnCameraEventListener listener) {
        mListener = listener;
    }

    public void setInterface(OnDataPass dataPass) {
        mDataPass = dataPass;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The fragment's whole view is this surface; the camera is opened from its callbacks, not
        // here.
        SurfaceView preview = new SurfaceView(getActivity());
        preview.getHolder().addCallback(this);
        return preview;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Missing arguments count as false, so the front camera is the default.
        boolean useBack = getArguments() != null && getArguments().getBoolean("useBC");
        int facing = useBack ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
        Camera.CameraInfo info = new Camera.CameraInfo();
        // There is no break, so if several cameras face the wanted way, the last one found wins.
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == facing) {
                mCameraId = i;
            }
        }
        if (mCameraId == -1) {
            Log.e("CameraChildFragment", "no camera facing " + facing);
            return;
        }
        try {
            // Camera.open throws a RuntimeException when the camera is busy or not permitted,
            // which the catch below handles along with setPreviewDisplay's IOException.
            mCamera = Camera.open(mCameraId);
            mCamera.setPreviewDisplay(holder);
            mCamera.startPreview();
            if (mDataPass != null) {
                mDataPass.onDataPass(mCameraId);
            }
        } catch (IOException | RuntimeException e) {
            Log.e("CameraChildFragment", "preview failed", e);
            // Frees a camera that opened but could not start its preview.
            releaseCamera();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        releaseCamera();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Releasing here frees the camera while the fragment is paused; the call does nothing if
        // surfaceDestroyed has already released it.
        releaseCamera();
    }

    /**
     * Nulling mCamera makes repeated calls harmless and makes takePhoto refuse pictures until a
     * new surface reopens the camera.
     */
    private void releaseCamera() {
        if (mCamera != null) {
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    /** Takes a picture; the listener hears onPhotoCaptured when its JPEG arrives. */
    public void takePhoto() {
        if (mCamera == null || mTaking) {
            return;
        }
        mTaking = true;
        // Only the JPEG callback is passed; the shutter and raw callbacks are null.
        mCamera.takePicture(null, null, new Camera.PictureCallback() {
            @Override
            public void onPictureTaken(byte[] data, Camera camera) {
                mTaking = false;
                mJpeg = data;
                if (mCamera != null) {
                    // The preview stops when a picture is taken, so it is restarted; the null
                    // check covers a camera released while the picture was pending.
                    mCamera.startPreview();
                }
                if (mListener != null) {
                    mListener.onPhotoCaptured();
                }
            }
        });
    }

    /** Writes the last picture to a new Photo_yyyyMMdd_HHmmss.jpg and hands its path on. */
    public void savePhoto() {
        // Stays null unless the write succeeds, and that null is what onPhotoSaved receives.
        String path = null;
        if (mJpeg != null && getActivity() != null) {
            File dir = getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            dir.mkdirs();
            // Locale.US keeps the stamp's digits in plain ASCII whatever the device language; the
            // stamp has one-second precision.
            String name = "Photo_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + ".jpg";
            File file = new File(dir, name);
            try {
                FileOutputStream out = new FileOutputStream(file);
                out.write(mJpeg);
                out.close();
                path = file.getAbsolutePath();
            } catch (IOException e) {
                Log.e("CameraChildFragment", "save failed", e);
            }
        }
        if (mListener != null) {
            mListener.onPhotoSaved(path);
        }
    }
}
