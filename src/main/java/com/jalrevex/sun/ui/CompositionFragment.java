/*
 * Displays a list of compositions under three filter tabs (grade, subject, word count) and hands
 * the work of fetching them to the host activity through CompositionCallback. Each tab's selected
 * filter key is stored as the tag of its IndicatorView. startRequest reads the three tags and
 * passes them to the host, which pushes results or error, empty and loading states back through
 * the public show and set methods. The filter panel is inflated from a ViewStub the first time a
 * tab is clicked. Picking an entry sets the tab's text and tag, closes the panel, and starts a
 * fresh request once the slide-out animation ends.
 */
package com.jalrevex.sun.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.jalrevex.sun.R;
import com.jalrevex.sun.analysis.DailyReporter;
import com.jalrevex.sun.module.Composition;
import com.jalrevex.sun.util.SharedConstants;
import com.jalrevex.sun.widget.ContentView;
import com.jalrevex.sun.widget.IndicatorView;
import com.umeng.analytics.MobclickAgent;
import com.zyt.common.BaseFragment;
import com.zyt.common.util.Maps;
import com.zyt.common.util.SimpleAnimationListener;

import java.util.List;
import java.util.Map;

/**
 * One instance listens for tab clicks, for item clicks in both the filter list and the content
 * list, and for content scrolling, so each callback checks which view fired it.
 */
