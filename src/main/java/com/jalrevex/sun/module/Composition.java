/*
 * Holds one composition record as final fields, built from a database Cursor row, a JSON object or
 * a Parcel. The names in Columns serve both as cursor column names and as JSON keys. FACTORY
 * creates instances from cursor rows and CREATOR from parcels. writeToParcel and the Parcel
 * constructor must keep the same field order. Tags are stored as one string, which the JSON path
 * builds by joining an array with commas.
 */
package com.jalrevex.sun.module;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.zyt.common.content.CursorCreator;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONObject;

public class Composition implements Serializable, Parcelable {

    private static final long serialVersionUID = 1L;

    public final int mId;
    public final int mCount;
    public final int mWords;
    public final String mGrade;
    public final String mSubject;
    public final String mTitle;
    public final String mUrl;
    public final String mExtract;
    public final String mSite;
    public final String mSubjectIndex;
    public final String mTags;
    
    /**
     * Expects the cursor to sit on a row whose projection contains every name in Columns, since
     * each field is read through getColumnIndex.
     */
    public Composition(Cursor cursor) {
        mId = cursor.getInt(cursor.getColumnIndex(Columns._ID));
        mCount = cursor.getInt(cursor.getColumnIndex(Columns.COUNT));
        mWords = cursor.getInt(cursor.getColumnIndex(Columns.WORDS_COUNT));
        mGrade = cursor.getString(cursor.getColumnIndex(Columns.GRADE));
        mSubject = cursor.getString(cursor.getColumnIndex(Columns.GENRE));
        mTitle = cursor.getString(cursor.getColumnIndex(Columns.TITLE));
        mUrl = cursor.getString(cursor.getColumnIndex(Columns.URL));
        mExtract = cursor.getString(cursor.getColumnIndex(Columns.ABSTRACT));
        mSite = cursor.getString(cursor.getColumnIndex(Columns.SITE));
        mSubjectIndex = cursor.getString(cursor.getColumnIndex(Columns.SUBJECT));
        mTags = cursor.getString(cursor.getColumnIndex(Columns.TAGS));
    }
    
    /**
     * Uses optInt and optString, so a missing key gives 0 or "" instead of an exception. mSubject
     * comes from the "Genre" key and mSubjectIndex from "Subject".
     */
    public Composition(JSONObject object) {
    	mId = object.optInt(Columns._ID);
    	mCount = object.optInt(Columns.COUNT);
        mWords = object.optInt(Columns.WORDS_COUNT);
        mGrade = object.optString(Columns.GRADE);
        mSubject = object.optString(Columns.GENRE);
    	mTitle = object.optString(Columns.TITLE);
        mUrl = object.optString(Columns.URL);
        mExtract = object.optString(Columns.ABSTRACT);
        mSite = object.optString(Columns.SITE);
        mSubjectIndex = object.optString(Columns.SUBJECT);
       
		// Joins the Tags array with commas only between items, so ["a","b","c"] becomes "a,b,c". A
		// missing or non-array Tags yields "".
		JSONArray tags = object.optJSONArray(Columns.TAGS);
		StringBuilder sb = new StringBuilder();
		if (tags != null) {
			for (int i = 0; i < tags.length(); i++) {
				sb.append(tags.opt(i));
				if (i != tags.length() - 1) {
					sb.append(",");
				}
			}
		}
		mTags = sb.toString();
    }
    
    /**
     * The loader is not used; fields are read in the order writeToParcel writes them.
     */
    public Composition(Parcel in, ClassLoader loader) {
        mId = in.readInt();
        mCount = in.readInt();
        mWords = in.readInt();
        mGrade = in.readString();
        mSubject = in.readString();
        mTitle = in.readString();
        mUrl = in.readString();
        mExtract = in.readString();
        mSite = in.readString();
        mSubjectIndex = in.readString();
        mTags = in.readString();
    }
    
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mId);
        dest.writeInt(mCount);
        dest.writeInt(mWords);
        dest.writeString(mGrade);
        dest.writeString(mSubject);
        dest.writeString(mTitle);
        dest.writeString(mUrl);
        dest.writeString(mExtract);
        dest.writeString(mSite);
        dest.writeString(mSubjectIndex);
        dest.writeString(mTags);
    }
    
    @Override
    public int describeContents() {
        return 0;
    }
    
    /**
     * Lets code that works with CursorCreator turn each cursor row into a Composition.
     */
    public static final CursorCreator<Composition> FACTORY = new CursorCreator<Composition>() {
        @Override
        public Composition createFromCursor(Cursor cursor) {
            return new Composition(cursor);
        }
        
        public String toString() {
        	return "Composition CursorCreator";
        }
    };
    
    /**
     * A ClassLoaderCreator, so both createFromParcel forms build the object the same way; the
     * one-argument form passes a null loader.
     */
    public static final ClassLoaderCreator<Composition> CREATOR = new ClassLoaderCreator<Composition>(){

        @Override
        public Composition createFromParcel(Parcel source, ClassLoader loader) {
            return new Composition(source, loader);
        }

        @Override
        public Composition createFromParcel(Parcel source) {
            return new Composition(source, null);
        }

        @Override
        public Composition[] newArray(int size) {
            return new Composition[size];
        }
    };

    // 列名，也用作 JSON 键名
    public static class Columns {
        public static final String _ID = "_id";
        public static final String TITLE = "Title";    // 标题
        public static final String URL = "Url";    //网址
        public static final String ABSTRACT = "Abstract";    //摘要
        
        public static final String COUNT = "Count";    //访问量
        public static final String WORDS_COUNT = "Wordcnt";    //字数 
        public static final String GRADE = "Grade";    //文章建议年级
        public static final String GENRE = "Genre";    //文章题材（类型）
        public static final String SITE = "Site";    //来源网站 
        public static final String SUBJECT = "Subject";    //所属考纲分类 
        public static final String TAGS = "Tags";    //关键词 
    }
}
