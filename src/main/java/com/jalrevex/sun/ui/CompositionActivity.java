package com.jalrevex.sun.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.jalrevex.sun.R;
import com.jalrevex.sun.module.Composition;
import com.jalrevex.sun.request.JYVolley;
import com.jalrevex.sun.widget.HeaderSearchView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Composition search results for one keyword, with grade/genre/length filters and paging. Hosts
 * {@link CompositionFragment}.
 * <p>
 * Extras: search_key, args-grade-key, args-subject-key, args-words-key, args-enable-keyword
 * (false when the keyword was not typed by the user, so it is neither shown nor highlighted) and
 * args-result (the JSON of the first page, already fetched by {@link SearchActivity}).
 */
public class CompositionActivity extends SwipableActivity implements
        CompositionFragment.CompositionCallback {

    /**
     * Items asked for per page. Page indexes start at 0.
     */
    private static final int PAGE_SIZE = 10;
    private static final int REQUEST_SEARCH = 1;

    private HeaderSearchView mHeaderView;
    private CompositionFragment mFragment;

    private String mKeyword;
    private boolean mKeywordEnabled;

    /** The search in flight, or null. */
    private Request mRequest;
    /** Pages received for the current filters; the next page to ask for has this index. */
    private int mPages;
    /** Items received for the current filters. */
    private int mLoadedCount;
    /** Total items the server reported for the current filters. */
    private int mTotalCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_composition);

        // Looked up by tag right after setContentView. Later code uses it without checking for
        // null.
        mFragment = (CompositionFragment) getSupportFragmentManager().findFragmentByTag(
                CompositionFragment.TAG);
        mHeaderView = findView(R.id.header_search_view);
        mHeaderView.setListener(new HeaderSearchView.SimpleHeadViewListener() {
            @Override
            public void onLeftViewClick(TextView leftView, boolean searchEnabled) {
                onBackPressed();
            }

            @Override
            public void onSearchViewClick(EditText searchView, boolean searchEnabled) {
                // The keys come in the order grade, genre, length, matching the three extras
                // below.
                String[] keys = mFragment.getFilterKeys();
                Intent intent = new Intent(getActivityContext(), SearchActivity.class)
                        .putExtra("search_key", getShownKeyword())
                        .putExtra("args-grade-key", keys[0])
                        .putExtra("args-subject-key", keys[1])
                        .putExtra("args-words-key", keys[2]);
                startActivityForResult(intent, REQUEST_SEARCH);
            }
        });

        loadFromIntent();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // loadFromIntent reads getIntent(), so the new intent has to replace the old one first.
        setIntent(intent);
        loadFromIntent();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // SearchActivity answers with the new keyword, the filters and the first page.
        if (requestCode == REQUEST_SEARCH && resultCode == RESULT_OK && data != null) {
            setIntent(data);
            loadFromIntent();
        }
    }

    /**
     * Starts over with the keyword and filters of the current intent: shows the first page it
     * carries, or asks for it.
     */
    private void loadFromIntent() {
        Intent intent = getIntent();
        mKeyword = intent.getStringExtra("search_key");
        // A missing keyword becomes empty, so later uses need no null check.
        if (mKeyword == null) {
            mKeyword = "";
        }
        // A missing flag counts as a keyword the user typed.
        mKeywordEnabled = intent.getBooleanExtra("args-enable-keyword", true);
        mHeaderView.setSearchKeyword(getShownKeyword());

        mFragment.dismissFilterView();
        mFragment.onNewFilterKeys(intent.getStringExtra("args-grade-key"),
                intent.getStringExtra("args-subject-key"),
                intent.getStringExtra("args-words-key"));

        String result = intent.getStringExtra("args-result");
        if (result != null) {
            // The request in flight is cancelled so that its late answer cannot replace the page
            // carried by the intent.
            cancelRequest();
            mFragment.scrollToTop();
            try {
                // Read as a fresh first page (append false), which restarts paging.
                onResult(new JSONObject(result), false);
            } catch (JSONException e) {
                mFragment.showErrorView();
            }
        } else {
            mFragment.startRequest(false);
        }
    }

    @Override
    public String getKeyword() {
        return mKeyword;
    }

    @Override
    public String getShownKeyword() {
        return mKeywordEnabled ? mKeyword : "";
    }

    @Override
    public boolean hasMoreData() {
        // Both are 0 before any answer, so no next page is asked for until the first page sets the
        // total.
        return mLoadedCount < mTotalCount;
    }

    /**
     * A fresh search (append false) replaces the one in flight. A next page (append true) is
     * asked for only when no request is in flight and more items exist.
     */
    @Override
    public boolean startRequest(String grade, String subject, String words, final boolean append) {
        if (append) {
            if (mRequest != null || !hasMoreData()) {
                return false;
            }
        } else {
            cancelRequest();
            // Paging restarts with the new filters; nothing more is asked for until they answer.
            mPages = 0;
            mLoadedCount = 0;
            mTotalCount = 0;
            mFragment.showLoadingView();
            mFragment.scrollToTop();
        }

        // A fresh search asks for page 0. A next page asks for page mPages: after 2 pages have
        // arrived, that is page 2.
        mRequest = JYVolley.getInstance().searchCompositionRequest(mKeyword, grade, subject,
                words, append ? mPages : 0, PAGE_SIZE,
                new Response.ResponseListener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // Cleared before onResult, so a next page asked for while the list updates
                        // is not refused as being in flight.
                        mRequest = null;
                        onResult(response, append);
                    }

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        mRequest = null;
                        // A failed next page is asked for again on the next scroll.
                        if (!append) {
                            mFragment.showErrorView();
                        }
                    }
                });
        // Once queued, the listener above is called on the main thread.
        JYVolley.getInstance().getRequestQueue().add(mRequest);
        return true;
    }

    /**
     * Reads one page: "Error"."msg" 0 means success, "Count" is the total and "Data" the page's
     * compositions.
     */
    private void onResult(JSONObject response, boolean append) {
        // Paging is reset here too, because a first page carried by the intent arrives without
        // startRequest.
        if (!append) {
            mPages = 0;
            mLoadedCount = 0;
            mTotalCount = 0;
        }
        JSONObject error = response.optJSONObject("Error");
        // A missing "Error" object counts as failure. A missing "msg" reads as 0 and so counts as
        // success.
        if (error == null || error.optInt("msg") != 0) {
            if (!append) {
                mFragment.showErrorView();
            }
            return;
        }

        List<Composition> items = new ArrayList<Composition>();
        JSONArray data = response.optJSONArray("Data");
        if (data != null) {
            for (int i = 0; i < data.length(); i++) {
                JSONObject obj = data.optJSONObject(i);
                if (obj != null) {
                    // Null array entries are skipped and are not counted.
                    items.add(new Composition(obj));
                }
            }
        }

        // With Count 25 the pages bring 10, 20 and then 25 items, and paging stops. A missing
        // Count reads as 0, which ends paging after this page.
        mTotalCount = response.optInt("Count");
        mPages++;
        mLoadedCount += items.size();
        // An empty page ends paging even if the total says otherwise.
        if (items.isEmpty()) {
            mTotalCount = mLoadedCount;
        }

        // Only an empty first page shows the empty view. An empty next page just appends nothing.
        if (!append && items.isEmpty()) {
            mFragment.showEmptyView();
        } else {
            mFragment.setCompositions(items, append);
        }
    }

    private void cancelRequest() {
        if (mRequest != null) {
            // A cancelled Volley request delivers neither answer, so the reference is cleared here
            // instead.
            mRequest.cancel();
            mRequest = null;
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open filter panel; only then does it leave the screen.
        View filterList = findViewById(R.id.filter_list);
        // False when the panel view is absent or not visible.
        boolean filterShown = filterList != null && filterList.isShown();
        // The fragment always gets the press first. When it declines but the panel is shown, the
        // press does nothing more.
        if (!mFragment.onFragmentBackPressed() && !filterShown) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelled so that no answer reaches the fragment after the screen is gone.
        cancelRequest();
    }
}
