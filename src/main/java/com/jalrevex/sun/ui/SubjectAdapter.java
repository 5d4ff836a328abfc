/*
 * Adapter for a fixed list of eleven subjects, built once in the constructor, each tied to an
 * index constant from FavoriteFragment, an icon, a label and a filter string. getView shows each
 * subject and reveals its marker view only for the subject whose index matches the value last
 * passed to setSelected. getFilter and getIndex translate between those indexes and filter strings
 * for callers.
 */
package com.jalrevex.sun.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalrevex.sun.R;
import com.zyt.common.util.Lists;

import java.util.List;

public class SubjectAdapter extends BaseAdapter {
    /**
     * One row: index is the FavoriteFragment constant used for selection and lookup, icon and text
     * are resource ids, and filter is the key string, empty for the all-subjects entry.
     */
    public static class Subject {
        public final int index;
        public final int icon;
        public final int text;
        public final String filter;
        public boolean needUpdate;

        Subject(int index, int icon, int text, String filter) {
            this.index = index;
            this.icon = icon;
            this.text = text;
            this.filter = filter;
        }
    }

    /**
     * The order of the adds in the constructor is the row order shown; lookups by subject go
     * through the index field by scanning, not by list position.
     */
    private final List<Subject> mSubjects = Lists.newArrayList(FavoriteFragment.TOTAL_SUBJECTS_COUNT);
    private int mSelected;

    public SubjectAdapter() {
        mSubjects.add(new Subject(FavoriteFragment.SUBJECT_ALL_INDEX, R.drawable.subject_all, R.string.subject_all, ""));
        mSubjects.add(new Subject(FavoriteFragment.SUBJECT_MATH_INDEX, R.drawable.subject_math, R.string.subject_math, "math"));
        mSubjects.add(new Subject(FavoriteFragment.SUBJECT_PHY_INDEX, R.drawable.subject_phy, R.string.subject_phy, "phy"));
        mSubjects.add(new Subject(FavoriteFragment.SUBJECT_CHEM_INDEX, R.drawable.subject_chem, R.string.subject_chem, "chem"));
        mSubjects.add(new Subject(FavoriteFragment.SUBJECT_BIO_INDEX, R.drawable.subject_bio, R.string.subject_bio, "bio"));
        mSubjects.add(new Subject(FavoriteFragment.SUBJECT_GEO_INDEX, R.drawable.subject_geo, R.string.subject_geo, "geo"));
        mSubjects.add(new Subject(FavoriteFragment.SUBJECT_WRI_INDEX, R.drawable.subject_wri, R.string.subject_wri, "wri"));
        mSubjects.add(new Subject(FavoriteFragment.SUBJECT_ENG_INDEX, R.drawable.subject_eng, R.string.subject_eng, "eng"));
        mSubjects.add(new Subject(FavoriteFragment.SUBJECT_HIS_INDEX, R.drawable.subject_his, R.string.subject_his, "his"));
        mSubjects.add(new Subject(FavoriteFragment.SUBJECT_POL_INDEX, R.drawable.subject_pol, R.string.subject_pol, "pol"));
        mSubjects.add(new Subject(FavoriteFragment.SUBJECT_CHIN_INDEX, R.drawable.subject_chin, R.string.subject_chin, "chin"));
    }

    @Override
    public int getCount() {
        return mSubjects.size();
    }

    @Override
    public Subject getItem(int position) {
        return mSubjects.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Position serves as the id; the list is only filled in the constructor, so ids stay
        // stable.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        Context context = parent.getContext();
        // Inflates and caches the three views on first use; recycled rows reuse the holder from
        // the tag and skip findViewById.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.subject_item_layout,
                    parent, false);
            viewHolder = new ViewHolder();
            viewHolder.labelView = convertView.findViewById(R.id.subject_msg_icon);
            viewHolder.iconView = (ImageView) convertView.findViewById(R.id.subject_icon);
            viewHolder.nameView = (TextView) convertView.findViewById(R.id.subject_name);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        Subject subject = mSubjects.get(position);
        viewHolder.nameView.setText(subject.text);
        viewHolder.iconView.setImageResource(subject.icon);
        // Compares the subject's index field, not the row position, with mSelected.
        viewHolder.labelView.setVisibility(subject.index == mSelected ? View.VISIBLE : View.GONE);
        return convertView;
    }

    static class ViewHolder {
        TextView nameView;
        ImageView iconView;
        View labelView;
    }

    /**
     * which is a subject index, not a position; notifyDataSetChanged redraws the rows so only the
     * new match shows its marker.
     */
    public void setSelected(int which) {
        mSelected = which;
        notifyDataSetChanged();
    }

    /**
     * Returns the filter of the subject with that index, or an empty string when none matches,
     * which is the same value as the all-subjects filter.
     */
    public String getFilter(int which) {
        for (Subject subject : mSubjects) {
            if (subject.index == which) {
                return subject.filter;
            }
        }
        return "";
    }

    public int getIndex(String filter) {
        // "all" is accepted as an alias for the empty all-subjects filter, and a null filter
        // throws here; unknown filters fall back to the all-subjects index, e.g. "art" returns
        // SUBJECT_ALL_INDEX.
        if (filter.equals("all")) {
            filter = "";
        }
        for (Subject subject : mSubjects) {
            if (subject.filter.equals(filter)) {
                return subject.index;
            }
        }
        return FavoriteFragment.SUBJECT_ALL_INDEX;
    }
}
