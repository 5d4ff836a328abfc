// Stand-in for Umeng feedback's DevReply: a reply written by the developer. Nobody answers here, so
// none is ever made; the type exists for the app's instanceof checks.
package com.umeng.fb.model;

import java.util.Date;

public class DevReply extends Reply {

    DevReply(String content, Date datetime) {
        super(content, datetime);
    }
}
