/*
 * Base of a chain of reports that share one JSON object: each report holds an optional parent and
 * passes loading and saving to it before handling its own keys.
 */
package com.jalrevex.sun.analysis.report;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 平台内各项统计数据抽象类，这些数据可以以json格式
 * 序列化方便读写.
 */
public abstract class Report implements Jsonable {

    /**
     * 上级统计计数对象
     */
    protected Report mReport;

    /**
     * 实例化统计对象
     */
    public Report(Report reportNode) {
        // May be null, and then the chain ends at this report.
        mReport = reportNode;
    }

    /**
     * 由jo数据初始化
     */
    public void fromJson(final JSONObject jo) {
        if (mReport != null) {
            mReport.fromJson(jo);
        }
    }

    @Override
    public JSONObject toJson(JSONObject container) throws JSONException {
        if (mReport != null) {
            mReport.toJson(container);
        }
        return container;
    }

    @Override
    public String toString() {
        String result;
        try {
            final JSONObject container = new JSONObject();
            if (mReport != null) {
                mReport.toJson(container);
            }
            // Output is indented by INDENT_SPACES; on a JSONException the default Object text is
            // returned instead.
            result = toJson(container).toString(INDENT_SPACES);
        } catch (JSONException e) {
            result = super.toString();
        }
        return result;
    }
}
