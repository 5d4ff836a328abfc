/*
 * Immutable record of one past search, text or image, that moves between three forms: a database
 * row read through a Cursor or written as ContentValues, a Parcel for passing between Android
 * components, and Java serialization. The column names read from a row match the keys
 * contentValues writes, and the language is stored as its enum ordinal and turned back through
 * Language.fromValue. FACTORY hands the Cursor constructor to generic row-reading code. Identity
 * rests on the timeline value alone.
 */
package com.jalrevex.sun.module;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.zyt.common.content.CursorCreator;

import java.io.Serializable;

public class History implements Parcelable, Serializable {

    /**
     * 搜索关键字
     */
    public static final int HISTORY_TEXT_TYPE = 1;

    /**
     * 搜索图片
     */
    public static final int HISTORY_IMAGE_TYPE = 2;

    /**
     * Lets cursor-walking code build one History per row without knowing the column layout; each
     * call reads whatever row the cursor is currently on.
     */
    public static final CursorCreator<History> FACTORY = new CursorCreator<History>() {
        @Override
        public History createFromCursor(android.database.Cursor c) {
            return new History(c);
        }

        @Override
        public String toString() {
            return "History CursorCreator";
        }
    };

    /**
     * 搜索的类型 1：文本 2：图片
     */
    public final int mType;
    /**
     * 搜索关键字
     */
    public final String mKeyword;
    /**
     * 搜索动态的图片地址
     */
    public final String mImgUrl;

    public final String mImgRawUrl;

    public final int mIsSearchOk;

    public final long mTimeline;

    public final int mSubject;

    public final Language mLanguage;

    public History(int type, String keyword, String imgUrl, String imgRawUrl, int isSearchOk,
                   long timeline, int subject, Language language) {
        mType = type;
        mKeyword = keyword;
        mImgUrl = imgUrl;
        mImgRawUrl = imgRawUrl;
        mIsSearchOk = isSearchOk;
        mTimeline = timeline;
        mSubject = subject;
        mLanguage = language;
    }

    /**
     * Every column named here must be in the cursor's projection, because getColumnIndex gives -1
     * for a missing name and the read then fails. A stored language value with no matching
     * constant comes back as NONE.
     */
    public History(Cursor cursor) {
        mType = cursor.getInt(cursor.getColumnIndex("search_type"));
        mKeyword = cursor.getString(cursor.getColumnIndex("keyword"));
        mImgUrl = cursor.getString(cursor.getColumnIndex("img_url"));
        mImgRawUrl = cursor.getString(cursor.getColumnIndex("img_raw_url"));
        mIsSearchOk = cursor.getInt(cursor.getColumnIndex("is_search_ok"));
        mTimeline = cursor.getLong(cursor.getColumnIndex("timeline"));
        mSubject = cursor.getInt(cursor.getColumnIndex("subject"));
        mLanguage = Language.fromValue(cursor.getInt(cursor.getColumnIndex("language")));
    }

    public ContentValues contentValues() {
        ContentValues ret = new ContentValues();
        ret.put("search_type", mType);
        ret.put("keyword", mKeyword);
        ret.put("img_url", mImgUrl);
        ret.put("img_raw_url", mImgRawUrl);
        ret.put("is_search_ok", mIsSearchOk);
        ret.put("timeline", mTimeline);
        ret.put("subject", mSubject);
        // The ordinal is what gets stored, so reordering the Language constants would change what
        // existing rows read back as.
        ret.put("language", mLanguage.ordinal());
        return ret;
    }

    /**
     * Reads values in the sequence writeToParcel writes them, since a Parcel carries no field
     * names; adding a field means changing both methods together.
     */
    public History(Parcel in) {
        mType = in.readInt();
        mKeyword = in.readString();
        mImgUrl = in.readString();
        mImgRawUrl = in.readString();
        mIsSearchOk = in.readInt();
        mTimeline = in.readLong();
        mSubject = in.readInt();
        mLanguage = Language.fromValue(in.readByte());
    }

    public static final Creator<History> CREATOR = new Creator<History>() {
        @Override
        public History createFromParcel(Parcel source) {
            return new History(source);
        }

        @Override
        public History[] newArray(int size) {
            return new History[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }


    /**
     * Two records are equal when their timeline values match, whatever their other fields hold.
     * hashCode is taken from the timeline alone to stay in step.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof History)) return false;
        History that = (History) o;
        return mTimeline == that.mTimeline;
    }

    @Override
    public int hashCode() {
        // Folds the high and low 32 bits of the long together: a timeline of 0x100000002 gives 1 ^
        // 2 = 3.
        return (int) (mTimeline ^ (mTimeline >>> 32));
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mType);
        dest.writeString(mKeyword);
        dest.writeString(mImgUrl);
        dest.writeString(mImgRawUrl);
        dest.writeInt(mIsSearchOk);
        dest.writeLong(mTimeline);
        dest.writeInt(mSubject);
        dest.writeInt(mLanguage.ordinal());
    }
}
