/*
 * Shows a composition search page in a web view. onCreate wires up the header search view, the
 * ContentView loading and error shell, and a configured JYWebView, then calls reloadPage.
 * reloadPage fetches the portal HTML through the JYVolley queue with a one-day custom cache.
 * onResponse injects that HTML into the web view, and an empty or failed response goes to onError.
 * Links tapped inside the page pass through the inner WebViewClient, which turns tagged links into
 * DetailActivity launches. The hot buttons open CompositionActivity, and the search box opens
 * SearchActivity.
 */
package com.jalrevex.sun.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.jalrevex.sun.R;
import com.jalrevex.sun.analysis.DailyReporter;
import com.jalrevex.sun.callback.IH5Callback;
import com.jalrevex.sun.module.User;
import com.jalrevex.sun.request.JYVolley;
import com.jalrevex.sun.util.MD5;
import com.jalrevex.sun.util.SharedConstants;
import com.jalrevex.sun.webjs.jsbridge.BridgeWebView;
import com.jalrevex.sun.widget.ContentView;
import com.jalrevex.sun.widget.HeaderSearchView;
import com.jalrevex.sun.widget.JYWebView;
import com.umeng.analytics.MobclickAgent;
import com.zyt.common.log.LogTag;
import com.zyt.common.util.Strings;

import java.util.Random;

/**
 * 此类用于作文查题的搜索和结果界面的承载控制。
 *
 */
