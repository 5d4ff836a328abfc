/*
 * Holds one favorited question as final fields, with its owner, time, subject and options, read
 * from a database Cursor row or a Parcel. Equality and hashing look only at mQuestionId. So two
 * favorites of the same question compare equal even if their row id, time or user differ, which
 * decides how they behave in sets and maps. FACTORY and CREATOR build instances from cursors and
 * parcels, and Columns names the cursor columns.
 */
package com.jalrevex.sun.module;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.zyt.common.content.CursorCreator;

public class Favorite implements Parcelable {

    public final int mId;
    public final String mQuestionId;
    public final String mQuestionContent;
    public final long mFavoriteTime;
    public final String mFavoriteUser;

    public final int mSubjectId;
    public final String mSubjectName;

    /**
     * Options are kept as the single string stored in the question_options column.
     */
    public final String mOptions;
    
    /**
     * Needs the cursor on a row whose projection holds every name in Columns.
     */
    public Favorite(Cursor cursor) {
        mId = cursor.getInt(cursor.getColumnIndex(Columns._ID));
        mQuestionId = cursor.getString(cursor.getColumnIndex(Columns.QUESTION_ID));
        mQuestionContent = cursor.getString(cursor.getColumnIndex(Columns.QUESTION_CONTENT));
        mFavoriteTime = cursor.getLong(cursor.getColumnIndex(Columns.FAVORITE_TIME));
        mFavoriteUser = cursor.getString(cursor.getColumnIndex(Columns.FAVORITE_USER));
        
        mSubjectId = cursor.getInt(cursor.getColumnIndex(Columns.QUESTION_SUBJECT));
        mSubjectName = cursor.getString(cursor.getColumnIndex(Columns.QUESTION_SUBJECT_NAME));
        mOptions = cursor.getString(cursor.getColumnIndex(Columns.QUESTION_OPTIONS));
    }
    
    /**
     * Reads fields in exactly the order writeToParcel writes them; changing one order without the
     * other swaps values between fields.
     */
    public Favorite(Parcel in) {
        mId = in.readInt();
        mQuestionId = in.readString();
        mQuestionContent = in.readString();
        mFavoriteTime = in.readLong();
        mFavoriteUser = in.readString();
        mSubjectId = in.readInt();
        mSubjectName = in.readString();
        mOptions = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mId);
        dest.writeString(mQuestionId);
        dest.writeString(mQuestionContent);
        dest.writeLong(mFavoriteTime);
        dest.writeString(mFavoriteUser);
        
        dest.writeInt(mSubjectId);
        dest.writeString(mSubjectName);
        dest.writeString(mOptions);
    }
    
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((mQuestionId == null) ? 0 : mQuestionId.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        Favorite other = (Favorite) obj;
        if (mQuestionId == null) {
            if (other.mQuestionId != null)
                return false;
        } else if (!mQuestionId.equals(other.mQuestionId))
            return false;
        return true;
    }

    /**
     * Turns each cursor row into a Favorite for code that works with CursorCreator.
     */
    public static final CursorCreator<Favorite> FACTORY = new CursorCreator<Favorite>() {

        @Override
        public Favorite createFromCursor(Cursor cursor) {
            return new Favorite(cursor);
        }

        @Override
        public String toString() {
            return "Favorite CursorCreator";
        }
    };
    
    public static final Creator<Favorite> CREATOR = new Creator<Favorite>(){

        @Override
        public Favorite createFromParcel(Parcel source) {
            return new Favorite(source);
        }

        @Override
        public Favorite[] newArray(int size) {
            return new Favorite[size];
        }
    };

    public static class Columns {

        public static final String _ID = "_id";
        public static final String QUESTION_ID = "question_id";
        public static final String QUESTION_CONTENT = "question_content";
        public static final String FAVORITE_TIME = "favorite_time";
        public static final String FAVORITE_USER = "favorite_user";
        
        public static final String QUESTION_SUBJECT = "question_subject";
        public static final String QUESTION_SUBJECT_NAME = "question_subject_name";
        public static final String QUESTION_OPTIONS = "question_options";
    }

}
