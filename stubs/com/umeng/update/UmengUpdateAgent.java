// Stand-in for Umeng's update agent: the app only turns its automatic update popup off, and no update
// check runs here.
package com.umeng.update;

public class UmengUpdateAgent {

    public static void setUpdateAutoPopup(boolean autoPopup) {
    }
}
