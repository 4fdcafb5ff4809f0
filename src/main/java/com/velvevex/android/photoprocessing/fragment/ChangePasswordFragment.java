/*
 * Lets a signed-in user set a new password by typing it twice. The submit button checks that both
 * fields are filled and equal. cahngePassword then shows a progress dialog and, on a background
 * thread, posts the trimmed password as a form field to the server's changepassword path, with the
 * stored api_key as the Authorization header. When the reply's status is true, its msg appears in
 * an alert whose Ok button goes back.
 */
package com.velvevex.android.photoprocessing.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.intecons.selfysocial.R;
import com.velvevex.android.photoprocessing.App;
import com.velvevex.android.photoprocessing.helper.CustomProgressDialog;
import com.velvevex.android.photoprocessing.helper.SuperFragment;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangePasswordFragment extends SuperFragment {

    EditText etPass1, etPass2;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retained so that the running request's callbacks and the progressDialog field still
        // belong to the same object after the activity is recreated.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.change_password_screen, container, false);
        Button btn = (Button) rootView.findViewById(R.id.bt_submit);
        btn.setOnClickListener(onClickListener);

        etPass1 = (EditText) rootView.findViewById(R.id.et_cpasss_password_new);
        etPass2 = (EditText) rootView.findViewById(R.id.et_cpasss_password_confirm);

        return rootView;
    }

    /**
     * The checks run in order and stop at the first failure with a toast. Only when all pass is
     * the request sent.
     */
    View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                if (v.getId() == R.id.bt_submit) {
                    // The empty and match checks use the trimmed text, which is what is sent.
                    if (etPass1.getText().toString().trim().length() == 0) {
                        Toast.makeText(getActivity(), "Enter your new password", Toast.LENGTH_SHORT).show();
                    } else if (etPass2.getText().toString().trim().length() == 0) {
                        Toast.makeText(getActivity(), "Enter the confirmed password", Toast.LENGTH_SHORT).show();
                    } else if (!etPass1.getText().toString().trim().equals(etPass2.getText().toString().trim())) {
                        Toast.makeText(getActivity(), "Please enter matched password", Toast.LENGTH_SHORT).show();
                    } else {
                        cahngePassword();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Created on the first submit and reused after that. It is shown before each request and
     * dismissed when the reply arrives.
     */
    CustomProgressDialog progressDialog = null;

    public void cahngePassword() {
        if(progressDialog == null)
            progressDialog = new CustomProgressDialog(getActivity());

        progressDialog.showDialog();
        // The key and address are read on the UI thread so the background task does not touch the
        // activity for them.
        final String api_key = App.LoadStringPreferences("api_key", getActivity());
        final String url = ((App)getActivity().getApplication()).getServerPath() + "changepassword";
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String result = null;

                // The new password is sent in a form-encoded body under the key password.
                RequestBody formBody = new FormEncodingBuilder()
                        .add("password", etPass1.getText().toString().trim())
                        .build();

                Request request = new Request.Builder()
                        .url(url)
                        .header("Authorization", api_key)
                        .post(formBody)
                        .build();

                // A new client is made for each request, and execute() blocks this background
                // thread until a reply or a failure.
                OkHttpClient client = new OkHttpClient();
                try {
                    Response response = client.newCall(request).execute();
                    // Any failure, including a network error, leaves result null, which
                    // onPostExecute treats as no response.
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
                Log.i("result", "" + response);
                // Dropped when the screen was left while the request ran.
                if (getActivity() != null) getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        // The dialog is dismissed before the reply is examined, so it closes on
                        // failure too.
                        if(progressDialog != null)
                            progressDialog.cancelDialog();

                        // no response when the request failed
                        if (response == null)
                            return;

                        try {
                            JSONObject jObj = new JSONObject(response);
                            // optBoolean gives false when status is missing or not true, and then
                            // nothing is shown.
                            if (jObj.optBoolean("status")   ) {

                                // When msg is missing, optString returns an empty string, so the
                                // alert still appears, with no message.
                                if(jObj.optString("msg") != null)
                                {
                                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
                                    alertDialog.setMessage(jObj.optString("msg"));
                                    alertDialog.setPositiveButton("Ok",
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                    // Ok leaves this screen through the activity's back
                                                    // handling.
                                                    getActivity().onBackPressed();
                                                }
                                            });
                                    alertDialog.show();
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
