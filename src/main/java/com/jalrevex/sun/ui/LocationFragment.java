/*
 * Runs a three-step province, city and district picker on a ViewPager whose pages are
 * LocationItemFragment lists. Tapping a list item calls back into this fragment through
 * LocationItemFragment.Callback. That records the choice, empties the deeper lists and moves to
 * the next tab. Opening a tab whose list is empty fetches its entries through JYVolley, using the
 * item checked on the level above, and the JSON reply fills the list of the tab that asked. Only
 * one request is in flight at a time, tracked by mRequest and mRequestIndex. Choosing a district
 * hands the three names and the district code to the host activity and opens the school screen.
 */
package com.jalrevex.sun.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.jalrevex.sun.R;
import com.jalrevex.sun.request.JYVolley;
import com.jalrevex.sun.widget.HeaderSearchView;
import com.viewpagerindicator.UnderlinePageIndicator;
import com.zyt.common.BaseFragment;
import com.zyt.common.util.Lists;
import com.zyt.common.util.Strings;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class LocationFragment extends BaseFragment implements View.OnClickListener,
        ViewPager.OnPageChangeListener, LocationItemFragment.Callback,
        Response.ResponseListener<JSONObject>{

    public static final String TAG = "LocationManager";

    public static final int PROVINCE_TAB_INDEX = 0;
    public static final int CITY_TAB_INDEX = 1;
    public static final int DISTRICT_TAB_INDEX = 2;

    private Callback mCallback;

    private HeaderSearchView mHeaderView;

    private CheckedTextView mProvinceView;
    private CheckedTextView mCityView;
    private CheckedTextView mDistrictView;

    private ViewPager mPager;
    private UnderlinePageIndicator mIndicator;

    private LocationItemFragment mProvinceFragment;
    private LocationItemFragment mCityFragment;
    private LocationItemFragment mDistrictFragment;

    /**
     * The current choice on each level, or null when that level has not been chosen yet. Each is
     * passed to the matching list when its entries arrive, so the list can pre-check the matching
     * row.
     */
    private LocationItemFragment.Location mProvince;
    private LocationItemFragment.Location mCity;
    private LocationItemFragment.Location mDistrict;

    /**
     * The tab that the in-flight request belongs to. onResponse and onErrorResponse use it to
     * decide which list gets the result, so it must always describe mRequest.
     */
    private int mRequestIndex;
    private Request mRequest;

    /**
     * The advance step queued by showChildLocation that has not run yet. It is kept so a newer tap
     * can cancel it.
     */
    private FragmentRunnable mShowLocationRunnable;

    public static LocationFragment newInstance(){
        return new LocationFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement Callback, or attaching fails at once. It provides the
        // stored location names and the navigation to the school screen.
        if(!(activity instanceof Callback)) {
            throw new IllegalArgumentException("The activity that contains LocationFragment should implements LocationFragment#Callback.");
        }
        mCallback = (Callback) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_location, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mProvinceView = (CheckedTextView) findView(R.id.province);
        mCityView = (CheckedTextView) findView(R.id.city);
        mDistrictView = (CheckedTextView) findView(R.id.district);

        mProvinceView.setOnClickListener(this);
        mCityView.setOnClickListener(this);
        mDistrictView.setOnClickListener(this);

        mHeaderView = (HeaderSearchView) findView(R.id.header);
        mHeaderView.setListener(new HeaderSearchView.SimpleHeadViewListener(){

            @Override
            public void onLeftViewClick(TextView view, boolean searchEnabled) {
                super.onLeftViewClick(view, searchEnabled);
                getActivity().onBackPressed();
            }
        });

        mPager = (ViewPager) findView(R.id.pager);
        // With the three tab indices, a limit of two keeps every page created while the user
        // switches tabs. This keeps the fragment fields set by the adapter pointing at live pages.
        mPager.setOffscreenPageLimit(2);
        mPager.setAdapter(new LocationAdapter(getChildFragmentManager(), getActivityContext()));

        mIndicator = (UnderlinePageIndicator) findView(R.id.indicator);
        mIndicator.setFades(false);
        mIndicator.setOnPageChangeListener(this);
        // The indicator takes over as the pager's page listener and forwards page changes to this
        // fragment. That is why onPageSelected is registered here and not on mPager.
        mIndicator.setViewPager(mPager, 0);

        // This must run after the pager is set up, because resetTitle reads
        // mPager.getCurrentItem().
        reloadContent();
    }

    public void reloadContent(){
        // These hold only the names stored by the host, with negative ids and codes that no
        // fetched entry is expected to share. Location.equals also matches on name, so a fetched
        // list later pre-checks the entry named like the stored location.
        mProvince = new LocationItemFragment.Location(-1, "-1", mCallback.getLocatedProvince());
        mCity = new LocationItemFragment.Location(-2, "-2", mCallback.getLocatedCity());
        mDistrict = new LocationItemFragment.Location(-3, "-3", mCallback.getLocatedDistrict());

        resetTabTitle();
    }

    public void resetTabTitle(){
        // Each tab shows the chosen name, or falls back to its generic label when no choice is
        // set, for example right after a province change nulls mCity and mDistrict.
        if(mProvince == null || Strings.isEmpty(mProvince.name)) {
            mProvinceView.setText(R.string.province);
        }else {
            mProvinceView.setText(mProvince.name);
        }

        if(mCity == null || Strings.isEmpty(mCity.name)) {
            mCityView.setText(R.string.city);
        }else {
            mCityView.setText(mCity.name);
        }

        if(mDistrict == null || Strings.isEmpty(mDistrict.name)) {
            mDistrictView.setText(R.string.district);
        }else {
            mDistrictView.setText(mDistrict.name);
        }

        resetTitle();
    }

    public void resetTitle() {
        // The header's left text names the level of the current page. Indices outside the three
        // tabs leave it unchanged.
        int index = mPager.getCurrentItem();
        if(index == PROVINCE_TAB_INDEX) {
            mHeaderView.setLeftText(R.string.select_loc_province);
        }else if(index == CITY_TAB_INDEX) {
            mHeaderView.setLeftText(R.string.select_loc_city);
        }else if(index == DISTRICT_TAB_INDEX) {
            mHeaderView.setLeftText(R.string.select_loc_district);
        }
    }

    @Override
    public void onClick(View v) {
        if(v == mProvinceView){
            mIndicator.setCurrentItem(PROVINCE_TAB_INDEX);
        }else if(v == mCityView){
            mIndicator.setCurrentItem(CITY_TAB_INDEX);
        }else if(v == mDistrictView){
            mIndicator.setCurrentItem(DISTRICT_TAB_INDEX);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }

    @Override
    public void onPageSelected(int position) {
        // The province list only loads by itself when its view is created, so an empty list here
        // is reloaded. An example is a list left empty after a failed request.
        if(position == PROVINCE_TAB_INDEX) {
            if(mProvinceFragment == null) {
                return;
            }
            int count = mProvinceFragment.getLocationCount();
            if(count <= 0){
                mProvinceFragment.showLoadingView(position, null);
            }else {
                mProvinceFragment.showContentView();
            }

        }else if(position == CITY_TAB_INDEX) {
            if(mCityFragment == null) {
                return;
            }

            int count = mCityFragment.getLocationCount();
            // Cities can only be fetched once a province is checked. With none, the tab shows its
            // empty state instead of requesting.
            if(count <= 0){
                LocationItemFragment.Location checkedItem = null;

                if (mProvinceFragment != null) {
                    checkedItem = mProvinceFragment.getCheckedItem();
                }

                if (checkedItem == null) {
                    mCityFragment.showEmptyView();
                } else {
                    mCityFragment.showLoadingView(position, checkedItem);
                }
            }else {
                mCityFragment.showContentView();
            }

        }else if(position == DISTRICT_TAB_INDEX) {
            // The pager may not have created this page yet. In that case there is nothing to
            // update.
            if(mDistrictFragment == null) {
                return;
            }

            int count = mDistrictFragment.getLocationCount();
            if(count <= 0){
                LocationItemFragment.Location checkedItem = null;

                if (mCityFragment != null) {
                    checkedItem = mCityFragment.getCheckedItem();
                }

                if (checkedItem == null) {
                    mDistrictFragment.showEmptyView();
                } else {
                    mDistrictFragment.showLoadingView(position, checkedItem);
                }
            }else {
                mDistrictFragment.showContentView();
            }
        }
        resetTitle();
    }

    @Override
    public void onPageScrollStateChanged(int state) { }

    @Override
    public void asyncGetLocations(int pageIndex, LocationItemFragment.Location parent) {
        // A request already pending for the same tab is kept and this call does nothing, even if
        // the parent differs.
        if(mRequestIndex == pageIndex && mRequest != null) {
            return;
        }

        // Results are routed by mRequestIndex, which is about to change. Cancelling the old
        // request stops a late reply from filling the wrong tab.
        if(mRequest != null) {
            mRequest.cancel();
        }

        if(pageIndex == PROVINCE_TAB_INDEX) {
            mRequestIndex = PROVINCE_TAB_INDEX;
            mRequest = JYVolley.getInstance().getProvincesInfo(this);
        }else if(pageIndex == CITY_TAB_INDEX) {
            mRequestIndex = CITY_TAB_INDEX;
            // For city and district, parent must be non-null, because its code selects the
            // children. The province request ignores parent.
            mRequest = JYVolley.getInstance().getCitiesInfo(parent.code, this);
        }else if(pageIndex == DISTRICT_TAB_INDEX) {
            mRequestIndex = DISTRICT_TAB_INDEX;
            mRequest = JYVolley.getInstance().getDistrictsInfo(parent.code, this);
        }else {
            throw new IllegalArgumentException("Unsupported Operation.");
        }

        JYVolley.getInstance().getRequestQueue().add(mRequest);
    }

    @Override
    public void showChildLocation(final int pageIndex, boolean delayed) {
        // Rapid taps replace each other: only the latest scheduled advance survives. If each tap
        // is 300 ms after the last, only the final one runs.
        if(mShowLocationRunnable != null){
            mUiHandler.removeCallbacks(mShowLocationRunnable);
        }

        mShowLocationRunnable = new FragmentRunnable("Show Location", this) {
            @Override
            public void go() {
                // The field is cleared first so a later showChildLocation does not try to remove a
                // runnable that has already run.
                mShowLocationRunnable = null;
                if(pageIndex == PROVINCE_TAB_INDEX){
                    mProvince = mProvinceFragment.getCheckedItem();
                    mCity = null;
                    mDistrict = null;
                    // The deeper lists are emptied before the tab switch. The onPageSelected that
                    // follows then sees a count of 0 and loads cities for the new province instead
                    // of showing the old list.
                    mCityFragment.showEmptyView();
                    mDistrictFragment.showEmptyView();
                    mIndicator.setCurrentItem(CITY_TAB_INDEX);
                }else if(pageIndex == CITY_TAB_INDEX) {
                    mCity = mCityFragment.getCheckedItem();
                    mDistrict = null;
                    mDistrictFragment.showEmptyView();
                    mIndicator.setCurrentItem(DISTRICT_TAB_INDEX);
                }else if(pageIndex == DISTRICT_TAB_INDEX) {
                    mDistrict = mDistrictFragment.getCheckedItem();
                    // mProvince and mCity are dereferenced here, so this path relies on the
                    // earlier levels having been chosen first.
                    mCallback.setLocated(mProvince.name, mCity.name, mDistrict.name, mDistrict.code);
                    mCallback.showSchoolFragment(true, false);
                }
                resetTabTitle();
            }
        };

        // The 300 ms delay lets the tapped row show as checked before the picker moves on. A delay
        // of 0 still posts, so the step always runs after the current event.
        mUiHandler.postDelayed(mShowLocationRunnable, delayed?300:0);
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // Clearing the request lets a retry for the same tab pass the duplicate check in
        // asyncGetLocations.
        mRequest = null;
        if(mRequestIndex == PROVINCE_TAB_INDEX) {
            mProvinceFragment.showErrorView();
        }else if(mRequestIndex == CITY_TAB_INDEX) {
            mCityFragment.showErrorView();
        }else if(mRequestIndex == DISTRICT_TAB_INDEX) {
            mDistrictFragment.showErrorView();
        }
    }

    @Override
    public void onResponse(JSONObject response) {
        mRequest = null;
        // A reply without a "data" array is handled like a network error: the requesting tab shows
        // its error view.
        JSONArray res = response.optJSONArray("data");
        if(res == null) {
            onErrorResponse(null);
        }else {
            int len = res.length();
            List<LocationItemFragment.Location> locations = Lists.newArrayList(len);

            int id;
            String code;
            String name;
            JSONObject obj;
            for(int i=0; i<len; i++){
                obj = res.optJSONObject(i);
                // Entries that are not JSON objects are skipped, so the list can be shorter than
                // the array.
                if(obj == null) {
                    continue;
                }

                // Missing fields fall back to org.json's defaults, 0 for id and an empty string
                // for code and name.
                id = obj.optInt("id");
                code = obj.optString("code");
                name = obj.optString("name");

                locations.add(new LocationItemFragment.Location(id, code, name));
            }
            // The current choice for that level is passed along so its row is re-checked. After
            // reloadContent this is the stored location, matched by name.
            if(mRequestIndex == PROVINCE_TAB_INDEX) {
                mProvinceFragment.showContentView(locations, mProvince);
            }else if(mRequestIndex == CITY_TAB_INDEX) {
                mCityFragment.showContentView(locations, mCity);
            }else if(mRequestIndex == DISTRICT_TAB_INDEX) {
                mDistrictFragment.showContentView(locations, mDistrict);
            }
        }
    }

    class LocationAdapter extends FragmentPagerAdapter{
        private final String[] mLocations;

        public LocationAdapter(FragmentManager fm, Context context) {
            super(fm);
            mLocations = context.getResources().getStringArray(R.array.locations);
        }

        @Override
        public Fragment getItem(int i) {
            // A fresh fragment is tagged with its tab index, and its reference is stored for the
            // routing above. instantiateItem covers fragments that were restored.
            LocationItemFragment f = LocationItemFragment.newInstance(i);
            if(i == PROVINCE_TAB_INDEX) {
                mProvinceFragment = f;
            }else if(i == CITY_TAB_INDEX) {
                mCityFragment = f;
            }else if(i == DISTRICT_TAB_INDEX) {
                mDistrictFragment = f;
            }
            return f;
        }

        // Fragments restored by the FragmentManager skip getItem, so the fields are taken from
        // the fragment the pager uses.
        @Override
        public Object instantiateItem(ViewGroup container, int i) {
            LocationItemFragment f = (LocationItemFragment) super.instantiateItem(container, i);
            if(i == PROVINCE_TAB_INDEX) {
                mProvinceFragment = f;
            }else if(i == CITY_TAB_INDEX) {
                mCityFragment = f;
            }else if(i == DISTRICT_TAB_INDEX) {
                mDistrictFragment = f;
            }
            return f;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mLocations[position];
        }

        @Override
        public int getCount() {
            return mLocations.length;
        }
    }

    /**
     * Implemented by the host activity: it supplies the stored location names and receives the
     * final choice.
     */
    public interface Callback{
        void showSchoolFragment(boolean animate, boolean change);
        SchoolFragment getSchoolFragment();
        void setLocated(String province, String city, String district, String code);
        String getLocatedProvince();
        String getLocatedCity();
        String getLocatedDistrict();
    }
}
