/*
 * Holds a banner's type, drawable resource value, link, image address and title, and can be sent
 * through a Parcel. mType and mUrl are fixed at construction, while the other fields stay public
 * and writable. The Parcel constructor reads in the same order writeToParcel writes: type,
 * drawable, link, image, title.
 */
package com.jalrevex.sun.module;

import android.os.Parcel;
import android.os.Parcelable;

public class Banner implements Parcelable {
    public  String mTitle;
    public  String mImageUrl;
    
    public final int mType;
    public final String mUrl;
    
    public int mDrawable;
    
    public String toString(){
        StringBuilder sb = new StringBuilder().append("Banner{mType=").append(mType).append(", mUrl='").append(mUrl)
                .append('\'').append(", mDrawable=").append(mDrawable).append(", mTitle=").append(mTitle)
                .append(", mImageUrl='").append(mImageUrl).append('\'').append('}');
        return sb.toString();
    }
    
    public Banner(int type, int drawable, String url,String image,String title) {
        mUrl = url;
        mType = type;
        mDrawable = drawable;
        mImageUrl=image;
        mTitle=title;
    }
    
    /**
     * Leaves mTitle null, which still survives a Parcel round trip because writeString and
     * readString carry null.
     */
    public Banner(int type, int drawable, String url,String image) {
        mUrl = url;
        mType = type;
        mDrawable = drawable;
        mImageUrl=image;
    }
    
    protected Banner(Parcel in) {
        mType = in.readInt();
        mDrawable = in.readInt();
        mUrl = in.readString();
        mImageUrl=in.readString();
        mTitle=in.readString();
    }
    
    @Override
    public int describeContents() {
        return 0;
    }
    
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mType);
        dest.writeInt(mDrawable);
        dest.writeString(mUrl);
        dest.writeString(mImageUrl);
        dest.writeString(mTitle);
    }
    
    public static final Parcelable.Creator<Banner> CREATOR =
            new Parcelable.Creator<Banner>() {
                @Override
                public Banner createFromParcel(Parcel in) {
                    return new Banner(in);
                }
                
                @Override
                public Banner[] newArray(int size) {
                    return new Banner[size];
                }
            };
    
    /**
     * Values used for mType; toString prints the number, not the constant's name.
     */
    public static final int BANNER_TYPE_NORMAL = 0;
    public static final int BANNER_TYPE_INNER = 2;
    public static final int BANNER_TYPE_OUTER = 3;
}
