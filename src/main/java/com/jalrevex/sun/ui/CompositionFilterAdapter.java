/*
 * Lists the entries of one composition filter tab, pairing each caption from one string array with
 * the request key at the same index of a second array. showFilter loads the arrays for the chosen
 * tab and remembers that tab. getSelection maps a stored key back to a row. getView shows only the
 * caption, so the key travels with the row through getItem.
 */
package com.jalrevex.sun.ui;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jalrevex.sun.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The entries of one composition filter tab (grade, genre or length), from the string arrays of
 * captions and of the matching request keys.
 */
public class CompositionFilterAdapter extends BaseAdapter {

    static class FilterItem {
        String text;
        String key;

        FilterItem(String text, String key) {
            this.text = text;
            this.key = key;
        }
    }

    private final List<FilterItem> mItems = new ArrayList<FilterItem>();
    /**
     * Starts on the grade tab, so getTabIndex reports grade until showFilter is first called.
     */
    private int mTabIndex = CompositionFragment.FILTER_GRADE_TAB_INDEX;

    /**
     * Fills the list with the entries of the tab given by one of CompositionFragment's
     * FILTER_*_TAB_INDEX values.
     */
    public void showFilter(Context context, int tabIndex) {
        mTabIndex = tabIndex;
        Resources res = context.getResources();
        String[] texts;
        String[] keys;
        switch (tabIndex) {
            case CompositionFragment.FILTER_GRADE_TAB_INDEX:
                texts = res.getStringArray(R.array.filter_grades);
                keys = res.getStringArray(R.array.filter_grade_key);
                break;
            case CompositionFragment.FILTER_SUBJECT_TAB_INDEX:
                texts = res.getStringArray(R.array.filter_subjects);
                keys = res.getStringArray(R.array.filter_subject_key);
                break;
            // Any index other than grade or subject falls through to the length arrays.
            default:
                texts = res.getStringArray(R.array.filter_words);
                keys = res.getStringArray(R.array.filter_word_key);
                break;
        }

        mItems.clear();
        // Stopping at the shorter array keeps a length mismatch from throwing; the extra captions
        // or keys are dropped, so five captions with four keys give four rows.
        for (int i = 0; i < texts.length && i < keys.length; i++) {
            mItems.add(new FilterItem(texts[i], keys[i]));
        }
        notifyDataSetChanged();
    }

    public int getTabIndex() {
        return mTabIndex;
    }

    /**
     * Position of the entry whose key equals the tag; the first entry ("no limit") when none does.
     */
    public int getSelection(Object tag) {
        for (int i = 0; i < mItems.size(); i++) {
            // Calling equals on the key tolerates a null tag, which matches nothing and so yields
            // row 0.
            if (mItems.get(i).key.equals(tag)) {
                return i;
            }
        }
        // Also 0 when the list is empty, before showFilter has run.
        return 0;
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public Object getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The cast requires the row layout's root to be a TextView; recycled views are reused as
        // they are.
        TextView view = (TextView) convertView;
        if (view == null) {
            view = (TextView) LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_composition_filter, parent, false);
        }
        view.setText(mItems.get(position).text);
        return view;
    }
}
