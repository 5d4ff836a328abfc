/*
 * Shows the search result page for either a typed keyword or a photographed question, with the
 * host activity supplying the image, keyword, subject and flags through ResultCallback. A keyword
 * search, or a result reopened from history, loads a list URL straight into the web view. A new
 * photo first plays an entry animation, then registers with ImageUploadHelper, and its onSuccess
 * builds a query URL that Volley fetches as HTML. onResponse renders that HTML and stores a
 * history row in the background. The timeout and error callbacks share mImageAnimEnd and
 * mTopMargin to decide when and where the error view appears, and that view's tag picks the retry
 * path.
 */
package com.jalrevex.sun.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.jalrevex.sun.JalrevexApplication;
import com.jalrevex.sun.R;
import com.jalrevex.sun.analysis.DailyReporter;
import com.jalrevex.sun.content.JYContract;
import com.jalrevex.sun.module.History;
import com.jalrevex.sun.module.Language;
import com.jalrevex.sun.request.JYVolley;
import com.jalrevex.sun.util.ImageUploadHelper;
import com.jalrevex.sun.util.SharedConstants;
import com.jalrevex.sun.util.Utils;
import com.jalrevex.sun.widget.ContentView;
import com.jalrevex.sun.widget.HeaderSearchView;
import com.jalrevex.sun.widget.JYScrollView;
import com.jalrevex.sun.widget.JYWebView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.umeng.analytics.MobclickAgent;
import com.zyt.common.BaseFragment;
import com.zyt.common.content.TrackAsyncTask;

