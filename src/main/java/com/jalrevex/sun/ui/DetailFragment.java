/*
 * Shows one question or composition page in a WebView and lets the user favourite it, share it, or
 * start a camera or text search from it. The page comes from a saved favourite HTML file or from
 * the network. onViewCreated wires the views and calls reloadContent, which forces ContentLoader.
 * Its result reaches onLoadComplete, which loads stored HTML directly, loads composition URLs live
 * in the WebView, or fetches other pages with Volley first. The page HTML is kept as the WebView's
 * tag and read back by the favourite button, whose ContentFavoriteTask adds or removes the
 * database row and the saved file, while page JavaScript calls getHtml and saveSource through the
 * "javainterface" bridge. The hosting activity must implement DetailCallback, which supplies the
 * URL, subject and content used throughout.
 */
package com.jalrevex.sun.ui;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONObject;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.jalrevex.sun.JalrevexApplication;
import com.jalrevex.sun.R;
import com.jalrevex.sun.analysis.DailyReporter;
import com.jalrevex.sun.content.DBHelper;
import com.jalrevex.sun.module.FavoriteExam;
import com.jalrevex.sun.module.ShareModel;
import com.jalrevex.sun.request.JYVolley;
import com.jalrevex.sun.util.FileUtils;
import com.jalrevex.sun.util.SharedConstants;
import com.jalrevex.sun.widget.CheckedImageView;
import com.jalrevex.sun.widget.ContentView;
import com.jalrevex.sun.widget.HeaderSearchView;
import com.jalrevex.sun.widget.JYToast;
import com.jalrevex.sun.widget.JYWebView;
import com.jalrevex.sun.widget.ShareBox;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.zyt.common.BaseFragment;
import com.zyt.common.content.TrackAsyncTask;
import com.zyt.common.util.Strings;

/**
 * One instance handles its own button clicks, WebView events, loader completion and scroll-driven
 * header and footer animation.
 */
