// Stand-in for Umeng feedback's Conversation. The conversation is kept on the device (a SharedPreferences
// file) so later screens see earlier replies; no developer answers, so sync only marks the user's replies
// as sent.
package com.umeng.fb.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Conversation {

    private static final String PREFS = "umeng_feedback_conversation";
    private static final String KEY_REPLIES = "replies";

    public interface SyncListener {

        void onReceiveDevReply(List<DevReply> replyList);

        void onSendUserReply(List<Reply> replyList);
    }

    private final SharedPreferences mPrefs;
    private final List<Reply> mReplies = new ArrayList<Reply>();
    /** Parallel to mReplies: whether each reply has been sent. */
    private final List<Boolean> mSent = new ArrayList<Boolean>();

    /**
     * Loads the conversation stored on the device.
     */
    public Conversation(Context context) {
        mPrefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        try {
            JSONArray array = new JSONArray(mPrefs.getString(KEY_REPLIES, "[]"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.getJSONObject(i);
                mReplies.add(new Reply(item.getString("content"), new Date(item.getLong("datetime"))));
                mSent.add(item.getBoolean("sent"));
            }
        } catch (JSONException e) {
            mReplies.clear();
            mSent.clear();
        }
    }

    /**
     * Adds a reply from the user, stamped now; the next sync sends it.
     */
    public synchronized void addUserReply(String content) {
        mReplies.add(new Reply(content, new Date()));
        mSent.add(false);
        save();
    }

    /**
     * @return all replies, oldest first
     */
    public synchronized List<Reply> getReplyList() {
        return new ArrayList<Reply>(mReplies);
    }

    /**
     * Sends the user's unsent replies, then tells the listener on the main thread: onSendUserReply with the
     * replies just sent, then onReceiveDevReply with the new developer replies (always none).
     */
    public void sync(final SyncListener listener) {
        final List<Reply> sent = new ArrayList<Reply>();
        synchronized (this) {
            for (int i = 0; i < mReplies.size(); i++) {
                if (!mSent.get(i)) {
                    mSent.set(i, true);
                    sent.add(mReplies.get(i));
                }
            }
            if (!sent.isEmpty()) {
                save();
            }
        }
        if (listener == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onSendUserReply(sent);
                listener.onReceiveDevReply(new ArrayList<DevReply>());
            }
        });
    }

    private void save() {
        JSONArray array = new JSONArray();
        try {
            for (int i = 0; i < mReplies.size(); i++) {
                Reply reply = mReplies.get(i);
                array.put(new JSONObject()
                        .put("content", reply.getContent())
                        .put("datetime", reply.getDatetime().getTime())
                        .put("sent", mSent.get(i)));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        mPrefs.edit().putString(KEY_REPLIES, array.toString()).apply();
    }
}
