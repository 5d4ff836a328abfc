/*
 * Shows a result dialog with a title, a message and one button, pinned near the bottom of the
 * screen. The constructor installs the layout, places the window and finds the three views. The
 * setters write into those views, and a button press dismisses the dialog before calling the
 * listener.
 */
package com.jalrevex.sun.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.jalrevex.sun.R;

public class LotteryResultDialog extends Dialog implements View.OnClickListener {
    private OnButtonClickListener mListener;
    private TextView mTitle;
    private TextView mMessage;
    private Button mOption;

    public LotteryResultDialog(Context context, OnButtonClickListener listener) {
        super(context, R.style.Theme_LotteryDialog);
        this.mListener = listener;
        setContentView(R.layout.lottery_result_dialog);
        Window dialogWindow = getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        // With BOTTOM gravity, lp.y is an offset up from the bottom edge, so the dialog sits 100
        // pixels above it.
        dialogWindow.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        lp.y = 100;
        dialogWindow.setAttributes(lp);
        // Both touch-outside and back-key cancelling are turned off, so the user can close the
        // dialog only with its button.
        setCanceledOnTouchOutside(false);
        setCancelable(false);
        mTitle = (TextView) findViewById(R.id.title);
        mMessage = (TextView) findViewById(R.id.message);
        mOption = (Button) findViewById(R.id.btn_option);
        mOption.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Dismissed first, so the listener runs after the dialog has closed.
        dismiss();
        if (mListener != null) {
            mListener.onButtonClick();
        }
    }

    /**
     * Overrides the window title setter so the text goes into the layout's own title view instead.
     */
    @Override
    public void setTitle(int resId) {
        if (mTitle != null) {
            mTitle.setText(resId);
        }
    }

    public void setMessage(String msg) {
        if (mMessage != null) {
            mMessage.setText(msg);
        }
    }

    public void setButton(int resId) {
        if (mOption != null) {
            mOption.setText(resId);
        }
    }

    public void setListener(OnButtonClickListener listener) {
        this.mListener = listener;
    }

    public interface OnButtonClickListener {
        void onButtonClick();
    }
}