public class DetailFragment extends BaseFragment implements View.OnClickListener,JYWebView.WebListener,
        Loader.OnLoadCompleteListener<DetailFragment.ContentLoadResult>,JYWebView.OnAnimScrollListener{
    /**
     * Id under which the fragment registers with ContentLoader; onLoadComplete ignores results
     * from any other loader id.
     */
    public static final int FAVORITE_LOADER_ID=0;
    public static final String TAG="DetailFragment";

    /**
     * Result of ContentLoader. htmlData is non-null only when a saved favourite file exists, and
     * url is then the bare entry id; otherwise url is the entry id with device info and client
     * appended for a network load.
     */
    static class ContentLoadResult{
        boolean isFavorite;
        String htmlData;
        String url;
    }
    /**
     * The hosting activity must implement this, as onAttach enforces. getUrl serves as both the
     * favourite entry id and the page address, and getSubject chooses between composition and
     * other handling.
     */
    public interface DetailCallback{
        String getDetailTitle();

        /** 拍照获取的原题 */
        String getContent();
        String getUrl();
        String getKeyword();
        int getSubject();
        boolean newResult();
        boolean isTopicView();
    }
    /**
     * Builds the record stored in the favourites database. When no captured content is given, the
     * question markup is cut from the page HTML, and the saved file is read when no HTML is passed
     * either. Because it may read files, it is called here only from ContentLoader and
     * ContentFavoriteTask background work.
     */
    private static FavoriteExam newFavoriteExam(String entryId,int subjectId,String content,String htmlData){
        FavoriteExam exam=new FavoriteExam();
        exam.questionId=entryId;
        if(TextUtils.isEmpty(content)){
            if(TextUtils.isEmpty(htmlData)){
                htmlData=FileUtils.getFavoHtmlByUrl(entryId);
            }
            content=extractContent(htmlData);
        }
        exam.questionContent=content;
        exam.subjectId=subjectId;
        exam.subjectName=getSubjectByID(subjectId);
        return exam;
    }

    /**
     * Cuts the question div from the page by counting nested "<div" and "</div>" prefixes from its
     * opening tag. Example: for `<div class="question" id="question"><div>a</div>b</div>x`, depth
     * is 1 at the start, 2 at the inner div, 1 after the inner close and 0 at the outer close, so
     * the result is everything before that last "</div>". Empty input or a page without the
     * question div gives "".
     */
    private static String extractContent(String fullHtml){
        String s="";
        if(!TextUtils.isEmpty(fullHtml)) {
            int divBegin = fullHtml.indexOf("<div class=\"question\" id=\"question\"");
            if (divBegin != -1) {
                int beginLength = DIV_BEGIN.length();
                int endLength = DIV_END.length();
                int depth = 0;
                int divEnd = divBegin;
                // Starting at divBegin means the first iteration always counts the question div
                // itself, so depth is 1 before any close can be seen.
                for (int i = divBegin; i < fullHtml.length() - endLength; i++) {
                    if (DIV_BEGIN.equals(fullHtml.substring(i, i + beginLength))) {
                        depth++;
                    }
                    if (DIV_END.equals(fullHtml.substring(i, i + endLength))) {
                        depth--;
                    }
                    if (depth == 0) {
                        // divEnd marks where the matching "</div>" starts, so the result holds the
                        // question div with its inner markup but without its own closing tag. If
                        // no balancing close is found before the last endLength characters, divEnd
                        // stays at divBegin and the result is empty.
                        divEnd = i;
                        break;
                    }
                }
                s = fullHtml.substring(divBegin, divEnd);
            }
        }
        return s;
    }

    /**
     * Set in onAttach and never null afterwards, because onAttach throws otherwise.
     */
    private DetailCallback mCallback;
    /**
     * Pending Volley page request. It is cancelled before a new one is queued and in onDestroy, so
     * a stale response does not load into the view.
     */
    private Request mHtmlRequest;
    private ContentLoader mContentLoader;
    /**
     * Favourite add or remove that is still running. A new click cancels it before starting
     * another, and the field is cleared only after a successful operation.
     */
    private ContentFavoriteTask mFavoriteTask;

    private HeaderSearchView mHeaderView;
    private View mFooterView;
    private ContentView mContentView;
    private JYWebView mWebView;
	private ProgressBar mProgressView;
    private View mTitleView;
    /**
     * Set by shouldOverrideUrlLoading when a followed link keeps loading in place.
     * WebViewChromeClient shows progress only while it is true and clears it when progress reaches
     * 100.
     */
    private boolean mProgressShown;

    private CheckedImageView mFavoriteView;
	private View mCameraView;
    private View mSearchView;
    private View mShareView;

    /**
     * Created on the first share click, reused afterwards, and dismissed in onDestroy.
     */
    private ShareBox mShareBox;
    /**
     * Share result callback. Status 200 shows the success toast. Any other code shows the cancel
     * text, with the no-permission text appended for -101.
     */
    private final SocializeListeners.SnsPostListener mPostListener = new SocializeListeners.SnsPostListener() {

        @Override
        public void onStart() {

        }

        @Override
        public void onComplete(SHARE_MEDIA platform, int stCode, SocializeEntity entity) {
            if (stCode == 200) {
                JYToast.makeText(JalrevexApplication.getInstance().getApplicationContext(), R.string.share_success, Toast.LENGTH_SHORT).show();
            } else {
                String eMsg = "";
                if (stCode == -101 && getActivity() != null) {
                    eMsg = getString(R.string.share_no_permission);
                }
                // getString needs an attached fragment, and a callback that arrives after detach
                // would otherwise throw there.
                if (getActivity() != null)
                    JYToast.makeText(JalrevexApplication.getInstance().getApplicationContext(), getString(R.string.share_cancel) + eMsg, Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * Throws unless the activity implements DetailCallback, so every later use of mCallback can
     * rely on it.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if(activity instanceof DetailCallback){
            mCallback=(DetailCallback)activity;
        }else{
            throw new IllegalArgumentException("Activity use DetailFragment" +
                    "should implements DetailCallback");
        }
    }
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The container is passed only for layout parameters; the fragment manager adds the view
        // itself.
        return inflater.inflate(R.layout.fragment_detail,container,false);
    }

	@Override
    @SuppressLint({"SetJavaScriptEnabled","AddJavascriptInterface"})
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

        mHeaderView=(HeaderSearchView)findView(R.id.header);
        mFooterView=findView(R.id.footer);
        mContentView=(ContentView)findView(R.id.content_container);
        mWebView=(JYWebView)findView(R.id.content);

		mProgressView=(ProgressBar)findView(R.id.progress);
        mTitleView=findView(R.id.title);

        // The header's left button acts as back, and its search field opens SearchActivity with a
        // flag extra.
        mHeaderView.setListener(new HeaderSearchView.SimpleHeadViewListener(){
            @Override
            public void onLeftViewClick(TextView view, boolean searchEnabled) {
                onFragmentBackPressed();
            }

            @Override
            public void onSearchViewClick(EditText view, boolean searchEnabled) {
                super.onSearchViewClick(view, searchEnabled);
                Intent search=new Intent(getActivityContext(), SearchActivity.class)
                        .putExtra("args-start-composition-once", true);
                startActivity(search);
            }
        });

        mFavoriteView=(CheckedImageView)findView(R.id.btn_detail_favo);
        mCameraView=findView(R.id.btn_detail_camera);
        mSearchView=findView(R.id.btn_detail_text);
        mShareView=findView(R.id.btn_detail_share);

        mShareView.setOnClickListener(this);
        mCameraView.setOnClickListener(this);
        mSearchView.setOnClickListener(this);
        mFavoriteView.setOnClickListener(this);

        mWebView.setOverScrollMode(WebView.OVER_SCROLL_NEVER);
        // JavaScript must stay enabled for the "javascript:" URLs sent in onPageFinished and
        // ContentFavoriteTask.onSuccess.
        mWebView.getSettings().setJavaScriptEnabled(true);
        // Those scripts call window.javainterface, so this name must match them; the bridge
        // exposes getHtml and saveSource.
        mWebView.addJavascriptInterface(this,"javainterface");

        mWebView.setWebListener(this)
                .enableStackCount(true)
                .enablePadding(true)
                .setJYWebViewClient(new WebViewClient())
                .setJYWebChromeClient(new WebViewChromeClient());

        // must ,or calculate header height failure
        mHeaderView.post(new Runnable() {
            @Override
            public void run() {
                // The header height is known only after layout, so it is read inside this posted
                // runnable and used as the scroll distance; topic views get the taller
                // search-header padding.
                mWebView.setAnimScrollListener(DetailFragment.this,mHeaderView.getHeight());
                mWebView.setPadding(0, (int) getResources().getDimension(mCallback.isTopicView()
                        ? R.dimen.top_header_search_height : R.dimen.top_header_height), 0, 0);
            }
        });

        // Retrying from the error view repeats only the first steps of reloadContent: it shows the
        // loading view and forces the loader again without clearing the tag or starting a report.
        mContentView.setContentListener(new ContentView.ContentListener() {
            @Override
            public void onErrorClick(View view) {
            	if(mCallback.getSubject()==SharedConstants.COMPOSITION_SUBJECT) {
                    mContentView.showLoadingView();
                } else {
                    mContentView.showSolvingView();
                }
                mContentLoader.forceLoad();
            }
        });
        // The loader is created here, so reloadContent must not be called before onViewCreated has
        // run.
        mContentLoader=new ContentLoader(getActivityContext());
        mContentLoader.registerListener(FAVORITE_LOADER_ID, this);
        reloadContent();
	}

    /**
     * Restarts loading for the current callback values. It shows the loading view for compositions
     * and the solving view otherwise, forces the loader, and clears the WebView tag so the next
     * page's HTML is captured fresh by getHtml or the network response. Topic views hide the
     * footer, show a title tip and use the taller padding. Other views show the footer and the
     * detail title.
     */
    public void reloadContent(){
        if(mCallback.getSubject()==SharedConstants.COMPOSITION_SUBJECT) {
            mContentView.showLoadingView();
        } else {
            mContentView.showSolvingView();
        }
        mContentLoader.forceLoad();
        DailyReporter.getInstance().getBaseReport().getDetailReport().start();
        mWebView.setTag(null);
        // With false, only the in-memory cache is cleared and the WebView's disk cache files are
        // kept.
        mWebView.clearCache(false);

        // Stays unchecked until onLoadComplete reports the favourite state of the new page.
        mFavoriteView.setChecked(false);

        if(mCallback.isTopicView()){
            mHeaderView.hideSearchView(false);
            mFooterView.setVisibility(View.GONE);

            // 专题要显示一个标题
            mHeaderView.setTips("专题："+mCallback.getDetailTitle());
            mHeaderView.setLeftText(0);
            // Before the first layout getHtml-independent header height may still be 0; the
            // runnable posted in onViewCreated sets the listener again after layout.
            mWebView.setAnimScrollListener(DetailFragment.this,mHeaderView.getHeight());
            mWebView.setPadding(0,(int)getResources().getDimension(R.dimen.top_header_search_height),0,0);
        }else {
            mFooterView.setVisibility(View.VISIBLE);
            mHeaderView.hideSearchView(true);
            mHeaderView.setLeftText(mCallback.getDetailTitle());
            mWebView.setAnimScrollListener(DetailFragment.this,mHeaderView.getHeight());
            mWebView.setPadding(0, (int) getResources().getDimension(R.dimen.top_header_height), 0, 0);
        }
    }

    @Override
    public boolean onFragmentBackPressed() {
        // Always returns true, so the back press counts as consumed here after the activity
        // handles it.
        onActivityBackPressed();
        return true;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Saves the daily report when the view goes away, after the detail report was started in
        // reloadContent.
        DailyReporter.getInstance().saveReport();
    }

    @Override
	public void onClick(View v) {
		// Buttons are matched by identity against the fields set in onViewCreated.
		if (v == mCameraView) {
            DailyReporter.getInstance().getCameraReport().onEntryFromDetail();
            DailyReporter.getInstance().getDetailReport().onCameraClick();
            MobclickAgent.onEvent(getActivityContext(), "camera_all", "详情页拍照按钮");
            MobclickAgent.onEvent(getActivityContext(), "detail_button_all", "详情页拍照按钮");
			Intent intent = new Intent(getActivity(), CameraActivity.class);
            // Passes the callback's new-result flag on so the camera screen can use it.
            intent.putExtra("flag-new-result",mCallback.newResult());
			startActivity(intent);
			getActivity().overridePendingTransition(R.anim.slide_in_right,R.anim.slide_out_left);
		} else if (v == mSearchView) {
            DailyReporter.getInstance().getDetailReport().onTextClick();
            MobclickAgent.onEvent(getActivity(), "input_click", "主页输入框");
            MobclickAgent.onEvent(getActivityContext(), "detail_button_all", "详情页文字搜索");
            Intent intent;
            if (mCallback.getSubject() == SharedConstants.COMPOSITION_SUBJECT) {
                intent = new Intent(getActivity(), CompositionSearchActivity.class);
            } else {
                intent = new Intent(getActivity(), InputActivity.class);
                intent.putExtra("flag-new-result", mCallback.newResult());
                intent.putExtra("isShowMathKeypad", true);
            }
            startActivity(intent);
            getActivity().overridePendingTransition(R.anim.slide_in_right,R.anim.slide_out_left);
            // 作文跳转后关闭当前页面
            if (mCallback.getSubject() == SharedConstants.COMPOSITION_SUBJECT) {
                this.getActivity().finish();
            }
        } else if (v == mShareView) {
            DailyReporter.getInstance().getDetailReport().onShareClick();
		    MobclickAgent.onEvent(getActivity(), "common_click", "详情页-题目分享");
            MobclickAgent.onEvent(getActivityContext(), "detail_button_all", "详情页题目分享");
            // getShareModel returns null if building the model throws, and then no share box is
            // shown.
            ShareModel model = getShareModel();
            if (model != null) {
                if (mShareBox == null) {
                    mShareBox = new ShareBox(getActivity());
                    mShareBox.setSnsPostListener(mPostListener);
                }
                mShareBox.setShareModel(model);
                mShareBox.show();
            }
        } else if (v == mFavoriteView) {
            DailyReporter.getInstance().getDetailReport().onFavoriteClick();
            MobclickAgent.onEvent(getActivityContext(), "detail_button_all", "详情页收藏");
            // Clicks are ignored until content is shown, so the WebView tag holds the loaded HTML
            // or is still null.
            if(mContentView.isContentShown()) {
                if (mFavoriteTask != null)
                    mFavoriteTask.cancel(true);
                String entryId = mCallback.getUrl();
                int subject = mCallback.getSubject();
                // The current checked state decides the operation: checked means remove, unchecked
                // means add.
                boolean delete = mFavoriteView.isChecked();
                String content = mCallback.getContent();
                // Null when the page was loaded by URL and getHtml has not answered yet. After a
                // successful add, the task then asks the page for its own source.
                String htmlData = (String) mWebView.getTag();
                mFavoriteTask = new ContentFavoriteTask();
                // The argument order must match the casts in doInBackground: entry id, subject,
                // delete flag, content, HTML.
                mFavoriteTask.executeParallel(entryId, subject, delete, content, htmlData);
            }
        }
	}

    @Override
    public void onLoadComplete(Loader<ContentLoadResult> loader, final ContentLoadResult data) {
        if(loader.getId()==FAVORITE_LOADER_ID){
            if(data!=null && !TextUtils.isEmpty(data.url)){
                // A saved favourite file is shown at once without the network and with no base
                // URL, and it is already counted as a favourite.
                if(!TextUtils.isEmpty(data.htmlData)){
                    mWebView.setTag(data.htmlData);
                    mWebView.loadDataWithBaseURL(null, data.htmlData, "text/html", "UTF-8", null);
                    mFavoriteView.setChecked(data.isFavorite);
                    mContentView.showContentView();
                }else if(mCallback.getSubject()==SharedConstants.COMPOSITION_SUBJECT){
                    mWebView.loadUrl(data.url, true);
                    mFavoriteView.setChecked(data.isFavorite);
                }else{
                    // Other subjects fetch the HTML first so it can be kept as the tag and later
                    // saved without JavaScript. It is then loaded with the request URL as base so
                    // relative links in the page resolve.
                    if(mHtmlRequest!=null){
                        mHtmlRequest.cancel();
                    }
                    mHtmlRequest=JYVolley.getInstance().newHtmlRequest(data.url, new Response.SimpleResponseListener<String>() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            mContentView.showErrorView();
                        }

                        @Override
                        public void onResponse(String htmlData) {
                            if(TextUtils.isEmpty(htmlData)){
                                mContentView.showErrorView();
                            }else{
                                mWebView.setTag(htmlData);
                                mWebView.loadDataWithBaseURL(data.url, htmlData, "text/html", "utf-8", null);
                                mFavoriteView.setChecked(data.isFavorite);
                            }
                        }
                    });
                    JYVolley.getInstance().getRequestQueue().add(mHtmlRequest);
                }
            }else{
                mContentView.showErrorView();
            }
        }
    }

    /**
     * doInBackground does the database and file work and records the outcome in these fields.
     * onSuccess then reads the fields to update the button, show a toast and broadcast the change.
     */
    class ContentFavoriteTask extends TrackAsyncTask<Object,Void,FavoriteExam> {
        String url;
        boolean removeOp;
        boolean opResult;
        int subject;
        boolean needSaveHtml;
        @Override
        protected void onSuccess(FavoriteExam favoriteExam) {
        	super.onSuccess(favoriteExam);
            // A failed database operation leaves the button as it was and sends no broadcast.
            if(opResult && favoriteExam!=null){
                Intent broadCast = new Intent();
                if (removeOp){
                    broadCast.setAction("com.jalrevex.sun.favorite.ACTION_DELETE");
                    JYToast.makeText(getActivity(), R.string.favo_remove, Toast.LENGTH_LONG).show();
                    mFavoriteView.setChecked(false);
                } else {
                    broadCast.setAction("com.jalrevex.sun.favorite.ACTION_ADD");
                    JYToast.makeText(getActivity(), R.string.favo_join, Toast.LENGTH_LONG).show();
                    mFavoriteView.setChecked(true);
                    if (needSaveHtml) {
                        // JSONObject.quote turns the URL into a valid JavaScript string literal.
                        // The subject is passed as a number, so saveSource can check both against
                        // the page currently shown.
                        String method = "javascript:window.javainterface.saveSource(document.getElementsByTagName('html')[0].innerHTML," + JSONObject.quote(url) + "," + subject + ");";
                        mWebView.loadUrl(method);
                    }
                }
                mFavoriteTask = null;
                broadCast.putExtra("favorite", favoriteExam);
                // The broadcast carries the FavoriteExam, and its action tells listeners whether
                // it was added or deleted.
                LocalBroadcastManager.getInstance(getActivityContext()).sendBroadcast(broadCast);
            }
        }

        @Override
        protected FavoriteExam doInBackground(Object... params) {
            FavoriteExam favorite=null;
            // The fields are reset at the start of each run, so a failed run never reports an
            // earlier success.
            opResult=false;
            needSaveHtml=false;
            // With fewer than five parameters the task returns null and opResult stays false, so
            // onSuccess does nothing.
            if(params!=null && params.length>=5){
                url =(String)params[0];
                subject=(Integer)params[1];
                boolean remove=(Boolean)params[2];
                String content=(String)params[3];
                String htmlData=(String)params[4];
                favorite=newFavoriteExam(url,subject,content,htmlData);
                if (remove) {
                    removeOp=true;
                    // The saved HTML file is removed only after the database row was deleted.
                    boolean success = DBHelper.getInstance().deleteFavoritByEntryId(url);
                    if (success) {
                        FileUtils.deleteFavoHtmlByUrl(url);
                        opResult = true;
                    }
                } else {
                    removeOp=false;
                    boolean success = DBHelper.getInstance().addFavoriteExam(favorite);
                    if (success) {
                        // without htmlData the page source is read from the WebView
                        // through javascript in onSuccess and handed to saveSource
                        if(TextUtils.isEmpty(htmlData)){
                            needSaveHtml=true;
                        }else{
                            // The HTML is already at hand, so it is saved directly. saveSource
                            // starts its own parallel task for the file write.
                            saveSource(htmlData, url, subject);
                        }
                        opResult = true;
                    }
                }
            }
            return favorite;
        }
    }

    /**
     * Runs in the background and reads mCallback.getUrl there, so the entry loaded is the one
     * current when forceLoad was called.
     */
    class ContentLoader extends AsyncTaskLoader<ContentLoadResult> {

        public ContentLoader(Context context) {
            super(context);
        }

        @Override
        public ContentLoadResult loadInBackground() {
            String entryId=mCallback.getUrl();
            ContentLoadResult result=new ContentLoadResult();
            result.url=entryId;
            result.htmlData=FileUtils.getFavoHtmlByUrl(entryId);
            // A saved file means the page was favourited. If the database row is missing, it is
            // rebuilt from the file so the button and the favourites list agree.
            if(!TextUtils.isEmpty(result.htmlData)){
                result.isFavorite=DBHelper.getInstance().getFavoriteById(entryId)!=null;
                if(!result.isFavorite){
                    FavoriteExam exam=newFavoriteExam(
                            entryId,
                            mCallback.getSubject(),
                            mCallback.getContent(),
                            result.htmlData);
                    DBHelper.getInstance().addFavoriteExam(exam);
                    result.isFavorite=true;
                }
            }else{
                result.isFavorite=DBHelper.getInstance().isFavorite(entryId);
                result.htmlData=null;
                // Example: entry "page?id=3" becomes "page?id=3&" followed by the device info and
                // "&client=android".
                result.url=entryId+"&"+ JalrevexApplication.getInstance().getDeviceInfo()+"&client=android";
            }
            return result;
        }
    }

    class WebViewChromeClient extends JYWebView.JYWebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // Progress is shown only for links followed in place, not for the first page load.
            if (mProgressShown) {
                if (newProgress == 100) {
                    mProgressView.setVisibility(View.GONE);
                    mProgressShown = false;
                } else {
                    if (mProgressView.getVisibility() == View.GONE) {
                        mProgressView.setVisibility(View.VISIBLE);
                    }
                    mProgressView.setProgress(newProgress);
                }
            }
            super.onProgressChanged(view, newProgress);
        }
    }
    class WebViewClient extends JYWebView.JYWebViewClient {

        @Override
        public void onPageFinished(JYWebView view, String url, int stackSize,boolean timeout) {
            super.onPageFinished(view,url,stackSize,timeout);
            // A timed-out page counts as a failed detail load and shows the error view.
            if(timeout){
                DailyReporter.getInstance().getBaseReport().getDetailReport().finish(false);
                mContentView.showErrorView();
            }else {
                mContentView.showContentView();
                if (mCallback.getSubject() == SharedConstants.COMPOSITION_SUBJECT) {
                    // Removes the elements with ids cproIframe1Wrap to cproIframe10Wrap from
                    // composition pages after they finish loading.
                    String removeIframesScript = "javascript:(function(){" +
                            "for(var i=1;i<=10;i++){" +
                            "var container=document.getElementById(\"cproIframe\"+i+\"Wrap\");" +
                            "container.parentNode.removeChild(container);" +
                            "}" +
                            "})();";
                    mWebView.loadUrl(removeIframesScript);
                }
                // No HTML has been captured yet for a live-loaded page, so the page is asked for
                // its source, which arrives in getHtml.
                if (view.getTag() == null) {
                    mWebView.loadUrl("javascript:window.javainterface.getHtml(document.getElementsByTagName('html')[0].innerHTML)");
                }
                DailyReporter.getInstance().getBaseReport().getDetailReport().finish(true);
            }
        }

        /**
         * Returns true when the start page is requested again or when a link with src=zyt
         * is opened as a new topic detail page; other links keep loading with the progress bar shown.
         */
        @Override
        public boolean shouldOverrideUrlLoading(JYWebView view, String url, int stackSize) {
            boolean handle=false;
            // At stack size 0 the method always returns false and lets the WebView load the URL.
            if(stackSize>0) {
                String oldUrl = mCallback.getUrl();
                if (oldUrl.equals(url)) {
                    handle = true;
                } else {
                    Uri uri = Uri.parse(url);
                    // getQueryParameter throws on opaque URIs such as "mailto:" links, so those
                    // are left to load without reading parameters.
                    if (!uri.isOpaque()) {
                        String src = uri.getQueryParameter("src");
                        if (!"zyt".equalsIgnoreCase(src)) {
                            mProgressShown = true;
                        }else{
                            String key=uri.getQueryParameter("key");
                            String title=uri.getQueryParameter("title");
                            String content=uri.getQueryParameter("cont");

                            // The key "artical" marks a topic. It is reported as such and passed
                            // on as the args-topic extra.
                            boolean isTopic=Strings.equals("artical", key);
                            MobclickAgent.onEvent(getActivityContext(), "zuowen_topic");
                            DailyReporter.getInstance().getCompositionReport().onTopicAccess(isTopic);
                            if(!isTopic){
                                MobclickAgent.onEvent(getActivityContext(), "zuowen_topic_article");
                            }

                            // The link opens a new DetailActivity as a composition page, with the
                            // link itself as srcUrl.
                            Intent intent=new Intent(getActivityContext(),DetailActivity.class)
                                    .putExtra("args-topic", "artical".equals(key))
                                    .putExtra("title", title)
                                    .putExtra("content", content)
                                    .putExtra("search_key", "")
                                    .putExtra("subjectID", SharedConstants.COMPOSITION_SUBJECT)
                                    .putExtra("srcUrl", url);

                            startActivity(intent);
                            handle = true;
                        }
                    }
                }
            }
            return handle;
        }
    }

    @Override
    public void onError(JYWebView webView) {
        mContentView.showErrorView();
        DailyReporter.getInstance().getBaseReport().getDetailReport().finish(false);
    }

    @Override
    public void onTimeout(JYWebView webView) {
        // Loading is stopped first, so a late page cannot replace the error view.
        webView.stopLoading();
        //不让继续显示webview的内容
        mContentView.showErrorView();
        DailyReporter.getInstance().getBaseReport().getDetailReport().finish(false);
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        if(mHtmlRequest!=null){
            mHtmlRequest.cancel();
            mHtmlRequest=null;
        }
        if(mFavoriteTask!=null){
            mFavoriteTask.cancel(true);
            mFavoriteTask=null;
        }
        if(mShareBox!=null){
            mShareBox.dismiss();
            mShareBox=null;
        }
    }
    @Override
    public void onAnimScrollHidden() {
        // While scrolling hides the bars, the title slides up and the footer slides down, out of
        // view; onAnimScrollShown moves both back.
        scrollToggleView(mTitleView, true, true);
        scrollToggleView(mFooterView,false,true);
    }

    @Override
    public void onAnimScrollShown() {
        scrollToggleView(mTitleView, true, false);
        scrollToggleView(mFooterView,false,false);
    }

    @Override
    public void onScrollToTop() {

    }

    @Override
    public void onScrollToBottom() {

    }

    /**
     * Hiding moves a view by its own height, up for topToBottom and down otherwise, and showing
     * returns it to translationY 0. Example: a 120 px footer hidden with topToBottom false ends at
     * translationY 120. Each animation lasts 500 ms.
     */
    private void scrollToggleView(View v ,boolean topToBottom,boolean toHide){
        ObjectAnimator animator;
        if(toHide){
            int direct=topToBottom?-1:1;
            animator=ObjectAnimator.ofFloat(v,"translationY", direct*v.getHeight());
            animator.setDuration(500);
            animator.start();
        }else{
            animator=ObjectAnimator.ofFloat(v,"translationY", 0);
            animator.setDuration(500);
            animator.start();
        }
    }

	/**
	 * Called from page JavaScript. Only the first HTML is kept, so HTML already set from a stored
	 * file or a network response is never replaced.
	 */
	@JavascriptInterface
	public void getHtml(String html) {
		if (mWebView.getTag() == null) {
			mWebView.setTag(html);
		}
	}

    /**
     * Called from page JavaScript and from ContentFavoriteTask. Calls whose URL or subject no
     * longer match the current page are ignored, and the file is written on a parallel task.
     */
    @JavascriptInterface
    public void saveSource(final String html, final String url, final int subject) {
        if (url == null || !url.equals(mCallback.getUrl()) || subject != mCallback.getSubject()) {
            return;
        }
        TrackAsyncTask.executeParallel(new Runnable() {
            @Override
            public void run() {
                try {
                    // Compositions and all other subjects are written by different FileUtils
                    // methods.
                    if (subject == SharedConstants.COMPOSITION_SUBJECT) {
                        FileUtils.saveFavoArticalHtml(html, url);
                    } else {
                        FileUtils.saveFavoMathHtml(html, url);
                    }
                    // The URL is checked again because the page may have changed while the file
                    // was being written.
                    if (mCallback.getUrl().equals(url)) {
                        mContentView.setTag(html);
                    }
                } catch (Exception e) {
                    // Without its page the favourite is not kept.
                    DBHelper.getInstance().deleteFavoritByEntryId(url);
                    FileUtils.deleteFavoHtmlByUrl(url);
                }
            }
        });
    }

	/**
	 * Builds share texts by subject and a share URL with tracking parameters. It returns null if
	 * any step throws, such as getString on a detached fragment.
	 */
	private ShareModel getShareModel() {
		ShareModel model;
		try {
			model = new ShareModel();
			String url = mCallback.getUrl();
			int mark = mCallback.getUrl().indexOf("?");

            // For compositions the query is dropped, except for links starting with the prefix
            // checked below, which are cut just after "#rd" when present. Example: "page?id=3"
            // becomes "page" and then "page?type=share&client=android&from=jy".
            if (mCallback.getSubject() == SharedConstants.COMPOSITION_SUBJECT) {
                model.setTitle(getString(R.string.share_app_artical_title));
                model.setText(getString(R.string.share_app_artical_content));
                if (mark != -1) {
                    if (url.startsWith("http://mp.weixin.qq")) {
                        int rd = url.indexOf("#rd");
                        if (rd != -1) {
                            url = url.substring(0, rd + 3);
                        }
                    } else {
                        url = url.substring(0, mark);
                    }
                }
            } else {
                model.setText(getString(R.string.share_app_text));
                model.setTitle(getString(R.string.share_app_title));
            }
            // Other subjects keep their query, so "page?id=3" becomes
            // "page?id=3&type=share&client=android".
            mark = url.indexOf("?");
            url = url + (mark != -1 ? "&type=share&client=android" : "?type=share&client=android&from=jy");
			model.setImageUrl("http://www.share-host.example/img/partner/partner_share.png");
			model.setUrl(url);
			model.setShareName(getString(R.string.share_app_name));
		} catch (Exception e) {
			model = null;
		}
		return model;
	}

    /**
     * Prefixes counted by extractContent to find where the question div closes.
     */
    final static String DIV_END="</div>";
    final static String DIV_BEGIN= "<div";

    /**
     * Maps subject ids to the short codes stored as subjectName. Ids without a case, and the
     * primary, junior and senior math ids, all give "math".
     */
    public static String getSubjectByID(int id){
        String s="";
        switch (id) {
            case SharedConstants.PRIMARY_MATH_SUBJECT:
            case SharedConstants.JUNIOR_MATH_SUBJECT:
            case SharedConstants.SENIOR_MATH_SUBJECT:
                s="math";
                break;
            case SharedConstants.JUNIOR_PHYSICS_SUBJECT:
            case SharedConstants.SENIOR_PHYSICS_SUBJECT:
                s="phy";
                break;
            case SharedConstants.JUNIOR_CHEMISTRY_SUBJECT:
            case SharedConstants.SENIOR_CHEMISTRY_SUBJECT:
                s="chem";
                break;
            case SharedConstants.JUNIOR_BIOLOGY_SUBJECT:
            case SharedConstants.SENIOR_BIOLOGY_SUBJECT:
                s="bio";
                break;
            case SharedConstants.JUNIOR_GEOGRAPHY_SUBJECT:
            case SharedConstants.SENIOR_GEOGRAPHY_SUBJECT:
                s="geo";
                break;
            case SharedConstants.PRIMARY_CHINESE_SUBJECT:
            case SharedConstants.JUNIOR_CHINESE_SUBJECT:
            case SharedConstants.SENIOR_CHINESE_SUBJECT:
                s="chin";
                break;
            case SharedConstants.PRIMARY_ENGLISH_SUBJECT:
            case SharedConstants.JUNIOR_ENGLISH_SUBJECT:
            case SharedConstants.SENIOR_ENGLISH_SUBJECT:
                s="eng";
                break;
            case SharedConstants.JUNIOR_POLITICS_SUBJECT:
            case SharedConstants.SENIOR_POLITICS_SUBJECT:
                s="pol";
                break;
            case SharedConstants.JUNIOR_HISTORY_SUBJECT:
            case SharedConstants.SENIOR_HISTORY_SUBJECT:
                s="his";
                break;
            case SharedConstants.COMPOSITION_SUBJECT:
                s="wri";
                break;
            default:
                s = "math";
                break;
        }
        return s;
    }

}
