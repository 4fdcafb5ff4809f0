/*
 * Shows one photo's details from the fragment arguments and lets the viewer like or unlike it,
 * report it, or, when the stored user id matches the photo's owner id, delete it. onCreateView
 * caches the views, onViewCreated fills them from the argument Bundle and attaches one shared
 * click listener that routes taps by view id. Each action posts a form with the stored api_key as
 * Authorization to the server path plus an endpoint name, on an AsyncTask with a progress dialog,
 * and reads a JSON reply with "status" and "msg". The fields photo_id, sUserId and likes are set
 * in onViewCreated and read later by the requests and by the count update, so the actions rely on
 * the arguments having been read first.
 */
package com.velvevex.android.photoprocessing.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.intecons.selfysocial.R;
import com.velvevex.android.photoprocessing.App;
import com.velvevex.android.photoprocessing.MainActivity;
import com.velvevex.android.photoprocessing.helper.CustomProgressDialog;
import com.velvevex.android.photoprocessing.helper.SuperFragment;
import com.velvevex.android.photoprocessing.helper.TagClick;
import com.velvevex.android.photoprocessing.helper.TagSelectingTextview;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class UserImageFragment extends SuperFragment implements TagClick{
	Button btLike;
	TagSelectingTextview mTagSelectingTextview;
	/**
	 * Last hashtag colour and link status passed to setHashTag.
	 */
	int currentHashTagColor;
	int tempHyperlinkStatus;
	TextView tvDescription,tvName,tvLikes;
	/**
	 * Sent with every request; when null the form simply omits it, and the like button then gets
	 * no listener at all.
	 */
	String photo_id;
	/**
	 * Owner id from the arguments; chooses between the delete and report actions and is also sent
	 * with like requests.
	 */
	String sUserId=null;
	/**
	 * Starts from the "likes" argument and moves by one per successful like or unlike, e.g. 5
	 * becomes 6 after a like.
	 */
	int likes=0;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Only binds views here; their content is filled in onViewCreated once the arguments are
		// read.
		View rootView = inflater.inflate( R.layout.activity_user_image_details, container, false);
		btLike=(Button) rootView.findViewById(R.id.bt_like_on_details);
		mTagSelectingTextview=new TagSelectingTextview();
		tvDescription=(TextView) rootView.findViewById(R.id.tv_description_on_details);
		tvName=(TextView) rootView.findViewById(R.id.tv_user_name_on_details);
		tvLikes=(TextView) rootView.findViewById(R.id.tv_likes_on_details);
		// Without a movement method the clickable hashtag spans built by setHashTag would not
		// react to taps.
		tvDescription.setMovementMethod(LinkMovementMethod.getInstance());
		return rootView;
	}
	@Override
	public void onViewCreated(View rootView, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(rootView, savedInstanceState);
		// With no arguments every view keeps its layout default and no click listener is attached.
		Bundle b=getArguments();
		if(b!=null){
			if(b.containsKey("image")){
				ImageView iv=(ImageView) rootView.findViewById(R.id.iv_user_image_on_details);
				// Before the first layout pass the measured width is 0, so the image is loaded
				// unscaled rather than resized to a zero size.
				if(iv.getMeasuredWidth() != 0){
					Picasso.with(getActivity()).load(b.getString("image")).resize(iv.getMeasuredWidth(), iv.getMeasuredHeight()).centerInside().into(iv);
				}else{
					Picasso.with(getActivity()).load(b.getString("image")).into(iv);
				}

			}
			if(b.containsKey("name")){
				String val=b.getString("name");
				if(val!=null){
					tvName.setText(val);
				}
			}

			// The name stays inert unless the owner branch below turns it into the delete action.
			tvName.setClickable(false);
			tvName.setFocusable(false);
			if(b.containsKey("userid")){
				// Both ids are trimmed before comparing, and a missing user_id preference always
				// leads to the report branch.
				sUserId=b.getString("userid");
				// the owner of the photo gets a delete action instead of the report action
				if(sUserId!=null && App.CheckPreferences("user_id", getActivity())  && App.LoadStringPreferences("user_id", getActivity()).trim().equals(sUserId.trim())){
					tvName.setText("Delete Selfy");
					tvName.setCompoundDrawablesWithIntrinsicBounds(R.drawable.delete_selector, 0, 0, 0);
					tvName.setClickable(true);
					tvName.setFocusable(true);
					tvName.setOnClickListener(onClickListener);
				}else{
					((TextView) rootView.findViewById(R.id.tv_report_on_details)).setVisibility(View.VISIBLE);
					((TextView) rootView.findViewById(R.id.tv_report_on_details)).setOnClickListener(onClickListener);
				}
			}

			if(b.containsKey("likes")){
				// A value such as "12" shows "12 Likes" and sets likes to 12.
				String val=b.getString("likes");
				if(val!=null){
					tvLikes.setText(val+" Likes");
					likes=Integer.parseInt(val);
				}
			}
			if(b.containsKey("description")){
				setHashTag(tvDescription, getResources().getColor(R.color.sky_blue),0,b.getString("description").trim());
			}

			// Resets to the like state first, so only a like_status of exactly "1" after trimming
			// shows unlike; absent or other values leave like.
			btLike.setText(R.string.like);
			btLike.setBackgroundResource(R.drawable.sky_blue_button);

			if(b.containsKey("like_status")){
				String val=b.getString("like_status");
				if(val!=null && b.getString("like_status").trim().equals("1")){
					btLike.setText(R.string.unlike);	
					btLike.setBackgroundResource(R.drawable.red_button);								
				}
			}

			if(b.containsKey("photo_id")){
				photo_id=b.getString("photo_id");				
				btLike.setOnClickListener(onClickListener);
			}
		}
	}
	/**
	 * Builds the spans through TagSelectingTextview with this fragment as the TagClick callback,
	 * so taps on a tag arrive in clickedTag.
	 */
	public void setHashTag(TextView tv,int hashtagColor,int mhyperlickStatus,String text){
		currentHashTagColor=hashtagColor;
		tempHyperlinkStatus=mhyperlickStatus;
		tv.setText(mTagSelectingTextview.addClickablePart(text, this, mhyperlickStatus, hashtagColor), TextView.BufferType.SPANNABLE);
	}
	@Override
	public void clickedTag(String Tag) {
		// Blank tags are ignored; for "#sunset" only the first '#' is removed, giving the search
		// value "sunset" for the new fragment.
		if(Tag!=null && Tag.trim().length()!=0){
			String s=Tag.replaceFirst("#", "");
			Bundle bundle= new Bundle();
			bundle.putString("search", s);
			((MainActivity)getCustomActivity()).addCustomFragment("",getCustomActivity().getCurrentPosition(), 100, bundle);
		}

	}
	/**
	 * Shared by the like button, the report text and, for the owner only, the name text; the view
	 * id picks the action.
	 */
	View.OnClickListener onClickListener= new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if(v.getId()==R.id.bt_like_on_details){
				// The action comes from the current label: a trimmed, lowercased "like" sends 1,
				// any other label sends 0, so the label must always mirror the real state, which
				// onViewCreated and the reply handler keep.
				if(btLike.getText().toString().trim().toLowerCase(Locale.US).equals("like")){
					Like((byte) 1);
				}else{
					Like((byte) 0);
				}
			}else if(v.getId()==R.id.tv_report_on_details){
				reportPhoto();				
			}else if(v.getId()==R.id.tv_user_name_on_details){
				deletePhoto();				
			}
		}
	};

	/**
	 * The api_key and URL are read on the UI thread before the task starts; "is" is 1 to like and
	 * 0 to unlike.
	 */
	void Like(final byte is){
		final CustomProgressDialog progressDialog = new CustomProgressDialog(getActivity());
		final String api_key=App.LoadStringPreferences("api_key",getActivity());
		final String url=((App) getActivity().getApplication()).getServerPath()+"like";
		// doInBackground runs off the main thread because execute() blocks until the server
		// answers; any exception leaves result null.
		new AsyncTask<Void, Void, String>() { 
			String result=null;
			@Override
			protected String doInBackground(Void... params) {
				FormEncodingBuilder builder=new FormEncodingBuilder();
				builder.add("like_status", String.valueOf(is));
				if(photo_id!=null){
					builder.add("photo_id", photo_id);
				}
				if(sUserId!=null){
					builder.add("userid", sUserId);
				}
				RequestBody formBody = builder.build();
				Request request = new Request.Builder()
				.header("Authorization", api_key)
				.url(url)
				.post(formBody)
				.build();
				OkHttpClient client=new OkHttpClient();
				try {
					Response response=client.newCall(request).execute();
					result=response.body().string();
				} catch (IOException e) {
					e.printStackTrace();
				}catch (Exception e) {
					e.printStackTrace();
				}
				return result;
			}
			@Override
			protected void onPreExecute() {
				if(getActivity()!=null){
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							progressDialog.showDialog();
						}
					});					
				}
			}
			@Override
			protected void onPostExecute(final String response) {
				Log.i("result", ""+response);
				// When the fragment is no longer attached the reply is dropped without touching
				// any view.
				if(getActivity()!=null){
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (progressDialog != null) {
								progressDialog.cancelDialog();
							}
							// A null response means the request failed, so only the dialog is
							// dismissed and no toast is shown.
							if(response==null){
								return;
							}
							try{
								JSONObject jObj = new JSONObject(response);
								// The button and the count change only when the server reports status
								// true. A missing or non-boolean status leaves them unchanged.
								if(jObj.optBoolean("status")){
									// A successful like (1) offers unlike next, a successful
									// unlike (0) offers like.
									if(is==1){
										btLike.setText(R.string.unlike);										
										btLike.setBackgroundResource(R.drawable.red_button);								
									}else{
										btLike.setText(R.string.like);
										btLike.setBackgroundResource(R.drawable.sky_blue_button);
									}
									updateLikeStatus(is,photo_id);

								}
								// The message toast appears whatever the status; a missing "msg"
								// gives empty text.
								Toast.makeText(getActivity(), ""+jObj.optString("msg"), Toast.LENGTH_SHORT).show();

							}catch(JSONException e){
								e.printStackTrace();
							}
						}
					});					
				}

			}
		}.execute();		
	}
	/**
	 * Adjusts the count by one, e.g. likes 7 with like_status 0 gives "6 Likes", then sends likes,
	 * like_status and photo_id to OnRefresh of every SuperFragment in the activity, this one
	 * included.
	 */
	void updateLikeStatus(int like_status,String photo_id){

		if(like_status==0){
			likes--;
		}else{
			likes++;
		}
		tvLikes.setText(likes+" Likes");

		Bundle bundle=new Bundle();
		bundle.putString("likes",String.valueOf(likes));
		bundle.putString("like_status",String.valueOf(like_status));
		bundle.putString("photo_id",photo_id);

		// The fragment list can be null, and null entries are skipped.
		List<Fragment> list= getActivity().getSupportFragmentManager().getFragments();
		if(list!=null){
			for(int i=0;i<list.size();i++){
				Fragment fragment=list.get(i);
				if(fragment!=null && fragment instanceof SuperFragment){
					((SuperFragment)fragment).OnRefresh(bundle);
				}
			}
		}
	}

	/**
	 * Asks for confirmation first; only the positive button sends the delete request, Cancel just
	 * closes the dialog.
	 */
	void deletePhoto(){
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
		alertDialog.setMessage("Do you want to delete this selfy?");
		alertDialog.setPositiveButton("Delete Selfy",new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int which) {
				deletePhoto_();
			}
		});
		alertDialog.setNegativeButton("Cancel",new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int which) {
				dialog.cancel();
			}
		});

		alertDialog.show();
	}
	/**
	 * Posts only photo_id to the "delete" endpoint; success is judged by the "status" field of the
	 * JSON reply.
	 */
	void deletePhoto_(){
		final CustomProgressDialog progressDialog = new CustomProgressDialog(getActivity());
		final String api_key=App.LoadStringPreferences("api_key",getActivity());
		final String url=((App) getActivity().getApplication()).getServerPath()+"delete";
		new AsyncTask<Void, Void, String>() { 
			String result=null;
			@Override
			protected String doInBackground(Void... params) {
				FormEncodingBuilder builder=new FormEncodingBuilder();				
				if(photo_id!=null){
					builder.add("photo_id", photo_id);
				}			
				RequestBody formBody = builder.build();
				Request request = new Request.Builder()
				.header("Authorization", api_key)
				.url(url)
				.post(formBody)
				.build();
				OkHttpClient client=new OkHttpClient();
				try {
					Response response=client.newCall(request).execute();
					result=response.body().string();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}			
				return result;
			}
			@Override
			protected void onPreExecute() {
				if(getActivity()!=null){
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							progressDialog.showDialog();
						}
					});					
				}
			}
			@Override
			protected void onPostExecute(final String response) {
				Log.i("result", ""+response);

				if(getActivity()!=null){
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (progressDialog != null) {
								progressDialog.cancelDialog();
							}
							if(response==null){
								return;
							}
							try{
								JSONObject jObj = new JSONObject(response);
								// The toast shows "msg", or empty text when the field is absent.
								if(jObj.optString("msg")!=null){
									Toast.makeText(getActivity(), ""+jObj.optString("msg"), Toast.LENGTH_SHORT).show();
								}
								// Other screens are told about the deletion only when the server
								// reports status true.
								if(jObj.optBoolean("status")){
									deletePhtotoFromFragments();
								}
							}catch(JSONException e){
								e.printStackTrace();
							}
						}
					});					
				}

			}
		}.execute();		
	}

	/**
	 * Sends delete=true with the photo_id so other fragments can drop the photo, and only after
	 * notifying them leaves this screen through onBackPressed.
	 */
	void deletePhtotoFromFragments(){
		Bundle bundle=new Bundle();
		bundle.putBoolean("delete",true);
		bundle.putString("photo_id",photo_id);
		List<Fragment> list= getActivity().getSupportFragmentManager().getFragments();
		if(list!=null){
			for(int i=0;i<list.size();i++){
				Fragment fragment=list.get(i);
				if(fragment!=null && fragment instanceof SuperFragment){
					((SuperFragment)fragment).OnRefresh(bundle);
				}
			}
		}
		getActivity().onBackPressed();

	}

	/**
	 * Collects a description in an EditText; blank or whitespace-only input sends nothing, and
	 * Cancel closes without action.
	 */
	void reportPhoto(){
		AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
		alert.setMessage("Do you want to report this?");
		final EditText input = new EditText(getActivity());
		input.setHint("Please provide description...");
		alert.setView(input);
		alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				String value = input.getText().toString().trim();
				if(value.length()!=0){
					updateReport(value);
				}

			}
		}); 

		alert.setNegativeButton("Cancel",new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog,int whichButton) 
			{
			}
		});

		alert.show();
	}

	/**
	 * Posts photo_id and the trimmed description to "report_photo"; the reply only produces a
	 * toast and changes no view state.
	 */
	void updateReport(final String desc){
		final CustomProgressDialog progressDialog = new CustomProgressDialog(getActivity());
		final String api_key=App.LoadStringPreferences("api_key",getActivity());
		final String url=((App) getActivity().getApplication()).getServerPath()+"report_photo";
		new AsyncTask<Void, Void, String>() { 
			String result=null;
			@Override
			protected String doInBackground(Void... params) {
				FormEncodingBuilder builder=new FormEncodingBuilder();				
				if(photo_id!=null){
					builder.add("photo_id", photo_id);
				}
				if(desc!=null){
					builder.add("desc", desc);
				}

				RequestBody formBody = builder.build();
				Request request = new Request.Builder()
				.header("Authorization", api_key)
				.url(url)
				.post(formBody)
				.build();
				OkHttpClient client=new OkHttpClient();
				try {
					Response response=client.newCall(request).execute();
					result=response.body().string();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}			
				return result;
			}
			@Override
			protected void onPreExecute() {
				if(getActivity()!=null){
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							progressDialog.showDialog();
						}
					});					
				}
			}
			@Override
			protected void onPostExecute(final String response) {
				Log.i("result", ""+response);

				if(getActivity()!=null){
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (progressDialog != null) {
								progressDialog.cancelDialog();
							}
							if(response==null){
								return;
							}
							try{
								JSONObject jObj = new JSONObject(response);
								if(jObj.optString("msg")!=null){
									Toast.makeText(getActivity(), ""+jObj.optString("msg"), Toast.LENGTH_SHORT).show();
								}
							}catch(JSONException e){
								e.printStackTrace();
							}
						}
					});					
				}
			}
		}.execute();		
	}
}
