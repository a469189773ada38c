package com.eltania.tsquare.imobile.purchasing;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows a WAP billing payment page (String extra "URL"). Back returns to Registration, which
 * checks the subscription again whatever the result.
 */
public class WapWebViewActivity extends Activity {

	private WebView			mWebView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mWebView = new WebView(this);
		mWebView.setWebViewClient(new WebViewClient());		// the payment pages' links stay in this view
		setContentView(mWebView);
		mWebView.loadUrl(getIntent().getStringExtra("URL"));
	}
}
