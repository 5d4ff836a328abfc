/*
 * Records clicks on search results in two ways: per position in the result list and per result
 * item. onItemClick updates both, with mRanks keyed by position and mItems keyed by item id.
 * fromJson replaces both from the RESULT object. toJson writes them back as a RANKS array of
 * position entries and an ITEMS array of item entries, after the parent report has handled the
 * shared root object.
 */
package com.jalrevex.sun.analysis.report;

import android.util.SparseIntArray;

import com.zyt.common.util.Maps;
import com.zyt.common.util.Objects;
import com.zyt.common.util.SparseArrays;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 搜索结果条目点击量统计
 * @see ReportContract.ResultReports
 */
public class ResultReport extends Report {

    /**
     * 统计单项数据
     */
    public static class ReportItem extends Report {

        private int mClicks;
        private String mId;
        private String mSubject;
        private String mSource;

        public ReportItem() {
            // No parent, so an item serializes only its four fields into the object it is given.
            super(null);
        }

        @Override
        public void fromJson(JSONObject jo) {
            mId = jo.optString(ReportContract.ResultReports.Items.ID);
            mSubject = jo.optString(ReportContract.ResultReports.Items.SUBJECT);
            mSource = jo.optString(ReportContract.ResultReports.Items.SOURCE);
            mClicks = jo.optInt(ReportContract.ResultReports.Items.CLICKS);
        }

        @Override
        public JSONObject toJson(JSONObject container) throws JSONException {
            // With org.json, putting a null value removes the key, so an item whose id, subject or
            // source is null omits that field.
            return container
                    .put(ReportContract.ResultReports.Items.ID, mId)
                    .put(ReportContract.ResultReports.Items.SUBJECT, mSubject)
                    .put(ReportContract.ResultReports.Items.SOURCE, mSource)
                    .put(ReportContract.ResultReports.Items.CLICKS, mClicks);
        }

        @Override
        public int hashCode() {
            // Items are equal when their ids are equal; subject, source and clicks are ignored.
            return Objects.hashCode(mId);
        }

        @Override
        public boolean equals(Object that) {
            return this == that || (that instanceof ReportItem &&
                    Objects.equals(mId, ((ReportItem) that).mId));
        }
    }

    /**
     * 条目{id: report}赋值
     */
    private final Map<String, ReportItem> mItems = Maps.newHashMap();

    /**
     * 条目点击计数
     */
    private final SparseIntArray mRanks = SparseArrays.newSparseIntArray();

    public ResultReport(Report parentNode) {
        super(parentNode);
    }

    /**
     * 记录条目点击
     */
    public void onItemClick(final int sequence, final String id,
            final String subject, final String source) {
        // SparseIntArray.get returns 0 for a missing key, so the first click at a position stores
        // 1; for example, two clicks at sequence 3 leave {3: 2}.
        mRanks.put(sequence, mRanks.get(sequence) + 1);
        ReportItem item = mItems.get(id);
        // Subject and source are kept from the first click on an id; later clicks on the same id
        // with other values only add to the count.
        if (item == null) {
            item = new ReportItem();
            item.mId = id;
            item.mSource = source;
            item.mSubject = subject;
            mItems.put(id, item);
        }
        item.mClicks++;
    }

    @Override
    public void fromJson(JSONObject jo) {
        super.fromJson(jo);
        // Clearing first makes loading replace the in-memory data instead of merging with it;
        // without a RESULT object both stay empty.
        mRanks.clear();
        mItems.clear();
        final JSONObject result = jo.optJSONObject(ReportContract.ResultReports.RESULT);
        if (result != null) {
            JSONArray array = result.optJSONArray(ReportContract.ResultReports.RANKS);
            if (array != null) {
                for (int i = 0, size = array.length(); i < size; i++) {
                    final JSONObject item = array.optJSONObject(i);
                    if (item != null) {
                        // A rank entry without SEQUENCE falls back to its array index, and a later
                        // entry with the same sequence overwrites an earlier one.
                        final int sequence = item.optInt(ReportContract.ResultReports.Ranks.SEQUENCE, i);
                        final int clicks = item.optInt(ReportContract.ResultReports.Ranks.CLICKS);
                        mRanks.put(sequence, clicks);
                    }
                }
            }
            array = result.optJSONArray(ReportContract.ResultReports.ITEMS);
            if (array != null) {
                for (int i = 0, size = array.length(); i < size; i++) {
                    final JSONObject item = array.optJSONObject(i);
                    if (item != null) {
                        final ReportItem reportItem = new ReportItem();
                        reportItem.fromJson(item); // 注意ReportItem不同
                        // Items are keyed by the loaded id, so a duplicate id keeps only the last
                        // entry.
                        mItems.put(reportItem.mId, reportItem);
                    }
                }
            }
        }
    }

    @Override
    public JSONObject toJson(JSONObject container) throws JSONException {
        super.toJson(container);
        final JSONObject result = new JSONObject();
        container.put(ReportContract.ResultReports.RESULT, result);

        final JSONArray ranks = new JSONArray();
        // SparseIntArray iterates in ascending key order, so RANKS comes out sorted by sequence.
        for (int i = 0, size = mRanks.size(); i < size; i++) {
            ranks.put(new JSONObject()
                    .put(ReportContract.ResultReports.Ranks.SEQUENCE, mRanks.keyAt(i))
                    .put(ReportContract.ResultReports.Ranks.CLICKS, mRanks.valueAt(i)));
        }
        result.put(ReportContract.ResultReports.RANKS, ranks);

        final JSONArray items = new JSONArray();
        // HashMap order is unspecified, so the ITEMS array order may differ between runs; each
        // entry is written into a fresh object.
        for (Map.Entry<String, ReportItem> entry : mItems.entrySet()) {
            items.put(entry.getValue().toJson(new JSONObject()));
        }
        result.put(ReportContract.ResultReports.ITEMS, items);
        return container;
    }
}
