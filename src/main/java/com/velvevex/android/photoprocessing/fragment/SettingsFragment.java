/*
 * Shows the settings screen: a logout button, a change-password button and a switch that sends the
 * share choice to the server. Logout removes the stored login and share preferences, opens
 * LoginActivity and finishes the current activity. Toggling the switch posts share=1 or share=0 to
 * the server's update endpoint on a background task and then either stores the accepted value or
 * flips the switch back.
 */
package com.velvevex.android.photoprocessing.fragment;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Toast;

import com.intecons.selfysocial.R;
import com.velvevex.android.photoprocessing.App;
import com.velvevex.android.photoprocessing.LoginActivity;
import com.velvevex.android.photoprocessing.MainActivity;
import com.velvevex.android.photoprocessing.helper.CustomProgressDialog;
import com.velvevex.android.photoprocessing.helper.SuperFragment;
import com.velvevex.android.photoprocessing.ui.SwitchButton;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;

import org.json.JSONObject;

public class SettingsFragment extends SuperFragment{


	/**
	 * Bound in onCreateView and changed again when the server answers.
	 */
	SwitchButton sbShare=null;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_settings, container, false);
		((Button)v.findViewById(R.id.bt_logout)).setOnClickListener(onClickListener);
		 ((Button)v.findViewById(R.id.bt_change_passs)).setOnClickListener(onClickListener);
		sbShare=(SwitchButton)v.findViewById(R.id.sbShareSelfy);
		sbShare.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				
			  if(isChecked)updateShare((byte)1);
			  else updateShare((byte)0);
				
				
			}
		});
		
		// The switch starts off only when a stored "share" value trims to "0"; a missing
		// preference shows it on.
		if(App.CheckPreferences("share",getActivity())&&App.LoadStringPreferences("share",getActivity()).trim().equals("0"))sbShare.setChecked(false, false);
			else sbShare.setChecked(true, false);
		
		return v;
	}
	
	Button.OnClickListener onClickListener=new Button.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if(v.getId()==R.id.bt_logout){
				
				// Logging out deletes the key, the profile values and the share choice, so the
				// next login sees no stored share value.
				App.RemovePreference("api_key", getActivity());
				App.RemovePreference("user_image", getActivity());
				App.RemovePreference("user_id", getActivity());
				App.RemovePreference("user_name", getActivity());
				App.RemovePreference("share", getActivity());
				Intent browserIntent = new Intent(getActivity(),LoginActivity.class);
				startActivity(browserIntent);
				getActivity().finish();

				
			}else  if (v.getId() == R.id.bt_change_passs) {
				((MainActivity)getCustomActivity()).addCustomFragment(null, getCustomActivity().getCurrentPosition(), 102, null);
			}
			
		}
	};
	
	
	/**
	 * String.valueOf on the byte gives "1" or "0". The api_key and url are read on the calling
	 * thread before the task starts, and the request sends the key as the Authorization header.
	 */
	void updateShare(final byte is){
		
		final CustomProgressDialog progressDialog = new CustomProgressDialog(getActivity());
	final	String api_key = App.LoadStringPreferences("api_key", getActivity());
	
	final String url = ((App)getActivity().getApplication()).getServerPath()+"update";
	
	
	 new AsyncTask<Void, Void, String>() {

		 @Override
		 protected String doInBackground(Void... params) {
	
		 String result=null;
		FormEncodingBuilder builder = new FormEncodingBuilder();
		 builder.add("share",String.valueOf(is));
		    RequestBody formBody = builder
		    		 .build();
		Request request = new Request.Builder()
		.header("Authorization", api_key)
		.url(url)
		.post(formBody)
		.build();
		OkHttpClient client = new OkHttpClient(); 
		
		// Any exception leaves result null, which onPostExecute handles as a failed reply.
		try
		{
			Response response = client.newCall(request).execute();
			result = response.body().string(); 
			
			
		} catch (IOException e)
		{
			e.printStackTrace();
		}catch (Exception e)
		{
			e.printStackTrace();}
			return result;
		 }
		  @Override
		 protected void onPreExecute() {
			  
			  if(getActivity()!=null)getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					progressDialog.showDialog();
				}
			});
			
		 }
		 @Override
		 protected void onPostExecute(final String response) {	
		
		  Log.i("result", ""+response);
		  		
		 // Runs only while the fragment is still attached.
		 if(getActivity()!=null)getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
				if (progressDialog!=null) progressDialog.cancelDialog();
				try{
				  JSONObject jObj1 = new JSONObject(response);
				  // A reply whose "status" is false or absent flips the switch back to its
				  // previous position.
				  if(!jObj1.optBoolean("status"))sbShare.setChecked(!sbShare.isChecked(), false);
					// Only an accepted value is stored, so the preference follows the switch.
				  else App.SaveStringPreferences("share", String.valueOf(is), getActivity());
					Toast.makeText(getActivity(), jObj1.optString("msg")+"",Toast.LENGTH_SHORT).show();  
				}catch(Exception e)
				{
					 e.printStackTrace();
					 // A null or unparsable reply leaves the switch off without changing the
					 // stored preference.
					 sbShare.setChecked(false, false);
					
				}	
				
	
			}
		 });
		   }
		}.execute();
			
			
			
		}

}
