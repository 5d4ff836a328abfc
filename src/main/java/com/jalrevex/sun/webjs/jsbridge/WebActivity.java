/*
 * Hosts a bridge-enabled WebView screen that loads a URL from its launching intent, extended with
 * sign-on query parameters when a User is passed in the same intent. initViews sets up the view,
 * registers the JavaScript handlers and loads the page. The chrome client drives a progress bar
 * that is partly simulated by an Rx timer, and a failed load shows an error panel with a retry
 * button. Web file-upload requests wait in one of two callbacks until an action sheet, the camera
 * or picker, and onActivityResult settle them. A page calling the "android" interface with a login
 * has the user saved through a content provider on a background task.
 */
package com.jalrevex.sun.webjs.jsbridge;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jalrevex.sun.JalrevexApplication;
import com.jalrevex.sun.R;
import com.jalrevex.sun.callback.IH5Callback;
import com.jalrevex.sun.content.JYContract;
import com.jalrevex.sun.module.User;
import com.jalrevex.sun.util.MD5;
import com.jalrevex.sun.webjs.utils.Check;
import com.jalrevex.sun.webjs.utils.FileUtils;
import com.jalrevex.sun.webjs.utils.RealPathUtil;
import com.jalrevex.sun.webjs.widgets.ActionSheet;
import com.jalrevex.sun.webjs.widgets.ProgressWebView;
import com.zyt.common.content.TrackAsyncTask;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.observers.Subscribers;

public class WebActivity extends FragmentActivity implements BridgeWebView.IWebViewCallback {
    private static final String TAG = WebActivity.class.getSimpleName();

    public static final String URL_KEY = "URL";
    public static final String URL_TITLE = "TITLE";

    private static final int REQ_CAMERA = 2;
    private static final int REQ_CHOOSE = 3;

    /**
     * The chrome client reports 0–100 and showProgress receives it times 10, so 1000 means fully
     * loaded. The simulated timer stops at 900, so only a real finish reaches 1000 and hides the
     * bar.
     */
    public static final int MAX_PROGRESS = 1000;
    public static final int MAX_LOADING_PROGRESS = MAX_PROGRESS - 100;

    private ProgressWebView mWebView;
    private TextView mTvTitle;

    /**
     * Target file and its file Uri for a camera capture, set in openCarcme and read again in
     * onActivityResult and afterTakePhoto.
     */
    private File imageFile;
    private Uri cameraUri;

    private LinearLayout mErrorView;
    private String mFailingUrl;
    private ActionSheet mActionSheet;

    /**
     * Emits a tick every 20 ms while a page starts loading, adding 2 to loadingProgress each time.
     * After the 450 ticks taken, that is 900, exactly MAX_LOADING_PROGRESS.
     */
    private Subscriber<Long> loadingSubscriber;
    private int loadingProgress = 0;

    /**
     * Only one upload request is pending at a time. mUploadMessage holds the request from
     * openFileChooser, mFilePathCallback the one from onShowFileChooser. Each is set to null once
     * answered, and a new request is ignored while one is still held.
     */
    private ValueCallback<Uri> mUploadMessage;
    private ValueCallback<Uri[]> mFilePathCallback;

    /**
     * Set in onCreate to the most recently created screen, so the static clearCathe acts on that
     * screen's WebView.
     */
    private static WebActivity instance;
    private User mUser;
    private SaveUserInfoTask mSaveTask;

    public static void startWebActivity(Context context, String url) {
        Intent intent = new Intent(context, WebActivity.class);
        intent.putExtra(WebActivity.URL_KEY, url);
        context.startActivity(intent);
    }
    /**
     * Does nothing when no screen has been created yet or its view is missing.
     */
    public static void clearCathe() {
        if (instance != null && instance.mWebView != null) {
            instance.mWebView.clearCache(true);
        }
    }

