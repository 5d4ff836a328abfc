/*
 * Lets the user search compositions by keyword and hands a non-empty result back to the caller.
 * The header view calls doSearch, which sends the keyword together with the grade, subject and
 * words extras of the launching intent. The search listener callbacks, onResponse and
 * onErrorResponse, then switch the content view between its loading, empty and error states. On a
 * hit, the keyword is saved to history on a background handler, the result is returned through
 * setResult, and the activity finishes, first starting CompositionActivity if the launching intent
 * asked for it.
 */
package com.jalrevex.sun.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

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
import com.jalrevex.sun.util.SharedConstants;
import com.jalrevex.sun.widget.ContentView;
import com.jalrevex.sun.widget.HeaderSearchView;
import com.jalrevex.sun.widget.JYToast;
import com.umeng.analytics.MobclickAgent;
import com.zyt.common.content.AsyncHandler;

import org.json.JSONObject;

public class SearchActivity extends SwipableActivity implements HeaderSearchView.HeadViewListener,
        Response.ResponseListener<JSONObject> {

    public static final String TAG = "SearchActivity";

    /**
     * When this boolean extra is true, a successful search also starts CompositionActivity with
     * the result intent; otherwise the result only goes back to the caller.
     */
    public static final String ARGS_START_COMPOSITION_ONCE = "args-start-composition-once";
    private HeaderSearchView mSearchView;
    private ContentView mContentView;

    /**
     * The search in flight, or null; doSearch and onDestroy cancel it so an earlier search cannot
     * deliver a stale response.
     */
    private Request mRequest;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initGestures();
        setContentView(R.layout.activity_search);

        mSearchView = (HeaderSearchView) findView(R.id.header_search_view);
        mSearchView.setListener(this);
        mContentView = (ContentView) findView(R.id.content_container);
        // Tapping the error view retries with whatever keyword is in the header at that moment.
        mContentView.setContentListener(new ContentView.ContentListener() {
            @Override
            public void onErrorClick(View view) {
                MobclickAgent.onEvent(SearchActivity.this, "search_button");
                String keywords = mSearchView.getSearchKeyword();
                doSearch(mSearchView, keywords);
            }
        });

        resetSearchTips();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // setIntent must run first so resetSearchTips and later searches read the new intent's
        // extras, not those the activity was created with.
        setIntent(intent);
        super.onNewIntent(intent);
        resetSearchTips();
    }

    private void resetSearchTips() {
        String keyword = getIntent().getStringExtra("search_key");
        mSearchView.setSearchKeyword(keyword);
    }

    @Override
    public void doSearch(final HeaderSearchView searchView, final String keyword) {
        // A new search replaces the old one; cancelling keeps the old response from overwriting
        // this one's view state.
        if (mRequest != null) {
            mRequest.cancel();
            mRequest = null;
        }

        if (TextUtils.isEmpty(keyword)) {
            JYToast.makeText(getActivityContext(),
                    R.string.input_keyword_not_null,
                    Toast.LENGTH_SHORT).show();
            mContentView.showEmptyView();
            return;
        }

        String grade = getIntent().getStringExtra("args-grade-key");
        String subject = getIntent().getStringExtra("args-subject-key");
        String words = getIntent().getStringExtra("args-words-key");

        mRequest = JYVolley.getInstance().searchCompositionRequest(keyword, grade, subject,
                words, 0, 10, this);
        JYVolley.getInstance().getRequestQueue().add(mRequest);
        mContentView.showLoadingView();
    }

    @Override
    public void onSearchViewClick(EditText searchView, boolean searchEnabled) {
    }

    @Override
    public void onRightViewClick(TextView rightView, boolean searchEnabled) {
        // 数据报表
        DailyReporter.getInstance().getCompositionReport().onSearchInputBoxSearchClick();

    }

    @Override
    public void onLeftViewClick(TextView leftView, boolean searchEnabled) {
        finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @Override
    public void onKeyboardSearchClick(boolean searchEnabled) {
        // 数据报表
        DailyReporter.getInstance().getCompositionReport().onSysIMSSearchClick();
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        mContentView.showErrorView();
    }

    @Override
    public void onResponse(JSONObject response) {
        JSONObject error = response.optJSONObject("Error");
        // Success needs an Error object whose msg is 0; a missing Error object, or a msg of 2 for
        // example, shows the error view.
        if (error == null || error.optInt("msg") != 0) {
            mContentView.showErrorView();
            return;
        }
        int count = response.optInt("Count");
        if (count <= 0) {
            mContentView.showEmptyView();
        } else {
            String grade = getIntent().getStringExtra("args-grade-key");
            String subject = getIntent().getStringExtra("args-subject-key");
            String words = getIntent().getStringExtra("args-words-key");

            // The result intent repeats the keyword and the three filters and carries the count
            // and the raw JSON response as a string.
            Intent intent = new Intent();
            intent.putExtra("search_key", mSearchView.getSearchKeyword());
            intent.putExtra("args-count", count);
            intent.putExtra("args-grade-key", grade);
            intent.putExtra("args-subject-key", subject);
            intent.putExtra("args-words-key", words);
            intent.putExtra("args-result", response.toString());
            setResult(RESULT_OK, intent);

            // 将当前Word存储至History
            AsyncHandler.post(new AsyncRunnable(mSearchView.getSearchKeyword()));

            // The same intent was already set as the result and now, given a class, also serves as
            // the launch intent.
            intent.setClass(getActivityContext(), CompositionActivity.class);
            if (getIntent().getBooleanExtra(ARGS_START_COMPOSITION_ONCE, false)) {
                startActivity(intent);
            }
            // The activity finishes either way, so the extra only decides whether
            // CompositionActivity opens in addition.
            finish();
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        }
    }

    /**
     * As a static nested class it holds no reference to the activity, so the history write can run
     * after the activity is gone, using the application's content resolver.
     */
    static class AsyncRunnable implements Runnable {
        private String mKeyword;

        public AsyncRunnable(String searchKeyword) {
            mKeyword = searchKeyword;
        }

        @Override
        public void run() {
            // Builds a text-type history entry stamped with the current time under the composition
            // subject, with empty strings, zero and Language.NONE in the remaining fields.
            History record = new History(History.HISTORY_TEXT_TYPE,
                    mKeyword,
                    "", "", 0,
                    System.currentTimeMillis(),
                    SharedConstants.COMPOSITION_SUBJECT,
                    Language.NONE);
            JalrevexApplication.getInstance().getContentResolver().insert(
                    JYContract.Histories.CONTENT_URI, record.contentValues());
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Cancelling here stops a pending search from calling back into a destroyed activity.
        if (mRequest != null) {
            mRequest.cancel();
            mRequest = null;
        }
    }
}
