/*
 * Hosts a WebView that opens the URL passed in the "url" extra and offers two share paths: the
 * header share button and share calls made by the page's scripts. onCreate configures the view and
 * tags the user agent, then installs the clients that drive the progress bar, the header title and
 * back label, and the share button. It reads the intent extras, builds the share model, and loads
 * the URL. The activity is exposed to page scripts under the name "JYTouch". As links are
 * followed, that bridge is added for pages on the start URL's host and removed for others. Back
 * navigates the WebView history before leaving.
 */
package com.jalrevex.sun.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.jalrevex.sun.JalrevexApplication;
import com.jalrevex.sun.R;
import com.jalrevex.sun.module.ShareModel;
import com.jalrevex.sun.util.UMShareHelper;
import com.jalrevex.sun.widget.JYToast;
import com.jalrevex.sun.widget.JYWebChromeClient;
import com.jalrevex.sun.widget.ShareBox;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SocializeListeners;

public class BrowserActivity extends SwipableActivity implements View.OnClickListener{
	
	private WebView mBrowser;
	
	/**
	 * Start URL after loadUrl has added any missing scheme; its host is what followed links are
	 * compared against to keep or drop the script bridge.
	 */
	private String mUrl;
	
	/**
	 * Latest non-script URL loaded or followed inside the view.
	 */
	private String mCurrentUrl;
	
	private TextView mTitleView;
	private TextView mBackView;
	private View mShareView;

	private ShareBox mShareBox;
	/**
	 * Built only by the four-argument openShare, so the no-argument openShare does nothing until a
	 * page has called that one.
	 */
	private UMSocialService mController;
	/**
	 * Taken from the "back_text" extra; when non-empty it wins over page titles in the back label,
	 * both on title updates and on every page finish.
	 */
	private String mBackText;
	private String mLastShareUrl;
	private ProgressBar mLoadingBar;
	private ShareModel mShareModel;

	/**
	 * Given to the ShareBox, so it reports results only for shares started from the header button.
	 */
	private final SocializeListeners.SnsPostListener mPostListener = new SocializeListeners.SnsPostListener() {

		@Override
		public void onStart() {
		}

		@Override
		public void onComplete(SHARE_MEDIA platform, int eCode,
				SocializeEntity entity) {
			// Code 200 shows the success toast; any other code shows the cancel text, and -101
			// also appends the no-permission text.
			if (eCode == 200) {
				JYToast.makeText(
						BrowserActivity.this, R.string.share_success,
						Toast.LENGTH_SHORT).show();
			} else {
				String eMsg = "";
				if (eCode == -101) {
					eMsg = getResources().getString(
							R.string.share_no_permission);
				}
				if (this != null) {
					JYToast.makeText(
							BrowserActivity.this,
							getResources().getString(R.string.share_cancel)
									+ eMsg, Toast.LENGTH_SHORT).show();
				}
			}
		}
	};
	
