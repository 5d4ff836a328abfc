/*
 * Mutable, serializable form of a search record with a numeric id, whose fields mirror those of
 * History but are set directly by callers.
 */
package com.jalrevex.sun.module;

import android.text.TextUtils;

import java.io.Serializable;

public class HistoryEntity implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * 搜索关键字
     */
    public static final int HISTORY_TEXT_TYPE = 1;

    /**
     * 搜索图片
     */
    public static final int HISTORY_IMAGE_TYPE = 2;

    /**
     * 主键
     */
    public long id;

    /**
     * 搜索类型 1：文本 2：图片
     */
    public int type;

    /**
     * 搜索关键字
     */
    public String keyword;

    /**
     * 搜索动态的图片地址
     */
    public String imgUrl;

    /**
     * Prefers imgUrl when it is non-empty, then imgRawUrl, and never returns null: with both unset
     * the result is "".
     */
    public String getImageUrl(){
        return !TextUtils.isEmpty(imgUrl) ? imgUrl : imgRawUrl != null ? imgRawUrl : "";
    }
    
    public String imgRawUrl;

    public int isSearchOk;

    public long timeline;

    public int subject;
    
    public int language;

}