public class ResultFragment extends BaseFragment implements
        HeaderSearchView.HeadViewListener, ContentView.ContentListener, JYWebView.WebListener,
        JYScrollView.OnAnimScrollListener, ImageUploadHelper.ImageUploadListener,
        Response.ResponseListener<String> {

    public static final String TAG = "ResultFragment";

    /**
     * Error kinds are stored as the error view's tag by showErrorView, and onErrorClick reads the
     * tag back to choose how to retry.
     */
    public static final int UPLOAD_ERROR = 1;
    public static final int SEARCH_ERROR = 2;
    public static final int HTML_ERROR = 3;

    private ImageView mImageView;
    /**
     * Stays false only while the photo entry animation runs; every error callback keeps re-posting
     * itself until this turns true again.
     */
    private boolean mImageAnimEnd = true;

    private HeaderSearchView mHeaderView;
    private JYWebView mWebView;
    private JYScrollView mScrollView;
    private ContentView mContentView;
    private View mCoverView;

    private String mRawImageUrl;
    private Request mHtmlRequest;

    /**
     * Offset of the solving and error views below the header and image; -1 until loadContent sets
     * it, and any negative margin leaves the view's layout params untouched.
     */
    private int mTopMargin = -1;
    private int mHeaderHeight;

    private ResultCallback mCallback;
    /**
     * Set in onSuccess when an HTML request starts, and cleared by the first onPageFinished that
     * follows, so one successful search report is sent per request.
     */
    private boolean mNeedStatistics;

    /**
     * Must be implemented by the hosting activity; onAttach rejects any other activity, and every
     * load path reads its data from here.
     */
    public interface ResultCallback {
        Bitmap getImageBitmap();
        String getImagePath();

        boolean forceUpload();
        boolean fromHistory();

        int getImageWidth();
        int getImageHeight();
        int getImageDisplayWidth();
        int getImageDisplayHeight();
        String getRawImagePath();

        String getKeyword();
        int getSubject();
        int getDataType();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Failing early here means every later mCallback call can assume a non-null host.
        if (!(activity instanceof ResultCallback)) {
            throw new IllegalArgumentException("Activity use ResultFragment " +
                    "should implements ResultCallback");
        }
        mCallback = (ResultCallback) activity;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_result, container, false);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        mWebView = (JYWebView) findView(R.id.web);
        mScrollView = (JYScrollView) findView(R.id.content);
        mHeaderView = (HeaderSearchView) findView(R.id.header_search_view);
        mContentView = (ContentView) findView(R.id.content_container);
        mContentView.setContentListener(this);
        mCoverView = findView(R.id.cover_view);
        mWebView.enableStackCount(true)
                .setWebListener(this)
                .setJYWebViewClient(new WebViewClient())
                .setJYWebChromeClient(new JYWebView.JYWebChromeClient())
                .setJavaScriptEnabled(true).setJYOverScrollMode(View.OVER_SCROLL_NEVER);
        mHeaderView.setListener(this);
        mContentView.setContentListener(this);
        mHeaderHeight = getResources().getDimensionPixelSize(R.dimen.top_header_search_height);
        // Posted to the UI handler so the first load runs after onViewCreated has returned rather
        // than inside it.
        mUiHandler.post(new Runnable() {
            @Override
            public void run() {
                loadContent(true);
            }
        });
    }

    public void loadContent(boolean animEnabled) {
        // A response from an earlier upload would otherwise arrive after this reload and overwrite
        // the new content.
        if (mHtmlRequest != null) {
            mHtmlRequest.cancel();
            mHtmlRequest = null;
        }
        // Reset so no error callback from an earlier animation keeps waiting; loadImageContent
        // sets it to false again only when it starts a new animation.
        mImageAnimEnd = true;
        mWebView.clear();
        // With neither an image path nor a raw image path there is nothing to show, so the result
        // is a plain keyword search.
        if (TextUtils.isEmpty(mCallback.getImagePath()) &&
                TextUtils.isEmpty(mCallback.getRawImagePath())) {
            if (mImageView != null) {
                mImageView.setVisibility(View.GONE);
            }
            // The cover and the scroll threshold are just the header height here, since no image
            // sits above the content.
            ViewGroup.MarginLayoutParams params =(ViewGroup.MarginLayoutParams) mCoverView.getLayoutParams();
            params.height = mHeaderHeight;
            mCoverView.setLayoutParams(params);
            mScrollView.setAnimScrollListener(this, mHeaderHeight);
            mTopMargin = mHeaderHeight;
            showSolvingView(mTopMargin);
            String url = SharedConstants.server("http://www.homework-search.example/") + "list?" + JalrevexApplication.getInstance().getDeviceInfo()
                    + "&keyword=" + Uri.encode(mCallback.getKeyword())
                    + "&sid=" + mCallback.getSubject()
                    + "&dt=" + mCallback.getDataType()
                    + "&client=android&v=1";
            mWebView.loadUrl(url, true);
            // A keyword search uses no upload, so upload callbacks must not reach this fragment
            // and show an upload error.
            ImageUploadHelper.getInstance().unsetListener(ResultFragment.this);
        } else {
            loadImageContent(animEnabled);
        }
    }

    private void loadImageContent(boolean animEnabled) {
        Bitmap bitmap = mCallback.getImageBitmap();
        // Needs either a bitmap in memory or a raw path that the image loader can fetch; with
        // neither, only the error view can be shown.
        if (bitmap == null && TextUtils.isEmpty(mCallback.getRawImagePath())) {
            // History bitmap is null
            mContentView.showErrorView();
            ImageUploadHelper.getInstance().unsetListener(ResultFragment.this);
        } else {
            // The image view is created from its stub on the first image load only and reused
            // after that, since the stub is no longer in the layout once made visible.
            if (mImageView == null) {
                findView(R.id.vs_image).setVisibility(View.VISIBLE);
                mImageView = (ImageView) findView(R.id.image);
            }
            int imageWidth = mCallback.getImageDisplayWidth();
            int imageHeight = mCallback.getImageDisplayHeight();
            ViewGroup.MarginLayoutParams params =(ViewGroup.MarginLayoutParams) mCoverView.getLayoutParams();
            params.height = mHeaderHeight + imageHeight;
            mCoverView.setLayoutParams(params);
            mScrollView.setAnimScrollListener(this, mHeaderHeight + imageHeight);
            // The solving view sits half a header below the image, for example a 96 px header and
            // a 400 px image give a cover of 496 and a top margin of 544.
            mTopMargin = mHeaderHeight + imageHeight + mHeaderHeight / 2;
            showSolvingView(mTopMargin);
            mImageView.setImageBitmap(bitmap);
            // A result reopened from history already has its keyword, so it skips the upload and
            // queries the list URL directly.
            if (mCallback.fromHistory()) {
                String url = SharedConstants.server("http://www.homework-search.example/") + "list?" + JalrevexApplication.getInstance().getDeviceInfo()
                        + "&keyword=" + Uri.encode(mCallback.getKeyword())
                        + "&sid=" + mCallback.getSubject()
                        + "&dt=" + mCallback.getDataType()
                        + "&client=android&v=1";
                mWebView.loadUrl(url);
                ImageUploadHelper.getInstance().unsetListener(ResultFragment.this);
                // Without a cached bitmap the stored raw image is loaded from its path, decoded
                // with IN_SAMPLE_INT scaling and ALPHA_8 config to keep memory low.
                if (bitmap == null) {
                    DisplayImageOptions options = new DisplayImageOptions.Builder()
                            .cloneFrom(DisplayImageOptions.createSimple())
                            .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                            .bitmapConfig(Bitmap.Config.ALPHA_8)
                            .build();
                    ImageLoader.getInstance().displayImage(mCallback.getRawImagePath(), mImageView, options);
                }
                // Returns here so a history result plays no entry animation and never registers as
                // upload listener.
                return;
            }
            if (animEnabled) {
                DisplayMetrics dm = getResources().getDisplayMetrics();
                // The image starts rotated by 90 degrees at the screen centre and moves into its
                // final slot; translationY 0 is the slot below the header.
                ObjectAnimator rotateAnim = ObjectAnimator.ofFloat(mImageView, "rotation", 90f, 0f);
                ObjectAnimator translateYAnim = ObjectAnimator.ofFloat(mImageView,
                        "translationY", (dm.heightPixels - imageHeight) / 2 - mHeaderHeight, 0f);
                ObjectAnimator translateXAnim = ObjectAnimator.ofFloat(mImageView,
                        "translationX", (dm.widthPixels - imageWidth) / 2, 0f);
                AnimatorSet animSet = new AnimatorSet();
                animSet.playTogether(rotateAnim, translateYAnim, translateXAnim);
                animSet.setDuration(getResources().getInteger(R.integer.config_image_enter_animation_time));
                animSet.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        // The upload listener is attached only after the animation, so upload
                        // results and errors cannot appear over the moving image.
                        mImageAnimEnd = true;
                        mContentView.setVisibility(View.VISIBLE);
                        ImageUploadHelper.getInstance().setListener(ResultFragment.this, mCallback.getImagePath());
                    }
                });
                mImageAnimEnd = false;
                // Content stays invisible but keeps its layout space while the image flies in.
                mContentView.setVisibility(View.INVISIBLE);
                animSet.start();
            }
        }
    }

    /**
     * Decides which link taps leave the result page for DetailActivity instead of loading inside
     * the web view.
     */
    class WebViewClient extends JYWebView.JYWebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(JYWebView view, String url, int stackCount) {
            // A stack count of zero or less lets the web view load the page itself instead of
            // opening DetailActivity.
            if (stackCount <= 0) {
                return false;
            }
            // handle special page link
            Uri uri = Uri.parse(url);
            // Opaque URIs such as mailto: have no query part to read, so the web view handles
            // them.
            if (uri.isOpaque()) {
                return false;
            }
            String sid = uri.getQueryParameter("sid");
            String order = uri.getQueryParameter("n");
            String srcUrl = uri.getQueryParameter("url");
            // Links without a url parameter pass their own full address on as the source URL.
            if (TextUtils.isEmpty(srcUrl)) {
                srcUrl = url;
            }
            Activity activity = (Activity)view.getContext();
            int subjectId = SharedConstants.ANY_SUBJECT;
            ResultCallback callback = (ResultCallback) activity;
            if (!TextUtils.isEmpty(sid)) {
                // A sid that is present must be numeric; otherwise parseInt throws a
                // NumberFormatException.
                subjectId = Integer.parseInt(sid);
            }
            Intent intent = new Intent(activity, DetailActivity.class)
                    .putExtra("subjectID", subjectId)
                    .putExtra("order", order)
                    .putExtra("search_key", callback.getKeyword())
                    .putExtra("srcUrl", srcUrl);
            // Marks the detail page as opened from a history result, matching the camera and input
            // entries below.
            if (mCallback.fromHistory()) {
                intent.putExtra("flag-new-result", true);
            }
            activity.startActivity(intent);
            DailyReporter.getInstance().getResultReport().onItemClick(0, "", String.valueOf(subjectId), "");
            MobclickAgent.onEvent(view.getContext(), "result_all",
                    Utils.getSubjectNameByID(sid));
            // Returning true stops the web view from navigating, since DetailActivity now shows
            // the link.
            return true;
        }

        @Override
        public void onPageFinished(JYWebView view, String url, int stackSize, boolean timeout) {
            super.onPageFinished(view, url, stackSize, timeout);
            // After a timeout the error view from onTimeout stays on screen instead of the
            // content.
            if (timeout) return;
            mContentView.showContentView();
            if (mNeedStatistics) {
                mNeedStatistics = false;
                DailyReporter.getInstance().getBaseReport().getSearchReport().finish(true);
            }
        }
    }

    @Override
    public void onLeftViewClick(TextView view, boolean searchEnabled) {
        getActivity().onBackPressed();
    }

    @Override
    public void onRightViewClick(TextView view, boolean searchEnabled) {
        DailyReporter.getInstance().getCameraReport().onEntryFromResult();
        // The label string is passed unchanged as the event value for MobclickAgent.
        MobclickAgent.onEvent(getActivityContext(), "camera_all", "结果页拍照按钮");
        Intent intent = new Intent(getActivityContext(), CameraActivity.class);
        if (mCallback.fromHistory()) {
            intent.putExtra("flag-new-result", true);
        }
        startActivity(intent);
        getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    @Override
    public void onSearchViewClick(EditText view, boolean searchEnabled) {
        // Opens the input screen with an empty keyword and the math keypad shown, flagged as
        // coming from the result page.
        Intent intent = new Intent(getActivity(),
                InputActivity.class).setAction(Intent.ACTION_SEND)
                .putExtra("isShowMathKeypad", true)
                .putExtra("search_key", "")
                .putExtra("isFromResult", true);
        if (mCallback.fromHistory()) {
            intent.putExtra("flag-new-result", true);
        }
        startActivity(intent);
        getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        MobclickAgent.onEvent(getActivityContext(), "input_click", "搜索结果输入框");
    }

    @Override
    public void doSearch(HeaderSearchView view, String keyword) {
    }

    @Override
    public void onKeyboardSearchClick(boolean searchEnabled) {
        // Do nothing
    }

    @Override
    public void onTimeout(final JYWebView webView) {
        // Until the entry animation ends the callback re-posts itself to the UI handler, each pass
        // waiting one message-queue turn, so the error waits for the image to settle.
        if (mImageAnimEnd) {
            showErrorView(mTopMargin, SEARCH_ERROR);
        } else {
            mUiHandler.post(new Runnable() {
                @Override
                public void run() {
                    onTimeout(webView);
                }
            });
        }
    }

    @Override
    public void onTimeout() {
        if (mImageAnimEnd) {
            showErrorView(mTopMargin, UPLOAD_ERROR);
        } else {
            mUiHandler.post(new Runnable() {
                @Override
                public void run() {
                    onTimeout();
                }
            });
        }
    }

    @Override
    public void onError(final JYWebView webView) {
        if (mImageAnimEnd) {
            showErrorView(mTopMargin, SEARCH_ERROR);
        } else {
            mUiHandler.post(new Runnable() {
                @Override
                public void run() {
                    onError(webView);
                }
            });
        }
    }

    @Override
    public void onFailed(final String error) {
        if (mImageAnimEnd) {
            showErrorView(mTopMargin, UPLOAD_ERROR);
        } else {
            mUiHandler.post(new Runnable() {
                @Override
                public void run() {
                    onFailed(error);
                }
            });
        }
    }

    @Override
    public void onErrorResponse(final VolleyError error) {
        // A failed HTML request is tagged HTML_ERROR, whose retry re-registers with the upload
        // helper instead of reloading the web view.
        if (mImageAnimEnd) {
            showErrorView(mTopMargin, HTML_ERROR);
        } else {
            mUiHandler.post(new Runnable() {
                @Override
                public void run() {
                    onErrorResponse(error);
                }
            });
        }
    }

    @Override
    public void onResponse(String response) {
        // Relies on mHtmlRequest still holding the request that produced this response; its URL
        // becomes the base URL so relative links in the HTML resolve against the server.
        String url = mHtmlRequest.getUrl();
        mWebView.loadDataWithBaseURL(url, response, "text/html", "utf-8", null, true);
        // save the search to history
        if (!mCallback.fromHistory()) {
            // Arguments must stay in the order HistorySaveTask reads them: HTML, image path,
            // subject, raw image URL.
            new HistorySaveTask().executeParallel(response, mCallback.getImagePath(),
                    mCallback.getSubject(), mRawImageUrl);
        }
    }

    @Override
    public void onAnimScrollHidden() {
        // Passing true for bottomToTop moves the header up by its own height, out of view.
        scrollToggleView(mHeaderView, true, true);
    }

    @Override
    public void onAnimScrollShown() {
        scrollToggleView(mHeaderView, true, false);
    }

    @Override
    public void onScrollToTop() {
        // Do nothing
    }

    @Override
    public void onScrollToBottom() {
        // Do nothing
    }

    @Override
    public void onErrorClick(View view) {
        // An untagged view does nothing; an unknown tag falls back to a full reload without
        // animation.
        if (view.getTag() != null) {
            int type = (int) view.getTag();
            switch (type) {
                case UPLOAD_ERROR:
                    ImageUploadHelper.getInstance().restartUpload();
                    // Passing -1 keeps the top margin that the solving view already has.
                    showSolvingView(-1);
                    break;
                case SEARCH_ERROR:
                    mWebView.reload();
                    showSolvingView(-1);
                    break;
                case HTML_ERROR:
                    // Registers again for the current image path rather than restarting the
                    // upload, unlike UPLOAD_ERROR.
                    ImageUploadHelper.getInstance().setListener(this, mCallback.getImagePath());
                    showSolvingView(-1);
                    break;
                default:
                    loadContent(false);
            }
        }
    }

    private void showErrorView(int topMargin, int error) {
        // Only a search error closes the search report as failed; upload and HTML errors report
        // nothing here.
        switch (error) {
            case SEARCH_ERROR:
                DailyReporter.getInstance().getBaseReport().getSearchReport().finish(false);
                break;
        }
        View errorView = mContentView.showErrorView();
        // The tag is what onErrorClick reads to choose the retry path.
        errorView.setTag(error);
        if (topMargin >= 0) {
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) errorView.getLayoutParams();
            params.topMargin = topMargin;
            errorView.setLayoutParams(params);
        }
    }

    private void showSolvingView(int topMargin) {
        View solvingView = mContentView.showSolvingView();
        if (topMargin >= 0) {
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) solvingView.getLayoutParams();
            params.topMargin = topMargin;
            solvingView.setLayoutParams(params);
        }
    }

    private void scrollToggleView(View v, boolean bottomToTop, boolean isHide) {
        if (isHide) {
            // Direction -1 slides up and 1 slides down; for example a 120 px view moves to -120
            // when hidden bottom to top.
            int direction = bottomToTop ? -1 : 1;
            ObjectAnimator hide = ObjectAnimator.ofFloat(v, "translationY",
                    v.getHeight() * direction);
            hide.setDuration(500);
            hide.start();
        } else {
            ObjectAnimator show = ObjectAnimator.ofFloat(v,
                    "translationY", 0f);
            show.setDuration(500);
            show.start();
        }
    }

    @Override
    public void onSuccess(String serverFile) {
        // Kept so the history row saved in onResponse can store the server copy of the image.
        mRawImageUrl = serverFile;

        // The local parameter is 0 when the server URL starts with either CDN prefix and 1
        // otherwise.
        boolean is7niu = serverFile.startsWith("http://img-a.cdn.example/")
                || serverFile.startsWith("http://img-b.cdn.example/");
        TelephonyManager telephonyManager = (TelephonyManager) JalrevexApplication.getInstance()
                .getSystemService(Context.TELEPHONY_SERVICE);
        // The device line number identifies the user when the platform gives one; when it is empty
        // the app's getDeviceId_2 value is sent instead.
        String phoneNumber = telephonyManager.getLine1Number();
        String url = SharedConstants.server("http://www.homework-search.example/") + "union?&picUrl=" + Uri.encode(serverFile)
                + "&u=" + Uri.encode(TextUtils.isEmpty(phoneNumber) ? JalrevexApplication
                .getInstance()
                .getDeviceId_2() : phoneNumber) + "&rotate=" + 0
                + (is7niu ? "&local=0" : "&local=1") + "&w=" + mCallback.getImageWidth() + "&h="
                + mCallback.getImageHeight() + "&" + JalrevexApplication.getInstance()
                .getDeviceInfo() + "&sid=" + mCallback.getSubject() + "&force=" + (mCallback
                .forceUpload() ? 1 : 0) + "&version=" + JalrevexApplication.getInstance()
                .getVersionName() + "&client=android&v=1";
        // The old request is cancelled and then replaced, so only the latest upload's page can
        // reach onResponse.
        if (mHtmlRequest != null) {
            mHtmlRequest.cancel();
        }
        // Set before the request starts so the next finished page load closes the search report
        // that starts below.
        mNeedStatistics = true;
        mHtmlRequest = JYVolley.getInstance().newHtmlRequest(url, this);
        JYVolley.getInstance().getRequestQueue().add(mHtmlRequest);
        DailyReporter.getInstance().getBaseReport().getSearchReport().start();
    }

    /**
     * Reads the keyword and language from a hidden block in the result HTML and inserts or updates
     * the history row for the image path off the UI thread.
     */
    static class HistorySaveTask extends TrackAsyncTask<Object, Void, Void> {

        @Override
        protected Void doInBackground(Object... params) {
            String html = (String) params[0];
            String path = (String) params[1];
            // Subject arrives boxed as an Integer from executeParallel and is unboxed by this
            // cast.
            int subject = (int) params[2];
            String rawPath = (String) params[3];
            int start = html.indexOf("<div id=\"client_data\" style=\"display:none\">");
            int end = start < 0 ? -1 : html.indexOf("</div>", start);
            // A page without the client data block, such as an error page, gives no keyword.
            String dataStr = end < 0 ? "" : html.substring(start
                    + "<div id=\"client_data\" style=\"display:none\">".length(), end).trim();
            // Data is split on "&&&", for example "x+1=2&&&2" gives keyword "x+1=2" and language
            // 2.
            String[] dataArr = dataStr.split("&&&");
            String keyword = "";
            int language = 0;
            // A missing second part or a non-numeric language throws, and the catch keeps whatever
            // keyword was already read with language 0; empty data gives keyword "" and language
            // 0.
            try {
                keyword = dataArr[0];
                language = Integer.parseInt(dataArr[1]);
                if (language == 2) {
                    // English results are stored under subject 16
                    subject = SharedConstants.PRIMARY_ENGLISH_SUBJECT;
                }
            } catch (Exception e) {
            }
            // Only the escaped angle brackets are turned back into characters; other HTML entities
            // stay as they are.
            keyword = keyword.replace("&lt;", "<");
            keyword = keyword.replace("&gt;", ">");
            History history = new History(History.HISTORY_IMAGE_TYPE, keyword, path, rawPath, 0,
                    System.currentTimeMillis(), subject, Language.fromValue(language));
            // The image path acts as the key: an existing row for it is updated, otherwise a new
            // row is inserted, and the cursor is closed on both paths.
            Cursor c = JalrevexApplication.getInstance().getContentResolver().query(
                    JYContract.Histories.CONTENT_URI, null, "img_url=?",
                    new String[]{path}, null);
            if (c != null && c.getCount() > 0) {
                c.close();
                JalrevexApplication.getInstance().getContentResolver().update(
                        JYContract.Histories.CONTENT_URI, history.contentValues(),
                        "img_url=?",
                        new String[]{path});
            } else {
                if (c != null) {
                    c.close();
                }
                JalrevexApplication.getInstance().getContentResolver().insert(
                        JYContract.Histories.CONTENT_URI, history.contentValues());
            }
            return null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Reports gathered during this page's life are saved before the fragment goes away.
        DailyReporter.getInstance().saveReport();
        // Cancelling keeps a late response from loading into a destroyed web view or starting a
        // history save.
        if (mHtmlRequest != null) {
            mHtmlRequest.cancel();
            mHtmlRequest = null;
        }
    }
}