    public static void startWebActivity(Context context, String url, String title) {
        Intent intent = new Intent(context, WebActivity.class);
        intent.putExtra(WebActivity.URL_KEY, url);
        intent.putExtra(WebActivity.URL_TITLE, title);
        context.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_web);

        // The reference is stored before initViews, so clearCathe can reach this screen as soon as
        // its views exist.
        WebActivity.instance = this;
        initViews();
    }

    FrameLayout mContainer;

    private void initViews() {
        mWebView = (ProgressWebView) findViewById(R.id.webView);
        findViewById(R.id.left_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back navigation within the page history comes first. The error panel is hidden
                // so the previous page is visible again, and only with no history left does the
                // screen close.
                if (mWebView != null && mWebView.canGoBack()) {
                    if (mErrorView.getVisibility() == View.VISIBLE) {
                        mErrorView.setVisibility(View.GONE);
                    }
                    mWebView.goBack();
                } else {
                    onBackPressed();
                }
            }
        });

        mContainer = (FrameLayout) findViewById(R.id.webView_container);
        mTvTitle = (TextView)findViewById(R.id.title_view);

        initErrorView();

        if (mWebView != null) {
            mWebView.getSettings().setJavaScriptEnabled(true);
            mWebView.setWebViewClient(new SimpleWebViewClient());
            // Runs only on API 11 to 16, since removeJavascriptInterface exists only from API 11.
            if (android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1 && android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
                fixWebView();
            }
            mWebView.setDefaultHandler(new DefaultHandler());
            mWebView.setWebChromeClient(new CustomChromeClient());
            // Handlers are registered before loadUrl below, so they exist before the first page
            // can call them.
            registerHandler();
            mWebView.getSettings().setUseWideViewPort(true);
            mWebView.getSettings().setLoadWithOverviewMode(true);
            mWebView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);

            mWebView.getSettings().setDomStorageEnabled(true);
            mWebView.getSettings().setAppCacheMaxSize(1024 * 1024 * 8);
            String appCachePath = getApplicationContext().getCacheDir().getAbsolutePath();
            mWebView.getSettings().setAppCachePath(appCachePath);
            mWebView.getSettings().setAllowFileAccess(true);
            mWebView.getSettings().setAppCacheEnabled(true);
            mWebView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);

            // Removes all cookies before the first load, so each new screen starts its page
            // without cookies from earlier sessions.
            clearWebViewCache();
            loadUrl();
        }

        loadingSubscriber = new Subscriber<Long>() {
            @Override
            public void onCompleted() {
            }

            @Override
            public void onError(Throwable e) {
            }

            @Override
            public void onNext(Long o) {
                loadingProgress = loadingProgress + 2;
                // The simulated value is capped at MAX_LOADING_PROGRESS, so the bar never shows
                // complete from ticks alone.
                mWebView.getProgressBar().setProgress(Math.min(MAX_LOADING_PROGRESS, loadingProgress));
            }
        };

        mWebView.getProgressBar().setMax(MAX_PROGRESS);
    }

    /**
     * Despite its name it clears only cookies. CookieSyncManager.createInstance is called first
     * because older platforms need it before CookieManager is used.
     */
    public void clearWebViewCache(){
        //清理Webview缓存数据
        CookieSyncManager.createInstance(this);
        CookieManager.getInstance().removeAllCookie();
    }

    private void initErrorView() {
        mErrorView = (LinearLayout) findViewById(R.id.webview_error_view);
        Button retryBtn = (Button) mErrorView.findViewById(R.id.webview_retry_btn);
        retryBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null current URL means the first load itself failed, so the remembered failing
                // URL is loaded again. Otherwise the current page is reloaded.
                if (mWebView.getUrl() == null) {
                    mWebView.loadUrl(mFailingUrl);
                } else {
                    mWebView.reload();
                }
                mErrorView.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Each handler answers its JavaScript caller with a JSON string whose "ret" is true.
     * getUserInfo sends nothing else, getUserToken and getQUA add an empty "data" object, and
     * setNavigationButtonsHidden adds an empty "data" string. The incoming data is not read.
     */
    private void registerHandler() {
        mWebView.registerHandler("getUserInfo", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                JSONObject json = new JSONObject();
                try {
                    json.put("ret", true);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                function.onCallBack(json.toString());
            }
        });

        mWebView.registerHandler("getUserToken", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                JSONObject json = new JSONObject();
                try {
                    json.put("ret", true);
                    JSONObject dataJson = new JSONObject();
                    json.put("data", dataJson);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                function.onCallBack(json.toString());
            }
        });

        mWebView.registerHandler("getQUA", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                JSONObject json = new JSONObject();
                try {
                    json.put("ret", true);
                    JSONObject dataJson = new JSONObject();
                    json.put("data", dataJson);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                function.onCallBack(json.toString());
            }
        });

        mWebView.registerHandler("setNavigationButtonsHidden", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                JSONObject json = new JSONObject();
                try {
                    json.put("ret", true);
                    json.put("data", "");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                function.onCallBack(json.toString());
            }
        });

        mWebView.send("init finish");
        // After this, page start, finish and error events from the bridge view arrive at
        // onPageStarted, onPageFinished and onReceivedError below.
        mWebView.setWebViewCallback(this);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void fixWebView() {
        mWebView.removeJavascriptInterface("searchBoxJavaBridge_");
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The new intent replaces the old one, so loadUrl reads the new URL and user extras.
        setIntent(intent);
        loadUrl();
    }

    private void loadUrl() {
        String url = getIntent().getStringExtra(URL_KEY);
        // The sign is the MD5 of the mobile number joined to a fixed suffix. The nickname is
        // URL-encoded and the mobile number is appended as is.
        mUser = getIntent().getParcelableExtra("args-user-info");
        if (mUser != null) {
            String sign = MD5.compile(mUser.mMobile + "SSO_SIGN_SECRET_PLACEHOLDER");
            url += "/unifiedLogin/zuoYeTongSSO?mobileNo=" + mUser.mMobile + "&nickName=" + getURLEncoderString(mUser.mNickName) + "&sign=" + sign;
        }
        if (mWebView != null && Check.isNotEmpty(url)) {
            // The "android" interface is attached before loading, so the first page can call the
            // login callback.
            mWebView.addJavascriptInterface(ih5Callback, "android");
            mWebView.loadUrl(url);
        }
    }
    /**
     * Returns an empty string for null input, and also when UTF-8 encoding throws.
     */
    public String getURLEncoderString(String str) {
        String result = "";
        if (null == str) {
            return "";
        }
        try {
            result = URLEncoder.encode(str, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return result;
    }
    protected void hideKeypad() {
        View v = getCurrentFocus();
        if (v != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Attaches or removes the "android" interface on each navigation by comparing the target host
     * with the host of the launch URL. A page on the same host, such as a different path on that
     * host, keeps the login bridge.
     */
    private class SimpleWebViewClient extends android.webkit.WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // The login bridge is for the pages of the site the app opened, not for outside links.
            if (TextUtils.equals(Uri.parse(url).getHost(), Uri.parse(getIntent().getStringExtra(URL_KEY)).getHost())) {
                view.addJavascriptInterface(ih5Callback, "android");
            } else {
                view.removeJavascriptInterface("android");
            }
            return false; // the view follows the link itself, so a redirect adds no history entry
        }

    }

    @Override
    public void onPageStarted() {
        updateTitleLeftCloseBtn();
    }

    private void updateTitleLeftCloseBtn() {
    }

    @Override
    public void onPageFinished() {
        updateTitleLeftCloseBtn();
        if (mWebView != null && !mWebView.canGoBack()) {
        }
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        try {
            view.stopLoading();
        } catch (Exception e) {
        }

        try {
            mWebView.clearView();
        } catch (Exception e) {
        }

        mFailingUrl = failingUrl;
        mErrorView.setVisibility(View.VISIBLE);
        mTvTitle.setText("页面加载错误");
    }

    /**
     * A value of 0 marks a new load and starts the timer, and any higher value stops it. The shown
     * value is the larger of the real and simulated progress. For example, with the timer at 300
     * and the view reporting 10% (100), 300 is shown, so the bar does not jump back.
     */
    private void showProgress(int progress) {
        if (progress == 0) {
            // A subscriber stopped by an earlier load cannot receive again, so the count restarts
            // from 0 and a new subscriber is made.
            if (loadingSubscriber.isUnsubscribed()) {
                loadingProgress = 0;
                loadingSubscriber = Subscribers.from(loadingSubscriber); // an unsubscribed one gets nothing more
            }
            Observable.interval(20, TimeUnit.MILLISECONDS).take(450)
                    .observeOn(AndroidSchedulers.mainThread()).subscribe(loadingSubscriber);
        } else {
            loadingSubscriber.onCompleted();
            loadingSubscriber.unsubscribe();
        }

        progress = Math.max(progress, loadingProgress);
        // Only the real value 1000 gets here, because ticks stop at 900. It hides the bar and
        // resets the count for the next page.
        if (progress == MAX_PROGRESS) {
            mWebView.getProgressBar().setVisibility(View.GONE);
            loadingProgress = 0;
        } else {
            if (mWebView.getProgressBar().getVisibility() == View.GONE) {
                mWebView.getProgressBar().setVisibility(View.VISIBLE);
            }
            mWebView.getProgressBar().setProgress(progress);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // While the action sheet is showing, the key goes to default handling instead of web
        // history.
        if (mActionSheet != null && mActionSheet.isResumed()) {
            return super.onKeyDown(keyCode, event);
        }
        if (keyCode == KeyEvent.KEYCODE_BACK && mWebView.canGoBack()) {
            if (mErrorView.getVisibility() == View.VISIBLE) {
                mErrorView.setVisibility(View.GONE);
            }
            mWebView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    public class CustomChromeClient extends WebChromeClient {

        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            return super.onJsAlert(view, url, message, result);
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);

            // Scales the 0–100 value to the bar's 0–1000 range, so 45% becomes 450.
            showProgress(newProgress * 10);
        }

        @Override
        public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
            return super.onJsPrompt(view, url, message, defaultValue, result);
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);

            mTvTitle.setText(title);
        }

        /**
         * This and the next overload add null defaults and end in the three-argument version,
         * which serves upload requests from the older openFileChooser entry point.
         */
        public void openFileChooser(ValueCallback<Uri> uploadMsg) {
            openFileChooser( uploadMsg, null);
        }

        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
            openFileChooser(uploadMsg, acceptType, null);
        }

        @Override
        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
            if(mUploadMessage == null){
                mUploadMessage = uploadMsg;
                //点击后先弹出选择窗口选择
                selectImage();
            }
        }

        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
            if (mFilePathCallback == null) {
                mFilePathCallback = filePathCallback;
                selectImage();
            }
            return true;
        }
    }

    /**
     * 判断是否有SD卡
     *
     * @return 如果有SD卡返回true，如果没有或其他异常返回false
     */
    public final boolean checkSDcard() {
        boolean flag = Environment.getExternalStorageState()
                .equals(Environment.MEDIA_MOUNTED);
        if (!flag) {
            Toast.makeText(this, "请插入手机存储卡再使用本功能",
                    Toast.LENGTH_SHORT).show();
        }
        return flag;
    }

    /**
     * 选择图片
     */
    protected final void selectImage() {
        // With no mounted external storage, a toast is shown and no sheet opens.
        if (!checkSDcard()) {
            return;
        }
        String[] selectPicTypeStr = { "拍照", "选择相片" };
        mActionSheet = ActionSheet
                .createBuilder(JalrevexApplication.getInstance(), getSupportFragmentManager())
                .setCancelBtn(true)
                .setCancelButtonTitle("取消")
                .setOtherButtonTitles(selectPicTypeStr)
                .setTextColor(getResources().getColor(R.color.pagerTab_Indicator))
                .setCancelableOnTouchOutside(true)
                .setListener(new ActionSheet.ActionSheetListener() {

                    @Override
                    public void onDismiss(ActionSheet actionSheet,
                                          boolean isCancel) {
                        // Cancelling the sheet answers the pending upload with null, so the page
                        // is not left waiting.
                        if (isCancel) {
                            UploadUriCallBack(null);
                        }
                    }

                    @Override
                    public void onOtherButtonClick(ActionSheet actionSheet,
                                                   int index) {
                        // Index 0 is the first title, take a photo, and index 1 is the second,
                        // choose a photo.
                        switch (index) {
                            case 0:
                                openCarcme();
                                break;
                            case 1:
                                chosePic();
                                break;

                        }
                    }
                }).show();
    }

    /**
     * 打开相机拍照
     */
    private void openCarcme() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        imageFile = FileUtils.getCaptureFile();
        // For a new file its folder is created. An old capture at that path is deleted, so its
        // existence after the camera returns shows that a new photo was saved.
        if (!imageFile.exists()) {
            File vDirPath = imageFile.getParentFile();
            vDirPath.mkdirs();
        } else {
            if (imageFile.exists()) {
                imageFile.delete();
            }
        }
        cameraUri = Uri.fromFile(imageFile);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
        startActivityForResult(intent, REQ_CAMERA);
    }

    /**
     * 从相册选择
     */
    private void chosePic() {
        try {
            Intent innerIntent = new Intent(Intent.ACTION_GET_CONTENT);
            String IMAGE_UNSPECIFIED = "image/*";
            innerIntent.setType(IMAGE_UNSPECIFIED); // 查看类型
            innerIntent.addCategory(Intent.CATEGORY_OPENABLE);

            Intent wrapperIntent = Intent.createChooser(innerIntent,
                    "请选择图片来源");
            startActivityForResult(wrapperIntent,
                    REQ_CHOOSE);
        } catch (Exception e) {

        }
    }

    /**
     * data must be non-null, because getData is called on it directly.
     */
    private Uri checkChoosePic(Intent data) {
        return RealPathUtil.getUriFromRealPath(this, data.getData());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Results come in only while an upload callback is pending. A cancel from either request
        // answers it with null.
        if (mUploadMessage != null || mFilePathCallback != null) {// 回调为空直接返回
            if (resultCode == RESULT_CANCELED) { // 取消操作
                UploadUriCallBack(null);
            } else {
                if (requestCode == REQ_CAMERA && resultCode == RESULT_OK) {// 拍照
                    // Some camera apps return an intent with no data. The request fails only if,
                    // in that case, no file was written either.
                    if (intent != null && intent.getData() == null && !imageFile.exists()) {
                        UploadUriCallBack(null);
                        return;
                    }
                    afterTakePhoto();
                } else if (requestCode == REQ_CHOOSE && resultCode == RESULT_OK) {// 图片选择
                    if (intent == null || intent.getData() == null) {
                        UploadUriCallBack(null);
                        return;
                    }
                    afterChoosePic(intent);
                }
                super.onActivityResult(requestCode, resultCode, intent);
            }
        }
    }

    /**
     * 拍照后的处理
     */
    private void afterTakePhoto() {
        if (imageFile.exists()) {
            UploadUriCallBack(cameraUri);
        } else {
            UploadUriCallBack(null);
        }
    }

    /**
     * 选择图片后的处理
     *
     * @param data
     */
    private void afterChoosePic(Intent data) {
        // The older callback receives a Uri converted by RealPathUtil, and the newer one an array
        // holding the returned data string parsed as a Uri. If either step throws, null is still
        // delivered and the callback is cleared.
        if (mUploadMessage != null) {
            Uri uri = null;
            try {
                uri = checkChoosePic(data);
            } catch (Exception e) {
                Log.e("test", e.toString());
            }
            mUploadMessage.onReceiveValue(uri);
            mUploadMessage = null;
        } else if (mFilePathCallback != null) {
            Uri[] dataUris = null;
            try {
                dataUris = new Uri[] { Uri.parse(data.getDataString()) };
            }
            catch (Exception e) {
            }
            mFilePathCallback.onReceiveValue(dataUris);
            mFilePathCallback = null;
        }
    }

    /**
     * 将图片的Uri传递给H5执行回调
     *
     */
    private void UploadUriCallBack(final Uri uri) {
        // Answers whichever callback is pending and clears it so a later request can be stored.
        // For the array callback, a null uri is sent as a null array, not an empty one.
        if (mUploadMessage != null) {
            mUploadMessage.onReceiveValue(uri);
            mUploadMessage = null;
        } else if (mFilePathCallback != null) {
            Uri[] uris = null;
            if (uri != null) {
                uris = new Uri[] { uri };
            }
            mFilePathCallback.onReceiveValue(uris);
            mFilePathCallback = null;
        }
    }

    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    protected void onResume() {
        super.onResume();
        mWebView.onResume();
    }

    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    protected void onPause() {
        super.onPause();
        mWebView.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The view is detached from its container and emptied before destroy is called.
        if (mWebView != null) {
            mContainer.removeView(mWebView);
            mWebView.removeAllViews();
            mWebView.destroy();

        }
    }
    private final IH5Callback ih5Callback = new IH5Callback() {

        @Override
        @JavascriptInterface
        public void zuoYeTongAppLogin(String mobileNo) {

        }

        @Override
        @JavascriptInterface
        public void zuoYeTongAppLogin(String mobileNo, String nickName) {
            // Goes on unless both arguments are empty strings. The nickname arrives URL-encoded
            // and is decoded before a User is built with only the nickname and mobile number.
            if (!"".equals(mobileNo) || !"".equals(nickName)) {
                try {
                    String decodedNickName = URLDecoder.decode(nickName,"UTF-8");
                    User user = new User(null,null,null,null,null,null,null,null,
                            decodedNickName,
                            null
                            ,mobileNo,
                            null,null,null);
                    // A save still running from an earlier call is cancelled, so only the latest
                    // login is written.
                    if (mSaveTask != null) {
                        mSaveTask.cancel(true);
                    }
                    mSaveTask = new SaveUserInfoTask();
                    mSaveTask.executeParallel(user);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };
    class SaveUserInfoTask extends TrackAsyncTask<User, Void, User> {

        @Override
        protected User doInBackground(User... params) {
            User user = params[0];
            // Row 0 of the users table is the single stored user. If it exists it is updated, and
            // only exactly one updated row counts as success. Otherwise a new row is inserted,
            // which succeeds when a Uri comes back. Null means the save failed.
            Cursor cursor = getContentResolver().query(Uri.withAppendedPath(JYContract.Users.CONTENT_URI, "" + 0), null, null, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.close();
                if (getContentResolver().update(Uri.withAppendedPath(JYContract.Users.CONTENT_URI,
                        "" + 0),
                        user.contentValues(), null, null) == 1) {
                    return user;
                }
            } else {
                if (cursor != null) {
                    cursor.close();
                }
                Uri uri = getContentResolver().insert(JYContract.Users.CONTENT_URI, user.contentValues());
                if (uri != null) {
                    return user;
                }
            }
            return null;
        }

        @Override
        protected void onSuccess(User user) {
            // The soft keyboard is hidden only after a successful save.
            if (user != null) {
                hideKeypad();
            }
        }

    }
}
