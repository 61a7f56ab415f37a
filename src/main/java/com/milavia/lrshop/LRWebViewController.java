/*
 * Shows one piece of web content in a WebView, chosen from intent extras: a raw resource file, a
 * remote URL or an inline HTML string, in that order of precedence. The title extra names the
 * window and the analytics screen, which is reported on each start.
 */
package com.milavia.lrshop;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class LRWebViewController extends Activity {
	private WebView webView;

	public String titleStr = "";
	public String htmlStr = "";
	public String urlStr = "";
	public String fileStr = "";

	private GoogleAnalytics mGaInstance;
	private Tracker defaultGATracker;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mGaInstance = GoogleAnalytics.getInstance(this);
		defaultGATracker = LRMainActivity.getDefaultTracker();

		setContentView(R.layout.lr_web_viewcontroller);

		final Intent mainController = getIntent();

		titleStr = mainController.getStringExtra("titleStr");
		htmlStr = mainController.getStringExtra("htmlStr");
		urlStr = mainController.getStringExtra("urlStr");
		fileStr = mainController.getStringExtra("fileStr");

		setTitle(titleStr);

		webView = (WebView) findViewById(R.id.LRContactForm_WebView);

		webView.setWebViewClient(new HKWebViewClient());
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		if (fileStr.length() > 0) {
			webView.loadUrl("file:///android_res/raw/" + fileStr);
		} else if (urlStr.length() > 0) {
			webView.loadUrl(urlStr);
		} else {
			webView.loadData(htmlStr, "text/html", "UTF-8");
		}
	}

	@Override
	public void onStart() {
		super.onStart();

		setTitle("LR Shop: " + titleStr);

		// The tracker comes from LRMainActivity and can be null, in which case no screen hit is
		// sent.
		if (defaultGATracker != null) {
			String aStr = "LR Shop Webview " + titleStr;
			defaultGATracker.setScreenName(aStr);
			defaultGATracker.send(new HitBuilders.ScreenViewBuilder().build());
		}
	}

	/**
	 * Loading the URL itself and returning true keeps each followed link inside this WebView.
	 */
	private class HKWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			view.loadUrl(url);

			return true;
		}
	}
}
