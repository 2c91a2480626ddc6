// Stand-in for the HERE SDK's com.here.android.mpa.common.ViewObject: an object shown on the map.
package com.here.android.mpa.common;

public abstract class ViewObject {

    public enum Type {
        USER_OBJECT
    }

    public Type getBaseType() {
        return Type.USER_OBJECT;
    }
}