public class CompositionFragment extends BaseFragment implements
        View.OnClickListener, AdapterView.OnItemClickListener, AbsListView.OnScrollListener {
    public static final String TAG = "CompositionFragment";

    /**
     * These indexes are passed to CompositionFilterAdapter.showFilter and compared with its
     * getTabIndex in onFilterItemClick, so the three values must stay distinct.
     */
    public static final int FILTER_GRADE_TAB_INDEX = 0;
    public static final int FILTER_SUBJECT_TAB_INDEX = 1;
    public static final int FILTER_WORDS_TAB_INDEX = 2;

    /**
     * startRequest receives the tag keys in grade, subject, words order; append is true when
     * loading the next page and false to replace the list. This fragment ignores the boolean it
     * returns.
     */
    public interface CompositionCallback {
        String getKeyword();
        String getShownKeyword();
        boolean hasMoreData();
        boolean startRequest(String grade, String subject, String words, boolean append);
    }

    private CompositionCallback mCallback;
    /**
     * The filter panel, its list and its adapter stay null until the first toggleFilterView call
     * inflates the stub, so dismissFilterView checks mFilterContentView before touching them.
     */
    private View mFilterContentView;
    private ListView mFilterListView;
    private CompositionFilterAdapter mFilterAdapter;
    private IndicatorView mFilterGradeView;
    private IndicatorView mFilterSubjectView;
    private IndicatorView mFilterWordsView;

    private ContentView mContentView;
    private ListView mContentListView;
    /**
     * Created on the first setCompositions call; onContentItemClick reads items from it, which is
     * only reachable once rows have been shown through it.
     */
    private CompositionAdapter mContentAdapter;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Failing here at attach time makes the missing interface an explicit error instead of a
        // ClassCastException on the next line.
        if (!(activity instanceof CompositionCallback)) {
            throw new IllegalArgumentException("Activity use CompositionFragment " +
                    "should implements CompositionCallback");
        }
        mCallback = (CompositionCallback) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_composition, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mFilterGradeView = (IndicatorView) findView(R.id.filter_grade);
        mFilterSubjectView = (IndicatorView) findView(R.id.filter_subject);
        mFilterWordsView = (IndicatorView) findView(R.id.filter_words);

        mFilterGradeView.setOnClickListener(this);
        mFilterSubjectView.setOnClickListener(this);
        mFilterWordsView.setOnClickListener(this);

        mContentView = (ContentView) findView(R.id.content_container);
        mContentListView = (ListView) findView(R.id.content);
        mContentListView.setOnScrollListener(this);
        mContentListView.setOnItemClickListener(this);

        // Tapping the error view retries with the current filters as a fresh, non-appending
        // request.
        mContentView.setContentListener(new ContentView.ContentListener() {
            @Override
            public void onErrorClick(View v) {
                startRequest(false);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Any view other than the grade or subject tab maps to the words index.
     */
    private int getFilterViewIndex(IndicatorView v) {
        return (v == mFilterGradeView) ? FILTER_GRADE_TAB_INDEX
                : (v == mFilterSubjectView ? FILTER_SUBJECT_TAB_INDEX : FILTER_WORDS_TAB_INDEX);
    }

    @Override
    public void onClick(View v) {
        if (v == mFilterGradeView
                || v == mFilterSubjectView
                || v == mFilterWordsView) {
            // newRequest is false, so opening or closing a panel by tapping its tab never starts a
            // request; only choosing an entry does.
            toggleFilterView((IndicatorView) v, false);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (parent == mFilterListView) {
            onFilterItemClick(mFilterListView, view, position, id);
        } else if (parent == mContentListView) {
            // position is zero-based, so the analytics event gets a one-based rank: the first row
            // is reported as "1".
            MobclickAgent.onEvent(getActivityContext(), "result_number_all", String.valueOf(position+1));
            onContentItemClick(mContentListView, view, position, id);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                         int totalItemCount) {
        // Fires when the last visible row is within one of the end: with 20 items, first visible
        // 12 and 7 visible, 12+7+1=20 ≥ 20. It also holds for an empty list (0+0+1 ≥ 0). Because
        // onScroll is called repeatedly while near the end, the host's hasMoreData and
        // startRequest decide whether another page is actually fetched.
        if ((firstVisibleItem + visibleItemCount + 1) >= totalItemCount) {
            if (mCallback.hasMoreData()) {
                startRequest(true);
            }
        }
    }

    private void onContentItemClick(ListView listView, View view, int position, long id) {
        if (getActivityContext() != null) {
            Intent intent = new Intent(getActivityContext(), DetailActivity.class);
            Composition comp = (Composition) mContentAdapter.getItem(position);
            // The composition subject id sent here matches the "99" of the daily report below.
            intent.putExtra("subjectID", SharedConstants.COMPOSITION_SUBJECT).putExtra("title", comp.mTitle).
                    putExtra("srcUrl", comp.mUrl).
                    putExtra("search_key", mCallback.getKeyword()).
                    putExtra("content", comp.mExtract);
            startActivity(intent);


            // Only filters the user changed are sent: a tab whose text still equals its default
            // label is left out of the map.
            Map<String, String> paramap = Maps.newHashMap();
            if (!getString(R.string.filter_grade).equals(mFilterGradeView.getText())) {
                paramap.put("search_all_grade", mFilterGradeView.getText());
            }
            if (!getString(R.string.filter_subject).equals(mFilterSubjectView.getText())) {
                paramap.put("search_all_subject", mFilterSubjectView.getText());
            }
            if (!getString(R.string.filter_words).equals(mFilterWordsView.getText())) {
                paramap.put("search_all_words", mFilterWordsView.getText());
            }
            MobclickAgent.onEvent(getActivityContext(), "search_all", paramap);

            DailyReporter.getInstance().getCompositionReport()
                    .onItemClick(position, "99", comp.mTitle, comp.mWords, comp.mGrade, comp.mSubject);
        }
    }

    private void onFilterItemClick(ListView listView, View view, int position, long id) {
        // The adapter's current tab index, set when the panel was opened, decides which tab
        // receives the selection.
        CompositionFilterAdapter.FilterItem item =
                (CompositionFilterAdapter.FilterItem) mFilterAdapter.getItem(position);
        final IndicatorView filterView;
        switch (mFilterAdapter.getTabIndex()) {
            case FILTER_GRADE_TAB_INDEX:
                filterView = mFilterGradeView;
                // The no-limit entry shows the tab's default label instead of its own text, which
                // keeps the default-label comparisons in onContentItemClick working; the tag still
                // gets the entry's key.
                filterView.setText(item.text.equals(getString(R.string.no_limites)) ?
                        getString(R.string.filter_grade) : item.text);
                DailyReporter.getInstance().getCompositionReport().onGradeAccess(getActivityContext(), item.key);
                break;

            case FILTER_SUBJECT_TAB_INDEX:
                filterView = mFilterSubjectView;
                filterView.setText(item.text.equals(getString(R.string.no_limites)) ?
                        getString(R.string.filter_subject) : item.text);
                DailyReporter.getInstance().getCompositionReport().onSubjectAccess(getActivityContext(), item.key);
                break;

            case FILTER_WORDS_TAB_INDEX:
            default:
                filterView = mFilterWordsView;
                filterView.setText(item.text.equals(getString(R.string.no_limites)) ?
                        getString(R.string.filter_words) : item.text);
                DailyReporter.getInstance().getCompositionReport().onWordsAccess(getActivityContext(), item.key);
                break;
        }
        // The key, not the displayed text, is what startRequest and getFilterKeys read.
        filterView.setTag(item.key);
        // Runs on a later pass of the message queue, after this click has finished dispatching.
        // Since the tab is checked while its panel is open, the toggle closes the panel, and
        // newRequest true makes the request start after the slide-out animation.
        filterView.post(new Runnable() {
            @Override
            public void run() {
                toggleFilterView(filterView, true);
            }
        });
    }

    /**
     * Toggles the panel for one tab. If that tab is checked, the panel closes; otherwise it opens
     * and shows that tab's entries. Other checked tabs are unchecked first without animating the
     * panel. Switching directly from one tab to another therefore keeps the panel visible and only
     * reloads its list.
     */
    private void toggleFilterView(IndicatorView filterView, boolean newRequest) {
        if (mFilterContentView == null) {
            ViewStub vs = (ViewStub) findView(R.id.vs_search_filter);
            mFilterContentView = vs.inflate();
            mFilterListView = (ListView) findView(R.id.filter_list);
            mFilterAdapter = new CompositionFilterAdapter();
            mFilterListView.setAdapter(mFilterAdapter);
            mFilterListView.setOnItemClickListener(this);
            // Touches anywhere on the overlay close the panel; returning true consumes them, so
            // they don't reach the content beneath.
            mFilterContentView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    dismissFilterView();
                    return true;
                }
            });
        }

        if (filterView != mFilterGradeView) {
            if (mFilterGradeView.isChecked()) {
                mFilterGradeView.toggleIndicator(false);
                mFilterGradeView.setChecked(false);
            }
        }

        if (filterView != mFilterSubjectView) {
            if (mFilterSubjectView.isChecked()) {
                mFilterSubjectView.toggleIndicator(false);
                mFilterSubjectView.setChecked(false);
            }
        }

        if (filterView != mFilterWordsView) {
            if (mFilterWordsView.isChecked()) {
                mFilterWordsView.toggleIndicator(false);
                mFilterWordsView.setChecked(false);
            }
        }

        if (filterView != null) {
            if (filterView.isChecked()) {
                filterView.toggleIndicator(false);
                // Only this closing branch forwards newRequest; opening never starts a request.
                toggleFilterContent(false, newRequest);
                filterView.setChecked(false);
            } else {
                filterView.toggleIndicator(true);
                toggleFilterContent(true, false);
                filterView.setChecked(true);

                final int index = getFilterViewIndex(filterView);
                // The adapter switches to the entries for this tab, then the entry matching the
                // tab's current key is marked in the list.
                mFilterAdapter.showFilter(getActivityContext(), index);
                int selection = mFilterAdapter.getSelection(filterView.getTag());
                if (mFilterListView.getSelectedItemPosition() != selection) {
                    mFilterListView.setItemChecked(selection, true);
                }
            }
        }
    }

    /**
     * To show the panel, the container is made visible before the slide-in starts. To hide it, the
     * container stays visible until the slide-out ends and only then becomes GONE. The optional
     * request is also started from that end callback, after the panel is hidden. clearAnimation in
     * both cases detaches the finished animation from the list.
     */
    private void toggleFilterContent(boolean shown, final boolean newRequest) {
        if (shown) {
            Animation animation = AnimationUtils.loadAnimation(getActivityContext(), R.anim.slide_in_up);
            animation.setAnimationListener(new SimpleAnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    mFilterListView.clearAnimation();
                }
            });
            mFilterContentView.setVisibility(View.VISIBLE);
            mFilterListView.startAnimation(animation);
        } else {
            Animation animation = AnimationUtils.loadAnimation(getActivityContext(), R.anim.slide_out_up);
            animation.setAnimationListener(new SimpleAnimationListener() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    mFilterListView.clearAnimation();
                    mFilterContentView.setVisibility(View.GONE);
                    if (newRequest) {
                        startRequest(false);
                    }
                }
            });
            mFilterListView.startAnimation(animation);
        }
    }

    /**
     * Returns the tags in grade, subject, words order; an entry is null if that tab's tag was
     * never set by a selection or by onNewFilterKeys.
     */
    public String[] getFilterKeys() {
        final String grade = (String) mFilterGradeView.getTag();
        final String subject = (String) mFilterSubjectView.getTag();
        final String words = (String) mFilterWordsView.getTag();
        return new String[] {grade, subject, words};
    }

    /**
     * Reads the same three tags as getFilterKeys and passes them in the parameter order of
     * CompositionCallback.startRequest.
     */
    public void startRequest(boolean append) {
        final String grade = (String) mFilterGradeView.getTag();
        final String subject = (String) mFilterSubjectView.getTag();
        final String words = (String) mFilterWordsView.getTag();
        mCallback.startRequest(grade, subject, words, append);
    }

    public void scrollToTop() {
        mContentListView.smoothScrollToPosition(0);
    }

    public void showErrorView() {
        mContentView.showErrorView();
    }

    public void showEmptyView() {
        mContentView.showEmptyView();
    }

    /**
     * The adapter is created on first use. append is forwarded so the adapter can add to or
     * replace its rows, and the content view is shown afterwards in either case.
     */
    public void setCompositions(List<Composition> items, boolean append) {
        if (mContentAdapter == null) {
            mContentAdapter = new CompositionAdapter();
            mContentListView.setAdapter(mContentAdapter);
        }

        mContentAdapter.setItems(items, mCallback.getShownKeyword(), append);
        mContentView.showContentView();
    }

    public void showLoadingView() {
        mContentView.showLoadingView();
    }

    /**
     * Closes any open panel, then leaves the back-press result to the base class.
     */
    @Override
    public boolean onFragmentBackPressed() {
        dismissFilterView();
        return super.onFragmentBackPressed();
    }

    /**
     * Finds the checked tab and toggles it, which closes the panel without a new request. The
     * method returns true whether or not anything was closed.
     */
    public boolean dismissFilterView() {
        if (mFilterContentView != null && mFilterContentView.isShown()) {
            final IndicatorView filterView;
            if (mFilterGradeView.isChecked()) {
                filterView = mFilterGradeView;
            } else if (mFilterSubjectView.isChecked()) {
                filterView = mFilterSubjectView;
            } else if (mFilterWordsView.isChecked()) {
                filterView = mFilterWordsView;
            } else {
                filterView = null;
            }
            toggleFilterView(filterView, false);
        }
        return true;
    }

    /**
     * Each key is looked up in its key array, and the same index is used in the matching text
     * array, so each key array must line up with its text array. A null or unknown key falls back
     * to index 0. The tag is set to keys[index], not to the argument, so an unknown key is
     * replaced by the first key. For a subject absent from filter_subject_key, the tab gets the
     * first subject text (or the default label if that is the no-limit text) and the first key.
     */
    public void onNewFilterKeys(String grade, String subject, String words) {
        String[] keys;
        String[] texts;
        int index = 0;
        keys = getResources().getStringArray(R.array.filter_subject_key);
        for (int i = 0; i < keys.length; i++) {
            String key = keys[i];
            if (key.equals(subject)) {
                index = i;
                break;
            }
        }
        texts = getResources().getStringArray(R.array.filter_subjects);
        mFilterSubjectView.setText(texts[index].equals(getString(R.string.no_limites)) ?
                getString(R.string.filter_subject) : texts[index]);
        mFilterSubjectView.setTag(keys[index]);

        // The index is reset so a miss in the grade lookup falls back to 0, not to the subject's
        // index.
        index = 0;
        keys = getResources().getStringArray(R.array.filter_grade_key);
        for (int i = 0; i < keys.length; i++) {
            String key = keys[i];
            if (key.equals(grade)) {
                index = i;
                break;
            }
        }
        texts = getResources().getStringArray(R.array.filter_grades);
        mFilterGradeView.setText(texts[index].equals(getString(R.string.no_limites)) ?
                getString(R.string.filter_grade) : texts[index]);
        mFilterGradeView.setTag(keys[index]);

        // The same reset applies to the words lookup.
        index = 0;
        keys = getResources().getStringArray(R.array.filter_word_key);
        for (int i = 0; i < keys.length; i++) {
            String key = keys[i];
            if (key.equals(words)) {
                index = i;
                break;
            }
        }
        texts = getResources().getStringArray(R.array.filter_words);
        mFilterWordsView.setText(texts[index].equals(getString(R.string.no_limites)) ?
                getString(R.string.filter_words) : texts[index]);
        mFilterWordsView.setTag(keys[index]);
    }
}