@SuppressLint("NewApi")
@Deprecated
public class CompositionSearchActivity extends SwipableActivity implements
		View.OnClickListener,
		HeaderSearchView.HeadViewListener,
		JYWebView.WebListener,
		ContentView.ContentListener,
		Response.ResponseListener<String>,
		BridgeWebView.IWebViewCallback{

	public static final String TAG = LogTag.makeLogTag("CompositionSearchActivity");

	private ContentView mContentView;
	private User mUser;
	private JYWebView mWebView;

	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 ms, which is one day and fits in an int; reloadPage uses it
	 * as the custom expiry of the cached portal HTML.
	 */
	public static final int COMPOSITION_CACHE_TIME_MS = 24 * 60 * 60 * 1000;
	/** With the jalrevex.server setting, the portal is that server's "portal" page (its root is the api's). */
	public static final String TOPIC_URL = SharedConstants.server(null) == null
			? "https://wechat.miaobi100.com" : SharedConstants.server(null) + "portal";


	/**
	 * 作业通JS功能交互接口对象。
	 */
	private final IH5Callback ih5Callback = new IH5Callback() {

		// The annotation lets page JavaScript call this method on the object registered under the
		// name "android"; both overloads only print their arguments.
		@JavascriptInterface
		@Override
		public void zuoYeTongAppLogin(String mobile, String nickName) {
			System.out.println("0322--> mobile：" + mobile);
			System.out.println("0322--> nickName：" + nickName);
		}

		@JavascriptInterface
		@Override
		public void zuoYeTongAppLogin(String mobile) {
			System.out.println("0322--> mobile：" + mobile);
		}
	};


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_composition_search);

		initGestures();

		findViewById(R.id.left_view).setOnClickListener(this);

		HeaderSearchView searchView = (HeaderSearchView) findView(R.id.search_view);
		searchView.setListener(this);

		/** 获取当前登录用户信息。没有登录用户，则为null。 */
		mUser = getIntent().getParcelableExtra("args-user-info");

		mContentView = (ContentView) findView(R.id.content_container);
		mContentView.setContentListener(this);

		// With the stack count enabled, the inner WebViewClient receives a stackSize, and it
		// intercepts links only when that value is above zero.
		mWebView = (JYWebView) findView(R.id.webview);
		mWebView.setWebListener(this)
				.enableStackCount(true)
				.setJYWebViewClient(new WebViewClient())
				.setJYWebChromeClient(new JYWebView.JYWebChromeClient());

		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
			mWebView.getSettings().setMixedContentMode(
					WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
		}
		mWebView.getSettings().setBlockNetworkImage(false);
		mWebView.getSettings().setJavaScriptEnabled(true);
		//启用DOM存储
		mWebView.getSettings().setDomStorageEnabled(true);
		//多窗口
		mWebView.getSettings().setSupportMultipleWindows(true);
		mWebView.getSettings().setSupportZoom(true);
		//防止中文乱码，
		mWebView.getSettings().setDefaultTextEncodingName("utf-8");
		// The web view itself never caches; caching of the portal HTML happens in the Volley
		// request built by reloadPage.
		mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		//设置交互接口
		mWebView.addJavascriptInterface(ih5Callback,"android");

		reloadPage();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Detaching both clients after destruction means no further page callbacks reach this
		// activity.
		mWebView.setWebChromeClient(null);
		mWebView.setWebViewClient(null);
		mWebView.getSettings().setJavaScriptEnabled(false);
		mWebView.clearCache(true);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		reloadPage();
	}

	/**
	 * A logged-in user gets a single-sign-on URL: mobileNo is raw, nickName is URI-encoded (a
	 * space becomes %20), and sign is the MD5 of the mobile number joined to a fixed suffix.
	 * Without a user, the plain portal URL is loaded. mUser is the value that onCreate read from
	 * the intent.
	 */
	private void reloadPage() {
		String url;
		if (mUser != null) {
			String sign =  MD5.compile(mUser.mMobile + "SIGN_SECRET_PLACEHOLDER");
			url = TOPIC_URL
					+ "/unifiedLogin/zuoYeTongSSO?mobileNo=" + mUser.mMobile
					+ "&nickName=" + Uri.encode(mUser.mNickName)
					+ "&sign=" + sign;
		} else {
			url = TOPIC_URL;
		}
		// The HTML is fetched by Volley rather than by the web view, so the result arrives in
		// onResponse or onErrorResponse on this activity.
		Request request = JYVolley.getInstance()
						.newHtmlRequest(url, this)
						.setShouldCache(true)
						.setCustomCache(true)
						.setCustomExpiresTimeMs(COMPOSITION_CACHE_TIME_MS);

		JYVolley.getInstance().getRequestQueue().add(request);


		// The loading view stays up until onPageFinished without a timeout, onTimeout or onError
		// switches back to the content view.
		mContentView.showLoadingView();
	}


	@Override
	public void onClick(View v) {
		// Each hot button reports to DailyReporter and Umeng, then passes a fixed index from 1 to
		// 6 to onHotItemViewClick.
		switch (v.getId()) {
			case R.id.left_view:
				onBackPressed();
				break;

			case R.id.hot1:
				DailyReporter.getInstance().getCompositionReport().onHotRecommendExpositionAccessTimes();
				MobclickAgent.onEvent(this, "button_subject", "button_shuoming");
				onHotItemViewClick(1);
				break;

			case R.id.hot2:
				DailyReporter.getInstance().getCompositionReport().onHotRecommendArgumentationAccessTimes();
				MobclickAgent.onEvent(this, "button_subject", "button_yilun");
				onHotItemViewClick(2);
				break;

			case R.id.hot3:
				DailyReporter.getInstance().getCompositionReport().onHotRecommendNarrationAccessTimes();
				MobclickAgent.onEvent(this, "button_subject", "button_jixu");
				onHotItemViewClick(3);
				break;

			case R.id.hot4:
				DailyReporter.getInstance().getCompositionReport().onHotRecommendTopicCompositionAccessTimes();
				MobclickAgent.onEvent(this, "button_subject", "button_huati");
				onHotItemViewClick(4);
				break;

			case R.id.hot5:
				DailyReporter.getInstance().getCompositionReport().onHotRecommendPoemAndProseAccessTimes();
				MobclickAgent.onEvent(this, "button_subject", "button_shige");
				onHotItemViewClick(5);
				break;

			case R.id.hot6:
				DailyReporter.getInstance().getCompositionReport().onHotRecommendOthersAccessTimes();
				MobclickAgent.onEvent(this, "button_subject", "button_qita");
				onHotItemViewClick(6);
				break;
		}
	}

	/**
	 * 作文推荐中的热门推荐项点击后，根据指定的题型跳转到作文分类搜索中。
	 * 根据资源文件中的设置，默认选中的题目为随机。
	 * @param index 热门推荐项中的点击项索引。
	 */
	void onHotItemViewClick(int index) {
		String[] keys = getResources().getStringArray(R.array.filter_subject_key);
		// An index outside the array falls back to its last entry; keys and keywords are bounded
		// separately.
		String key = index >= 0 && index < keys.length ? keys[index] : keys[keys.length - 1];

		String[] keywords = getResources().getStringArray(R.array.filter_default_keyword);
		String str = index >= 0 && index < keywords.length ? keywords[index] : keywords[keywords.length - 1];
		// The default keyword entry is a comma-separated list, so "a,b,c" yields three candidates.
		keywords = str.split(",");

		// The generator is seeded with the current time, and the modulo keeps the pick within the
		// candidate count.
		int keywordIndex = Math.abs(new Random(System.currentTimeMillis()).nextInt()) % keywords.length;
		String keyword = keywords[keywordIndex];

		Intent intent = new Intent(getActivityContext(), CompositionActivity.class);
		intent.putExtra("args-subject-key", key);
		intent.putExtra("search_key", keyword);
		intent.putExtra("args-enable-keyword", false);
		startActivity(intent);
	}

	@Override
	public void doSearch(HeaderSearchView view, String keyword) {
	}

	@Override
	public void onSearchViewClick(EditText editText, boolean searchEnabled) {
		MobclickAgent.onEvent(this, "input_zuowen");
		// 日常报告：搜索框点击事件
		DailyReporter.getInstance().getCompositionReport().onHomeInputBoxClick();
		// Tapping the search box does not search in place; it opens SearchActivity with the
		// composition flag set.
		Intent intent = new Intent(getActivityContext(), SearchActivity.class);
		intent.putExtra("args-start-composition-once", true);
		startActivity(intent);
	}

	@Override
	public void onKeyboardSearchClick(boolean searchEnabled) {
	}

	@Override
	public void onRightViewClick(TextView textView, boolean searchEnabled) {
	}

	@Override
	public void onLeftViewClick(TextView textView, boolean searchEnabled) {
	}

	@Override
	public void onTimeout(JYWebView jyWebView) {
		// On a timeout only the loading view is dismissed, and the web view stays visible with
		// whatever it has rendered.
		mContentView.showContentView();
	}

	@Override
	public void onError(JYWebView jyWebView) {
		mContentView.showContentView();
		// On an error the web view is hidden, leaving the ContentView's own content in its place.
		jyWebView.setVisibility(View.GONE);
	}

	@Override
	public void onErrorClick(View view) {
		mContentView.showContentView();
		// This reloads the web view directly, so no new Volley request is made and the cache is
		// not consulted.
		mWebView.reload();
	}

	@Override
	public void onPageStarted() {}

	@Override
	public void onPageFinished() {
		if (mWebView != null && !mWebView.canGoBack()) {}
	}

	@Override
	public void onReceivedError(WebView webView, int errorCode, String description,String failingUrl) {
		// Each call has its own try so that an exception from stopLoading does not skip clearView.
		try {
			webView.stopLoading();
		} catch (Exception e) {
		}
		try {
			mWebView.clearView();
		} catch (Exception e) {
		}
	}

	class WebViewClient extends JYWebView.JYWebViewClient {

		@Override
		public void onPageFinished(JYWebView webView, String url, int stackSize, boolean timeout) {
			super.onPageFinished(webView, url, stackSize, timeout);
			// A timed-out load is left to onTimeout, so the content view is shown here only for a
			// normal finish.
			if (!timeout) {
				mContentView.showContentView();
			}
		}

		@Override
		public boolean shouldOverrideUrlLoading(JYWebView webView, String url,
												int stackSize) {
			boolean overriding = false;
			if (stackSize > 0) {
				Activity activity = (Activity) webView.getContext();
				MobclickAgent.onEvent(activity, "zuowen_topic");
				Uri uri = Uri.parse(url);
				String src = uri.getQueryParameter("src");
				// Only links whose src query parameter equals "zyt", ignoring case, are
				// intercepted; all others return false and load in the web view.
				if ("zyt".equalsIgnoreCase(src)) {
					overriding = true;
					String key = uri.getQueryParameter("key");
					// isTopic is true only when key is exactly "artical"; the
					// "zuowen_topic_article" event fires in the opposite case.
					boolean isTopic = Strings.equals("artical", key);
					DailyReporter.getInstance().getCompositionReport().onTopicAccess(isTopic);
					if (!isTopic) {
						MobclickAgent.onEvent(activity, "zuowen_topic_article");
					}
					String title = uri.getQueryParameter("title");
					String cont = uri.getQueryParameter("cont");
					// The link's title and cont parameters become the detail page's text, and the
					// full URL is passed along as srcUrl.
					Intent intent = new Intent(activity, DetailActivity.class)
							.putExtra("args-topic", isTopic)
							.putExtra("title", title)
							.putExtra("content", cont)
							.putExtra("search_key", "")
							.putExtra("subjectID", SharedConstants.COMPOSITION_SUBJECT)
							.putExtra("srcUrl", url);
					activity.startActivity(intent);
				}
			}
			return overriding;
		}
	}


	@Override
	public void onResponse(String response) {
		// A null or empty body is handled like a network failure, ending in onError(mWebView).
		if (TextUtils.isEmpty(response)) {
			onErrorResponse(null);
		} else {
			// TOPIC_URL is used as the base so that relative links and resources in the injected
			// HTML resolve against the portal.
			mWebView.loadDataWithBaseURL(TOPIC_URL,
					response, "text/html", "utf-8", null);
		}
	}

	@Override
	public void onErrorResponse(VolleyError error) {
		onError(mWebView);
	}



}
