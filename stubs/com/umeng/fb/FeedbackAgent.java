// Stand-in for Umeng feedback's FeedbackAgent: gives the conversation and the user's contact details,
// both kept on the device.
package com.umeng.fb;

import android.content.Context;
import android.content.SharedPreferences;

import com.umeng.fb.model.Conversation;
import com.umeng.fb.model.UserInfo;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class FeedbackAgent {

    private static final String PREFS = "umeng_feedback_user";
    private static final String KEY_CONTACT = "contact";

    private final Context mContext;
    private final SharedPreferences mPrefs;

    public FeedbackAgent(Context context) {
        mContext = context.getApplicationContext();
        mPrefs = mContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public Conversation getDefaultConversation() {
        return new Conversation(mContext);
    }

    /**
     * @return the user info last given to setUserInfo, or null if none was
     */
    public UserInfo getUserInfo() {
        String stored = mPrefs.getString(KEY_CONTACT, null);
        if (stored == null) {
            return null;
        }
        UserInfo info = new UserInfo();
        if (stored.length() == 0) {
            return info;
        }
        try {
            JSONObject json = new JSONObject(stored);
            Map<String, String> contact = new HashMap<String, String>();
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                contact.put(key, json.isNull(key) ? null : json.getString(key));
            }
            info.setContact(contact);
        } catch (JSONException e) {
            return null;
        }
        return info;
    }

    public void setUserInfo(UserInfo info) {
        Map<String, String> contact = info.getContact();
        // "" stands for user info without a contact map.
        String stored = "";
        if (contact != null) {
            JSONObject json = new JSONObject();
            try {
                for (Map.Entry<String, String> entry : contact.entrySet()) {
                    json.put(entry.getKey(), entry.getValue() == null ? JSONObject.NULL : entry.getValue());
                }
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            stored = json.toString();
        }
        mPrefs.edit().putString(KEY_CONTACT, stored).apply();
    }
}
