/*
 * Runs the selfie camera screen: a CameraChildFragment hosted under the tag "childcamera" takes
 * the pictures, while this fragment handles the buttons, gallery import and a timed burst mode. A
 * single shot goes takePhoto, child, onPhotoCaptured, savePhoto, child, onPhotoSaved, and the
 * saved path is handed to MainActivity.addCustomFragment with code 11. A timer run is configured
 * by the result of the selfy.ACTION_TIMER activity and driven by TIMER messages on MainHandler,
 * one per shot, each queued again from onPhotoSaved until the shot count is reached; then the
 * collected paths go to ACTION_PICK_SELECTED. The isTimer flag, the counters and listTimerImages
 * are shared by the click handler, the activity results, the handler and the lifecycle methods,
 * and onPause ends a run.
 */
package com.velvevex.android.photoprocessing.fragment;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.intecons.selfysocial.R;
import com.velvevex.android.photoprocessing.MainActivity;
import com.velvevex.android.photoprocessing.helper.OnDataPass;
import com.velvevex.android.photoprocessing.helper.SuperFragment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class SelfyCameraFragment extends SuperFragment implements CameraChildFragment.OnCameraEventListener, MainActivity.OnCameraTakePhotoEventListener, OnDataPass {
	
	/**
	 * Timer settings from the 505 result, each defaulting to 1: iAfter is the delay in seconds
	 * before the first shot, iEvery the seconds between later shots and the divisor in the shot
	 * count, iTake and iFors the other inputs of that count; i is the number of the shot just
	 * saved in the current run.
	 */
	int iAfter = 1;
	int iEvery = 1;
	int iTake = 1;
	int iFors = 1;
	int i = 0;
	
	


    private static final int CLEAR_SCREEN_DELAY = 4;
    private static final int FIRST_TIME_INIT = 2;
    private static final int RESTART_PREVIEW = 3;
    private static final int SET_CAMERA_PARAMETERS_WHEN_IDLE = 5;
    private static final int TIMER = 6;
    private static final int TIMERDOT = 7;
    private Handler mHandler;

    /**
     * useBC goes to the child camera as its "useBC" argument and is flipped by the front button;
     * isTimer holds from a timer result until the run ends, is cancelled or the fragment pauses;
     * isCamera travels as the "camera" extra and is true only after this camera saved a photo.
     */
    private boolean useBC=false;
    private boolean isTimer=false;
    private boolean isCamera=false;
    /**
     * Paths saved in the current timer run; it stays empty until the first shot is saved, which is
     * how addCamera and onDataPass tell that the start delay still has to be queued.
     */
    ArrayList<String>listTimerImages=null;

    static final String EXTRA_LOCK_TO_PORTRAIT = "com.velvevex.android.photoprocessing.EXTRA_LOCK_TO_PORTRAIT";
    static final String EXTRA_LOCK_TO_LANDSCAPE = "com.velvevex.android.photoprocessing.EXTRA_LOCK_TO_LANDSCAPE";

    ImageView ivRedDot;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View rootView = inflater.inflate(R.layout.fragment_selfy_camera, container, false);
        return rootView;
    }

    /**
     * Called once the fragment is ready to be displayed on screen.
     */
    @Override
    public void onViewCreated(View rootView, @Nullable Bundle savedInstanceState) {

        super.onViewCreated(rootView, savedInstanceState);

        // Built here because addCamera in onResume and the timer paths post to it.
        mHandler = new MainHandler(this);

        ((ImageButton)rootView.findViewById(R.id.ibt_front)).setOnClickListener(onClickListener);
        ((ImageButton)rootView.findViewById(R.id.ibt_camera)).setOnClickListener(onClickListener);
        ((ImageButton)rootView.findViewById(R.id.ibt_timer)).setOnClickListener(onClickListener);
        ((ImageButton)rootView.findViewById(R.id.ibt_gallery)).setOnClickListener(onClickListener);

        ivRedDot=(ImageView)rootView.findViewById(R.id.iv_red_dot);
        ivRedDot.setVisibility(View.GONE);
        ((MainActivity)getCustomActivity()).setonCameraTakePhotoEventListener(this);
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i("onActivityResult", "onActivityResult slefy camera");
        // Gallery pick: the image is copied into the cache directory under a timestamped name and
        // that copy's path is passed on; nothing happens if the path cannot be resolved or the
        // file is missing.
        if(requestCode==502&&resultCode==Activity.RESULT_OK){
        	isCamera=false;
			 try {
				 Uri iuri=data.getData();
				 String imagepath = getImagePath(iuri); 
				 if(imagepath!=null){
						File createDir = new File(getPhotoDirectory());
						File file = new File(createDir, getPhotoFilename());
						File source = new File(imagepath);
						if(source.exists()){
							FileChannel src = new FileInputStream(source).getChannel();
							FileChannel dst = new FileOutputStream(file).getChannel();
							dst.transferFrom(src, 0, src.size());
							src.close();
							dst.close();
						
						Bundle bundle = new Bundle();	
						bundle.putString("file_path", file.getAbsolutePath());
						((MainActivity)getActivity()).addCustomFragment(null, getCustomActivity().getCurrentPosition(), 11, bundle);
						}
				 
				    
	            }
	              
	           	
            } catch (Exception e) {
              // Any failure in the lookup or the copy is only logged and the camera screen stays.
              e.printStackTrace();
            }
        }else  if(requestCode==503&&resultCode==Activity.RESULT_OK){
        	
        	// Answer from ACTION_PICK_SELECTED after a timer run: the chosen image comes back as
        	// "single_path" and is passed on with the current isCamera value.
        	Bundle bundle = new Bundle();	
			bundle.putString("file_path", data.getStringExtra("single_path"));
			bundle.putBoolean("camera", isCamera);
			((MainActivity)getActivity()).addCustomFragment(null, getCustomActivity().getCurrentPosition(), 11, bundle);
        
        	
        
        }else  if(requestCode==505&&resultCode==Activity.RESULT_OK){
        	// Each setting falls back to 1 when its extra is absent, and i starts at 1 because the
        	// first saved shot is shot one in the count check in onPhotoSaved.
        	iAfter = 1;
        	iEvery = 1;
        	iTake = 1;
        	iFors = 1;
        	i = 1;
        	if(data.hasExtra("iAfter"))iAfter=data.getIntExtra("iAfter",1);
        	
        	if(data.hasExtra("iEvery"))iEvery=data.getIntExtra("iEvery",1);
        	if(data.hasExtra("iTake"))iTake=data.getIntExtra("iTake",1);
        	if(data.hasExtra("iFors"))iFors=data.getIntExtra("iFors",1);
        	isTimer=true;

            mHandler.sendEmptyMessageDelayed(TIMERDOT, 10);
        	
        	Log.i("onActivityResult", "iAfter "+iAfter+" iEvery "+iEvery+" iTake "+iTake+" iFors "+iFors);
        	
        	
        }else{
        	// Any other or cancelled result stops a timer run and its blink and clears isCamera.
        	isTimer=false;
        	mHandler.removeMessages(TIMERDOT);
        	ivRedDot.setVisibility(View.GONE);
        	isCamera=false;
        }
    }
    /**
     * Reads the MediaStore DATA column for the Uri and returns null when the query yields no row;
     * before Honeycomb the activity-managed query is used instead of the content resolver.
     */
    public String getImagePath(Uri uri) {
        String[] projection = { MediaStore.Images.Media.DATA };
        String res=null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
          Cursor cursor = getActivity().getContentResolver().query(uri, projection, null, null, null);
          if (cursor.moveToFirst()) {
    	      int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
    	      res = cursor.getString(column_index);
    	  }
    	  cursor.close();
          
        } else {
          Cursor cursor = getActivity().managedQuery(uri, projection, null, null, null);
          if (cursor.moveToFirst()) {
    	      int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
    	      res = cursor.getString(column_index);
    	  }
    	  cursor.close();
        }
        return res;
      }
    View.OnClickListener onClickListener=new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        	 if(v.getId()==R.id.ibt_front){
        		 useBC = !useBC;
        		 addCameraChildragment(useBC);
             }else if(v.getId()==R.id.ibt_camera){
            	 takePhoto();
             }else if(v.getId()==R.id.ibt_timer){
            	 if(!isTimer){
            		 if(listTimerImages==null){
            			 listTimerImages=new ArrayList<String>();
            		 }
            		 listTimerImages.clear();
	            	 Intent intent = new Intent("selfy.ACTION_TIMER");	 
	     			startActivityForResult(intent,505);
            	 }else{
            		 Toast.makeText(getActivity(), "Timer is already running", Toast.LENGTH_SHORT).show(); 
            	 }
     			
             }else if(v.getId()==R.id.ibt_gallery){
            	 Intent galleryIntent = new Intent(Intent.ACTION_PICK);
         		 galleryIntent.setType("image/*");     
         		 startActivityForResult(galleryIntent,502);
             }
        }
    };




    /**
     * Replaces whatever sits in R.id.camera_fragment with a fresh child tagged "childcamera", the
     * tag getCameraChildragment and removeCamera look up, and registers this fragment as both its
     * interface and its listener; each call adds a back stack entry.
     */
    void addCameraChildragment(boolean is){
        Bundle b=new Bundle();
        b.putBoolean("useBC", is);
        FragmentManager fm = getChildFragmentManager();
        CameraChildFragment mCamera = new CameraChildFragment();
        mCamera.setInterface(this);
        mCamera.setArguments(b);
        mCamera.setListener(SelfyCameraFragment.this);
        fm.beginTransaction().replace(R.id.camera_fragment, mCamera, "childcamera").addToBackStack(null).commit();
    }
    /**
     * Returns null when no child is attached, for example between removeCamera and the next
     * addCamera.
     */
    CameraChildFragment getCameraChildragment(){
        Fragment f = getChildFragmentManager().findFragmentByTag("childcamera");
        return (CameraChildFragment) f;
    }
    public void savePhoto() {
        Log.d("PHOTO", "savePhoto");

        CameraChildFragment cameraChildFragment=getCameraChildragment();
        if(cameraChildFragment!=null){
            cameraChildFragment.savePhoto();
        }else{
            Log.e("PHOTO", "CameraChildFragment is null");
        }

    }

    @Override
    public void onPhotoCaptured() {
        Log.d("PHOTO", "onPhotoCaptured");
        savePhoto();
    }


    /**
     * Receives the saved path, possibly null, registers it with the media scanner as JPEG, then
     * either advances a timer run or passes a manual shot on with code 11.
     */
    @Override
    public void onPhotoSaved(String filepath) {
    	Log.d("PHOTO", ""+filepath);
    	if(filepath!=null&&getActivity()!=null){
            MediaScannerConnection.scanFile(getActivity().getApplicationContext(),
                    new String[]{ filepath}, new String[] {
                            "image/jpeg"
                    }, null);
        }
          isCamera=true;
    if(isTimer){
    	
    	if(filepath!=null) listTimerImages.add(filepath);
    	// The camera child is removed and re-added after each timer shot. Once a shot is kept, the
    	// start delay is not queued again, so the next TIMER message is the one queued below.
    	removeCamera();
    	addCamera();
    	
    	 // A zero iEvery or iTake ends the run at once; the check also keeps iEvery from being a
    	 // zero divisor.
    	 if(iTake!=0&&iEvery!=0){
	    	
	    	// total number of shots for the whole timer run
	    	int iCalculate = 0;
            // Example: iFors 10, iEvery 3, iTake 2 gives (10/3 + 1) * 2 = 8 shots; iFors 5, iEvery
            // 5, iTake 2 gives 5/5 * 2 = 2.
            if (iFors != iEvery) {
                iCalculate = (iFors / iEvery + 1)
                        * iTake;
            } else {
                iCalculate = iFors / iEvery
                        * iTake;
            }
            // With a count of 2, the first save finds 1 < 2, queues the next shot iEvery seconds
            // later and sets i to 2; the second save finds 2 < 2 false and ends the run.
            if (i < iCalculate) {
                mHandler.sendEmptyMessageDelayed(TIMER, iEvery * 1000);
                i++;
            }else{
            	// End of run: the blink stops, CLEAR_SCREEN_DELAY clears keep-screen-on iEvery
            	// seconds later, the child is removed and the collected paths go to the picker,
            	// which answers as request 503.
            	isTimer=false;
            	ivRedDot.setVisibility(View.GONE);
            	mHandler.sendEmptyMessageDelayed(CLEAR_SCREEN_DELAY, iEvery * 1000);
            	removeCamera();
            	
    			Intent intent =  new Intent("ACTION_PICK_SELECTED");
    			intent.putStringArrayListExtra("images",listTimerImages);
    			startActivityForResult(intent, 503);
       }
    		
    }else{
    	isTimer=false;
    	ivRedDot.setVisibility(View.GONE);
    	getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    			}
    		
    }else {
    	if(filepath!=null){
    		Bundle bundle = new Bundle();	
			bundle.putString("file_path", filepath);
			bundle.putBoolean("camera", isCamera);
			((MainActivity)getActivity()).addCustomFragment(null, getCustomActivity().getCurrentPosition(), 11, bundle);
	 }
    		
    	
    }
    }
    @Override
    public void onResume() {
        super.onResume();

        // The child camera is added on every resume and removed on every pause.
        addCamera();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pausing ends any timer run: removeCamera drops the pending shot and clearing isTimer
        // makes the TIMERDOT chain hide the dot and stop.
        removeCamera();
        isTimer = false;
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
    void addCamera(){
    	addCameraChildragment(useBC);
    	
    	 // Example: iAfter 1 waits 1900 ms, iAfter 0 waits 900 ms, iAfter 3 waits 3000 ms.
    	 if(isTimer&&listTimerImages.isEmpty()){
         	if(iAfter<=1){
             	mHandler.sendEmptyMessageDelayed(TIMER, iAfter*1000+900);
             }else{
             	mHandler.sendEmptyMessageDelayed(TIMER, iAfter*1000);
             }
        }
    }
    /**
     * Pending TIMER messages are dropped together with the child.
     */
    void removeCamera(){
    	ivRedDot.setVisibility(View.GONE);
    	mHandler.removeMessages(TIMER);
        Fragment f = getChildFragmentManager().findFragmentByTag("childcamera");
        if (f != null) getChildFragmentManager().beginTransaction().remove(f).commit();
    }

    public void takePhoto() {
        Log.i("SelfyCameraFragment", "takePhoto");
        if(isTimer){
        	Toast.makeText(getActivity(), "Timer is running. Please wait", Toast.LENGTH_SHORT).show(); 
        }else getCameraChildragment().takePhoto();
    }
    /**
     * Shutter requests from MainActivity take the same path as the camera button, including the
     * timer check.
     */
    @Override
    public void onPhotoTaking() {
   takePhoto();
    }

    /**
     * Get the app cache directory used for photos.
     * @return The photo directory.
     */
    protected String getPhotoDirectory() {
        return getActivity().getCacheDir().getAbsolutePath();
    }
    protected String getPhotoFilename() {
        // The name carries the time only to the second, so two calls in the same second return the
        // same name.
        String ts = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        return "Photo_" + ts + ".jpg";
    }

    /**
     * Handles delayed timer shots, the blinking red dot, clearing the
     * keep-screen-on flag and restarting the preview.
     */
    static class MainHandler extends Handler {
        /**
         * Strong reference to the owning fragment; onDestroyView removes each message type this
         * class posts before dropping the handler.
         */
        SelfyCameraFragment f;

        public MainHandler(SelfyCameraFragment f) {
            this.f=f;
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case RESTART_PREVIEW: {
                    // Runs the pause and resume steps, which rebuild the child camera and also end
                    // any timer run.
                    f.onPause();
                    f.onResume();
                    break;
                }
                case TIMER: {
                	// If no child is attached the shot is skipped, and since only onPhotoSaved
                	// queues the next TIMER, the run then waits.
                	f.getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                	CameraChildFragment cameraChildFragment=f.getCameraChildragment();
                    if(cameraChildFragment!=null){
                    	cameraChildFragment.takePhoto();
                        
                    };
                    break;
                }
                case CLEAR_SCREEN_DELAY: {
                	f.getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    f.ivRedDot.setVisibility(View.GONE);
                    f.isTimer=false;
                    removeMessages(TIMERDOT);
                    break;
                }
                case TIMERDOT: {
                	

                	// Toggles the dot every 400 ms while isTimer holds; once it is false the dot
                	// is hidden and no further message is posted.
                	if(f.ivRedDot.getVisibility()==View.VISIBLE||!f.isTimer){
                		f.ivRedDot.setVisibility(View.GONE);
                	}else{
                		if(f.isTimer)f.ivRedDot.setVisibility(View.VISIBLE);
                	}
                	if(f.isTimer)	f.mHandler.sendEmptyMessageDelayed(TIMERDOT,400);
                    break;
                }
            }
        }
    }

	/**
	 * Same start delay as addCamera but adding 500 ms instead of 900 ms for short delays: iAfter 1
	 * waits 1500 ms.
	 */
	@Override
	public void onDataPass(int position) {
		Log.i("onDataPass", "onDataPass  "+position);
        if(isTimer&&listTimerImages.isEmpty()){	
        if(iAfter<=1){
        	mHandler.sendEmptyMessageDelayed(TIMER, iAfter*1000+500);
        }else{
        	mHandler.sendEmptyMessageDelayed(TIMER, iAfter*1000);
        }	}
	}
	
	@Override
	public void onHiddenChanged(boolean hidden) {
	    super.onHiddenChanged(hidden);
	    
	    // A later picker result is then passed on with camera false unless a new photo is saved
	    // first.
	    if(hidden){
	    
	    	isCamera=false;
	    }
	}
	@Override
	public void onDestroyView() {
    	super.onDestroyView();
    	mHandler.removeMessages(FIRST_TIME_INIT);
        mHandler.removeMessages(RESTART_PREVIEW);
        mHandler.removeMessages(CLEAR_SCREEN_DELAY);
        mHandler.removeMessages(SET_CAMERA_PARAMETERS_WHEN_IDLE);
        mHandler.removeMessages(TIMER);
        mHandler.removeMessages(TIMERDOT);
        mHandler=null;
    }

}
