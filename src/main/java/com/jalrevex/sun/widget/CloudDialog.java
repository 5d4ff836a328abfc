/*
 * Shows a centred message dialog whose title, message and buttons are shaped by a ButtonStyle, and
 * reports presses to one listener. The constructor inflates the layout, hides an empty title or
 * message, applies the style's icon, alignment and button setup, and wires both buttons. The
 * listener may be set afterwards, because the handlers read it only when clicked. Cancelling,
 * pressing back and clicking map to positiveClicked or negativeClicked depending on style. The
 * edit style also stores the entered name in a static field shared by all instances.
 */
package com.jalrevex.sun.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalrevex.sun.R;

/**
 * 对话框 自定义
 */
public class CloudDialog extends Dialog {
	protected View mRootView;
	protected ButtonStyle mStyle;
	protected TextView mTitleView;
	protected TextView mMessageView;
	protected TextView mMessagePush;
	protected TextView mPositiveView;
	protected TextView mNegativeView;
	private EditText mEditClassNameView;
	protected OnButtonClickListener mClickListener;
	protected Context mContext;
	/**
	 * One value for the whole process: each new dialog resets it to null, and a positive click in
	 * the edit style sets it.
	 */
	private static String sClassName = null;
	
	private LinearLayout mShareLayoutView;
	private LinearLayout mPushMessageLayout;

	public enum ButtonStyle {
		/**没有按钮**/
		NONE,
		/**标题**/
		TITLE,
		/**带图标的标题**/
		TITLE_ICON,
		/**确定取消**/
		OK_CANCEL,
		/**取消、确定 */
		YES_NO,
		/**取消确定反**/
		CANCEL_OK,
		/**取消、分享、复制**/
		SHARE_CANCEL_COPY,
		/**填写课题名称，取消、确定**/
		EDIT_CLASSNAME_CANCEL_OK,
		/**推送消息**/
		PUSH_MESSAGE,
		/**测评提交成功**/
		EVALUATION_TIP_SUCCESS,
		/**向左对齐的标题**/
		TITLE_LEFT,
		/**带图标并向左对齐的标题**/
		TITLE_ICON_LEFT,
		/** 点击无效消失、确定、取消 **/
		DISMISS_OK_CANCEL
	};

	public interface OnButtonClickListener {
		void positiveClicked();
		
		void negativeClicked();
	}

	public CloudDialog(Context context, ButtonStyle style, String title, String message, String btnPositiveText) {
		// The content view must be set before any of the findViewById calls below.
		super(context, R.style.Theme_MessageBox);
		setContentView(R.layout.fragment_dialog);
		mContext = context;
		mStyle = style;
		mRootView = findViewById(R.id.root_layout);

		Window dialogWindow = getWindow();
		WindowManager.LayoutParams lp = dialogWindow.getAttributes();
		dialogWindow.setGravity(Gravity.CENTER);
		dialogWindow.setAttributes(lp);

		mEditClassNameView = (EditText) findViewById(R.id.edit_classname);
		mShareLayoutView = (LinearLayout) findViewById(R.id.share_layout);
		mPushMessageLayout = (LinearLayout) findViewById(R.id.push_message_layout);
		
		mTitleView = (TextView) findViewById(R.id.title);
		// An empty or null title hides the title view entirely.
		if (!TextUtils.isEmpty(title)) {
			mTitleView.setText(title);
		} else {
			mTitleView.setVisibility(View.GONE);
		}
		
		// The icon is given bounds from its minimum size because setCompoundDrawables draws a
		// drawable only within the bounds it already has.
		if (mStyle == ButtonStyle.TITLE_ICON || mStyle == ButtonStyle.SHARE_CANCEL_COPY || mStyle == ButtonStyle.TITLE_ICON_LEFT) {
			Drawable drawableLeft = mContext.getResources().getDrawable(R.drawable.ic_dialog_title);
			if (drawableLeft != null) {
				drawableLeft.setBounds(0, 0, drawableLeft.getMinimumWidth(), drawableLeft.getMinimumHeight());
			}
			mTitleView.setCompoundDrawablePadding(mContext.getResources().getDimensionPixelOffset(R.dimen.horizontal_padding_medium));
			mTitleView.setCompoundDrawables(drawableLeft, null, null, null);
		}
		if(mStyle == ButtonStyle.TITLE_LEFT || mStyle == ButtonStyle.TITLE_ICON_LEFT){
			mTitleView.setGravity(Gravity.LEFT);
		}
		mMessageView = (TextView) findViewById(R.id.description);
		mMessagePush = (TextView) findViewById(R.id.tv_push_message);
		if (!TextUtils.isEmpty(message)) {
			mMessageView.setText(message);
			// The push-message view always receives the text too, though only PUSH_MESSAGE shows
			// its layout; an empty message hides only the plain message view.
			mMessagePush.setText(message);
		} else {
			mMessageView.setVisibility(View.GONE);
		}

		mPositiveView = (TextView) findViewById(R.id.positive);
		mNegativeView = (TextView) findViewById(R.id.negative);
		// With no text given, the positive button keeps the label from the layout.
		if (!TextUtils.isEmpty(btnPositiveText)) {
			mPositiveView.setText(btnPositiveText);
		}

		initButtons();
		initListener();
		// Clears any name left by an earlier dialog, so getClassName reflects only this one.
		sClassName = null;
	}
	
