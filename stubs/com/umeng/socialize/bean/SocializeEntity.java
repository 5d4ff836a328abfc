// Stand-in for Umeng social's SocializeEntity, handed to share listeners; the app reads nothing from it.
package com.umeng.socialize.bean;

public class SocializeEntity {

    /** The descriptor of the share service it belongs to. */
    private final String mDescriptor;

    public SocializeEntity(String descriptor) {
        mDescriptor = descriptor;
    }

    @Override
    public String toString() {
        return "SocializeEntity[" + mDescriptor + "]";
    }
}
