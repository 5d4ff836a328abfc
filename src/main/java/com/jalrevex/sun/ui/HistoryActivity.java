/*
 * Hosts the history screen and makes its HistoryFragment, found by the tag "HistoryFragment",
 * reload whenever a new intent reaches the running activity.
 */
package com.jalrevex.sun.ui;

import android.content.Intent;
import android.os.Bundle;

import com.jalrevex.sun.R;

public class HistoryActivity extends SwipableActivity{

	private HistoryFragment mHistoryFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initGestures();
		setContentView(R.layout.activity_history);
		mHistoryFragment = (HistoryFragment) getSupportFragmentManager().findFragmentByTag("HistoryFragment");
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Stored first, so later getIntent() calls return this intent instead of the one that
		// started the activity.
		setIntent(intent);
		// The lookup is retried here because onCreate may have found no fragment.
		if (mHistoryFragment == null)
			mHistoryFragment = (HistoryFragment) getSupportFragmentManager().findFragmentByTag("HistoryFragment");
		mHistoryFragment.forceLoad();
	}
}