	public CloudDialog(Context context, ButtonStyle style, String title, String message, String btnPositiveText, OnButtonClickListener l) {
		this(context, style, title, message, btnPositiveText);
		mClickListener = l;
	}
	
	@Override
	public void cancel() {
		super.cancel();
		// Cancel reports negative for most styles and positive for CANCEL_OK. It reports nothing
		// for DISMISS_OK_CANCEL, where onBackPressed reports instead.
		if (mClickListener != null && mStyle != ButtonStyle.DISMISS_OK_CANCEL) {
			if (mStyle == ButtonStyle.CANCEL_OK) {
				mClickListener.positiveClicked();
			} else {
				mClickListener.negativeClicked();
			}
		} 
	}
	
	@Override
	public void onBackPressed() {
		// Unlike cancel(), back press reports for DISMISS_OK_CANCEL too. super.onBackPressed calls
		// cancel(), which has already reported for every other style.
		super.onBackPressed();
		if (mClickListener != null && mStyle == ButtonStyle.DISMISS_OK_CANCEL) {
			mClickListener.negativeClicked();
		}
	}

	/**
	 * Sets visibility, size and colors per style. OK_CANCEL and YES_NO fall to default and keep
	 * the layout as inflated, and SHARE_CANCEL_COPY only reveals the share row.
	 */
	protected void initButtons() {
		switch (mStyle) {
		case NONE:
			mPositiveView.setVisibility(View.GONE);
			mNegativeView.setVisibility(View.GONE);
			// With no buttons, a tap anywhere on the root reports positive but does not dismiss
			// the dialog.
			mRootView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (mClickListener != null) {
						mClickListener.positiveClicked();
					}
				}
			});
			break;
		case TITLE_LEFT:
			mPositiveView.setLayoutParams(new LinearLayout.LayoutParams((int) mContext.getResources().getDimension(R.dimen.text_width_large), (int) mContext.getResources().getDimension(R.dimen.text_height_normal)));
			mPositiveView.setVisibility(View.VISIBLE);
			mNegativeView.setVisibility(View.GONE);
			break;
		case TITLE:
			mPositiveView.setLayoutParams(new LinearLayout.LayoutParams((int) mContext.getResources().getDimension(R.dimen.text_width_large), (int) mContext.getResources().getDimension(R.dimen.text_height_normal)));
			mPositiveView.setVisibility(View.VISIBLE);
			mNegativeView.setVisibility(View.GONE);
			break;
		case TITLE_ICON:
			mPositiveView.setLayoutParams(new LinearLayout.LayoutParams((int) mContext.getResources().getDimension(R.dimen.text_width_large), (int) mContext.getResources().getDimension(R.dimen.text_height_normal)));
			mPositiveView.setVisibility(View.VISIBLE);
			mNegativeView.setVisibility(View.GONE);
			break;
		case TITLE_ICON_LEFT:
			mPositiveView.setLayoutParams(new LinearLayout.LayoutParams((int) mContext.getResources().getDimension(R.dimen.text_width_large), (int) mContext.getResources().getDimension(R.dimen.text_height_normal)));
			mPositiveView.setVisibility(View.VISIBLE);
			mNegativeView.setVisibility(View.GONE);
			break;
		case CANCEL_OK:
			mPositiveView.setVisibility(View.VISIBLE);
			mNegativeView.setVisibility(View.VISIBLE);
			mNegativeView.setText(mContext.getResources().getString(R.string.cancel));
			break;
		case DISMISS_OK_CANCEL:
			mPositiveView.setVisibility(View.VISIBLE);
			mNegativeView.setVisibility(View.VISIBLE);
			mNegativeView.setText(mContext.getResources().getString(R.string.cancel));
			mPositiveView.setBackgroundResource(R.drawable.bg_btn_45_orange);
			mNegativeView.setBackgroundResource(R.drawable.bg_btn_45_blue);
			mNegativeView.setTextColor(getContext().getResources().getColor(R.color.text_primary));
			break;
		case SHARE_CANCEL_COPY:
			mShareLayoutView.setVisibility(View.VISIBLE);
			break;
		case EDIT_CLASSNAME_CANCEL_OK:
			mEditClassNameView.setVisibility(View.VISIBLE);
			// The edit style swaps title and message for the input field, whatever texts were
			// passed in.
			mMessageView.setVisibility(View.GONE);
			mTitleView.setVisibility(View.GONE);
			break;
		case PUSH_MESSAGE:
			mTitleView.setVisibility(View.GONE);
			mMessageView.setVisibility(View.GONE);
			mPushMessageLayout.setVisibility(View.VISIBLE);
			mPositiveView.setVisibility(View.GONE);
			mNegativeView.setVisibility(View.GONE);
			break;
		case EVALUATION_TIP_SUCCESS:
			mTitleView.setTextColor(mContext.getResources().getColor(R.color.text_orange));
			mMessageView.setTextColor(mContext.getResources().getColor(R.color.text_tertiary));
			mPositiveView.setLayoutParams(new LinearLayout.LayoutParams((int) mContext.getResources().getDimension(R.dimen.text_width_large), (int) mContext.getResources().getDimension(R.dimen.text_height_normal)));
			mMessageView.setLayoutParams(new LinearLayout.LayoutParams((int) mContext.getResources().getDimension(R.dimen.text_width_large), LinearLayout.LayoutParams.WRAP_CONTENT));
			mPositiveView.setVisibility(View.VISIBLE);
			mNegativeView.setVisibility(View.GONE);
			break;
		default:
			break;
		}
	}

	protected void initListener() {
		// One handler serves both buttons and tells them apart by identity. The dialog closes
		// after any click, with or without a listener.
		View.OnClickListener l = new View.OnClickListener() {
			public void onClick(View v) {
				if (mClickListener != null) {
					if (v == mPositiveView) {
						// The trimmed input, or null when blank, is stored before positiveClicked
						// so the listener can read it through getClassName. This happens only when
						// a listener is set.
						if (mStyle == ButtonStyle.EDIT_CLASSNAME_CANCEL_OK) {
							if (TextUtils.isEmpty(mEditClassNameView.getText().toString().trim())) {
								setClassName(null);
							} else {
								setClassName(mEditClassNameView.getText().toString().trim());
							}
						}
						mClickListener.positiveClicked();
					} else if (v == mNegativeView) {
						mClickListener.negativeClicked();
					}
				}
				// dismiss does not go through cancel, so a button click is reported exactly once.
				dismiss();
			}
		};

		mPositiveView.setOnClickListener(l);
		mNegativeView.setOnClickListener(l);
	}

	/**
	 * Takes a string resource id and replaces the label set in the constructor.
	 */
	public void setPositive(int resId) {
		if (mPositiveView != null) {
			mPositiveView.setText(resId);
		}
	}

	public void setNegative(int resId) {
		if (mNegativeView != null) {
			mNegativeView.setText(resId);
		}
	}
	
	public static String getClassName() {
		return sClassName;
	}
	
	/**
	 * Static, so the value is shared by every dialog and caller.
	 */
	public static void setClassName(String className) {
		sClassName = className;
	}

}
