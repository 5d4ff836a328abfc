/*
 * Displays the page named by the "url" extra in a WebView with JavaScript on and caching off,
 * showing a spinner while it loads. A fixed title chosen by the "page_type" extra is replaced by
 * the page's own title once that arrives. For page_type "0" the session id from preferences and
 * the encoded user name are appended to the URL. The back key and the left title view step back
 * through web history before leaving, and links containing "lkme" are passed to another app.
 */
package com.jalrevex.sun.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jalrevex.sun.R;

@SuppressLint({ "SetJavaScriptEnabled", "SetJavaScriptEnabled" })
public class CommonWebActivity extends SwipableActivity implements View.OnClickListener {
	
	private WebView mWebView;
	private TextView mTvTitle;
	private TextView mTvLeftView;
	private Activity mContext = this;
	private ProgressBar progressBar = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_common_web);
		// Only used when page_type is "0".
		String zytSid = getPreferences().getString("sid", null);
		mTvTitle = (TextView) findViewById(R.id.title_view);
		String page_type = getIntent().getStringExtra("page_type");
		String url = getIntent().getStringExtra("url");
		if ("0".equals(page_type)) {
			mTvTitle.setText("找试卷");
			// Joined with '&', so the url extra is expected to carry a query string already.
			String appendStr = "&zytSid=" + zytSid + "&userName=" + Uri.encode(getIntent().getStringExtra("userName"));
			url = url+appendStr;
		} else if ("1".equals(page_type)) {
			mTvTitle.setText("名师课堂");
		} else if ("2".equals(page_type)) {
			mTvTitle.setText("学习圈");
		} 
		mTvLeftView = (TextView) findViewById(R.id.left_view);
		mTvLeftView.setOnClickListener(this);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		mWebView = (WebView) findViewById(R.id.adv_detail_webview);
		WebSettings webSettings = mWebView.getSettings();
		// Caching is disabled and history, form data and cache are cleared so each open fetches
		// fresh content.
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		mWebView.clearHistory();
		mWebView.clearFormData();
		mWebView.clearCache(true);
		webSettings.setJavaScriptEnabled(true);
		mWebView.loadUrl(url);
		mWebView.setWebViewClient(new HelloWebViewClient());
		WebChromeClient wvcc = new WebChromeClient() {
			@Override
			public void onReceivedTitle(WebView view, String title) {
				super.onReceivedTitle(view, title);
				// Overrides the title chosen from page_type.
				mTvTitle.setText(title);
			}
		};
		mWebView.setWebChromeClient(wvcc);
	}



	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.left_view:
			// Steps back within the page history first and closes only when there is none.
			if (mWebView.canGoBack() == true) {
				mWebView.goBack();
			} else {
				this.onBackPressed();
			}
			break;

		default:
			break;
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
		// Same order as the left view: web history first, then the default key handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && mWebView.canGoBack()) {  
	        mWebView.goBack();  
	        return true;  
	    }  
	    return super.onKeyDown(keyCode, event);  
	}
	
	

	private class HelloWebViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {

			// Matching links are opened through ACTION_VIEW and true stops the WebView from
			// loading them; if starting the activity throws, false lets the WebView load the link
			// itself.
			if (url != null && url.contains("lkme")) {
				try {
					Intent intent = new Intent();
					intent.setAction(Intent.ACTION_VIEW);
					Uri content_url = Uri.parse(url.trim());
					intent.setData(content_url);
					startActivity(intent);
				} catch (Exception e) {
					return false;
				}
				return true;
			} else {
				return false; // the view follows the link itself, so a redirect adds no history entry
			}
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			// Shown on each page start and hidden in onPageFinished or onReceivedError.
			progressBar.setVisibility(View.VISIBLE);
		}

		@Override
		public void onLoadResource(WebView view, String url) {
			super.onLoadResource(view, url);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			progressBar.setVisibility(View.GONE);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			progressBar.setVisibility(View.GONE);
		}
	}

}
