package com.velvevex.android.photoprocessing;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.intecons.selfysocial.R;
import com.velvevex.android.photoprocessing.helper.SuperActivity;

/**
 * Shows the page at EXTRA_URL (Twitter's sign-in). When the page goes on to the Twitter callback
 * URL, the activity returns RESULT_OK with that URL's oauth_verifier.
 */
public class WebViewActivity extends SuperActivity {

	public static final String EXTRA_URL = "extra_url";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WebView webView = new WebView(this);
		setContentView(webView);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Matching is by prefix, so the callback URL counts whatever query follows it.
				// Returning true keeps the WebView from loading that URL; the activity finishes
				// instead.
				if (url.startsWith(getString(R.string.twitter_callback))) {
					String verifierName = getString(R.string.twitter_oauth_verifier);
					Intent result = new Intent();
					// The extra's key is the verifier's query parameter name. Its value is null
					// when the URL carries no such parameter.
					result.putExtra(verifierName, Uri.parse(url).getQueryParameter(verifierName));
					setResult(RESULT_OK, result);
					finish();
					return true;
				}
				return false;
			}
		});
		webView.loadUrl(getIntent().getStringExtra(EXTRA_URL));
	}
}
