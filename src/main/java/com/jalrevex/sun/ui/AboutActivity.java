/*
 * Shows the about screen: the app version (falling back to "1.0" when the application reports
 * none), two HTML-formatted contact lines, and a logo that reveals the distribution channel after
 * repeated taps. The tap count is kept in the logo view's tag, not in a field.
 */
package com.jalrevex.sun.ui;

import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.jalrevex.sun.JalrevexApplication;
import com.jalrevex.sun.R;
import com.jalrevex.sun.widget.JYToast;

public class AboutActivity extends SwipableActivity implements View.OnClickListener {

	private View mLogoView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about_new);
		initGestures();
		initHeader();
		TextView versionView = (TextView) findView(R.id.version_name);
		String versionName = JalrevexApplication.getInstance().getVersionName();
		if (TextUtils.isEmpty(versionName)) {
			versionName = "1.0";
		}
		versionView.setText("v" + versionName);
		TextView wechat = (TextView) findView(R.id.tv_about_wechat);
		wechat.setText(Html.fromHtml(getString(R.string.about_wechat)));
		TextView qq = (TextView) findView(R.id.tv_about_qq);
		qq.setText(Html.fromHtml(getString(R.string.about_qq)));
		mLogoView = findView(R.id.icon_title);
		mLogoView.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
		if ( v == mLogoView) {
			if (mLogoView.getTag() == null) {
				mLogoView.setTag(1);
			} else {
				// The tag counts taps. The first tap sets it to 1 and later taps add 1. A tap that
				// finds 6 shows the channel toast and resets the count to 0, so the toast appears
				// on every seventh tap.
				int clickTimes = (Integer) mLogoView.getTag();
				if (clickTimes == 6) {
					mLogoView.setTag(0);
					JYToast.makeText(getActivityContext(), getString(R.string.current_channel) + JalrevexApplication.getInstance().getChannelName(), Toast.LENGTH_LONG).show();
					mLogoView.setTag(0);
				} else {
					mLogoView.setTag(clickTimes + 1);
				}
			}
		}
	}
}
