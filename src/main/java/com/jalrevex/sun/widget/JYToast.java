/*
 * Builds toasts whose view is a custom layout centred on the screen, with the text routed into
 * that layout's message view. The static makeText methods mirror the platform ones: they construct
 * the toast, set its text and set its duration.
 */
package com.jalrevex.sun.widget;

import android.content.Context;
import android.content.res.Resources;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.jalrevex.sun.R;

public class JYToast extends Toast {
    private TextView mMsgView;

    public JYToast(Context context) {
        super(context);
        View root = LayoutInflater.from(context).inflate(R.layout.toast_layout, null);
        mMsgView = (TextView) root.findViewById(R.id.tv_msg);
        setGravity(Gravity.CENTER, 0, 0);
        setView(root);
    }

    /**
     * Overridden because the base setText expects the platform's standard toast view, which
     * setView has replaced.
     */
    @Override
    public void setText(CharSequence s) {
        if (mMsgView != null) {
            mMsgView.setText(s);
        }
    }

    @Override
    public void setText(int resId) {
        if (mMsgView != null) {
            mMsgView.setText(resId);
        }
    }

    /**
     * The resource is resolved to text first, so an unknown id throws Resources.NotFoundException
     * before any toast is built.
     */
    public static JYToast makeText(Context context, int resId, int duration) throws Resources.NotFoundException {
        return makeText(context, context.getResources().getText(resId), duration);
    }

    public static JYToast makeText(Context context, CharSequence text, int duration) {
        JYToast result = new JYToast(context);
        result.setText(text);
        result.setDuration(duration);
        return result;
    }
}
