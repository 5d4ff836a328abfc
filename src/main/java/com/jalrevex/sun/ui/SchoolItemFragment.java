/*
 * Shows one tab's school list. It fetches schools for the parent's location code and for its tab
 * index plus one through a Volley request, sorts them by first pinyin letter, and puts a section
 * row before each new letter. The rows appear in a pinned-header list with a letter index bar and
 * a text filter. Through Callback the parent decides when the first load runs (init), supplies the
 * code and the default school, and receives the checked school. mDataLoaded and mRequest gate
 * loading: a request starts only when nothing is loaded, no loading view shows and no live request
 * exists. Responses and errors set the flag and free mRequest, while clearSchools and the error
 * retry reset the flag.
 */
package com.jalrevex.sun.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.jalrevex.sun.R;
import com.jalrevex.sun.request.JYVolley;
import com.jalrevex.sun.widget.ContentView;
import com.jalrevex.sun.widget.HeaderSearchView;
import com.jalrevex.sun.widget.IPinnedHeader;
import com.jalrevex.sun.widget.IndexView;
import com.jalrevex.sun.widget.PinnedHeaderListView;
import com.zyt.common.BaseFragment;
import com.zyt.common.util.Lists;
import com.zyt.common.util.Strings;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SchoolItemFragment extends BaseFragment implements AbsListView.OnScrollListener,
    IPinnedHeader, HeaderSearchView.TextChangedListener, IndexView.IndexViewCallback,
    AdapterView.OnItemClickListener, ContentView.ContentListener,
    Response.ResponseListener<JSONObject> {

  public static final String TAG = "SchoolItemFragment";
  public static final String ARGS_TAB_INDEX = "args-tab-index";
  private boolean mDataLoaded;
  private PinnedHeaderListView mListView;
  private TextView mPreviewView;
  private IndexView mIndexView;
  private ContentView mContentView;
  private SchoolListAdapter mAdapter;
  private Callback mCallback;
  private Request mRequest;

  public static SchoolItemFragment newInstance(int index) {
    SchoolItemFragment f = new SchoolItemFragment();
    Bundle args = new Bundle();
    args.putInt(ARGS_TAB_INDEX, index);
    f.setArguments(args);
    return f;
  }

  public int getTabIndex() {
    return getArguments().getInt(ARGS_TAB_INDEX);
  }

  @Override public void onAttach(Activity activity) {
    super.onAttach(activity);
    // The host is the parent fragment, so this fragment must be added as a child of a Callback
    // implementer, as SchoolFragment's pager does.
    if (!(getParentFragment() instanceof Callback)) throw new IllegalArgumentException(
        "The activity that contains SchoolItemFragment should implements SchoolItemFragment#Callback.");

    mCallback = (Callback) getParentFragment();
  }

  @Override public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_school_item, container, false);
  }

  @Override public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    mContentView = (ContentView) findView(R.id.content_container);
    mContentView.setContentListener(this);
    mListView = (PinnedHeaderListView) findView(R.id.list);
    LayoutInflater inflater = LayoutInflater.from(getActivityContext());
    View pinnedHeaderView = inflater.inflate(R.layout.list_section_item_view, mListView, false);
    mListView.setPinnedHeaderView(pinnedHeaderView);

    mIndexView = (IndexView) inflater.inflate(R.layout.index_bar_view, mListView, false);
    mListView.setIndexBarView(mIndexView);
    mIndexView.setCallback(this);

    mPreviewView = (TextView) inflater.inflate(R.layout.preview_view, mListView, false);
    mListView.setPreviewView(mPreviewView);

    mAdapter = new SchoolListAdapter();
    // The adapter is its own filter comparator, so compare() below decides which rows survive a
    // search.
    mAdapter.setFilterComparator(mAdapter);
    mListView.setAdapter(mAdapter);
    mListView.setPinnedHeader(this);
    mListView.setOnScrollListener(this);
    mListView.setOnItemClickListener(this);
    mListView.setEmptyView(findView(R.id.empty_view));

    // Only the tab matching the stored category asks for its first load here; the other tabs load
    // when selected.
    if (getTabIndex() == mCallback.getDefaultSchoolIndex()) {
      mCallback.init(this, getTabIndex());
    }
  }

  @Override public void onFragmentResume() {
    super.onFragmentResume();
    if (!mDataLoaded && !mContentView.isLoadingViewShown()
        && (mRequest == null || mRequest.isCanceled())) {
      // Posting runs the loading view and the request later rather than inside this call.
      mUiHandler.post(new Runnable() {
        @Override public void run() {
          mContentView.showLoadingView();
          // Tab index 0 to 2 is sent as 1 to 3; this fragment receives onResponse or
          // onErrorResponse.
          mRequest = JYVolley.getInstance()
              .getSchoolsInfo(mCallback.getCode(), getTabIndex() + 1, SchoolItemFragment.this);
          JYVolley.getInstance().getRequestQueue().add(mRequest);
        }
      });
    }
  }

  /**
   * With the flag false, the next onFragmentResume reloads this tab.
   */
  public void clearSchools() {
    mDataLoaded = false;
    mAdapter.clear();
  }

  @Override public void onScrollStateChanged(AbsListView view, int scrollState) {

  }

  @Override
  public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    if (view instanceof PinnedHeaderListView) {
      PinnedHeaderListView listView = (PinnedHeaderListView) view;
      listView.configureHeaderView(firstVisibleItem);
    }
  }

  @Override public int getPinnedHeaderState(int position) {
    // Section rows are not enabled, so the pinned header hides while a section row is at that
    // position.
    if (position < 0 || mAdapter.getCount() <= 0 || !mAdapter.isEnabled(position)) {
      return PINNED_HEADER_GONE;
    }

    // Pushed up means the next row starts another letter.
    return mAdapter.pushedUp(position) ? PINNED_HEADER_PUSHED_UP : PINNED_HEADER_VISIBLE;
  }

  @Override public void configurePinnedHeader(View v, int position) {
    TextView sectionHeaderView = (TextView) v;
    School school = mAdapter.getItem(position);
    // Requires a non-empty pinyin on the row at this position.
    sectionHeaderView.setText(school.pinyin.substring(0, 1));
  }

  @Override public void onSearchTextChanged(String text) {
    if (mListView.getScrollY() != 0) {
      mListView.smoothScrollToPosition(0);
    }
    mAdapter.getFilter().filter(text);

    // The letter bar shows only with empty search text, since the section positions given to
    // setSections index the unfiltered list.
    mListView.setIndexBarVisibility(TextUtils.isEmpty(text));
  }

  @Override public void onFilter(int itemPosition, int position,
      char sectionLetter) {
    mPreviewView.setText(Character.toString(sectionLetter));
    // Jumps to the section's position only when it is within the filtered list; otherwise just
    // redraws.
    if (position >= 0
        && position < mAdapter.getCount()) {
      mListView.setSelection(position);
    } else {
      mListView.invalidate();
    }
  }

  /**
   * Retry reuses the normal load path; mRequest is already null after an error, so the request
   * gate lets it through.
   */
  @Override public void onErrorClick(View view) {
    mDataLoaded = false;
    onFragmentResume();
  }

  /**
   * Rebuilds the list in one batch. The schools are sorted, a section row (empty name, pinyin
   * holding the letter) goes before each new first letter, each letter's row position is recorded
   * for the index bar, and the default school is checked.
   */
  public void showContentView(List<School> schools) {
    mAdapter.clear();
    mDataLoaded = true;
    if (Lists.isEmpty(schools)) {
      showEmptyView();
      return;
    }

    // The sort key is only the upper-cased first letter; Collections.sort is stable, so schools
    // sharing a letter keep their response order.
    Collections.sort(schools, new Comparator<School>() {
      @Override public int compare(School lhs, School rhs) {
        String pinyin1 = lhs.pinyin.substring(0, 1).toUpperCase();
        char c1 = pinyin1.charAt(0);
        String pinyin2 = rhs.pinyin.substring(0, 1).toUpperCase();
        char c2 = pinyin2.charAt(0);
        return c1 - c2;
      }
    });

    // Notifications are held back while rows are added and sent once below.
    mAdapter.setNotifyOnChange(false);
    SparseIntArray sections = new SparseIntArray();
    // This start value makes the first school open a section unless its pinyin begins with '-'.
    char lastSection = '-';
    School checked;
    int checkedIndex = -1;
    // Without a default school the match name is the text "null", so normally nothing is checked.
    String checkedName = "null";
    if ((checked = mCallback.getDefaultSchool()) != null) {
      checkedName = checked.name;
    }

    for (int i = 0, size = schools.size(); i < size; ++i) {
      School school = schools.get(i);
      char section = school.pinyin.charAt(0);
      if (section != lastSection) {
        lastSection = section;
        // Example: pinyins anqing, anshan, baoding give rows 0 section "a", 1, 2, 3 section "b",
        // 4, with sections a→0 and b→3.
        sections.put(lastSection, mAdapter.getCount());
        mAdapter.add(new School("", Character.toString(lastSection)));
      }
      mAdapter.add(school);
      // The first name match wins; the index counts section rows too.
      if (checkedIndex == -1 && school.name.equals(checkedName)) {
        checkedIndex = mAdapter.getCount() - 1;
      }
    }

    mIndexView.setSections(sections);
    mAdapter.setNotifyOnChange(true);
    mAdapter.notifyDataSetChanged();
    if (checkedIndex != -1) {
      mListView.setItemChecked(checkedIndex, true);
    }

    if (mAdapter.getCount() == 0) {
      showEmptyView();
      return;
    }

    mContentView.showContentView();
  }

  public void showErrorView() {
    mDataLoaded = true;
    mContentView.showErrorView();
  }

  public void showEmptyView() {
    mDataLoaded = true;
    mContentView.showEmptyView();
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    // Section rows are not enabled, so clicks arrive here for school rows.
    mListView.setItemChecked(position, true);
    mCallback.onCheckedSchool(getTabIndex(), mAdapter.getItem(position));
  }

  /**
   * Also reached from onResponse with null when data is missing; freeing the request slot lets a
   * later resume or retry start a new request.
   */
  @Override public void onErrorResponse(VolleyError error) {
    showErrorView();
    mRequest = null;
  }

  @Override public void onResponse(JSONObject response) {
    int code = response.optInt("code");
    String msg = response.optString("msg");
    // Code 0 with msg "empty" means no schools; any other response lacking a data array is handled
    // as an error.
    if (code == 0 && "empty".equals(msg)) {
      showEmptyView();
      mRequest = null;
      return;
    }

    JSONArray data = response.optJSONArray("data");
    if (data == null) {
      onErrorResponse(null);
      return;
    }

    int size = data.length();
    List<School> schools = Lists.newArrayList(size);
    for (int i = 0; i < size; ++i) {
      JSONObject obj = data.optJSONObject(i);
      // Entries that are not objects are skipped; missing name or pinyin fields become empty
      // strings through optString.
      if (obj != null) {
        String name = obj.optString("name");
        String pinyin = obj.optString("pinyin");
        schools.add(new School(name, pinyin));
      }
    }

    showContentView(schools);
    mRequest = null;
  }

  static class ViewHolder {
    TextView textView;
  }

  /**
   * Section rows carry an empty name. The view type comes from Strings.isEmpty on the name, and
   * isEnabled counts only type 0 as a school row.
   */
  public static class SchoolListAdapter extends PinnedHeaderAdapter<School>
      implements PinnedHeaderAdapter.FilterComparator<School> {

    private static final int TYPE_COUNT = 2;

    @Override public boolean hasStableIds() {
      return true;
    }

    @Override public boolean isEnabled(int position) {
      return getItemViewType(position) == 0;
    }

    /**
     * The last row is never pushed. Example: a row 2 school with pinyin anshan and row 3 section
     * "b" differ in first character, so at position 2 the header is pushed up.
     */
    public boolean pushedUp(int position) {
      if (position + 1 == getCount()) return false;

      School cur = getItem(position);
      School next = getItem(position + 1);
      char curSection = cur.pinyin.charAt(0);
      char nextSection = next.pinyin.charAt(0);
      return curSection != nextSection;
    }

    @Override public int getViewTypeCount() {
      return TYPE_COUNT;
    }

    @Override public int getItemViewType(int position) {
      School school = getItem(position);
      return Strings.isEmpty(school.name, 1, 0);
    }

    @Override protected View getSectionView(int position, View convertView, ViewGroup parent) {
      ViewHolder vh;
      // Views are recycled per view type (two types), so a convertView here was made by this
      // method and carries a ViewHolder.
      if (convertView == null) {
        vh = new ViewHolder();
        Context context = parent.getContext();
        convertView =
            LayoutInflater.from(context).inflate(R.layout.list_section_item_view, parent, false);
        vh.textView = (TextView)convertView.findViewById(R.id.text);
        convertView.setTag(vh);
      } else {
        vh = (ViewHolder) convertView.getTag();
      }

      School section = getItem(position);
      // A section row's pinyin holds just its letter.
      vh.textView.setText(section.pinyin);
      return convertView;
    }

    @Override protected View getItemView(int position, View convertView, ViewGroup parent) {
      ViewHolder vh;
      if (convertView == null) {
        vh = new ViewHolder();
        Context context = parent.getContext();
        convertView = LayoutInflater.from(context).inflate(R.layout.list_item_view, parent, false);
        vh.textView = (TextView)convertView.findViewById(R.id.text);
        convertView.setTag(vh);
      } else {
        vh = (ViewHolder) convertView.getTag();
      }

      School school = getItem(position);
      vh.textView.setText(school.name);
      return convertView;
    }

    /**
     * School rows match when pinyin or name contains the text, case-sensitively; section rows
     * (null or empty name) always pass.
     */
    @Override public boolean compare(List<School> values, School school, String text) {
      if (school != null && !TextUtils.isEmpty(school.name)) {
        return school.pinyin.contains(text) || school.name.contains(text);
      }

      // Section entry: drop trailing section headers that have no schools left
      for (int i = values.size() - 1; i >= 0; --i) {
        School value = values.get(i);
        if (!TextUtils.isEmpty(value.name)) {
          return true;
        }
        values.remove(i);
      }
      return true;
    }
  }

  /**
   * equals and hashCode use pinyin only, so two schools with the same pinyin but different names
   * are equal.
   */
  public static class School {
    public final String name;
    public final String pinyin;

    public School(String name, String pinyin) {
      this.name = name;
      this.pinyin = pinyin;
    }

    @Override public String toString() {
      return name + " " + pinyin;
    }

    @Override public boolean equals(Object o) {
      if (this == o) return true;
      if (!(o instanceof School)) return false;

      School school = (School) o;
      return pinyin.equals(school.pinyin);
    }

    @Override public int hashCode() {
      return pinyin.hashCode();
    }
  }

  /**
   * Implemented by the parent fragment. init triggers the first load and getCode supplies the
   * location code. getDefaultSchool and getDefaultSchoolIndex give the preselected school and tab,
   * and onCheckedSchool receives a clicked school.
   */
  public interface Callback {
    boolean init(SchoolItemFragment fragment, int tabIndex);

    void onCheckedSchool(int tabIndex, School school);

    String getCode();

    School getDefaultSchool();

    int getDefaultSchoolIndex();
  }
}
