/*
 * Builds the home screen: onViewCreated wires the shortcut buttons, shows a one-time guide
 * overlay, and sets up an auto-scrolling banner pager with a page indicator. Banner lists come
 * from three places: a placeholder in the adapter constructor, a Volley request in initBanner, and
 * Umeng online-config images read at startup and later pushed through a listener posted to the
 * main thread. Each source calls BannerAdapter.addBanners, which replaces the whole list and
 * restarts auto-scroll, so whichever arrives last is shown. The host activity must implement
 * Callback, which is checked in onAttach and supplies login state, the user, the new-tip flag and
 * title clicks. Request codes from child fragments carry the child's index in their high bits, so
 * onActivityResult can route results back.
 */
package com.jalrevex.sun.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.jalrevex.sun.R;
import com.jalrevex.sun.analysis.DailyReporter;
import com.jalrevex.sun.module.Banner;
import com.jalrevex.sun.module.User;
import com.jalrevex.sun.request.JYVolley;
import com.jalrevex.sun.webjs.jsbridge.WebActivity;
import com.jalrevex.sun.widget.AutoScrollViewPager;
import com.umeng.analytics.MobclickAgent;
import com.umeng.onlineconfig.OnlineConfigAgent;
import com.umeng.onlineconfig.UmengOnlineConfigureListener;
import com.viewpagerindicator.CirclePageIndicator;
import com.zyt.common.BaseFragment;
import com.zyt.common.util.Lists;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The {@link android.support.v4.app.Fragment} widget to do some tasks towards
 * our help find the answers.
 */
