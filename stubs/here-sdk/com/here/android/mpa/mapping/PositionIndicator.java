// Stand-in for the HERE SDK's com.here.android.mpa.mapping.PositionIndicator: the mark of the user's
// position on the map.
package com.here.android.mpa.mapping;

public class PositionIndicator {

    private boolean visible;

    public void setVisible(boolean visible) {
        this.visible = visible;
    }
}