	@SuppressLint({ "SetJavaScriptEnabled", "JavascriptInterface" })
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cheats);
		super.initHeader();

		mBrowser = (WebView) findView(R.id.wv_browser);
		mTitleView = (TextView) findView(R.id.header_title);
		mBackView = (TextView) findView(R.id.header_text);
		mBackView.setOnClickListener(this);
		mShareView = findView(R.id.btn_share);
		mShareView.setOnClickListener(this);
		mLoadingBar = (ProgressBar) findView(R.id.pb_loading);

		mBrowser.getSettings().setDefaultTextEncodingName("UTF-8");
		mBrowser.getSettings().setLoadsImagesAutomatically(true);
		mBrowser.getSettings().setJavaScriptEnabled(true);
		mBrowser.getSettings().setDomStorageEnabled(true);
		mBrowser.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
		mBrowser.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);

		String UA = mBrowser.getSettings().getUserAgentString();
		// Appends " JYBrowser/<version code>/<version name>" to the default agent string, so
		// servers and scripts can tell requests come from this app.
		UA += " JYBrowser/" + JalrevexApplication.getInstance().getVersionCode()
				+ "/" + JalrevexApplication.getInstance().getVersionName();
		mBrowser.getSettings().setUserAgentString(UA);

		// Registered before the first load so the start page gets the bridge;
		// shouldOverrideUrlLoading swaps it per link afterwards.
		mBrowser.addJavascriptInterface(this, "JYTouch");

		mBrowser.setWebChromeClient(new JYWebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				mLoadingBar.setProgress(newProgress);
				super.onProgressChanged(view, newProgress);
			}

			@Override
			public void onReceivedTitle(WebView view, String title) {
				// The header title gets page titles only when the caller passed show_title as
				// true; otherwise the back label shows the back text or, if that is empty, the
				// page title.
				if (getIntent().getBooleanExtra("show_title", false)) {
					mTitleView.setText(title);
				} else if (!TextUtils.isEmpty(mBackText)) {
					mBackView.setText(mBackText);
				} else {
					mBackView.setText(title);
				}
				super.onReceivedTitle(view, title);
			}
		});

		mBrowser.setOverScrollMode(WebView.OVER_SCROLL_NEVER);
		mBrowser.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// javascript: URLs are skipped, so they change neither mCurrentUrl nor the bridge.
				if (!url.toLowerCase().startsWith("javascript:")) {
					mCurrentUrl = url;
					// The bridge is for the pages of the site the app opened, not for outside links.
					if (TextUtils.equals(Uri.parse(url).getHost(), Uri.parse(mUrl).getHost())) {
						view.addJavascriptInterface(BrowserActivity.this, "JYTouch");
					} else {
						view.removeJavascriptInterface("JYTouch");
					}
				}
				return false; // the view follows the link itself, so a redirect adds no history entry
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				mLoadingBar.setVisibility(View.VISIBLE);
				super.onPageStarted(view, url, favicon);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				mLoadingBar.setVisibility(View.GONE);

				boolean notShowShare = getIntent().getBooleanExtra(
						"not_show_share", false);
				// Checked on every page finish, so the share button appears once a page has loaded
				// unless the caller opted out.
				if (notShowShare) {
					mShareView.setVisibility(View.GONE);
				} else {
					mShareView.setVisibility(View.VISIBLE);
				}

				if (!TextUtils.isEmpty(mBackText)) {
					mBackView.setText(mBackText);
				}
				super.onPageFinished(view, url);
			}

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				mLoadingBar.setVisibility(View.GONE);

				super.onReceivedError(view, errorCode, description, failingUrl);
			}
		});

		Intent intent = getIntent();
		boolean isShowTitle = intent.getBooleanExtra("show_title", true);
		if (!isShowTitle) {
			mTitleView.setVisibility(View.GONE);
		}
		// Read after the clients are set but before any load, so their callbacks already see it.
		mBackText = intent.getStringExtra("back_text");
		mBackView.setText(mBackText);

		mUrl = intent.getStringExtra("url");
		
		// Must run after back_text and url are read, because the share model copies both; it gets
		// the raw extra, before loadUrl adds a scheme.
		initUmeng();
		
		if (!TextUtils.isEmpty(mUrl)) {
			loadUrl(mUrl);
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Only hides here; showing the button is left to onPageFinished.
		boolean notShowShare = getIntent().getBooleanExtra("not_show_share",
				false);
		if (notShowShare) {
			mShareView.setVisibility(View.GONE);
		}
	}

	@Override
	public void onBackPressed() {
		// WebView history goes first; an activity opened from a notification returns to the main
		// screen instead of simply closing.
		if (mBrowser.canGoBack()) {
			mBrowser.goBack();
		} else if (getIntent().getBooleanExtra("from_notification", false)) {
			startHomeActivity();
		} else {
			super.onBackPressed();
		}
	}

	private void startHomeActivity() {
		// Starts MainActivity only for the notification case; every call finishes this activity.
		if (getIntent().getBooleanExtra("from_notification", false)) {
			Intent intent = new Intent(this, MainActivity.class);
			startActivity(intent);
		}
		finish();
	}

	private void loadUrl(String url) {
		if (!TextUtils.isEmpty(url)) {
			if(!url.startsWith("http://") && !url.startsWith("https://") && !url.startsWith("file://") ) {
				url = "http://" + url;
			}
			// mUrl is overwritten too, so the host check uses the prefixed form.
			mCurrentUrl = mUrl = url;
			mBrowser.loadUrl(url);
		}
	}
	
	@JavascriptInterface
	public void close() {
		goBack();
	}

	@JavascriptInterface
	public void showTitle(final boolean show) {
		// Bridge calls arrive on a WebView background thread, so view changes are posted to the UI
		// handler.
		mUiHandler.post(new Runnable() {
			@Override
			public void run() {
				// INVISIBLE rather than GONE keeps the title's layout space when a page hides it.
				mTitleView.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
			}
		});
	}

	@JavascriptInterface
	public void setBackText(final String text) {
		mUiHandler.post(new Runnable() {
			@Override
			public void run() {
				mBackView.setText(text);
			}
		});
	}
	
	@JavascriptInterface
	public void openShare() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Reopens the share panel built by an earlier four-argument call; before such a
				// call it does nothing.
				if(null != mController) {
					mController.openShare(BrowserActivity.this, false);
				}
			}
		});
	}

	@JavascriptInterface
	public void openShare(final String targetUrl, final String title, final String content, final String imageUrl) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// A new share controller is built on each call from the page's target, title, text
				// and image, and then opened at once.
				mController = UMShareHelper.getUMController(BrowserActivity.this, "活动分享", title, content, targetUrl, imageUrl);
				mController.openShare(BrowserActivity.this, false);
			}
		});
	}
	
	@JavascriptInterface
	public void openShare(String targetUrl, String title, String content) {
		// Same as the four-argument form, without an image URL.
		openShare(targetUrl, title, content, null);
	}
	
	private void openInternalShare() {
		MobclickAgent.onEvent(this, "common_click", "详情页-题目分享");
		// The box is built on first use with the model from initUmeng and reused for later shares.
		if (mShareBox == null) {
			mShareBox = new ShareBox(this);
			mShareBox.setShareModel(mShareModel);
			mShareBox.setSnsPostListener(mPostListener);
		}
		mShareBox.show();
	}

	private void initUmeng() {
		mShareModel = new ShareModel();
		mShareModel.setTitle(mBackText);
		mShareModel.setText(getString(R.string.share_app_default_content));
		mShareModel.setImageUrl(getString(R.string.share_app_default_img_url));
		mShareModel.setUrl(mUrl);
		mShareModel.setShareName(getString(R.string.share_app_name));
	}
	
	@JavascriptInterface
	public String getDeviceId_2() {
		// Hands the application's device value to page scripts.
		return JalrevexApplication.getInstance().getDeviceId_2();
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		// The header label acts as a back button, including WebView history.
		case R.id.header_text:
			onBackPressed();
			break;
		case R.id.btn_share:
			openInternalShare();
			break;
		default:
			break;
		}
	}
}
