package com.jalrevex.sun.analysis.report;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 可序列化成{@link org.json.JSONObject}以便于存储.
 */
public interface Jsonable {

    /**
     * 默认缩进为4个空格
     */
    int INDENT_SPACES = 4;

    /**
     * 以json格式序列化自已
     * @param container 用于存放自己序列化后json结果的容器
     * @return container本身
     */
    JSONObject toJson(JSONObject container) throws JSONException;
}
