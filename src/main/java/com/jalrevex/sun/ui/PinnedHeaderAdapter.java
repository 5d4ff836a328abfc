package com.jalrevex.sun.ui;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of section rows (view type 1) and item rows (view type 0) for a pinned-header list. The
 * subclass gives the view types and both kinds of views; filtering keeps the rows a
 * {@link FilterComparator} accepts.
 */
public abstract class PinnedHeaderAdapter<T> extends BaseAdapter implements Filterable {

    /**
     * Only type 1 gets a section view; every other type, 0 included, is drawn by getItemView.
     */
    private static final int VIEW_TYPE_SECTION = 1;

    /**
     * Decides whether a row stays in the filtered list. values is the filtered list built so far
     * and may be changed (e.g. to drop a section left without items). After the last row it is
     * called once more with a null item, whose answer is ignored.
     */
    public interface FilterComparator<T> {
        boolean compare(List<T> values, T item, String text);
    }

    /**
     * Guards mObjects and mOriginalValues, which performFiltering reads on the filter's worker
     * thread while add and clear run on the caller's.
     */
    private final Object mLock = new Object();

    /** The rows shown. */
    private List<T> mObjects = new ArrayList<T>();
    /** All rows while a filter is applied, else null. */
    private List<T> mOriginalValues;

    private boolean mNotifyOnChange = true;
    private FilterComparator<T> mFilterComparator;
    private Filter mFilter;

    public void setFilterComparator(FilterComparator<T> comparator) {
        mFilterComparator = comparator;
    }

    public void add(T object) {
        synchronized (mLock) {
            // While a filter is applied, a new row joins only the full list, so it shows after the
            // next filter run rather than at once.
            if (mOriginalValues != null) {
                mOriginalValues.add(object);
            } else {
                mObjects.add(object);
            }
        }
        if (mNotifyOnChange) {
            notifyDataSetChanged();
        }
    }

    /**
     * Removes every row and drops the applied filter.
     */
    public void clear() {
        synchronized (mLock) {
            // Dropping the full list means a later filter run starts from the now empty rows, not
            // from the old ones.
            mOriginalValues = null;
            mObjects.clear();
        }
        if (mNotifyOnChange) {
            notifyDataSetChanged();
        }
    }

    /**
     * With false, add and clear do not notify until notifyDataSetChanged is called.
     */
    public void setNotifyOnChange(boolean notifyOnChange) {
        mNotifyOnChange = notifyOnChange;
    }

    @Override
    public int getCount() {
        return mObjects.size();
    }

    @Override
    public T getItem(int position) {
        return mObjects.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so the same row gets another id once filtering moves it.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (getItemViewType(position) == VIEW_TYPE_SECTION) {
            return getSectionView(position, convertView, parent);
        }
        return getItemView(position, convertView, parent);
    }

    protected abstract View getSectionView(int position, View convertView, ViewGroup parent);

    protected abstract View getItemView(int position, View convertView, ViewGroup parent);

    @Override
    public Filter getFilter() {
        if (mFilter == null) {
            mFilter = new ComparatorFilter();
        }
        return mFilter;
    }

    /**
     * An empty text shows all rows again; otherwise each row is offered to the comparator, in
     * order. Without a comparator every row stays.
     */
    private class ComparatorFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            List<T> all;
            synchronized (mLock) {
                if (mOriginalValues == null) {
                    // The first filter run keeps the current rows as the full list; later runs
                    // filter from it, never from rows already filtered out.
                    mOriginalValues = new ArrayList<T>(mObjects);
                }
                // A copy, so the loop below runs outside the lock while add may still change the
                // full list.
                all = new ArrayList<T>(mOriginalValues);
            }

            List<T> values;
            if (TextUtils.isEmpty(constraint) || mFilterComparator == null) {
                values = all;
            } else {
                String text = constraint.toString();
                values = new ArrayList<T>();
                for (T item : all) {
                    if (mFilterComparator.compare(values, item, text)) {
                        values.add(item);
                    }
                }
                // The null call lets the comparator tidy values after the last row, for instance
                // to drop a trailing section left without items.
                mFilterComparator.compare(values, null, text);
            }

            FilterResults results = new FilterResults();
            results.values = values;
            results.count = values.size();
            return results;
        }

        @Override
        @SuppressWarnings("unchecked")
        protected void publishResults(CharSequence constraint, FilterResults results) {
            synchronized (mLock) {
                mObjects = (List<T>) results.values;
                // An empty text means all rows are back, so the full list is let go and add writes
                // to the shown rows again.
                if (TextUtils.isEmpty(constraint)) {
                    mOriginalValues = null;
                }
            }
            notifyDataSetChanged();
        }
    }
}
