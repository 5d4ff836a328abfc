/*
 * Shows one Banner's image and, on tap, reports the click to analytics and opens its target by
 * type: a web page in the in-app browser, a topic in DetailActivity, or a URL in an outside
 * browser. The parent fragment must implement Callback, which starts child activities and reports
 * login state. When a result for BANNER_FRAGMENT_REQUEST_LOGIN_CODE returns RESULT_OK and the user
 * is logged in, the fragment opens a lottery page whose query string is signed with the saved
 * token.
 */
package com.jalrevex.sun.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.jalrevex.sun.JalrevexApplication;
import com.jalrevex.sun.R;
import com.jalrevex.sun.analysis.DailyReporter;
import com.jalrevex.sun.module.Banner;
import com.jalrevex.sun.util.SharedConstants;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.umeng.analytics.MobclickAgent;
import com.zyt.common.BaseFragment;
import com.zyt.common.Utils;

public class BannerFragment extends BaseFragment implements View.OnClickListener {

    public static final String TAG = "BannerFragment";

    public static final int BANNER_FRAGMENT_REQUEST_LOGIN_CODE = 1; // 因为不登陆则无法进入抽奖界面,所以需要登陆,进行抽奖前的登陆请求码
    /**
     * Activity id, used both in the lottery URL path and in the signed actId parameter.
     */
    public static final int ACT_ID = 4;

    private ImageView mBannerView;
    private DisplayImageOptions mOptions;
    private Callback mCallback;
    private Banner mBanner;

    /**
     * The banner is set directly on the field before any view exists, and onViewCreated draws it.
     */
    public static Fragment newInstance(Banner banner) {
        BannerFragment f = new BannerFragment();
        f.mBanner = banner;
        return f;
    }

    /**
     * Replacing the banner redraws at once only when the view already exists; otherwise
     * onViewCreated draws it later. Passing the same object does nothing.
     */
    public void with(Banner banner) {
        if (banner != mBanner) {
            mBanner = banner;
            if (mBanner != null && mBannerView != null) {
                displayBanner();
            }
        }
    }

    public static interface Callback {
        void startActivityFromChildFragment(Fragment child, Intent intent, int requestCode);
        boolean isLogin();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host checked here is the parent fragment, so adding this fragment directly to an
        // activity throws.
        if (!(getParentFragment() instanceof Callback)) {
            throw new IllegalArgumentException("The activity that contains" +
                    " BannerFragment should implements BannerFragment#Callback.");
        }
        mCallback = (Callback) getParentFragment();
        // RGB_565 with integer subsampling cuts the memory used by the banner bitmap.
        mOptions = new DisplayImageOptions.Builder()
                .cloneFrom(DisplayImageOptions.createSimple())
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .bitmapConfig(Bitmap.Config.RGB_565).build();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_banner, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mBannerView = (ImageView) findView(R.id.image);
        mBannerView.setOnClickListener(this);
        if (mBanner != null) {
            displayBanner();
        }
    }

    private void displayBanner() {
        // A non-zero drawable resource takes precedence over the URL, and a banner with neither
        // throws.
        if (mBanner.mDrawable != 0) {
            mBannerView.setImageResource(mBanner.mDrawable);
        } else {
            if (mBanner.mImageUrl == null) {
                throw new IllegalArgumentException("The banner has no drawable or image url !");
            }
            ImageLoader.getInstance().displayImage(mBanner.mImageUrl, mBannerView, mOptions);
        }
    }

    @Override
    public void onClick(View v) {
        // Every tap is counted in the daily report and in two analytics events before the type is
        // checked, including taps whose URL is later ignored.
        DailyReporter.getInstance().getHomeReport().onBannerClick();
        MobclickAgent.onEvent(getActivityContext(), "homepage_button_all", "banner点击总数");
        MobclickAgent.onEvent(getActivityContext(), "homepage_banner");
        int type = mBanner.mType;
        String url = mBanner.mUrl;
        String bannerTitle = mBanner.mTitle;

        // type = 0 点击banner展示指定的网页
        switch (type) {
            case Banner.BANNER_TYPE_NORMAL:
                Intent intent = new Intent(getActivityContext(), BrowserActivity.class);
                intent.putExtra("url", url);
                intent.putExtra("back_text", bannerTitle);
                intent.putExtra("show_title", false);
                intent.putExtra("not_show_share", true);
                startActivity(intent);
                getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                break;
            case Banner.BANNER_TYPE_INNER: // 专辑
                Uri uri = Uri.parse(url);
                if (uri.isOpaque())
                    return;
                String title = uri.getQueryParameter("title");
                String content = uri.getQueryParameter("cont");
                Intent i = new Intent(getActivityContext(), DetailActivity.class)
                        .putExtra("args-topic", true)
                        .putExtra("title", title).putExtra("content", content)
                        .putExtra("search_key", "").putExtra("subjectID", SharedConstants.COMPOSITION_SUBJECT)
                        .putExtra("srcUrl", url);
                startActivity(i);
                getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                break;
            case Banner.BANNER_TYPE_OUTER: // 跳转到外部的浏览器
                Intent intent1 = new Intent();
                // Started on the activity context with no component set, so the system picks the
                // app that handles the URL.
                intent1.setAction("android.intent.action.VIEW");
                Uri content_url = Uri.parse(url);
                intent1.setData(content_url);
                getActivityContext().startActivity(intent1);
                break;
            default:
                break;
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // All three conditions must hold; any other result falls through to the default handling.
        if (requestCode == BANNER_FRAGMENT_REQUEST_LOGIN_CODE && resultCode == Activity.RESULT_OK
                && mCallback.isLogin()) {
            enterLotteryPage();
        }else{
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void enterLotteryPage() {
        // Does nothing when no token is saved, since the key in the query is derived from the
        // token.
        String token = getPreferences().getString("token", "");
        if (!TextUtils.isEmpty(token)) {
            String url = "http://www.homework-app.example/activity/rip/" + ACT_ID + "?" + generateParams(token);
            Intent intent = new Intent(getActivityContext(),
                    BrowserActivity.class).putExtra("url", url)
                    .putExtra("back_text", getString(R.string.lottery_title))
                    .putExtra("show_title", false)
                    .putExtra("not_show_share", true);
            startActivity(intent);
            getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        }
    }
    
    /**
     * Builds actId, deviceId and channel in this fixed order, then signs that exact string with
     * the token through Utils.encrypt. The trimmed, URI-encoded result is appended as key. The key
     * covers only the three parameters before it, so changing their order or values changes the
     * key.
     */
    private String generateParams(String token) {
        StringBuilder sb = new StringBuilder();
        sb.append("actId=").append(ACT_ID);
        sb.append("&deviceId=").append(JalrevexApplication.getInstance().getDeviceId_2());
        sb.append("&channel=").append(JalrevexApplication.getInstance().getChannelName());
        String key = Utils.encrypt(sb.toString(), token).trim();
        sb.append("&key=").append(Uri.encode(key, "utf-8"));
        return sb.toString();
    }
}
