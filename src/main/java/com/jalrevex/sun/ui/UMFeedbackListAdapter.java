/*
 * Adapter for feedback conversation rows from the Umeng feedback library; setList keeps only
 * replies newer than the stored Clearing_time and replaces the shown list. Developer replies and
 * user replies get separate layouts, reported as two view types so recycled rows keep the right
 * layout. Each row shows its content and a time: hour and minute when the reply's day of year
 * matches today's, month and day otherwise.
 */
package com.jalrevex.sun.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jalrevex.sun.R;
import com.jalrevex.sun.push.NotificationService;
import com.umeng.fb.model.DevReply;
import com.umeng.fb.model.Reply;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class UMFeedbackListAdapter extends BaseAdapter {
    private Context mContext;
    private List<Reply> mList;
    /**
     * Preferences file named after the package; only Clearing_time is read from it here.
     */
    private SharedPreferences mPreferences;

    public UMFeedbackListAdapter(Context context) {
        mContext = context;
        mPreferences = mContext.getSharedPreferences("com.jalrevex.sun",
                Context.MODE_PRIVATE);
    }

    public UMFeedbackListAdapter() {}

    /**
     * replies must be non-null; a reply is kept only if its time is strictly after Clearing_time,
     * so with 0 stored every reply with a positive timestamp is kept and one at exactly the
     * clearing instant is dropped. The result is a new list, so clear never empties the caller's
     * list.
     */
    public void setList(List<Reply> replies) {
        long clearingTime = mPreferences.getLong("Clearing_time", 0);
        List<Reply> newList = new ArrayList<Reply>();
        for (int i = 0; i < replies.size(); i++) {
            Reply message = replies.get(i);
            long time = message.getDatetime().getTime();
            if (time > clearingTime) {
                newList.add(message);
            }
        }
        mList = newList;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mList == null ? 0 : mList.size();
    }

    @Override
    public Reply getItem(int position) {
        return position == 0 || mList == null ? null : mList.get(position);
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // The type follows the reply's class, as the layout getView inflates does, so a recycled
        // view always has the layout of its row.
        Reply reply = mList.get(position);
        return reply instanceof DevReply ? 0 : 1;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        Reply message = null;
        if (convertView == null) {
            // The reply is read here only to choose the layout; on recycled rows it is read just
            // below instead.
            message = mList.get(position);
            if (message instanceof DevReply) {
                convertView = LayoutInflater.from(mContext).inflate(
                        R.layout.feedback_from_item, null);
            } else {
                convertView = LayoutInflater.from(mContext).inflate(
                        R.layout.feedback_to_item, null);
            }
            holder = new ViewHolder();
            holder.messageContent = (TextView) convertView
                    .findViewById(R.id.tv_message_content);
            holder.messageTime = (TextView) convertView
                    .findViewById(R.id.tv_message_time);
            convertView.setTag(holder);
        } else {

            holder = (ViewHolder) convertView.getTag();
        }
        if (message == null) {
            message = mList.get(position);
        }
        if (message != null) {
            holder.messageContent.setText(message.getContent());
            // "D" formats the day of the year, so the two values are compared as day numbers; e.g.
            // a reply on day 40 viewed on day 41 shows its month and day, while one from day 41
            // shows HH:mm.
            String messageTimeStr = new SimpleDateFormat("D", Locale.CHINA).format(message.getDatetime());
            String currTimeStr = new SimpleDateFormat("D", Locale.CHINA).format(new Date());
            if(Integer.parseInt(messageTimeStr) != Integer.parseInt(currTimeStr)) {
                holder.messageTime.setText(new SimpleDateFormat("M月d日", Locale.CHINA).format(message.getDatetime()));
            } else {
                holder.messageTime.setText(new SimpleDateFormat("HH:mm", Locale.CHINA).format(message.getDatetime()));
            }
        }
        return convertView;
    }

    /**
     * Empties only this adapter's filtered copy and asks NotificationService to delete all its
     * entries; Clearing_time is not changed here, so a later setList with the same replies shows
     * them again.
     */
    public void clear() {
        if (mList != null) {
            mList.clear();
        }
        NotificationService.getInstance(mContext).deleteAll();
        notifyDataSetChanged();
    }

    static class ViewHolder {
        TextView messageContent;
        TextView messageTime;
    }
}
