/*
 * Hosts the main screen: a side drawer built from an ExpandableListView inside an
 * ActionsContentView, plus a content area filled by fragments. A drawer click becomes a numeric
 * position. addFragment clears the back stack for that position, and addCustomFragment switches
 * edge swiping on or off before handing off to the superclass. The current position, read through
 * getCurrentPosition, decides whether the volume keys take a photo, how back navigation behaves
 * and which fragment gets activity results. A photo chosen in selectImage comes back through
 * onActivityResult to updateUser, which uploads it, stores the returned picture and rebuilds the
 * drawer. Touch dispatch closes an open drawer after a short tap outside it.
 */
package com.velvevex.android.photoprocessing;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.intecons.selfysocial.R;
import com.velvevex.android.photoprocessing.fragment.FilterFragment;
import com.velvevex.android.photoprocessing.fragment.HomeFragment;
import com.velvevex.android.photoprocessing.helper.CircleTransform;
import com.velvevex.android.photoprocessing.helper.CustomProgressDialog;
import com.velvevex.android.photoprocessing.helper.SuperFragment;
import com.velvevex.android.photoprocessing.helper.SuperFragmentActivity;
import com.brarivan.actionscontentview.ActionsContentView;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends SuperFragmentActivity {
	/**
	 * Single receiver of volume-key shutter events; setonCameraTakePhotoEventListener replaces it,
	 * and takePhoto skips the call while it is null.
	 */
	OnCameraTakePhotoEventListener onCameraTakePhotoEventListener;
	public ExpandableListView mDrawerList;
	public ActionsContentView viewActionsContentView;
	/**
	 * Main-thread handler for the delayed drawer open and the delayed tap-to-close check.
	 */
	Handler handler = new Handler();
	/**
	 * Cleared when the drawer becomes visible and restored on the next ACTION_UP, so the touch
	 * that opened the drawer cannot close it again.
	 */
	boolean isTouchEnable = true;
	/**
	 * True from an ACTION_DOWN until its ACTION_UP; lets only one delayed close check be posted
	 * per touch.
	 */
	boolean isTouch = false;
	
	/**
	 * Created on the first upload and reused by later ones.
	 */
	CustomProgressDialog progressDialog;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		viewActionsContentView = (ActionsContentView) findViewById(R.id.actionsContentView);

		viewActionsContentView.setActionsSpacingWidth(0);

		viewActionsContentView.setSwipingType(ActionsContentView.SWIPING_TYPE_EDGE);
		viewActionsContentView.setSwipingEnabled(true);

		mDrawerList = (ExpandableListView) findViewById(R.id.actions);
		mDrawerList.setDividerHeight(2);

		mDrawerList.setClickable(true);

		CustomDrawerAdapter adapter = new CustomDrawerAdapter(MainActivity.this);
		mDrawerList.setAdapter(adapter);

		
		mDrawerList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
			
			@Override
			public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
	
			
				// Drawer group 0 is the user-name header and becomes -1 after the shift; it opens
				// the home page with an "is_alert" flag.
				if(groupPosition-1==-1)
				{
					Bundle bundle = new Bundle();
					bundle.putBoolean("is_alert", true);
					addFragment("Home Page", getCurrentPosition(), 0,bundle);
				}
				else if(groupPosition-1==2)
				{
					// Group 3 is Browse, which only has child rows, so no fragment opens here;
					// returning false still lets the list expand or collapse it.
					handler.removeCallbacks(runnableDispatchTocuch);
				}
				else
				{
					viewActionsContentView.showContent();
					// Groups are shifted down by one, so Home Page (group 1) becomes position 0
					// and Take A Picture (group 2) becomes position 1.
					addFragment(groupPosition-1,-1);
				}
				return false;	
				
			}
		});
		
		mDrawerList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

			@Override
			public boolean onChildClick(ExpandableListView parent, View v,int groupPosition, int childPosition, long id) {
				viewActionsContentView.showContent();
				addFragment(groupPosition-1,childPosition);
				// Returning true tells the list the child click is handled.
				return true;
			}

		});
		
		// With no group expanded, flat position 1 is the Home Page group, so the home fragment is
		// opened at startup through the group click listener.
		mDrawerList.performItemClick(mDrawerList.getChildAt(1), 1, mDrawerList.getItemIdAtPosition(1));
		
		

		viewActionsContentView.setOnActionsContentListener(new ActionsContentView.OnActionsContentListener() {
			@Override
			public void onContentStateChanged(ActionsContentView v, boolean isContentShown) {
				Log.i("onContentStateChanged", "isContentShown " + isContentShown);
				// When the drawer slides open, the next tap must not close it at once, so
				// tap-to-close is switched off until that touch ends.
				if (!isContentShown) {
					isTouchEnable = false;
					handler.removeCallbacks(runnableDispatchTocuch);
				}
			}
		});
	}
	
	public void perFormSidemenuclick(int position)
	{
		// getCount is the adapter's flat row count, so a position past the last visible row is
		// ignored instead of clicked.
		if(mDrawerList.getAdapter().getCount()>position)
			mDrawerList.performItemClick(mDrawerList.getChildAt(position), position, mDrawerList.getItemIdAtPosition(position));
	}	
	
	public void onActionsButtonClick(View view) {
		if (viewActionsContentView.isContentShown())
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					viewActionsContentView.showActions();
				}
			}, 105);
	}

	/**
	 * Returns true only when the drawer was open and has been closed, which lets back presses
	 * close the drawer first.
	 */
	public boolean showContent() {
		boolean is = viewActionsContentView.isActionsShown();
		if (is)
			viewActionsContentView.showContent();
		return is;
	}

	/**
	 * Maps a shifted group index and child index (-1 for a group click) to a position and a
	 * fragment title.
	 */
	public void addFragment(int groupPosition, int childPosition) {

		FragmentManager fm = getSupportFragmentManager();
		
		// This pop is queued, while the overload called below pops the stack immediately before
		// adding.
		fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

		// child items are encoded as group * 10 + child + 1
		int position = groupPosition;
		if(childPosition!=-1)
		{
			position=groupPosition*10+childPosition+1;
		}
				

		// Positions: 0 home, 1 camera, 2 browse, 21 to 23 the Browse children. For example,
		// Popular is group 3, shifted to 2, child 1, giving 2*10+1+1 = 22. Other positions get no
		// title.
		if (position == 1)
			addFragment(null, getCurrentPosition(), position, null);
		else if (position == 2)
			addFragment("Browse", getCurrentPosition(), position, null);
		else if (position == 0)
			addFragment("Home Page", getCurrentPosition(), position, null);
		else if(position == 21)
		{
			Bundle bundle = new Bundle();
			// The "position" bundle value sent to the fragment is 0 for Gallery and 2 for both
			// Popular (22) and the products entry (23).
			bundle.putInt("position", 0);
			addFragment("GALLERY",getCurrentPosition(),position,bundle);
		}
		else if(position == 22)
		{
			Bundle bundle = new Bundle();
			bundle.putInt("position", 2);
			addFragment("POPULAR",getCurrentPosition(),position,bundle);
		}
		else if(position == 23)
		{
			Bundle bundle = new Bundle();
			bundle.putInt("position", 2);
			addFragment("SELFY PRODUCTS",getCurrentPosition(),position,bundle);
		}
		else
			addFragment(null, getCurrentPosition(), position, null);

	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	

	public void addFragment(String sTile, int iPreviousPosition, int iCurrentPosition, Bundle bundle) {
		FragmentManager fm = getSupportFragmentManager();
		// Pops until the stack is empty; the immediate pops run before the new fragment is added.
		while (fm.getBackStackEntryCount() > 0) {
			fm.popBackStackImmediate();
		}
		addCustomFragment(sTile, iPreviousPosition, iCurrentPosition, bundle);
	}

	public void addCustomFragment(String sTile, int iPreviousPosition, int iCurrentPosition, Bundle bundle) {
		// Edge swiping to open the drawer is turned off on positions 100, 101, 102, 11 and 12 and
		// on for every other position.
		if (iCurrentPosition == 100 || iCurrentPosition == 101
				|| iCurrentPosition == 12
				|| iCurrentPosition == 11
				|| iCurrentPosition == 102) {
			viewActionsContentView.setSwipingEnabled(false);
		} else {
			viewActionsContentView.setSwipingEnabled(true);
		}
		addCustomFragmentSuper(sTile, iPreviousPosition, iCurrentPosition, bundle);
	}

	@Override
	public void onBackPressed() {
		// A press that closes the drawer ends here; otherwise it goes back one screen.
		if (!showContent()) {
			int iCurr = getCurrentPosition();
			SuperFragment fragment = getCustomFragment("" + iCurr);
			// Without a fragment at the current position, the current position becomes -1.
			int i = -1;
			if (fragment != null) {
				i = fragment.getFragmentPreviousPosition();
			}
			setCurrentPosition(i);
			// Same swipe rule as addCustomFragment, applied to the position being returned to.
			if (i == 100 || i == 101
					|| i == 12 || i == 11
					|| i == 102) {
				viewActionsContentView.setSwipingEnabled(false);
			} else {
				viewActionsContentView.setSwipingEnabled(true);
			}

			FragmentManager fm = getSupportFragmentManager();
			if (fm.getBackStackEntryCount() <= 1) {
				super.onBackPressed();
			}

			if (iCurr == 11 && fragment != null) {
				// Position 11 is handled as a FilterFragment, and its onBack result decides
				// whether the activity's back handling runs.
				if (((FilterFragment) fragment).onBack()) {
					super.onBackPressed();
				}
			} else {
				Log.e("onBackPressed", "onBackPressed ");
				super.onBackPressed();
			}
		}
	}

	public void onActionButtonClick(View v) {
	}

	public void onBack(View v) {
		onBackPressed();
	}

	

	class CustomDrawerAdapter extends BaseExpandableListAdapter{
	  
		Context context;
	    private List<String> listDataHeader; 
	    private HashMap<String, List<String>> listDataChild;

	    public CustomDrawerAdapter(Context context) {
	    	this.context=context;
		    this.listDataHeader = new ArrayList<String>();
		    this.listDataChild = new HashMap<String, List<String>>();
		    
		    // The first header is the stored user name, shown with the user's picture by
		    // setSideMenuIcon.
		    this.listDataHeader.add(App.LoadStringPreferences( "user_name", context));
		    this.listDataHeader.add("Home Page");
		    this.listDataHeader.add("Take A Picture");
		    this.listDataHeader.add("Browse");
		    this.listDataHeader.add("Selfy Store");
		    this.listDataHeader.add("Settings");
		    
		    // Browse is the only group with child rows; all other groups map to empty lists.
		    List<String> browse = new ArrayList<String>();
		    browse.add("Gallery");
		    browse.add("Popular");
		    browse.add("Selfie Products");
		    
		    // Children are looked up by header text, so each header in listDataHeader needs an
		    // entry here or getChildrenCount fails.
		    this.listDataChild.put(this.listDataHeader.get(0), new ArrayList<String>());
		    this.listDataChild.put(this.listDataHeader.get(1), new ArrayList<String>());
		    this.listDataChild.put(this.listDataHeader.get(2), new ArrayList<String>());
		    this.listDataChild.put(this.listDataHeader.get(3), browse);
		    this.listDataChild.put(this.listDataHeader.get(4), new ArrayList<String>());
		    this.listDataChild.put(this.listDataHeader.get(5), new ArrayList<String>());
		}
	    
	    @Override
		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
	    	
	    	
			DrawerItemHolder drawerHolder;
			View view = convertView;

			if (view == null) {
				// Assumes the context is an Activity, which holds here because the adapter is only
				// built with MainActivity.this.
				LayoutInflater inflater = ((Activity) context).getLayoutInflater();
				drawerHolder = new DrawerItemHolder();

				view = inflater.inflate(R.layout.custom_drawer_item, parent, false);
				drawerHolder.ItemName = (TextView) view.findViewById(R.id.drawer_itemName);
				drawerHolder.ItemIcon = (ImageView) view.findViewById(R.id.drawer_itemIcon);

				view.setTag(drawerHolder);

				// The pressed-state color is set only when a child row is inflated; recycled child
				// rows keep it.
				view.setBackgroundColor(getResources().getColor(R.color.sky_blue_pressed));

			} else {
				drawerHolder = (DrawerItemHolder) view.getTag();
			}
			String childText = (String) getChild(groupPosition, childPosition);

			if (childText != null)
				drawerHolder.ItemName.setText(childText);
			
				// Every child row gets the plus drawable on the left and hides the separate icon
				// view.
				drawerHolder.ItemName.setCompoundDrawablesWithIntrinsicBounds(R.drawable.side_menu_plus, 0, 0, 0);
				drawerHolder.ItemIcon.setVisibility(View.GONE);

			return view;
	    }


	    @Override
	    public int getChildrenCount(int groupPosition) {
	         return this.listDataChild.get(this.listDataHeader.get(groupPosition)).size();
	    }

	    @Override
		public Object getGroup(int groupPosition) {
			return this.listDataHeader.get(groupPosition);
	    }


	    @Override
	     public int getGroupCount() {
	         return this.listDataHeader.size();
	    }


	    @Override
	    public long getGroupId(int groupPosition) {
	         return groupPosition;
	    }

	    @Override
	    public View getGroupView(int groupPosition, boolean isExpanded,
	             View convertView, ViewGroup parent) {
	    	
	    	DrawerItemHolder drawerHolder;
			View view = convertView;

			if (view == null) {
				LayoutInflater inflater = ((Activity) context).getLayoutInflater();
				drawerHolder = new DrawerItemHolder();

				view = inflater.inflate(R.layout.custom_drawer_item, parent, false);
				drawerHolder.ItemName = (TextView) view.findViewById(R.id.drawer_itemName);
				drawerHolder.ItemIcon = (ImageView) view.findViewById(R.id.drawer_itemIcon);

				view.setTag(drawerHolder);

			} else {
				drawerHolder = (DrawerItemHolder) view.getTag();

			}
			String headerTitle = (String) getGroup(groupPosition);
			if (headerTitle != null) {
				drawerHolder.ItemName.setText(headerTitle);
			} else {
				// A null title, such as a missing stored user name, shows a blank so a recycled
				// row does not keep an old title.
				drawerHolder.ItemName.setText(" ");
			}

			// Icons are chosen by drawer group index, not by title.
			setSideMenuIcon(groupPosition,drawerHolder.ItemName,drawerHolder.ItemIcon,isExpanded);
			
	         return view;
	    }


	    @Override
		public boolean hasStableIds() {
	 	        // Ids are plain indexes, which shift when the adapter is rebuilt, so they are not
	 	        // reported as stable.
	 	        return false;
	    }


	    @Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {

			return true;
		}
	    
	    @Override
		public Object getChild(int groupPosition, int childPosititon) {
			return this.listDataChild.get(this.listDataHeader.get(groupPosition)).get(childPosititon);
	     }


	    @Override
	    public long getChildId(int groupPosition, int childPosition) {
	           return 	   childPosition;
	    }
	    
	}
	
	/**
	 * Sets the icon for a drawer group row by its index; indexes above 5 are left unchanged.
	 */
	void setSideMenuIcon(int pos,TextView tv,ImageView iv,boolean isExpanded)
	{

		if(pos==0)
		{
			((ViewGroup.MarginLayoutParams) iv.getLayoutParams()).topMargin=(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getResources().getDisplayMetrics());
			((ViewGroup.MarginLayoutParams) iv.getLayoutParams()).bottomMargin=(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getResources().getDisplayMetrics());

			// The avatar is loaded only when a "user_image" preference exists. Its URL is the
			// server path plus the stored value, scaled to the usericon size, center-cropped and
			// made circular. This is why refreshAdapter after an upload shows the new picture.
			if(App.CheckPreferences("user_image", getApplicationContext()))
				Picasso.with(MainActivity.this).load(((App)getApplication()).getServerPath() + App.LoadStringPreferences( "user_image", getApplicationContext())).resizeDimen(R.dimen.usericon, R.dimen.usericon).centerCrop().transform(new CircleTransform()).into(iv);
		}
		else if(pos==1)
			iv.setImageResource(R.drawable.side_menu_user);
		else if(pos==2)		
			iv.setImageResource(R.drawable.side_menu_camera);
		else if(pos==3)		
		{
			// Browse shows a down arrow when expanded and a right arrow when collapsed, on the
			// right side of its label.
			if(isExpanded)
				tv.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.side_menu_down_arwow, 0);
			else
				tv.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.side_menu_down_right, 0);   
			
			iv.setImageResource(R.drawable.side_menu_gallery);
		}
		else if(pos==4)		
			iv.setImageResource(R.drawable.side_menu_cart);
		else if(pos==5)		
			iv.setImageResource(R.drawable.side_menu_settings);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		// The "refresh" extra is removed before the home page opens again, so the same intent is
		// not handled twice.
		if (intent != null&&intent.hasExtra("refresh")) {
			intent.removeExtra("refresh");
			addFragment(0,-1);
		}		
	}
	
	void takePhoto()
	{
		// The photo listener is called only on positions 1 and 12, so volume keys act as a shutter
		// only there.
		if(getCurrentPosition()==1||getCurrentPosition()==12)
		{
			if(onCameraTakePhotoEventListener!=null)
				onCameraTakePhotoEventListener.onPhotoTaking();
		}
	}

	@Override
	public boolean onKeyLongPress(int keyCode, KeyEvent event) {
		// Volume long presses are consumed so they do not reach the default handling; the tracking
		// started in onKeyDown makes the system report them here.
		return keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP ? true
				: super.onKeyLongPress(keyCode, event);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		// Only the key down takes the photo, so one volume press fires the listener once.
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			handled = true;
			takePhoto();
			event.startTracking();
		} else
			handled = super.onKeyDown(keyCode, event);
		return handled;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean handled = false;
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			handled = true;
			// Consuming the key up, together with the key down, keeps volume presses from reaching
			// the default handling while this activity has focus.
			event.startTracking();
		} else
			handled = super.onKeyUp(keyCode, event);
		return handled;
	}
	
	public void setonCameraTakePhotoEventListener(OnCameraTakePhotoEventListener onSKeyDownEventListener)
	{
		this.onCameraTakePhotoEventListener=onSKeyDownEventListener;
	}

	private static class DrawerItemHolder {
		TextView ItemName;
		ImageView ItemIcon;
	}
	
	public void refreshAdapter()
	{
		CustomDrawerAdapter adapter = new CustomDrawerAdapter(MainActivity.this);
		mDrawerList.setAdapter(adapter);
	}
	
	@Override
	public boolean dispatchTouchEvent(final MotionEvent ev) {

		// The event is dispatched first, so views below handle the touch before the close check is
		// set up.
		boolean ret = super.dispatchTouchEvent(ev);

		if (ev.getAction() == MotionEvent.ACTION_DOWN && !isTouch) {
			isTouch = true;
			// The event is recycled once dispatched, so its point is kept for the check.
			final float x = ev.getRawX(), y = ev.getRawY();
			// After 150 ms the drawer closes only if the finger has been lifted (a short tap), the
			// tap was outside the drawer list and tap-to-close is enabled. For example, a tap
			// lasting 80 ms on the content area closes the drawer, while a drag lasting 300 ms
			// does not.
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (!isTouch && !isPointInsideView(x, y, mDrawerList)) {
						if (isTouchEnable) {
							viewActionsContentView.showContent();
						}
					}
				}
			}, 150);
		}

		// Every touch end re-enables tap-to-close, so only the touch that was in progress when the
		// drawer opened is ignored.
		if (ev.getAction() == MotionEvent.ACTION_UP) {
			isTouch = false;
			if (!isTouchEnable) {
				isTouchEnable = true;
			}
			Log.i("dispatchTouchEvent", " isTouchEnable " + isTouchEnable);
		}

		return ret;
	}

	/**
	 * Compares raw screen coordinates with the view's on-screen bounds, using strict comparisons
	 * so edge pixels count as outside. For example, a 300x500 view at (0,100) contains x from 1 to
	 * 299 and y from 101 to 599.
	 */
	public static boolean isPointInsideView(float x, float y, View view) {
		int location[] = new int[2];
		view.getLocationOnScreen(location);
		int viewX = location[0];
		int viewY = location[1];

		// point is inside view bounds
		return ((x > viewX && x < (viewX + view.getWidth())) && (y > viewY && y < (viewY + view.getHeight())));
	}

	Runnable runnableDispatchTocuch = new Runnable() {
		@Override
		public void run() {
			viewActionsContentView.showContent();
		}
	};
	
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.i("onActivityResult","requestCode "+requestCode+" "+resultCode);
		// The current fragment gets every result first, whatever its code and status; the profile
		// upload below only runs for RESULT_OK.
		SuperFragment fragment = getCustomFragment(String.valueOf(getCurrentPosition()));
		if(fragment!=null)
		{
			fragment.onActivityResult(requestCode, resultCode, data);
		}
		
		if (resultCode == RESULT_OK) {  
            try {
				// Codes 101, 102 and 100 are the camera, gallery and third picker started in
				// selectImage.
				if (requestCode == 101) { 
				        // Searches the external storage root for the temp.jpg that the camera
				        // intent was told to write.
				        File f = new File(Environment.getExternalStorageDirectory().toString()); 
				        for (File temp : f.listFiles()) {
				            if (temp.getName().equals("temp.jpg")) {
				                f = temp;
				                break;
				            }
				        }
				        String sFilePath=f.getAbsolutePath();
				        
				        updateUser(sFilePath);
				        
				} else if (requestCode == 102) { 
					
		            // Converts the gallery's content URI to a file path; if no row is found the
		            // path is null and updateUser does nothing.
		            Uri selectedImageUri = data.getData();

		            String sFilePath = getPath(selectedImageUri,this);
		            
		            updateUser(sFilePath);
				} else if (requestCode == 100) {
					
					 // The third picker returns its choice in the "single_path" extra; this may be
					 // a web address, which updateUser sends as a URL field.
					 String sFilePath = data.getStringExtra("single_path");

					 updateUser(sFilePath);
	
				}
			} catch (Exception e) {
				// Any failure during lookup or upload setup is only printed, and
				// super.onActivityResult still runs.
				e.printStackTrace();
			}
        }
		
		// Closes the drawer so the dialog opens over the content.
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	public void selectImage()
	{
		viewActionsContentView.showContent();
		
		final CharSequence[] items = { "Take Photo", "Choose from Gallery","Choose from Facebook",
				"Cancel" };
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Photo");
		builder.setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int item) {
				// Options are matched by label text, so changing a label in items also needs the
				// matching comparison changed.
				if (items[item].equals("Take Photo")) {
					try {
						Intent startintent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
						// The capture is written to temp.jpg at the storage root, the file the 101
						// result branch later looks for.
						File f = new File(android.os.Environment.getExternalStorageDirectory(), "temp.jpg");
						if(f!=null)
						{
							startintent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(f));
							startActivityForResult(startintent, 101);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else if (items[item].equals("Choose from Gallery")) {

					try{
					Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
	                photoPickerIntent.setType("image/*");
	                startActivityForResult(photoPickerIntent, 102);
					} catch (Exception e) {
						e.printStackTrace();
					}
					
					
				} else if (items[item].equals("Choose from Facebook")) {

					// Starts a custom action string with request code 100; the app must have an
					// activity registered for it.
					Intent i = new Intent("viyaa.ACTION_PICK_FB");
					startActivityForResult(i, 100);
				} else if (items[item].equals("Cancel")) {
					if(dialog!=null)
						dialog.dismiss();
				}
				
			}
		});
		builder.show();
	}
	
	
	
	/**
	 * Reads the DATA column for the URI and returns the first row's value, or null when the query
	 * returns no rows.
	 */
	public String getPath(Uri uri, Activity activity) {
        String[] projection = { MediaStore.MediaColumns.DATA };
        String res = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            Cursor cursor = activity.getContentResolver().query(uri, projection, null, null, null);
            if (cursor.moveToFirst()) {
                int column_index = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA);
                res = cursor.getString(column_index);
            }
            cursor.close();
        } else {
            // Before Honeycomb the activity-managed query is used.
            Cursor cursor = activity.managedQuery(uri, projection, null, null, null);
            if (cursor.moveToFirst()) {
                int column_index = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA);
                res = cursor.getString(column_index);
            }
            cursor.close();
        }
        return res;
    }
	
	
	public void updateUser(final String sFilePath)
	{
		// A null path, such as an unresolved gallery URI, skips the upload and shows nothing.
		if(sFilePath!=null)
		{
			// The API key is read on the calling thread and captured for the background request.
			final String api_key=App.LoadStringPreferences("api_key", this);
			
			new AsyncTask<Void, Void, String>() {
				
				@Override
				protected void onPreExecute() {
					if(progressDialog==null)
						progressDialog=new CustomProgressDialog(MainActivity.this);
					
					progressDialog.showDialog();
				}
				
			@Override
			protected String doInBackground(Void... params) {
	
				String result=null;
	
				MultipartBuilder builder = new MultipartBuilder();
				builder.type(MultipartBuilder.FORM);
				
				
				// A path with an http or https scheme is sent as the text field "file_url"; any
				// other path is uploaded as a JPEG file part named "file".
				if(sFilePath!=null&&(sFilePath.contains("http://")||sFilePath.contains("https://")))
				{
					builder.addFormDataPart("file_url", sFilePath);
				}
				else if(sFilePath!=null)
				{
				File file = new File(sFilePath);
				MediaType MEDIA_TYPE_JPG = MediaType.parse("image/jpg");
				builder.addFormDataPart("file", file.getName(), RequestBody.create(MEDIA_TYPE_JPG, file));
				}
				
				RequestBody formBody = builder.build();
				
				// Posts the multipart form to the server path plus "update", with the stored API
				// key as the Authorization header.
				Request request = new Request.Builder()
				      .url(((App)getApplication()).getServerPath() + "update")
				      .header("Authorization",api_key)
				      .post(formBody)
				      .build();
				
					OkHttpClient client = new OkHttpClient();
					Response response;
					try {
						response = client.newCall(request).execute();
					
						// Returns the raw body text; any network or read failure leaves the result
						// null.
						result = response.body().string();
					} catch (IOException e) {
						e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					}
	
				return result;
			}
	
			@Override
				protected void onPostExecute(final String response) {
					Log.i("result",""+response);
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							// The dialog is dismissed whether the request succeeded or not.
							progressDialog.cancelDialog();
							JSONObject result = null;
							try {
								if (response != null)
									result = new JSONObject(response);
								if (result != null) {
									// Only a response with a true "status" changes anything: it
									// shows "msg", saves "profile_picture" as the stored user
									// image, and updates the home fragment if it is showing.
									if (result.optBoolean("status")) {
										Toast.makeText(MainActivity.this, result.optString("msg"), Toast.LENGTH_LONG).show();
										App.SaveStringPreferences("user_image", result.optString("profile_picture"),MainActivity.this);
										String sProfilePicture=result.optString("profile_picture");
										
										SuperFragment fragment = getCustomFragment(String.valueOf(getCurrentPosition()));
										if(fragment!=null&&fragment instanceof HomeFragment)
											((HomeFragment)fragment).setProfile(sProfilePicture);
										
										// Rebuilding the adapter redraws the header row, which
										// loads the new stored image.
										refreshAdapter();
									}
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
							
						}
					});
				
					}
			}.execute();
		}
	}
	
	
	/**
	 * Implemented by a fragment that takes a photo when a volume key is pressed on positions 1 or
	 * 12.
	 */
	public interface OnCameraTakePhotoEventListener {
	    void onPhotoTaking();
	}
	
}
