/*
 * Shows one level of the location picker as a single-choice list. The list sits inside a
 * ContentView that switches between loading, empty, error and content states. The fragment never
 * fetches data itself: showLoadingView asks the parent's Callback to load. The parent later pushes
 * the result back through showContentView or showErrorView. A tap checks the row and asks the
 * parent to advance, and the parent reads the choice back through getCheckedItem.
 */
package com.jalrevex.sun.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.jalrevex.sun.R;
import com.jalrevex.sun.widget.ContentView;
import com.zyt.common.BaseFragment;
import com.zyt.common.util.Objects;

import java.util.List;

public class LocationItemFragment extends BaseFragment implements AdapterView.OnItemClickListener {

    public static final String ARGS_TAB_INDEX = "args-tab-index";

    private Callback mCallback;

    private ListView mListView;
    private ContentView mContentView;
    private ArrayAdapter<Location> mAdapter;

    public static LocationItemFragment newInstance(int tabIndex) {
        LocationItemFragment f = new LocationItemFragment();
        Bundle args = new Bundle();
        args.putInt(ARGS_TAB_INDEX, tabIndex);
        f.setArguments(args);
        return f;
    }

    public int getTabIndex() {
        return getArguments().getInt(ARGS_TAB_INDEX);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The parent fragment, not the activity, must implement Callback, because loading and
        // advancing are coordinated there.
        if(!(getParentFragment() instanceof Callback)) {
            throw new IllegalArgumentException("The fragment that contains LocationItemFragment should implements LocationItemFragment#Callback.");
        }

        mCallback = (Callback) getParentFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_location_item, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mContentView = (ContentView) findView(R.id.content_container);

        mListView = (ListView) findView(R.id.content);
        mAdapter = new ArrayAdapter<>(getActivityContext(), R.layout.simple_list_item_1, android.R.id.text1);
        mListView.setAdapter(mAdapter);
        // Single-choice mode lets getCheckedItem report the selected location. showEmptyView
        // clears it.
        mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        mListView.setOnItemClickListener(this);

        // Only the first level loads on its own. Deeper levels wait until the parent sees a
        // checked item one level up.
        if(getTabIndex() == LocationFragment.PROVINCE_TAB_INDEX){
            showLoadingView(LocationFragment.PROVINCE_TAB_INDEX, null);
        }
    }

    public void showLoadingView(int pageIndex, Location parent) {
        mContentView.showLoadingView();

        mCallback.asyncGetLocations(pageIndex, parent);
    }

    public void showEmptyView() {
        // Clearing the adapter and the checked row makes getLocationCount 0 and getCheckedItem
        // null. This tells the parent to reload this level and not to load the next one.
        if(mAdapter.getCount() != 0) {
            mAdapter.clear();
        }
        mListView.clearChoices();
        mContentView.showEmptyView();
    }

    public void showErrorView() {
        mContentView.showErrorView();
    }

    public void showContentView(List<Location> res, Location checkedItem) {
        mAdapter.clear();
        mAdapter.addAll(res);

        // A row is pre-checked when it equals checkedItem, that is, when it shares its code or its
        // name. With no match, nothing is checked.
        int index = res.indexOf(checkedItem);
        if(index != -1){
            mListView.setItemChecked(index, true);
        }

        showContentView();
    }

    public void showContentView() {
        mContentView.showContentView();
    }

    public Location getCheckedItem() {
        int checkedPosition = mListView.getCheckedItemPosition();
        // Positions outside the adapter's current range give null. An example is a checked
        // position left over after the list shrank.
        if(checkedPosition == ListView.INVALID_POSITION || checkedPosition < 0 || checkedPosition >= mAdapter.getCount()) {
            return null;
        }
        return mAdapter.getItem(checkedPosition);
    }

    public int getLocationCount() {
        return mAdapter.getCount();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The row is checked explicitly before the parent is asked to advance. The delayed advance
        // then reads this row through getCheckedItem.
        mListView.setItemChecked(position, true);
        mCallback.showChildLocation(getTabIndex(), true);
    }

    public interface Callback{
        void asyncGetLocations(int pageIndex, Location parent);
        void showChildLocation(int pageIndex, boolean delayed);
    }

    public static class Location {
        public final int id;
        public final String code;
        public final String name;

        public Location(int id, String code, String name) {
            this.id = id;
            this.code = code;
            this.name = name;
        }

        @Override
        public boolean equals(Object o) {
            // Two locations are equal when either the code or the name matches. This lets a
            // location known only by name find its fetched entry.
            return this == o || o instanceof Location && (code.equals(((Location)o).code) || name.equals(((Location)o).name));
        }

        @Override
        public int hashCode() {
            return Objects.hash(code, name);
        }

        @Override
        public String toString() {
            // ArrayAdapter shows this string as the row text.
            return name;
        }
    }
}
