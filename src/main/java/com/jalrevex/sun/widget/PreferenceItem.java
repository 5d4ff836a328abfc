package com.jalrevex.sun.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalrevex.sun.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

/**
 * 描述：自定义View,左边显示一个TextView，右边显示一段文字或一个ICON
 *
 * app:leftText        <string, reference>    左侧文字
 * app:rightText       <string, reference>    右侧文字
 * app:rightIcon       <reference>            右侧图标
 */
public class PreferenceItem extends RelativeLayout {

    private TextView mLeftTextView;
    private TextView mRightTextView;
    private ImageView mRightIconView;
    /**
     * These fields keep the values given before the child views are found, so onFinishInflate can
     * apply them again.
     */
    private String leftText;
    private String rightText;
    private int rightIconId;
    private String path;


    public PreferenceItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr);
    }

    public PreferenceItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public PreferenceItem(Context context) {
        super(context);
        init(context, null, 0);
        // Built in code, the item is not inflated, so nothing else finds its child views.
        onFinishInflate();
    }

    public void init(Context context, AttributeSet attrs, int defStyleAttr) {
        LayoutInflater.from(context).inflate(R.layout.item_preference, this, true);
        // The attributes are read by position, so this order must match the order of the
        // PreferenceItem styleable: 0 is leftText, 1 is rightText, 2 is rightIcon.
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.PreferenceItem, defStyleAttr, 0);
        // 索引 0：左侧文字，1：右侧文字，2：右侧图标
        int resId = ta.getResourceId(0, 0);
        // A resource id of 0 means the attribute is absent or a literal string; an absent one is
        // skipped and the field stays unset.
        if (resId > 0) {
            setLeftText(resId);
        } else if (ta.hasValue(0)) {
            setLeftText(ta.getString(0));
        }
        resId = ta.getResourceId(1, 0);
        if (resId > 0) {
            setRightText(resId);
        } else if (ta.hasValue(1)) {
            setRightText(ta.getString(1));
        }
        resId = ta.getResourceId(2, 0);
        if (resId > 0) {
            setRightIcon(resId);
        }
        // The TypedArray must be recycled once all three values are read. After that it must not
        // be read again.
        ta.recycle();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mLeftTextView = (TextView) findViewById(R.id.tv_left);
        mRightTextView = (TextView) findViewById(R.id.tv_right);
        mRightIconView = (ImageView) findViewById(R.id.iv_right);

        // The views exist only from this point. Re-applying the stored values pushes any attribute
        // values set in init into them. A right icon, when one is set, runs last, so the icon view
        // ends up visible and the text hidden; otherwise the right text shows.
        setLeftText(this.leftText);
        setRightText(this.rightText);
        if (this.rightIconId > 0) {
            setRightIcon(this.rightIconId);
        }
    }

    /**
     * 设置左边文字
     */
    private PreferenceItem setLeftText(int resId) {
        // An id of 0 or below becomes an empty string instead of a resource lookup.
        return setLeftText(resId > 0 ? getResources().getString(resId) : "");
    }

    /**
     * 对外公开方法：设置左边文字
     */
    public PreferenceItem setLeftText(String leftText) {
        this.leftText = leftText;
        if (mLeftTextView != null) {
            mLeftTextView.setText(leftText);
        }
        return this;
    }

    /**
     * 设置右边文字
     */
    private PreferenceItem setRightText(int resId) {
        return setRightText(resId > 0 ? getResources().getString(resId) : "");
    }

    /**
     * 对外公开方法：设置右边文字
     */
    public PreferenceItem setRightText(String rightText) {
        // The right text and the right icon share one slot: showing the text hides the icon.
        this.rightText = rightText;
        if (mRightTextView != null && mRightIconView != null) {
            mRightTextView.setText(rightText);
            mRightTextView.setVisibility(VISIBLE);
            mRightIconView.setVisibility(GONE);
        }
        return this;
    }

    /**
     * 对外公开方法：设置右边图标
     */
    public PreferenceItem setRightIcon(int resId) {
        this.rightIconId = resId;
        if (mRightIconView != null && mRightTextView != null) {
            mRightIconView.setImageResource(resId);
            mRightIconView.setVisibility(VISIBLE);
            mRightTextView.setVisibility(GONE);
        }
        return this;
    }

    /**
     * 对外公开方法：设置右侧图标
     */
    public PreferenceItem setRightIcon(String path) {
        // path is stored but not re-applied in onFinishInflate. An empty or null path leaves the
        // views as they are.
        this.path = path;
        if (!TextUtils.isEmpty(path) && mRightIconView != null && mRightTextView != null) {
            DisplayImageOptions options = new DisplayImageOptions.Builder()
                    .cloneFrom(DisplayImageOptions.createSimple())
                    .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                    .bitmapConfig(Bitmap.Config.ARGB_8888)
                    .build();
            // The path is URL-decoded before it is handed to ImageLoader.
            ImageLoader.getInstance().displayImage(Uri.decode(path), mRightIconView, options);

            mRightIconView.setVisibility(VISIBLE);
            mRightTextView.setVisibility(GONE);
        }
        return this;
    }

    /**
     * 对外公开方法：获取左侧文字
     */
    public String getLeftText() {
        // Never returns null; an unset value reads as "".
        return this.leftText == null ? "" : this.leftText;
    }

    /**
     * 对外公开方法：获取右侧文字
     */
    public String getRightText() {
        return this.rightText == null ? "" : this.rightText;
    }

}
