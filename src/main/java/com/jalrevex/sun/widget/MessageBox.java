/*
 * A dialog built from a layout holding a title, a message and two clickable text buttons, whose
 * visibility, labels and colours are chosen by a ButtonStyle. The constructor sets up the layout,
 * finds the views and stores the style, then initButtons applies the style and initListener wires
 * both buttons. A button tap reports positive or negative to the optional listener and then
 * dismisses the dialog. A cancel, for example from the back key, is reported as negative, except
 * under CANCEL_OK, where it is reported as positive.
 */
package com.jalrevex.sun.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.jalrevex.sun.R;

/**
 * 自定义对话框
 */
public class MessageBox extends Dialog {

    /**
     * 按键风格
     */
    public enum ButtonStyle {
        /**
         * NONE hides both buttons, OK shows only the positive one, and the other three show both
         * with different labels.
         */
        NONE, OK, OK_CANCEL, YES_NO, CANCEL_OK
    }

    protected TextView mTitleView;
    protected View mRootView;
    protected Context mContext;

    private TextView mTvPositive;
    private TextView mTvNegative;
    private TextView mMessageView;

    protected ButtonStyle mStyle;
    private OnButtonClickListener mClickListener;

    public interface OnButtonClickListener {
        /**
         * 当肯定按钮被点击的时候调用
         */
        public void positiveClicked();

        /**
         * 否定按钮被点击的时候调用
         */
        public void negativeClicked();
    }

    public MessageBox(Context context, ButtonStyle style, String title, String message) {
        super(context, R.style.Theme_MessageBox);
        setContentView(R.layout.message_box_layout);
        mContext = context;
        mStyle = style;

        // These lookups work only because setContentView has already run.
        mRootView = this.findViewById(R.id.root_layout);
        mMessageView = (TextView) this.findViewById(R.id.message);
        mTitleView = (TextView) this.findViewById(R.id.title);
        mTitleView.setText(title);

        mTvPositive = (TextView) this.findViewById(R.id.tv_positive);
        mTvNegative = (TextView) this.findViewById(R.id.tv_negative);

        if (mStyle == ButtonStyle.OK_CANCEL) {
            mTvNegative.setVisibility(View.VISIBLE);
        }
        mMessageView.setText(message);
        // initButtons reads mStyle and the button views, so it must run after both are set.
        initButtons();
        initListener();
    }

    public MessageBox(Context context, ButtonStyle style, String title, String message,
                      OnButtonClickListener l) {
        this(context, style, title, message);
        // The listener is stored after the first constructor has wired the clicks, which still
        // works because every click handler reads mClickListener when the click happens.
        this.mClickListener = l;
    }

    @Override
    public void cancel() {
        // The callback fires after the dialog is already cancelled, and only if a listener was
        // given.
        super.cancel();
        if (mClickListener != null) {
            if (mStyle == ButtonStyle.CANCEL_OK) {
                mClickListener.positiveClicked();
            } else {
                mClickListener.negativeClicked();
            }
        }

    }

    /**
     * 初始化按钮
     */
    private void initButtons() {
        // 初始化按钮
        switch (mStyle) {
            case NONE:
                mTvPositive.setVisibility(View.GONE);
                mTvNegative.setVisibility(View.GONE);
                // With NONE there are no buttons, so a tap on the root layout counts as positive;
                // unlike the button handler, it does not dismiss the dialog.
                mRootView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (mClickListener != null) {
                            mClickListener.positiveClicked();
                        }
                    }
                });
                break;
            case OK:
                mTvPositive.setVisibility(View.VISIBLE);
                mTvNegative.setVisibility(View.GONE);
                break;
            case OK_CANCEL:
                mTvPositive.setVisibility(View.VISIBLE);
                mTvNegative.setVisibility(View.VISIBLE);
                mTvNegative.setText(mContext.getResources().getString(R.string.btn_cancel));
                break;
            case YES_NO:
                mTvPositive.setVisibility(View.VISIBLE);
                mTvNegative.setVisibility(View.VISIBLE);
                mTvNegative.setText(mContext.getResources().getString(R.string.btn_no));
                break;
            // Here the positive button takes the btn_save label and the negative one the
            // btn_delete label, each with its own colour.
            case CANCEL_OK:
                mTvPositive.setVisibility(View.VISIBLE);
                mTvPositive.setText(mContext.getResources().getString(R.string.btn_save));
                mTvPositive.setTextColor(mContext.getResources().getColor(R.color.msgbox_cancel));

                mTvNegative.setVisibility(View.VISIBLE);
                mTvNegative.setText(mContext.getResources().getString(R.string.btn_delete));
                mTvNegative.setTextColor(mContext.getResources().getColor(R.color.app_color));
                break;
        }
    }

    /**
     * 初始化监听
     */
    private void initListener() {
        // One handler serves both buttons and tells them apart by identity. dismiss() runs even
        // with no listener set, and because it does not pass through cancel(), no second callback
        // fires.
        View.OnClickListener l = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mClickListener != null) {
                    if (v == mTvPositive) {
                        mClickListener.positiveClicked();
                    } else if (v == mTvNegative) {
                        mClickListener.negativeClicked();
                    }
                }
                dismiss();
            }
        };

        mTvPositive.setOnClickListener(l);
        mTvNegative.setOnClickListener(l);
    }

    /**
     * This replaces the label set by initButtons, so it only sticks when called after
     * construction; resId must name a string resource.
     */
    public void setPositive(int resId) {
        if (mTvPositive != null) {
            mTvPositive.setText(resId);
        }
    }

    public void setNegative(int resId) {
        if (mTvNegative != null) {
            mTvNegative.setText(resId);
        }
    }
}