public class HomeFragment extends BaseFragment implements View.OnClickListener,
        BannerFragment.Callback {

    public static final String TAG = HomeFragment.class.getSimpleName();
    /**
     * Milliseconds between automatic banner page changes; also the delay before auto-scroll
     * restarts each time the banner list is replaced.
     */
    public static final int AUTO_SCROLL_DELAYED_MS = 4000;

    /**
     * Assigned in onAttach; onResume, onClick and the login-dependent shortcuts read it without
     * null checks.
     */
    private Callback mCallback;

    /**
     * new tips indicator view.
     */
    private View mNewTipView;

    /**
     * title view.
     */
    private View mTitleView;

    /**
     * title icon view.
     */
    private View mTitleIconView;

    /**
     * The guide overlay shown the first time the home page opens.
     */
    private View mGuiderView;

    /**
     * The view display the favorite qestions indicator content.
     */
    private View mFavoriteView;

    /**
     * compositon view.
     */
    private View mCompositionView;

    /**
     * 云课.
     */
    private View mKeTang;

    /**
     * 找试卷.
     */
    private View mSearchPapers;

    /**
     * 学习圈.
     */
    private View mLearnCircle;

    private AutoScrollViewPager mBannerPager;

    /**
     * Created in onViewCreated after mBannerPager is assigned, because addBanners calls
     * startAutoScroll on the pager.
     */
    private BannerAdapter mBannerAdapter;

    /**
     * Trigger to get user banner informations.
     */
    private Request mBannerInfoRequest;
    /**
     * Camera shortcut, matched by identity in onClick.
     */
    private View mPhotoView;

    /**
     * Takes no arguments; the fragment gets its data from the host Callback and from the network
     * after it attaches.
     */
    public static Fragment newInstance() {
        return new HomeFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Failing here at attach time keeps the cast and every later mCallback call from failing
        // in the middle of a click or resume.
        if (!(activity instanceof Callback)) {
            throw new IllegalArgumentException(
                    "The activity that contains this fragment should " +
                            "implements HomeFragment#Callback");
        }

        mCallback = (Callback) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_home, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Size the banner to the screen width with a 680:400 aspect ratio.
        View bannerView = findView(R.id.banners);
        ViewGroup.LayoutParams lp = bannerView.getLayoutParams();
        lp.width = getResources().getDisplayMetrics().widthPixels;
        // Integer arithmetic multiplies before dividing to keep precision: a width of 1080 gives
        // 432000 / 680 = 635 pixels high.
        lp.height = lp.width * 400 / 680;
        bannerView.setLayoutParams(lp);

        mNewTipView = findView(R.id.ab_new_label);

        mTitleIconView = findView(R.id.ab_drawer_icon);
        mTitleView = findView(R.id.ab_title);
        // The title text and its icon share one action, forwarded to the host through
        // mCallback.onTitleViewClick.
        mTitleView.setOnClickListener(this);
        mTitleIconView.setOnClickListener(this);

        mPhotoView = findView(R.id.action_search_photo);
        mSearchPapers = findView(R.id.action_search_papers);
        mKeTang = findView(R.id.action_mingshi_ketang);
        mCompositionView = findView(R.id.action_search_composition);
        mLearnCircle = findView(R.id.action_learn_circle);
        mFavoriteView = findView(R.id.action_favorite);

        mPhotoView.setOnClickListener(this);
        mSearchPapers.setOnClickListener(this);
        mKeTang.setOnClickListener(this);
        mCompositionView.setOnClickListener(this);
        mLearnCircle.setOnClickListener(this);
        mFavoriteView.setOnClickListener(this);
        // The history button has its own listener and no field, so onClick never sees it.
        findView(R.id.action_history).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onHistoryViewClick();
            }
        });


        // A missing key reads as false, so the guide is inflated only until the flag below has
        // been written as true.
        boolean isFirstTime =
                getPreferences().getBoolean("isFirstTimeInMain", false);
        if (!isFirstTime) {
            getPreferences().edit()
                    .putBoolean("isFirstTimeInMain", true).apply();

            // The flag is saved before inflating, and a ViewStub can be inflated only once; later
            // view creations skip the stub, leaving mGuiderView null.
            ViewStub vs = (ViewStub) findView(R.id.vs_guider);
            mGuiderView = vs.inflate();
            mGuiderView.setOnClickListener(this);
        }


        mBannerPager = (AutoScrollViewPager) findView(R.id.pager);
        mBannerPager.setInterval(AUTO_SCROLL_DELAYED_MS);
        // Keeps two pages on each side of the current one alive, so neighbouring banners are ready
        // while auto-scrolling.
        mBannerPager.setOffscreenPageLimit(2);
        CirclePageIndicator indicator =
                (CirclePageIndicator) findView(R.id.indicator);

        mBannerAdapter = new BannerAdapter();
        mBannerPager.setAdapter(mBannerAdapter);
        // The indicator is bound after setAdapter because CirclePageIndicator requires the pager
        // to already have an adapter.
        indicator.setViewPager(mBannerPager);
        // Order matters: initBanner only queues a request, so cached online-config images applied
        // synchronously in initUmengOnLineConfigs replace the placeholder first, and the network
        // response replaces them when it arrives.
        initBanner();
        initUmengOnLineConfigs();
    }

    private void initUmengOnLineConfigs() {
        OnlineConfigAgent.getInstance()
                .setDebugMode(true);
        OnlineConfigAgent.getInstance()
                .updateOnlineConfig(getActivity());
        // This reads the value the agent holds right now; values from the update started above
        // arrive through the listener registered below.
        String images = OnlineConfigAgent.getInstance()
                .getConfigParams(getActivity(), "images");
        // A null or empty value leaves the placeholder banner in place.
        if (images != null && images.length() > 0) {
            setUmengAdvImagesParams(images);
        }
        UmengOnlineConfigureListener listener =
                new UmengOnlineConfigureListener() {
                    @Override
                    public void onDataReceived(final JSONObject data) {
                        // Posting to the main looper makes sure the adapter and pager are changed
                        // on the UI thread, whatever thread delivers onDataReceived.
                        Handler handler = new Handler(Looper.getMainLooper());
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (data != null) {
                                    setUmengAdvImages(data);
                                }
                            }
                        });
                    }
                };
        OnlineConfigAgent.getInstance().setOnlineConfigListener(listener);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregistering stops later config deliveries from reaching this fragment's adapter once
        // it is destroyed.
        OnlineConfigAgent.getInstance().removeOnlineConfigListener();
        DailyReporter.getInstance().saveReport();

        // Volley does not deliver responses for a cancelled request, so a pending banner response
        // cannot reach the adapter after destruction.
        if (mBannerInfoRequest != null) {
            mBannerInfoRequest.cancel();
            mBannerInfoRequest = null;
        }
    }

    private void initBanner() {
        // Cancelling the previous request means only the latest one can call addBanners.
        if (mBannerInfoRequest != null) {
            mBannerInfoRequest.cancel();
        }
        mBannerInfoRequest =
                JYVolley.getInstance()
                        .getBannerInfo("",
                                new Response.ResponseListener<JSONObject>() {
                                    @Override
                                    public void onErrorResponse
                                            (VolleyError error) {
                                    }

                                    @Override
                                    public void onResponse
                                            (JSONObject response) {
                                        // Only a code of 1 is treated as success.
                                        if (response.optInt("code") == 1) {
                                            JSONArray array =
                                                    response.optJSONArray
                                                            ("banners");
                                            ArrayList<Banner> banners =
                                                    new ArrayList<Banner>();
                                            for (int i = 0;
                                                 i < array.length(); i++) {
                                                JSONObject object =
                                                        array.optJSONObject(i);
                                                // optString returns "" and optInt returns 0 for
                                                // missing keys, so an entry without linkType gets
                                                // type 0 and an empty URL rather than failing.
                                                String imageUrl =
                                                        object.optString(
                                                                "imageUrl");
                                                int type =
                                                        object.optInt(
                                                                "linkType");
                                                String url =
                                                        object.optString(
                                                                "linkUrl");
                                                // The second argument is 0 here, while the adapter's
                                                // default entry passes R.drawable.tips_place_holder
                                                // in that position.
                                                banners.add(
                                                        new Banner(
                                                                type, 0, 
                                                                url, imageUrl));
                                            }
                                            // Replaces the whole list, including the placeholder
                                            // or any config images added earlier.
                                            mBannerAdapter.addBanners(banners);
                                        }
                                    }
                                });
        // The request only starts once it is queued; the field keeps the handle so a later call or
        // onDestroy can cancel it.
        JYVolley.getInstance().getRequestQueue().add(mBannerInfoRequest);
    }

    /**
     * Parses a JSON array text whose objects carry image, url, title and type; for example
     * [{"image":"a.png","url":"u","title":"t","type":2}] gives one Banner(2, 0, "u", "a.png",
     * "t").
     */
    public void setUmengAdvImagesParams(String images) {
        ArrayList<Banner> banners = new ArrayList<Banner>();
        JSONArray array = null;
        try {
            array = new JSONArray(images);
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.optJSONObject(i);
                String imageUrl = object.optString("image");
                String url = object.optString("url");
                String title = object.optString("title");
                int type = object.optInt("type");
                banners.add(new Banner(type, 0, url, imageUrl, title));

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // If parsing throws, the entries collected before the exception (possibly none) still
        // replace the current banners.
        mBannerAdapter.addBanners(banners);
    }

    /**
     * The images value is JSON array text nested inside the pushed object, so it is parsed a
     * second time here.
     */
    public void setUmengAdvImages(JSONObject data) {
        ArrayList<Banner> banners = new ArrayList<Banner>();
        JSONArray array = null;
        try {
            // With no "images" key the current banners stay.
            if (data.has("images")) {
                String images = data.optString("images");
                array = new JSONArray(images);
                for (int i = 0; i < array.length(); i++) {
                    JSONObject object = array.optJSONObject(i);
                    String imageUrl = object.optString("image");
                    String url = object.optString("url");
                    String title = object.optString("title");
                    int type = object.optInt("type");
                    banners.add(new Banner(type, 0, url, imageUrl, title));

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The key is checked again outside the try, so a parse failure part-way still replaces the
        // list with the entries read so far.
        if (data.has("images")) {
            mBannerAdapter.addBanners(banners);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-evaluated on every resume, so the label follows the host's state after the user
        // returns from another screen.
        mNewTipView.setVisibility(mCallback.hasNewTips() ? View.VISIBLE
                : View.GONE);
    }

    @Override
    public void onClick(View v) {
        // Views are matched by identity; a view that matches no field does nothing.
        if (v == mPhotoView) {
            onPhotoViewClick();
        } else if (v == mCompositionView) {
            onCompositionViewClick();
        } else if (v == mFavoriteView) {
            onFavoriteViewClick();
        } else if (v == mTitleView || v == mTitleIconView) {
            mCallback.onTitleViewClick();
        } else if (v == mGuiderView) {
            // The overlay is only hidden, not removed, so mGuiderView stays non-null for the life
            // of the view.
            mGuiderView.setVisibility(View.GONE);
        } else if (v == mSearchPapers) {
            onSearchPapersClick();
        } else if (v == mKeTang) {
            onKeTangClick();
        } else if (v == mLearnCircle) {
            onLearnCircleClick();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Decodes codes packed by startActivityFromChildFragment: child index 2 with code 5 was
        // sent as (3 << 8) + 5 = 773; here 773 >> 8 = 3, minus 1 gives index 2, and 773 & 0xff
        // gives 5. A zero high part means the request came from this fragment itself.
        int index = requestCode >> 8;
        if (index != 0) {
            index--;

            List<Fragment> fragments =
                    getChildFragmentManager().getFragments();
            // The child list can change while the other activity is open, because the state
            // adapter destroys and recreates pages; an index that no longer exists falls back to
            // the default handling.
            if (index < 0 || index >= fragments.size()) {
                super.onActivityResult(requestCode, resultCode, data);
                return;
            }

            Fragment f = fragments.get(index);
            f.onActivityResult(requestCode & 0xff, resultCode, data);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void startActivityFromChildFragment(Fragment child, Intent intent,
                                               int requestCode) {
        // indexOf returns -1 for a child not in the list, so (0 << 8) + requestCode is sent and
        // the result takes the non-child path in onActivityResult.
        int index = getChildFragmentManager().getFragments().indexOf(child);

        // Child request codes must fit in 8 bits, or they spill into the index bits, and the
        // support library only allows the lower 16 bits, which limits index + 1 to 255.
        startActivityForResult(intent, ((index + 1) << 8) + requestCode);
    }

    private void onPhotoViewClick() {
        // Records the click in the daily report, as both a home click and a camera entry, before
        // the Umeng events and the navigation.
        DailyReporter.getInstance().getHomeReport().onCameraClick();
        DailyReporter.getInstance().getCameraReport()
                .onEntryFromHome();
        MobclickAgent.onEvent(getActivityContext(), "camera_all", "主页拍照按钮");
        MobclickAgent.onEvent(getActivityContext(), "homepage_button_all",
                "拍照搜题");
        MobclickAgent.onEvent(getActivityContext(), "homepage_camera");

        Intent intent = new Intent(getActivityContext(), CameraActivity.class);
        startActivity(intent);
        getActivity().overridePendingTransition(R.anim.slide_in_right,
                R.anim.slide_out_left);

    }

    private void onSearchPapersClick() {
        // Only logged-in users get the web page, which needs the user's nickname; everyone else is
        // sent to ProfileActivity instead.
        if (mCallback.isLogin()) {
            MobclickAgent.onEvent(getActivityContext(),
                    "homepage_button_all", "找试卷");
            MobclickAgent.onEvent(getActivityContext(), "homepage_peapers");
            Intent intent =
                    new Intent(getActivityContext(), CommonWebActivity.class);
            String url = "http://m.papers.example/tk/?partner=wechat";
            intent.putExtra("userName", mCallback.getLoginUser().mNickName);
            intent.putExtra("url", url);
            // Each of the three web shortcuts opens the same activity and tells them apart by its
            // page_type string.
            intent.putExtra("page_type", "0");
            startActivity(intent);
        } else {
            Intent intent = new Intent(getActivityContext(),
                    ProfileActivity.class);
            startActivity(intent);
            getActivity().overridePendingTransition(R.anim.slide_in_right,
                    R.anim.slide_out_left);
        }
    }

    private void onKeTangClick() {

        MobclickAgent.onEvent(getActivityContext(),
                "homepage_button_all", "名师课堂");
        MobclickAgent.onEvent(getActivityContext(), "homepage_famous_troops");
        Intent intent =
                new Intent(getActivityContext(), CommonWebActivity.class);
        String url = "http://www.yunke.com";
        intent.putExtra("url", url);
        intent.putExtra("page_type", "1");
        startActivity(intent);
    }

    private void onLearnCircleClick() {
        MobclickAgent.onEvent(getActivityContext(),
                "homepage_button_all", "学习圈");
        MobclickAgent.onEvent(getActivityContext(), "homepage_leanrn_circle");
        Intent intent =
                new Intent(getActivityContext(), CommonWebActivity.class);
        String url = "http://www.yunxiaoyuan" +
                ".com/CommunityH5/index";
        intent.putExtra("url", url);
        intent.putExtra("page_type", "2");
        startActivity(intent);
    }

    private void onCompositionViewClick() {
        DailyReporter.getInstance().getHomeReport().onCompositionClick();
        MobclickAgent.onEvent(getActivityContext(), "input_homepage");
        MobclickAgent.onEvent(getActivityContext(),
                "homepage_button_all", "学作文");
        MobclickAgent.onEvent(getActivityContext(), "homepage_zuowen");

        Intent intent = new Intent(getActivityContext(), WebActivity.class);
        String miaoBiUrl = "http://mobile.miaobi100.com";
        intent.putExtra("URL", miaoBiUrl);
        // The user object is attached only when logged in, so WebActivity receives no user extra
        // otherwise.
        if (mCallback.isLogin()) {
            intent.putExtra("args-user-info", mCallback.getLoginUser());
        }

        startActivity(intent);
    }

    private void onFavoriteViewClick() {
        DailyReporter.getInstance().getHomeReport().onFavoriteClick();
        MobclickAgent.onEvent(getActivityContext(),
                "homepage_button_all", "错题本");

        MobclickAgent.onEvent(getActivityContext(), "homepage_wrong");
        Intent intent =
                new Intent(getActivityContext(), FavoriteActivity.class)
                        .putExtra("favorite", true)
                        .setAction(Intent.ACTION_SEND);
        startActivity(intent);
        getActivity().overridePendingTransition(R.anim.slide_in_right,
                R.anim.slide_out_left);
    }

    private void onHistoryViewClick() {
        DailyReporter.getInstance().getHomeReport().onHistoryClick();
        MobclickAgent.onEvent(getActivityContext(),
                "homepage_button_all", "历史记录");
        MobclickAgent.onEvent(getActivityContext(), "homepage_history");
        Intent intent =
                new Intent(getActivityContext(), HistoryActivity.class);
        startActivity(intent);
        getActivity().overridePendingTransition(R.anim.slide_in_right,
                R.anim.slide_out_left);
    }

    /**
     * Implements BannerFragment.Callback by asking the host, so banner pages get login state
     * through this fragment.
     */
    @Override
    public boolean isLogin() {
        return mCallback.isLogin();
    }

    /**
     * {@link com.jalrevex.sun.ui.HomeFragment}'s callback interface.
     * {@link #onTitleViewClick} Callback when the title text view is clicked.
     */
    public interface Callback {
        void onTitleViewClick();

        /**
         * Read on every onResume to show or hide the new-tip label.
         */
        boolean hasNewTips();

        /**
         * Decides whether the papers shortcut opens the web page or the profile screen, and
         * whether the composition page receives the user.
         */
        boolean isLogin();

        /**
         * In the shown callers it is read only after isLogin has returned true.
         */
        User getLoginUser();
    }

    /**
     * Pages banners through the child fragment manager, one BannerFragment per list entry;
     * mPrimaryItem remembers the position last bound so each page is bound once per change.
     */
    class BannerAdapter extends FragmentStatePagerAdapter {
        private final List<Banner> mBanners;
        private int mPrimaryItem;

        public BannerAdapter() {
            // Using the child manager makes the banner pages children of this fragment, which is
            // the list that startActivityFromChildFragment and onActivityResult index into.
            super(getChildFragmentManager());
            mBanners = Lists.newArrayList();
            mPrimaryItem = -1;
            String url = "http://www.yunxiaoyuan.com/CommunityH5/index";
            // Starts with one placeholder entry, so the pager has a page to show before any banner
            // data arrives.
            mBanners.add(new Banner(Banner.BANNER_TYPE_NORMAL, R.drawable.tips_place_holder, url, ""));
        }

        @Override
        public Fragment getItem(int i) {
            // The state adapter calls this only when it has no live fragment for the position.
            return BannerFragment.newInstance(mBanners.get(i));
        }

        /**
         * The default implementation does nothing and can usually be
         * ignored.
         * PagerAdapters usually implement several pages at once to represent a
         * sliding window or other model backed by the container. At the very
         * least
         * the <code>setPrimaryItem</code> method informs the adapter of
         * which one the user has been presented with.
         * This differs from
         * view.setPressed in that it may still be true after moving a finger
         * off the view. This
         * will always be called between {@link
         * #startUpdate(android.view.ViewGroup)}
         * and {@link #finishUpdate(android.view.ViewGroup)}.
         * <p/>
         * The position of a view may change when notifyDataSetChanged() is
         * called to reflect
         * the new position of the currently visible item at position 1 was
         * considered primary.
         * After notifyDataSetChanged(), item 1 will move to position 0.
         * Often we want to
         * consider the most recently active view as the 'primary' item. Rather
         * than tracking
         * and re-locating views after notifyDataSetChanged to reflect active
         * items, we can check
         * to see if the object being set as primary is actually different from
         * the current
         * primary item. If it is different from the current primary item, we
         * always know it
         * is the most recently active item. If it is the same item, we don't
         * want to change
         * anything based on its position changing.
         *
         * @param container The containing View in which the page will show.
         * @param position  The page position of the item being set as primary.
         * @param object    The same object that was returned by
         *                  <code>instantiateItem</code>.
         */
        @Override
        public void setPrimaryItem(ViewGroup container, int position,
                                   Object object) {
            super.setPrimaryItem(container, position, object);
            // setPrimaryItem runs on many layout passes; binding only when the position changes
            // avoids rebinding the same page. Since addBanners resets mPrimaryItem to -1, the next
            // call at position 0 binds the new banner at 0 even though the position did not
            // change.
            if (mPrimaryItem != position) {
                mPrimaryItem = position;

                Banner b = mBanners.get(position);

                BannerFragment f = (BannerFragment) object;
                f.with(b);
            }
        }

        @Override
        public int getCount() {
            // Becomes 0 if a source supplies an empty list.
            return mBanners.size();
        }

        void addBanners(ArrayList<Banner> banners) {
            mBanners.clear();
            mBanners.addAll(banners);
            // The primary page is bound again, to its entry in the new list.
            mPrimaryItem = -1;
            // The default getItemPosition keeps existing page fragments in place, so a page only
            // shows its new banner when it is bound through setPrimaryItem.
            notifyDataSetChanged();
            // Auto-scroll restarts after each replacement, waiting one full interval before the
            // first page change.
            mBannerPager.startAutoScroll(AUTO_SCROLL_DELAYED_MS);
        }
    }

}
