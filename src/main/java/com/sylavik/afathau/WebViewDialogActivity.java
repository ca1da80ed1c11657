/*
 * Full-screen activity whose only view is a WebView that loads the URL passed in the URL extra.
 */
package com.sylavik.afathau;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

public class WebViewDialogActivity extends AppCompatActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The view is built in code, so this activity needs no layout resource.
		WebView webView = new WebView(this);
		// les pàgines del formulari es queden dins el diàleg
		webView.setWebViewClient(new WebViewClient());
		setContentView(webView);
		webView.loadUrl(getIntent().getStringExtra("URL"));
	}
}
