// Stand-in for Umeng feedback's UserInfo: the user's contact details sent with feedback.
package com.umeng.fb.model;

import java.util.Map;

public class UserInfo {

    private Map<String, String> mContact;

    /** @return the contact map, or null if none was set */
    public Map<String, String> getContact() {
        return mContact;
    }

    public void setContact(Map<String, String> contact) {
        mContact = contact;
    }
}
