/*
 * A school picker with three tabs (indices 0 to 2), each a SchoolItemFragment page in a ViewPager,
 * backed by a host activity that supplies the located place, the stored school and category, and
 * navigation through Callback. The activity's location code is cached in mCode; when it differs on
 * resume, every created page clears its list and only the page on screen reloads at once, the
 * others when they are next selected. Search text is passed to every created page. A checked
 * school is stored with its tab title as category, then control moves to the profile or grade
 * screen depending on the flag given to newInstance.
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
import android.widget.TextView;

import com.jalrevex.sun.R;
import com.jalrevex.sun.widget.HeaderSearchView;
import com.jalrevex.sun.widget.MessageBox;
import com.viewpagerindicator.UnderlinePageIndicator;
import com.zyt.common.BaseFragment;
import com.zyt.common.util.Strings;

public class SchoolFragment extends BaseFragment implements SchoolItemFragment.Callback, View.OnClickListener,
    ViewPager.OnPageChangeListener, HeaderSearchView.TextChangedListener {

  public static final String TAG = "SchoolFragment";
  /**
   * Tab positions; they equal pager page indices, and getPageTitle maps each one to the entry at
   * the same index of the schools string array.
   */
  public static final int PRIMARY_SCHOOL_INDEX = 0;
  public static final int JUNIOR_SCHOOL_INDEX = 1;
  public static final int SENIOR_SCHOOL_INDEX = 2;
  public static final String ARGS_CHANGE_FLAG = "args-change-flag";

  private SchoolAdapter mAdapter;
  private ViewPager mPager;
  private SchoolItemFragment mPrimaryFragment;
  private SchoolItemFragment mJuniorFragment;
  private SchoolItemFragment mSeniorFragment;
  private View mTabPrimaryView;
  private View mTabJuniorView;
  private View mTabSeniorView;
  private HeaderSearchView mSearchView;
  private Callback mCallback;
  private String mCode;
  private TextView mLocationView;

  //true:从个人资料中加入， false:从年级选择中进入
  public static SchoolFragment newInstance(boolean change) {
    SchoolFragment f = new SchoolFragment();
    Bundle args = new Bundle();
    // Read back by changeFlag(), which picks where a checked school or a back press leads.
    args.putBoolean(ARGS_CHANGE_FLAG,change);
    f.setArguments(args);
    return f;
  }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    // Fails at attach, so every later mCallback call can rely on a host that implements Callback.
    if (!(activity instanceof Callback)) throw new IllegalArgumentException(
        "The activity that contains SchoolFragment should implements SchoolFragment#Callback.");

    mCallback = (Callback) activity;
  }

  @Override public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_school, container, false);
  }

  @Override public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    mPager = (ViewPager) findView(R.id.pager);
    // A limit of 2 with three pages keeps all of them alive together, so once set the page fields
    // keep pointing at attached fragments and clearing or search reaches each tab.
    mPager.setOffscreenPageLimit(2);
    UnderlinePageIndicator indicator = (UnderlinePageIndicator) findView(R.id.indicator);
    indicator.setFades(false);
    mAdapter = new SchoolAdapter(getChildFragmentManager(), getActivityContext());
    mPager.setAdapter(mAdapter);
    indicator.setViewPager(mPager);
    // The indicator passes page changes on to this fragment, so onPageSelected runs for each newly
    // shown tab.
    indicator.setOnPageChangeListener(this);

    mSearchView = (HeaderSearchView) findView(R.id.header);
    mSearchView.setListener(new HeaderSearchView.SimpleHeadViewListener() {
      @Override public void onLeftViewClick(TextView view, boolean searchEnabled) {
        super.onLeftViewClick(view, searchEnabled);
        onFragmentBackPressed();
      }
    });

    HeaderSearchView searchView = (HeaderSearchView) findView(R.id.header_search);
    searchView.setTextChangedListener(this);
    // Initial focus is moved from the search field to the tab area.
    searchView.clearFocus();
    findView(R.id.tab_content).requestFocus();

    mTabPrimaryView = findView(R.id.primary);
    mTabJuniorView = findView(R.id.junior);
    mTabSeniorView = findView(R.id.senior);
    mTabPrimaryView.setOnClickListener(this);
    mTabJuniorView.setOnClickListener(this);
    mTabSeniorView.setOnClickListener(this);

    mLocationView = (TextView) findView(R.id.location);
    mLocationView.setOnClickListener(this);

    // First run: mCode is still null, so the code gets cached here; pages not yet created by the
    // pager are skipped by the null checks.
    onFragmentResume();
  }

  @Override public void onFragmentResume() {
    String city = mCallback.getLocatedCity();
    // When the located city equals either the city_area or the town resource string, the province
    // is shown in its place, e.g. "<province> <district>" instead of "<city> <district>".
    if (getString(R.string.city_area).equals(city) || getString(R.string.town).equals(city)) {
      this.mLocationView.setText(mCallback.getLocatedProvince() + " " + mCallback.getLocatedDistrict());
    } else {
      this.mLocationView.setText(mCallback.getLocatedCity() + " " + mCallback.getLocatedDistrict());
    }

    // A reload happens only when the code has changed. clearSchools resets each page's loaded
    // flag, so a page that is not resumed here starts its request when onPageSelected resumes it.
    if (mCode == null || !mCode.equals(mCallback.getLocatedCode())) {
      mCode = mCallback.getLocatedCode();
      final int index = mPager.getCurrentItem();

      if (mPrimaryFragment != null) {
        mPrimaryFragment.clearSchools();
        if (index == PRIMARY_SCHOOL_INDEX) mPrimaryFragment.onFragmentResume();
      }

      if (mJuniorFragment != null) {
        mJuniorFragment.clearSchools();
        if (index == JUNIOR_SCHOOL_INDEX) mJuniorFragment.onFragmentResume();
      }

      if (mSeniorFragment != null) {
        mSeniorFragment.clearSchools();
        if (index == SENIOR_SCHOOL_INDEX) mSeniorFragment.onFragmentResume();
      }
    }
  }

  /**
   * Called from the page whose tab matches the stored category. If that tab is not current,
   * clicking its tab view moves the pager, and onPageSelected then resumes the page; true is
   * returned. If it is already current, the page is resumed directly and false is returned.
   */
  @Override public boolean init(SchoolItemFragment fragment, int index) {
    boolean loading = true;
    if (index != mPager.getCurrentItem()) {
      if (index == PRIMARY_SCHOOL_INDEX) {
        mTabPrimaryView.performClick();
      } else if (index == JUNIOR_SCHOOL_INDEX) {
        mTabJuniorView.performClick();
      } else if (index == SENIOR_SCHOOL_INDEX) {
        mTabSeniorView.performClick();
      }
    } else {
      loading = false;
      fragment.onFragmentResume();
    }
    return loading;
  }

  @Override public void onClick(View v) {
    if (v == mTabPrimaryView) {
      mPager.setCurrentItem(PRIMARY_SCHOOL_INDEX);
    } else if (v == mTabJuniorView) {
      mPager.setCurrentItem(JUNIOR_SCHOOL_INDEX);
    } else if (v == mTabSeniorView) {
      mPager.setCurrentItem(SENIOR_SCHOOL_INDEX);
    } else if (v == mLocationView) {
      mCallback.showLocationFragment(true);
    }
  }

  /**
   * Pages whose field is still null do not receive this text.
   */
  @Override public void onSearchTextChanged(String text) {
    if (mPrimaryFragment != null) {
      mPrimaryFragment.onSearchTextChanged(text);
    }

    if (mJuniorFragment != null) {
      mJuniorFragment.onSearchTextChanged(text);
    }

    if (mSeniorFragment != null) {
      mSeniorFragment.onSearchTextChanged(text);
    }
  }

  @Override public void onCheckedSchool(int tabIndex, SchoolItemFragment.School school) {
    // The tab title becomes the stored category, so getDefaultSchoolIndex can later map it back to
    // this tab through getTabIndex.
    String category = (String) mAdapter.getPageTitle(tabIndex);
    mCallback.setSchool(school.name, category);

    if (changeFlag()) {
      mCallback.showProfileFragment(true);
    } else {
      mCallback.showGradeFragment(true, false);
    }
  }

  //true:整个跳转流程从个人资料跳转， false:从年级选择页跳转
  public boolean changeFlag(){
    // Requires creation through newInstance; without arguments getArguments() returns null and
    // this call throws.
    return getArguments().getBoolean(ARGS_CHANGE_FLAG);
  }

  @Override public SchoolItemFragment.School getDefaultSchool() {
    SchoolItemFragment.School school = null;
    if (!Strings.isEmpty(mCallback.getSchool())) {
      // Only the name is known, so pinyin is empty; the page matches the default school by name
      // alone. It returns null when no school is stored.
      school = new SchoolItemFragment.School(mCallback.getSchool(), "");
    }
    return school;
  }

  @Override public int getDefaultSchoolIndex() {
    String category = mCallback.getCategory();
    // Unknown or null categories fall back to the junior tab.
    return mAdapter.getTabIndex(category);
  }

  @Override public String getCode() {
    // The code cached by onFragmentResume; pages send it with their school request.
    return mCode;
  }

  @Override public void onPageScrolled(int i, float v, int i2) {

  }

  @Override public void onPageScrollStateChanged(int i) {

  }

  /**
   * The page skips its request when its data is already loaded or loading, so this only starts a
   * load for a page that is empty or was just cleared.
   */
  @Override public void onPageSelected(int i) {
    if (i == PRIMARY_SCHOOL_INDEX) {
      if(mPrimaryFragment != null) mPrimaryFragment.onFragmentResume();
    } else if (i == JUNIOR_SCHOOL_INDEX) {
      if(mJuniorFragment != null) mJuniorFragment.onFragmentResume();
    } else if (i == SENIOR_SCHOOL_INDEX) {
      if(mSeniorFragment != null) mSeniorFragment.onFragmentResume();
    }
  }

  @Override public boolean onFragmentBackPressed() {
    // The keyboard is hidden first. Every path returns true, so the back press is always consumed
    // here.
    mSearchView.showSystemKeypad(false);
    if (Strings.isEmpty(mCallback.getSchool())) {
      // No school chosen yet: ask before leaving
      MessageBox messageBox = new MessageBox(getActivityContext(), MessageBox.ButtonStyle.CANCEL_OK,
          getString(R.string.tips), getString(R.string.please_choose_school),
          new MessageBox.OnButtonClickListener() {
            @Override public void positiveClicked() {
              // Leaving goes to the grade screen in the grade flow, or to a normal activity back
              // in the profile flow.
              if (!changeFlag()) {
                mCallback.showGradeFragment(true, false);
              } else {
                onActivityBackPressed();
              }
            }

            @Override public void negativeClicked() {

            }
          });
      // The positive (leaving) button shows choose_next_time; the negative one shows sure and only
      // closes the box, so the user stays on this screen.
      messageBox.setPositive(R.string.choose_next_time);
      messageBox.setNegative(R.string.sure);
      messageBox.show();
    } else if (!changeFlag()) {
      mCallback.showGradeFragment(true, false);
    } else {
      onActivityBackPressed();
    }
    return true;
  }

  /**
   * Page count and titles come from the schools string array; positions 0, 1 and 2 fill the three
   * page fields.
   */
  class SchoolAdapter extends FragmentPagerAdapter {
    String[] schools;

    public SchoolAdapter(FragmentManager fm, Context context) {
      super(fm);
      schools = context.getResources().getStringArray(R.array.schools);
    }

    /**
     * getItem runs only when the pager creates a fragment; fragments restored by the
     * FragmentManager skip it, so instantiateItem takes the fields from the fragment the pager
     * uses. They stay null until the pager makes its pages, which is why every use checks for null.
     */
    @Override public Fragment getItem(int i) {
      SchoolItemFragment fragment = SchoolItemFragment.newInstance(i);
      if (i == PRIMARY_SCHOOL_INDEX) {
        mPrimaryFragment = fragment;
      } else if (i == JUNIOR_SCHOOL_INDEX) {
        mJuniorFragment = fragment;
      } else if (i == SENIOR_SCHOOL_INDEX) {
        mSeniorFragment = fragment;
      }
      return fragment;
    }

    @Override public Object instantiateItem(ViewGroup container, int i) {
      SchoolItemFragment fragment = (SchoolItemFragment) super.instantiateItem(container, i);
      if (i == PRIMARY_SCHOOL_INDEX) {
        mPrimaryFragment = fragment;
      } else if (i == JUNIOR_SCHOOL_INDEX) {
        mJuniorFragment = fragment;
      } else if (i == SENIOR_SCHOOL_INDEX) {
        mSeniorFragment = fragment;
      }
      return fragment;
    }

    @Override public CharSequence getPageTitle(int position) {
      return schools[position];
    }

    @Override public int getCount() {
      return schools.length;
    }

    /**
     * Linear title match: a category equal to schools[2] gives 2, and a category matching no title
     * gives JUNIOR_SCHOOL_INDEX.
     */
    int getTabIndex(String category) {
      int length = schools.length;
      for (int i = 0; i < length; i++) {
        if (schools[i].equals(category)) return i;
      }
      return JUNIOR_SCHOOL_INDEX;
    }
  }

  /**
   * Implemented by the host activity, as checked in onAttach: it supplies the located place and
   * code, the stored school and category, and the moves to the location, profile and grade
   * screens.
   */
  public interface Callback {
    String getCategory();

    String getLocatedProvince();

    String getLocatedCity();

    String getLocatedDistrict();

    void showLocationFragment(boolean animate);

    String getLocatedCode();

    void showProfileFragment(boolean animate);

    String getSchool();

    void setSchool(String school, String category);

    void showGradeFragment(boolean animate, boolean change);
  }


}
