package com.jalrevex.sun.ui;

import android.content.Intent;
import android.os.Bundle;

import com.jalrevex.sun.R;
import com.jalrevex.sun.util.SharedConstants;

/**
 * Detail page of one entry (question, composition or topic). The entry comes from the intent
 * extras, which {@link DetailFragment} reads through {@link DetailFragment.DetailCallback}.
 */
public class DetailActivity extends SwipableActivity implements DetailFragment.DetailCallback {

    private DetailFragment mDetailFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail);
        initGestures();

        mDetailFragment = (DetailFragment) getSupportFragmentManager().findFragmentByTag(
                DetailFragment.TAG);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The getters read getIntent(), so it is replaced before the page reloads.
        setIntent(intent);
        mDetailFragment.reloadContent();
    }

    @Override
    public String getDetailTitle() {
        // Each getter reads the current intent on every call, so it follows the latest intent set
        // in onNewIntent.
        return getIntent().getStringExtra("title");
    }

    @Override
    public String getContent() {
        return getIntent().getStringExtra("content");
    }

    @Override
    public String getUrl() {
        return getIntent().getStringExtra("srcUrl");
    }

    @Override
    public String getKeyword() {
        return getIntent().getStringExtra("search_key");
    }

    @Override
    public int getSubject() {
        // ANY_SUBJECT is used when the extra is missing.
        return getIntent().getIntExtra("subjectID", SharedConstants.ANY_SUBJECT);
    }

    @Override
    public boolean newResult() {
        // Both flags are false when their extras are missing.
        return getIntent().getBooleanExtra("flag-new-result", false);
    }

    @Override
    public boolean isTopicView() {
        return getIntent().getBooleanExtra("args-topic", false);
    }
}
