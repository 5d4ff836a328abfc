/*
 * Provides an abstract activity base with a title bar. onCreate looks up six bar views, attaches
 * one shared click listener to them, marks most of them unclickable, then calls the subclass's
 * onInitTitle. Clicks are routed by view id to overridable hooks: both left hooks finish the
 * activity by default, while the title and right hooks do nothing. The left and right sides each
 * hold an image button and a text view, and the setters show one of the pair while hiding and
 * disabling the other. The setters act on the views only after onCreate has looked them up.
 */
package com.jalrevex.sun.webjs;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.jalrevex.sun.R;
import com.jalrevex.sun.webjs.utils.DisplayUtils;
import com.jalrevex.sun.webjs.utils.ViewUtil;

public abstract class TitleActivity extends BaseActivity {

    private TextView mTitleView;

    private ImageButton mLeftBtn;
    private TextView mLeftCloseView;
    private ImageButton mRightBtn;
    private TextView mRightText, mLeftText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If BaseActivity supplies no root view, no lookup happens and every view field stays
        // null, so the null-guarded setters do nothing.
        View rootView = getRootView();
        if (rootView != null) {
            mLeftBtn = (ImageButton) findViewById(R.id.titleBar_left_btn);
            mLeftCloseView = (TextView) findViewById(R.id.titleBar_left_close_btn);
            mTitleView = (TextView) findViewById(R.id.titleBar_title);
            mRightBtn = (ImageButton) findViewById(R.id.titleBar_right_btn);
            mRightText = (TextView) findViewById(R.id.titleBar_right_text);
            mLeftText = (TextView) findViewById(R.id.titleBar_left_text);

            // Registering a click listener makes an Android view clickable, which is why the
            // following lines switch most of them back off; the close view is left clickable.
            mLeftBtn.setOnClickListener(clickListener);
            mLeftCloseView.setOnClickListener(clickListener);
            mTitleView.setOnClickListener(clickListener);
            mRightBtn.setOnClickListener(clickListener);
            mRightText.setOnClickListener(clickListener);
            mLeftText.setOnClickListener(clickListener);

            //init views all not clickable
            mLeftBtn.setClickable(false);
            mTitleView.setClickable(false);
            mRightBtn.setClickable(false);
            mRightText.setClickable(false);
            mLeftText.setClickable(false);
            // Runs last so the subclass can call the setters on views that are already found and
            // wired.
            onInitTitle();
        }

    }

    @Override
    public void onInitView() {
    }
    @Override
    public void onInitData(Bundle savedInstanceState) {
    }

    @Override
    public boolean isEnableBarTint() {
        return true;
    }

    @Override
    public boolean hasTitle() {
        return true;
    }


    public void setTitleID(int title) {
        if (mTitleView != null)
            mTitleView.setText(title);
    }

    public void setTitleText(String title) {
        if (mTitleView != null)
            mTitleView.setText(title);
    }

    public void enableTitleBtn() {
        if (mTitleView != null) {
            Drawable titleBtn = getResources().getDrawable(R.drawable.ic_launcher_new);
            if (titleBtn != null) {
                // setCompoundDrawables, unlike the intrinsic-bounds variant, draws nothing without
                // bounds, so the drawable's minimum size is used here.
                titleBtn.setBounds(0, 0, titleBtn.getMinimumWidth(), titleBtn.getMinimumHeight());
            }
            mTitleView.setCompoundDrawables(null, null, titleBtn, null);
            // The title reaches onTitleClick only after this call.
            mTitleView.setClickable(true);
        }
    }

    /**
     * Shows the left image button and hides the left text, so only one left control is visible and
     * clickable at a time.
     */
    public void setLeftBtn(int drawableId) {
        if (mLeftBtn != null) {
            mLeftBtn.setBackgroundResource(drawableId);
            mLeftBtn.setVisibility(View.VISIBLE);
            mLeftBtn.setClickable(true);
            if (mLeftText != null) {
                mLeftText.setVisibility(View.GONE);
                mLeftText.setClickable(false);
            }
        }
    }

    /**
     * This dereferences mRightText without a check, so onCreate must already have found the view.
     * Example: enable false leaves the text unclickable and colours it R.color.text_grey, while
     * true restores R.color.white.
     */
    protected void clickableRightText(boolean enable) {
        mRightText.setClickable(enable);
        int color = enable ? getResources().getColor(R.color.white) : getResources().getColor(R.color.text_grey);
        mRightText.setTextColor(color);
    }

    public void setBackBtn() {
        // The back button is the left image button with R.drawable.back, and clicking it reaches
        // onLeftClick.
        setLeftBtn(R.drawable.back);
    }

    public void setLeftCloseBtn(boolean show) {
        // Visibility alone governs clicks here, because this view kept the clickable state its
        // listener gave it.
        mLeftCloseView.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public void setRightBtn(int drawableId) {
        if (mRightBtn != null) {
            mRightBtn.setImageResource(drawableId);
            mRightBtn.setVisibility(View.VISIBLE);
            mRightBtn.setClickable(true);
            //set large click btn
            expandTouchRect(mRightBtn);
            if (mRightText != null) {
                mRightText.setVisibility(View.GONE);
                mRightText.setClickable(false);
            }
        }
    }

    private void expandTouchRect(View view) {
        // Converts 44 dp to pixels and passes it as the only nonzero margin to ViewUtil, enlarging
        // the touch area of a small bar control.
        ViewUtil.expandViewTouchDelegate(view, 0, 0, DisplayUtils.dip2px(44), 0);
    }

    public void setRightText(int textId) {
        // Resolves the string resource and delegates, so the swap logic lives only in the String
        // overload.
        String str = getResources().getText(textId).toString();
        setRightText(str);
    }
    public void setLeftText(int textId) {
        String str = getResources().getText(textId).toString();
        setLeftText(str);
    }

    public void setRightText(String text) {
        if (mRightText != null) {
            mRightText.setText(text);
            mRightText.setVisibility(View.VISIBLE);
            mRightText.setClickable(true);
            //set large click btn
            expandTouchRect(mRightText);
            // Hides the right image button so the text is the sole right-side control.
            if (mRightBtn != null) {
                mRightBtn.setVisibility(View.GONE);
                mRightBtn.setClickable(false);
            }
        }
    }  public void setLeftText(String text) {
        if (mLeftText != null) {
            mLeftText.setText(text);
            mLeftText.setVisibility(View.VISIBLE);
            mLeftText.setClickable(true);
            //set large click btn
            expandTouchRect(mLeftText);
            if (mLeftBtn != null) {
                mLeftBtn.setVisibility(View.GONE);
                mLeftBtn.setClickable(false);
            }
        }
    }

    /**
     * Overrides any colour that clickableRightText set; a later clickableRightText call replaces
     * it again.
     */
    public void setRightTextColor(int color){
        mRightText.setTextColor(color);
    }
    public void setLeftTextColor(int color){
        mLeftText.setTextColor(color);
    }

    /**
     * 右侧点击事件处理
     *
     * @param view 点击的View
     */
    public void onRightClick(View view) {
    }

    /**
     * 左侧点击事件处理
     *
     * @param view 点击的View
     */
    public void onLeftClick(View view) {
        // The default back behaviour closes the activity; subclasses override this to intercept
        // it.
        finish();
    }

    /**
     * 左侧关闭按钮点击事件处理
     *
     * @param view 点击的View
     */
    public void onLeftCloseClick(View view) {
        finish();
    }

    /**
     * 标题点击事件处理
     *
     * @param view 点击的View
     */
    public void onTitleClick(View view) {
    }

    /**
     * Created when the activity instance is constructed, so it is non-null by the time onCreate
     * registers it on all six views.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Both left views share onLeftClick and both right views share onRightClick.
            switch (v.getId()) {
                case R.id.titleBar_left_btn:
                case R.id.titleBar_left_text:
                    onLeftClick(v);
                    break;
                case R.id.titleBar_left_close_btn:
                    onLeftCloseClick(v);
                    break;
                case R.id.titleBar_title:
                    onTitleClick(v);
                    break;
                case R.id.titleBar_right_btn:
                case R.id.titleBar_right_text:
                    onRightClick(v);
                    break;
            }
        }
    };

    /**
     * 初始化title
     */
    public abstract void onInitTitle();

}
