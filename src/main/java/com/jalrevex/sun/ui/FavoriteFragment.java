/*
 * Shows the user's favorite exam questions in eleven WebViews, one per subject index, each running
 * a local HTML page that talks back to this fragment through the "JYTouch" bridge. changeTo
 * switches the visible subject and starts a LoadFavoriteExamTask, which reads a page of favorites
 * from DBHelper after the last cached id, appends them to mCachedMap, and renders them through a
 * raw template into mHtml. The task or onPageFinished then calls the page's callback function.
 * Page script can take mHtml once through getHtmlData, ask for more with loadNextFavorite, and
 * reveal the view through jsCallback. Local add/remove broadcasts patch the cached lists and
 * inject addFavor/delFavor script into the loaded pages. mCurSubject, mHtml, mLoadTask and
 * mPageFinished are shared by the UI thread, the bridge callbacks and the background task.
 */
package com.jalrevex.sun.ui;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jalrevex.sun.R;
import com.jalrevex.sun.content.DBHelper;
import com.jalrevex.sun.module.FavoriteExam;
import com.jalrevex.sun.util.Utils;
import com.zyt.common.BaseFragment;
import com.zyt.common.content.TrackAsyncTask;
import com.zyt.common.util.Lists;
import com.zyt.common.util.SparseArrays;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class FavoriteFragment extends BaseFragment {
    /**
     * Each index is also the slot in mWebViews and mPageFinished, the key in mCachedMap, and the
     * tag that initWebView sets on the matching WebView.
     */
    public static final int SUBJECT_ALL_INDEX = 0; // 全部科目在列表中的索引值
    public static final int SUBJECT_MATH_INDEX = 1; // 数学在列表中的索引值
    public static final int SUBJECT_PHY_INDEX = 2; // 物理在列表中的索引值
    public static final int SUBJECT_CHEM_INDEX = 3; // 化学在列表中的索引值
    public static final int SUBJECT_BIO_INDEX = 4; // 生物在列表中的索引值
    public static final int SUBJECT_GEO_INDEX = 5; // 地理在列表中的索引值
    public static final int SUBJECT_WRI_INDEX = 6;
    public static final int SUBJECT_ENG_INDEX = 7; // 英语在列表中的索引值
    public static final int SUBJECT_HIS_INDEX = 8; // 历史在列表中的索引值
    public static final int SUBJECT_POL_INDEX = 9; // 政治在列表中的索引值
    public static final int SUBJECT_CHIN_INDEX = 10; // 语文在列表中的索引值
    /**
     * Sizes the per-subject arrays, so a new subject needs a new index below this count and a
     * matching WebView in onViewCreated.
     */
    public static final int TOTAL_SUBJECTS_COUNT = 11; // 科目总个数

    /**
     * Both actions arrive through LocalBroadcastManager and carry a serializable FavoriteExam
     * under INTENT_EXTRA_FAVORITE.
     */
    public static final String ACTION_ADD_FAVORITE = "com.jalrevex.sun.favorite.ACTION_ADD";
    public static final String ACTION_REMOVE_FAVORITE = "com.jalrevex.sun.favorite.ACTION_DELETE";
    public static final String INTENT_EXTRA_FAVORITE = "favorite";
    public static final String TAG = "Favorite";
    /**
     * 当前选中的科目
     */
    private int mCurSubject = SUBJECT_ALL_INDEX;
    /**
     * At most one load task is tracked; it is replaced when it is finished, cancelled or for
     * another subject.
     */
    private LoadFavoriteExamTask mLoadTask;

    private final SubjectAdapter mAdapter = new SubjectAdapter();

    private final WebView[] mWebViews = new WebView[TOTAL_SUBJECTS_COUNT]; // 收藏的网页.
    /**
     * Set in onPageFinished, and cleared when a subject marked needUpdate is reloaded; the load
     * task polls it before returning.
     */
    private final boolean[] mPageFinished = new boolean[TOTAL_SUBJECTS_COUNT]; // 网页是否OnLoad
    private String mFavoriteTemplate; // 收藏条目的模板.
    /**
     * Holds one list per subject index, created in onCreateView, so get(0..10) never returns null
     * after that point.
     */
    private final SparseArray<List<FavoriteExam>> mCachedMap = SparseArrays.newSparseArray(); // 按科目缓存的收藏列表
    /**
     * One-shot handoff of rendered entry HTML to page script; getHtmlData clears it after reading.
     */
    private String mHtml; // 存储加载的HTML字符串
    private View mCoverView, mEmptyView; // 加载前的覆盖页, 无数据时的提示
    private ProgressBar mLoadingBar; // 加载数据时的进度条
    private PopupWindow mPopupWindow; // 顶部科目的选择条目
    private TextView mSubjectView; // 顶部科目的文本提示
    private View mSubContainer; // 顶部科目的容器
    private ImageView mSubjectTriangle; // 顶部科目的旋转Icon

    /**
     * While non-null, further showDetail calls do nothing, so repeated taps launch one detail
     * screen until onResume resets it.
     */
    private FragmentRunnable mShowDetailRunnable; // 跳转到详情页面的任务


    @JavascriptInterface
    public void jsCallback() {
        // Bridge methods are not called on the main thread, so the view changes are posted to the
        // handler.
        mHandler.post(new FragmentRunnable("Callback", this) {
            @Override
            public void go() {
                showWebView(mCurSubject);
            }
        });
    }

    @JavascriptInterface
    public String getHtmlData() {
        // Returns "" when nothing is pending, and clears the field so the same batch is never
        // handed out twice.
        String s = mHtml == null ? "" : mHtml;
        mHtml = null;
        return s;
    }



    @JavascriptInterface
    public void onDataChanged(int subject) {
    }

    @JavascriptInterface
    public synchronized void loadNextFavorite() {
        // A new page load starts only when no live task exists for the current subject, so
        // repeated scroll requests during a load do not queue duplicate queries.
        if (mLoadTask == null || mLoadTask.getStatus() == AsyncTask.Status.FINISHED || mLoadTask.isCancelled() || mLoadTask.subject != mCurSubject) {
            if (mLoadTask != null && !mLoadTask.isCancelled()) {
                mLoadTask.cancel(true);
            }
            mLoadTask = new LoadFavoriteExamTask(mCurSubject);
            mLoadTask.executeParallel();
        }
    }

    @JavascriptInterface
    public void showDetail(final int subjectID, final String id) {
        // The detail runnable captures the arguments of the first call only; it is not rebuilt
        // until the field is cleared.
        if (mShowDetailRunnable == null) {
            mShowDetailRunnable = new FragmentRunnable("SHOW_DETAIL", this) {
                @Override
                public void go() {
                    Intent intent = new Intent();
                    intent.setClass(getActivityContext(), DetailActivity.class);
                    intent.putExtra("subjectID", subjectID);
                    intent.putExtra("srcUrl", id);
                    intent.putExtra("search_key", "");
                    intent.putExtra(INTENT_EXTRA_FAVORITE, true);
                    FavoriteExam exam = DBHelper.getInstance().getFavoriteById(id);
                    // The question content is attached only when the favorite still exists in the
                    // database.
                    if (exam != null) {
                        intent.putExtra("content", exam.questionContent);
                    }
                    startActivity(intent);
                    getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                }
            };
            mUiHandler.post(mShowDetailRunnable);
        }
    }

    /**
     * Load favorite exam item template from raw resource;
     * Must invoke this method in non-UI thread.
     */
    private String loadTemplate(int rawID) {
        // Reads the whole raw resource as UTF-8 line by line, ending every line with "\n". On an
        // IOException the partial text is dropped and "" is returned.
        InputStream is = getResources().openRawResource(rawID);
        String result = "";
        try {
            InputStreamReader isReader = new InputStreamReader(is, "utf-8");
            BufferedReader reader = new BufferedReader(isReader);
            StringBuilder sb = new StringBuilder("");
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line).append("\n");
            }
            result = sb.toString();
        } catch (IOException e) {
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                }
            }
        }
        return result;
    }

    /**
     * Synchronized with loadNextFavorite because both read and replace mLoadTask and mCurSubject.
     */
    private synchronized void changeTo(int subject) {
        if (mCurSubject != subject) {
            // mCurSubject still holds the previous subject here, because it is updated only at the
            // end of the method.
            mWebViews[mCurSubject].setVisibility(View.GONE);
        }

        if (mLoadTask != null && (mLoadTask.subject != subject)) {
            mLoadTask.cancel(true);
        }

        // A subject with cached entries is shown at once; otherwise the cover and spinner stay up
        // until showWebView runs for it.
        if (!Lists.isEmpty(mCachedMap.get(subject))) {
            mWebViews[subject].setVisibility(View.VISIBLE);
            mEmptyView.setVisibility(View.GONE);
            mCoverView.setVisibility(View.GONE);
            mLoadingBar.setVisibility(View.GONE);
        } else {
            mWebViews[subject].setVisibility(View.GONE);
            mEmptyView.setVisibility(View.GONE);
            mCoverView.setVisibility(View.VISIBLE);
            mLoadingBar.setVisibility(View.VISIBLE);
            if (mLoadTask == null || mLoadTask.subject != subject
                    || mLoadTask.isCancelled() || mLoadTask.getStatus() == AsyncTask.Status.FINISHED) {
                // Any older task is cancelled before replacement, including a finished task for
                // this same subject.
                if (mLoadTask != null) { mLoadTask.cancel(true); }
                mLoadTask = new LoadFavoriteExamTask(subject);
                mLoadTask.executeParallel();
            }
            if (!mPageFinished[subject]) {
                // Each subject's page asset is loaded only once, until a needUpdate reload clears
                // its mPageFinished flag.
                mWebViews[subject].loadUrl("file:///android_asset/favorite.html");
            }
        }

        mCurSubject = subject;
    }

    private void removeFavor(final FavoriteExam exam) {
        if (exam != null) {
            // The exam is removed from every subject list that contains it.
            for (int i = 0; i < mCachedMap.size(); i++) {
                List<FavoriteExam> favorites = mCachedMap.get(i);
                if (favorites.contains(exam)) {
                    favorites.remove(exam);
                }

                // When the visible list becomes empty, showWebView swaps the WebView for the empty
                // hint.
                if (favorites.size() == 0 && i == mCurSubject) {
                    showWebView(mCurSubject);
                }
            }

            mHandler.post(new FragmentRunnable("REMOVE_FAVORITE", this) {
                @Override
                public void go() {
                    // delFavor receives the question id, whether the page is scrolled 50 px or
                    // less from the top, and the subject name. For example, scrollY 30 passes true
                    // and scrollY 200 passes false.
                    mWebViews[SUBJECT_ALL_INDEX].loadUrl("javascript:delFavor(\"" +  exam.questionId +
                            "\"," + (mWebViews[SUBJECT_ALL_INDEX].getScrollY() <= 50) + ",\"" + exam.subjectName + "\");");
                    // needUpdate makes the next selection of this subject, or the next onResume on
                    // it, clear the cache and reload from the database.
                    mAdapter.getItem(SUBJECT_ALL_INDEX).needUpdate = true;
                    // Only the current subject's page is patched, and only once it has finished
                    // loading.
                    if (mCurSubject != SUBJECT_ALL_INDEX && mPageFinished[mCurSubject]) {
                        mWebViews[mCurSubject].loadUrl("javascript:delFavor(\"" + exam.questionId +
                                "\"," + (mWebViews[mCurSubject].getScrollY() <= 50) + ",\"" + exam.subjectName + "\");");
                        mWebViews[mCurSubject].invalidate();
                        mAdapter.getItem(mCurSubject).needUpdate = true;
                    }
                }
            });
        }
    }

    private void addFavor(final FavoriteExam exam) {
        if (exam != null) {
            int index = mAdapter.getIndex(exam.subjectName);
            // New favorites are prepended, so the newest appears first in the "all" list.
            mCachedMap.get(SUBJECT_ALL_INDEX).add(0, exam);
            if (index != SUBJECT_ALL_INDEX) {
                List<FavoriteExam> favorites = mCachedMap.get(index);
                // An empty subject list is left alone, because its first load will read the new
                // favorite from the database anyway.
                if (!Lists.isEmpty(favorites)) {
                    favorites.add(0, exam);
                }
            }

            mHandler.post(new FragmentRunnable("ADD_FRAGMENT", this) {
                @Override
                public void go() {
                    // adjustImgUrl rewrites exam.questionContent in place before it is embedded.
                    adjustImgUrl(exam);
                    String option = "";
                    StringBuilder builder = new StringBuilder();
                    if (exam.options != null && exam.options.size() > 0) {
                        StringBuilder osb = new StringBuilder();
                        osb.append("<div class=\"option history-option\">");
                        for (int i = 0; i < exam.options.size(); i++) {
                            osb.append("<div class=\"non-wrap\">");
                            osb.append("<span class=\"option-code\">");
                            // Option letters come from i + 65: i = 0 gives "A.", and i = 2 gives
                            // "C.".
                            osb.append((char) (i + 65) + ".");
                            osb.append("</span>");
                            osb.append("<span class=\"option-item\">");
                            osb.append(Utils.filter(exam.options.get(i)));
                            osb.append("</span>");
                            osb.append("</div>");
                        }
                        osb.append("</div>");
                        // The option markup and the question text pass through Utils.filter and
                        // Utils.replaceQuote because each is placed inside a double-quoted script
                        // argument.
                        option = Utils.replaceQuote(Utils.filter(osb.toString()));
                    }
                    builder.append("javascript:addFavor(");
                    builder.append("\"" + exam.questionId + "\",");
                    builder.append("\"" + Utils.replaceQuote(Utils.filter(exam.questionContent)) + "\",");
                    builder.append("\"" + option + "\",");
                    builder.append("\"" + exam.subjectId + "\",");
                    builder.append("\"" + exam.subjectName + "\"");
                    builder.append(");");

                    String js = builder.toString();
                    mWebViews[SUBJECT_ALL_INDEX].loadUrl(js);
                    mWebViews[SUBJECT_ALL_INDEX].invalidate();
                    mAdapter.getItem(SUBJECT_ALL_INDEX).needUpdate = true;
                    // The subject page is patched only when it is both the current subject and the
                    // subject of the new favorite.
                    if (mCurSubject != SUBJECT_ALL_INDEX && mCurSubject == index && mPageFinished[mCurSubject]) {
                        mWebViews[mCurSubject].loadUrl(js);
                        mWebViews[mCurSubject].invalidate();
                        mAdapter.getItem(mCurSubject).needUpdate = true;
                    }
                }
            });
        }
    }

    /**
     * Renders each non-null exam through mFavoriteTemplate by replacing its placeholders, and
     * returns "" for a null or empty list.
     */
    private String appendEntries(List<FavoriteExam> result) {
        if (Lists.isEmpty(result)) {
            return "";
        }

        StringBuilder sb = new StringBuilder();
        for (FavoriteExam exam : result) {
            if (exam != null) {
                adjustImgUrl(exam);
                // mFavoriteTemplate must already be loaded; LoadFavoriteExamTask loads it before
                // calling this.
                String item = mFavoriteTemplate.replace("$entry-id-placeholder$", exam.questionId);
                item = item.replace("$subject-placeholder$", exam.subjectName);
                item = item.replace("$subject-id-placeholder$", exam.subjectId + "");
                item = item.replace("$question-placeholder$", (Utils.filter(exam.questionContent))).replace("$subject-type-placeholder$", "");

                // 同一天只显示时间, 否则显示日期
                SimpleDateFormat sdf = new SimpleDateFormat("yyyyDDD", Locale.CHINA);
                SimpleDateFormat shownFormat;
                // "yyyyDDD" gives year plus day-of-year digits, so two times on the same calendar
                // day parse to the same integer and show only HH:mm.
                if (Integer.parseInt(sdf.format(exam.favoriteTime)) != Integer.parseInt(sdf.format(new Date()))) {
                    shownFormat = new SimpleDateFormat("M月d日", Locale.CHINA);
                } else {
                    shownFormat = new SimpleDateFormat("HH:mm", Locale.CHINA);
                }
                item = item.replace("$time-placeholder$", shownFormat.format(new Date(exam.favoriteTime)));
                if (exam.options != null && exam.options.size() > 0) {
                    StringBuilder osb = new StringBuilder();
                    osb.append("<div class=\"option history-option\">");
                    for (int i = 0; i < exam.options.size(); i++) {
                        osb.append("<div class=\"non-wrap\">");
                        osb.append("<span class=\"option-code\">");
                        osb.append((char) (i + 65) + ".");
                        osb.append("</span>");
                        osb.append("<span class=\"option-item\">");
                        osb.append(Utils.filter(exam.options.get(i)));
                        osb.append("</span>");
                        osb.append("</div>");
                    }
                    osb.append("</div>");
                    // Options are inserted into the HTML template here, not into a script string,
                    // so Utils.replaceQuote is not applied.
                    item = item.replace("$option-placeholder$", osb.toString());
                } else {
                    item = item.replace("$option-placeholder$", "");
                }
                sb.append(item);
            }
        }

        return sb.toString();
    }

    /**
     * When the content has both "<img" and ".png", a host prefix is inserted right after the first
     * src=" that follows "<img", as long as that point comes before the first ".png". For `<img
     * src="/a.png">`, pos is 10 and pos2 is 12, so the prefix goes before "/a.png". Any exception,
     * such as null content, leaves the exam unchanged.
     */
    private static void adjustImgUrl(FavoriteExam exam) {
        try {
            String content = exam.questionContent;
            int pos1 = content.toLowerCase(Locale.ENGLISH).indexOf("<img");
            int pos2 = content.toLowerCase(Locale.ENGLISH).indexOf(".png");
            if (pos2 < 0) {
                pos2 = content.toLowerCase(Locale.ENGLISH).indexOf(".png");
            }
            if (pos1 >= 0 && pos2 >= 0) {
                int pos = content.indexOf("src=\"", pos1) + "src=\"".length();
                if (pos < pos2) {
                    exam.questionContent =
                            content.substring(0, pos) + "http://www.exam-images.example" + content.substring(pos);
                } else {
                    exam.questionContent = content;
                }
            }
        } catch (Exception e) {
        }
    }

    @Override
    @SuppressLint({"JavascriptInterface", "SetJavaScriptEnabled"})
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // The cache is filled here, before onViewCreated calls changeTo, which reads these lists.
        for (int i = 0; i < TOTAL_SUBJECTS_COUNT; i++) {
            mCachedMap.put(i, new ArrayList<FavoriteExam>());
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_ADD_FAVORITE);
        filter.addAction(ACTION_REMOVE_FAVORITE);
        // Registered here and unregistered in onDestroy; the two calls must stay paired.
        LocalBroadcastManager.getInstance(getActivityContext()).registerReceiver(mReceiver, filter);
        return inflater.inflate(R.layout.fragment_favorite, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The assignment order matches the index constants, and initWebView tags each view by its
        // array position.
        mWebViews[SUBJECT_ALL_INDEX] = findView(R.id.favorite_webview);
        mWebViews[SUBJECT_MATH_INDEX] = findView(R.id.math_webview);
        mWebViews[SUBJECT_PHY_INDEX] = findView(R.id.phy_webview);
        mWebViews[SUBJECT_CHEM_INDEX] = findView(R.id.chem_webview);
        mWebViews[SUBJECT_BIO_INDEX] = findView(R.id.bio_webview);
        mWebViews[SUBJECT_GEO_INDEX] = findView(R.id.geo_webview);
        mWebViews[SUBJECT_WRI_INDEX] = findView(R.id.wri_webview);
        mWebViews[SUBJECT_ENG_INDEX] = findView(R.id.eng_webview);
        mWebViews[SUBJECT_HIS_INDEX] = findView(R.id.his_webview);
        mWebViews[SUBJECT_POL_INDEX] = findView(R.id.pol_webview);
        mWebViews[SUBJECT_CHIN_INDEX] = findView(R.id.chin_webview);
        // initWebView dereferences every array slot, so all eleven views must be found first.
        initWebView();

        mCoverView = findView(R.id.cover_view);
        mEmptyView = findView(R.id.empty_view);

        TextView header = findView(R.id.header_text);
        header.setText(R.string.title_favorite);
        header.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onFragmentBackPressed();
            }
        });

        mLoadingBar = findView(R.id.pb_loading);
        mSubjectView = findView(R.id.tv_subject_view);
        mSubContainer = findView(R.id.tv_subject_container);
        mSubjectTriangle = findView(R.id.subject_triangle);

        mSubContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The popup is created lazily on the first tap.
                if (mPopupWindow == null) { initPopupMenu(); }
                if (mPopupWindow.isShowing()) {
                    mPopupWindow.dismiss();
                } else {
                    mPopupWindow.showAsDropDown(mSubContainer, 0, 0);
                    // The triangle turns 0→180 when the popup opens; the dismiss listener turns it
                    // back.
                    rotateIcon(mSubjectTriangle, false);
                }
            }
        });

        // The fragment always starts on the "all" subject.
        changeTo(SUBJECT_ALL_INDEX);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Clearing the guard lets showDetail open a detail screen again after returning.
        mShowDetailRunnable = null;
        SubjectAdapter.Subject subject = mAdapter.getItem(mCurSubject);
        // A subject changed by add/remove broadcasts while visible gets its cache cleared and its
        // page reloaded. changeTo then reloads the page asset and the first page of data.
        if (subject.needUpdate) {
            mCachedMap.get(subject.index).clear();
            mPageFinished[subject.index] = false;
            subject.needUpdate = false;
            changeTo(subject.index);
        }
    }

    @Override
    public boolean onFragmentBackPressed() {
        getActivity().finish();
        // Plays a slide-out animation, the reverse of the one used when opening the detail screen.
        getActivity().overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        return true;
    }

    private static void rotateIcon(View v, boolean isPopupWindowShow) {
        ObjectAnimator anim;
        if (isPopupWindowShow) {
            anim = ObjectAnimator.ofFloat(v, "rotation", 180, 0);
        } else {
            anim = ObjectAnimator.ofFloat(v, "rotation", 0, 180);
        }
        anim.setDuration(300);
        anim.start();
    }

    @SuppressLint("SetJavaScriptEnabled")
    public void initWebView() {
        WebViewClient webViewClient = new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // The tag is the subject index set in initWebView.
                int subject = (Integer) view.getTag();
                FavoriteFragment.this.onPageFinished(subject, view, url);
            }
        };
        int i = 0;
        for (WebView view : mWebViews) {
            view.setTag(i++);
            view.getSettings().setJavaScriptEnabled(true);
            // The fragment itself is exposed as "JYTouch", making its @JavascriptInterface methods
            // callable from every page.
            view.addJavascriptInterface(this, "JYTouch");
            view.getSettings().setDefaultTextEncodingName("UTF-8");
            view.getSettings().setDomStorageEnabled(true);
            view.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
            view.setWebViewClient(webViewClient);
        }
    }

    @Override
    public void onDestroy() {
        if (mLoadTask != null) {
            mLoadTask.cancel(true);
            mLoadTask = null;
        }
        LocalBroadcastManager.getInstance(getActivityContext()).unregisterReceiver(mReceiver);
        super.onDestroy();
    }

    /**
     * Init pop up menu.
     */
    private void initPopupMenu() {
        View contentView = LayoutInflater.from(getActivityContext()).inflate(
                R.layout.subject_pop_layout, (ViewGroup) getView(), false);
        ListView list = (ListView) contentView.findViewById(R.id.lv_subject);
        list.setAdapter(mAdapter);
        list.setDivider(new ColorDrawable(getResources().getColor(R.color.subject_divider)));
        list.setDividerHeight(2);

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                mPopupWindow.dismiss();
                // If the picked subject was marked needUpdate, its cache and page state are reset
                // before changeTo, so changeTo reloads both.
                mAdapter.setSelected(position);
                SubjectAdapter.Subject subject = mAdapter.getItem(position);
                mSubjectView.setText(subject.text);
                if (subject.needUpdate) {
                    mCachedMap.get(subject.index).clear();
                    mPageFinished[subject.index] = false;
                    subject.needUpdate = false;
                }
                changeTo(subject.index);
            }
        });

        // The popup is focusable and touchable outside, so a tap outside dismisses it and fires
        // the rotate-back listener.
        mPopupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mPopupWindow.setFocusable(true);
        mPopupWindow.setOutsideTouchable(true);
        mPopupWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.transparent));

        mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                rotateIcon(mSubjectTriangle, true);
            }
        });
    }

    public void onPageFinished(final int subject, final WebView view, String url) {
        // The background task polls this flag, so it is set before posting.
        mPageFinished[subject] = true;
        mHandler.post(new FragmentRunnable("PAGE_UPDATE", this) {
            @Override
            public void go() {
                // Script is called only if a batch is waiting in mHtml, which covers a task that
                // finished before the page did.
                if (!TextUtils.isEmpty(mHtml)) {
                    view.loadUrl("javascript:callback(false,\"" + mAdapter.getFilter(subject) + "\");");
                    view.setVisibility(View.VISIBLE);
                    view.invalidate();
                }
            }
        });
    }

    /**
     * Only acts for the current subject, so a late result for a subject the user left does not
     * change the screen.
     */
    private void showWebView(int subject) {
        if (subject == mCurSubject) {
            mCoverView.setVisibility(View.GONE);
            mLoadingBar.setVisibility(View.GONE);
            if (Lists.isEmpty(mCachedMap.get(subject))) {
                mWebViews[subject].setVisibility(View.GONE);
                mEmptyView.setVisibility(View.VISIBLE);
            } else {
                mWebViews[subject].setVisibility(View.VISIBLE);
                mWebViews[subject].invalidate();
                mEmptyView.setVisibility(View.GONE);
            }
        }
    }

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ACTION_ADD_FAVORITE.equals(action)) {
                // The FavoriteExam comes from the broadcast extra; a null exam is ignored by
                // addFavor and removeFavor.
                FavoriteExam exam = (FavoriteExam) intent.getSerializableExtra(INTENT_EXTRA_FAVORITE);
                addFavor(exam);
            } else if (ACTION_REMOVE_FAVORITE.equals(action)) {
                FavoriteExam exam = (FavoriteExam) intent.getSerializableExtra(INTENT_EXTRA_FAVORITE);
                removeFavor(exam);
            }
        }
    };

    /**
     * Loads one page of at most PAGE_SIZE favorites for one subject, continuing after the last
     * cached id.
     */
    class LoadFavoriteExamTask extends TrackAsyncTask<Integer, Void, List<FavoriteExam>> {
        static final int PAGE_SIZE = 10;
        final int subject;

        LoadFavoriteExamTask(int subject) {
            this.subject = subject;
        }

        @Override
        protected List<FavoriteExam> doInBackground(Integer... params) {
            // The template is read lazily on the background thread, as loadTemplate requires.
            if (TextUtils.isEmpty(mFavoriteTemplate)) {
                mFavoriteTemplate = loadTemplate(R.raw.favorite_item_template);
            }
            List<FavoriteExam> result
                    = DBHelper.getInstance().getFavorites(mAdapter.getFilter(subject), getLastId(subject), PAGE_SIZE);
            int waitTimes = 0;
            // Waits up to 10 × 300 ms = 3 s for the page to finish. An interrupt, such as from
            // cancel(true), stops the wait early.
            while (!mPageFinished[subject] && waitTimes < 10) {
                try {
                    Thread.sleep(300); // 等待网页加载完执行
                    waitTimes++;
                } catch (InterruptedException e) {
                    break;
                }
            }
            return result;
        }

        @Override
        protected void onSuccess(List<FavoriteExam> favoriteExams) {
            List<FavoriteExam> favorites = mCachedMap.get(subject);
            // New results are appended after the cached entries, keeping the order used by
            // getLastId.
            if (!Lists.isEmpty(favoriteExams)) {
                favorites.addAll(favoriteExams);
            }

            // With a loaded page and a non-empty cache, the new batch is staged in mHtml and the
            // page's callback is called. An empty batch, as when 10 cached items are followed by 0
            // new ones, just shows the current list.
            if (!Lists.isEmpty(favorites) && mPageFinished[subject]) {
                String html = appendEntries(favoriteExams);
                if (TextUtils.isEmpty(html)) {
                    showWebView(subject);
                } else {
                    mHtml = html;
                    WebView view = mWebViews[subject];
                    view.loadUrl("javascript:callback(false,\"" + mAdapter.getFilter(subject) + "\");");
                    showWebView(subject);
                }
            } else {
                // With the page not yet loaded, the batch waits in mHtml for onPageFinished to
                // hand it to the page.
                if (!Lists.isEmpty(favoriteExams)) {
                    mHtml = appendEntries(favoriteExams);
                }
                showWebView(subject);
            }
        }

        /**
         * Returns the id of the last cached favorite, which the database query uses as the paging
         * cursor.
         */
        Long getLastId(int subject) {
            List<FavoriteExam> list = mCachedMap.get(subject);
            if (!Lists.isEmpty(list)) {
                return list.get(list.size() - 1).id;
            }
            return null;
        }

    }
}
