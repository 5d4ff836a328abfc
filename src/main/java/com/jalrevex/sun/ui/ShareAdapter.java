/*
 * Backs a list of share choices with one row for each entry of LABELS, each row a TextView
 * inflated from item_share, reused when passed back, showing the label with its icon drawn above
 * the text.
 */
package com.jalrevex.sun.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jalrevex.sun.R;

/**
 * The share targets of {@link com.jalrevex.sun.widget.ShareBox}, in the order its click handler
 * expects: QQ, QZone, WeChat, WeChat Moments.
 */
public class ShareAdapter extends BaseAdapter {

    /**
     * LABELS and ICONS are read at the same position, so both arrays must keep the same length and
     * order; getCount follows LABELS alone.
     */
    private static final int[] LABELS = {
            R.string.share_qq, R.string.share_qzone, R.string.share_wechat,
            R.string.share_wechat_moments
    };

    private static final int[] ICONS = {
            R.drawable.ic_share_qq, R.drawable.ic_share_qzone, R.drawable.ic_share_wechat,
            R.drawable.ic_share_wechat_moments
    };

    private final Context mContext;

    public ShareAdapter(Context context) {
        mContext = context;
    }

    @Override
    public int getCount() {
        return LABELS.length;
    }

    @Override
    public Object getItem(int position) {
        // Returns the resolved label text, not its resource id.
        return mContext.getString(LABELS[position]);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView is cast without a check, so item_share must have a TextView as its root.
        TextView view = (TextView) convertView;
        if (view == null) {
            view = (TextView) LayoutInflater.from(mContext).inflate(R.layout.item_share, parent,
                    false);
        }
        view.setText(LABELS[position]);
        view.setCompoundDrawablesWithIntrinsicBounds(0, ICONS[position], 0, 0);
        return view;
    }
}
