/*
 * Immutable user profile of fourteen string fields that can be built from a JSON object, a
 * database row or a Parcel, and written back out as a Parcel or as ContentValues. Database columns
 * and JSON keys share the same names, and queryProjections lists exactly the columns the Cursor
 * constructor reads, so a query using it yields a row this class can load. Gender is held as a
 * code string and read through the three gender checks.
 */
package com.jalrevex.sun.module;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

/**
 * Fields are final and every constructor sets all fourteen, so an instance never changes after
 * creation.
 */
public class User implements Parcelable {

    /**
     * 国家
     */
    public final String mCountry;
    /**
     * 省份
     */
    public final String mProvince;
    /**
     * 城市
     */
    public final String mCity;
    /**
     * 区/县
     */
    public final String mDistrict;
    /**
     * 所在学校
     */
    public final String mSchool;
    /**
     * 年级
     */
    public final String mGrade;
    /**
     * 姓名
     */
    public final String mName;
    /**
     * 昵称
     */
    public final String mNickName;
    /**
     * 头像
     */
    public final String mAvatar;
    /**
     * 性别
     */
    public final String mGender;
    /**
     * 手机号码
     */
    public final String mMobile;
    /**
     * 邮箱
     */
    public final String mEmail;
    /**
     * 生日日期
     */
    public final String mBirthday;
    /**
     * 手机区域代码
     */
    public final String mCode;

    /**
     * Takes avatar first, unlike the field order used elsewhere, so positional callers must follow
     * this parameter list rather than the field list.
     */
    public User(String avatar, String country, String province, String city, String district,
                String school, String grade, String name, String nickName,
            String gender, String mobile, String email, String birthday, String code) {
        mAvatar = avatar;
        mCountry = country;
        mProvince = province;
        mCity = city;
        mDistrict = district;
        mSchool = school;
        mGrade = grade;
        mName = name;
        mNickName = nickName;
        mGender = gender;
        mMobile = mobile;
        mEmail = email;
        mBirthday = birthday;
        mCode = code;
    }

    /**
     * optString returns "" for missing keys, so every field is non-null and may be empty. Note
     * that the area code arrives under the key "areaCode".
     */
    public User(JSONObject obj) {
        mCountry = obj.optString("country");
        mProvince = obj.optString("province");
        mCity = obj.optString("city");
        mDistrict = obj.optString("district");
        mSchool = obj.optString("school");
        mGrade = obj.optString("grade");
        mName = obj.optString("name");
        mNickName = obj.optString("nickName");
        mAvatar = obj.optString("avatar");
        mGender = obj.optString("gender");
        mMobile = obj.optString("mobile");
        mEmail = obj.optString("email");
        mBirthday = obj.optString("birthday");
        mCode = obj.optString("areaCode");
    }

    /**
     * getString yields null for a NULL column, so unlike the JSON-built form these fields may be
     * null. The cursor must include every column from queryProjections, otherwise getColumnIndex
     * returns -1 and the read fails.
     */
    public User(Cursor c) {
        mCountry = c.getString(c.getColumnIndex("country"));
        mProvince = c.getString(c.getColumnIndex("province"));
        mCity = c.getString(c.getColumnIndex("city"));
        mDistrict = c.getString(c.getColumnIndex("district"));
        mSchool = c.getString(c.getColumnIndex("school"));
        mGrade = c.getString(c.getColumnIndex("grade"));
        mName = c.getString(c.getColumnIndex("name"));
        mNickName = c.getString(c.getColumnIndex("nickName"));
        mAvatar = c.getString(c.getColumnIndex("avatar"));
        mGender = c.getString(c.getColumnIndex("gender"));
        mMobile = c.getString(c.getColumnIndex("mobile"));
        mEmail = c.getString(c.getColumnIndex("email"));
        mBirthday = c.getString(c.getColumnIndex("birthday"));
        mCode = c.getString(c.getColumnIndex("areaCode"));
    }

    /**
     * Reads strings in exactly the sequence writeToParcel writes them; a Parcel has no field
     * names, so the two methods must change together.
     */
    public User(Parcel in) {
        mCountry = in.readString();
        mProvince = in.readString();
        mCity = in.readString();
        mDistrict = in.readString();
        mSchool = in.readString();
        mGrade = in.readString();
        mName = in.readString();
        mNickName = in.readString();
        mAvatar = in.readString();
        mGender = in.readString();
        mMobile = in.readString();
        mEmail = in.readString();
        mBirthday = in.readString();
        mCode = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeString accepts null, so fields that came back null from a cursor survive the trip
        // through a Parcel.
        dest.writeString(mCountry);
        dest.writeString(mProvince);
        dest.writeString(mCity);
        dest.writeString(mDistrict);
        dest.writeString(mSchool);
        dest.writeString(mGrade);
        dest.writeString(mName);
        dest.writeString(mNickName);
        dest.writeString(mAvatar);
        dest.writeString(mGender);
        dest.writeString(mMobile);
        dest.writeString(mEmail);
        dest.writeString(mBirthday);
        dest.writeString(mCode);
    }

    public ContentValues contentValues() {
        ContentValues ret = new ContentValues();
        // The row id is fixed at 0, so every User written with these values carries the same key.
        ret.put("_id", 0);
        ret.put("country", mCountry);
        ret.put("province", mProvince);
        ret.put("city", mCity);
        ret.put("district", mDistrict);
        ret.put("school", mSchool);
        ret.put("grade", mGrade);
        ret.put("name", mName);
        ret.put("nickName", mNickName);
        ret.put("avatar", mAvatar);
        ret.put("gender", mGender);
        ret.put("mobile", mMobile);
        ret.put("email", mEmail);
        ret.put("birthday", mBirthday);
        ret.put("areaCode",mCode);
        return ret;
    }

    /**
     * Must stay in step with the columns read by the Cursor constructor and written by
     * contentValues.
     */
    public static String[] queryProjections() {
        return new String[] {"country", "province", "city", "district", "school", "grade", "name",
                "nickName", "avatar", "gender", "mobile", "email", "birthday","areaCode"};
    }

    public static final Creator<User> CREATOR = new Creator<User>() {
        @Override
        public User createFromParcel(Parcel source) {
            return new User(source);
        }

        @Override
        public User[] newArray(int size) {
            return new User[size];
        }
    };

    /**
     * Gender codes are "2" male, "1" female and "0" unknown; any other value, including null or
     * "", makes all three checks false.
     */
    public boolean isMale(){
        return "2".equals(mGender);
    }

    public boolean isFemale(){
        return "1".equals(mGender);
    }

    public boolean unknownGender(){
        return "0".equals(mGender);
    }
}
