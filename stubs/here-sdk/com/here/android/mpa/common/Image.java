// Stand-in for the HERE SDK's com.here.android.mpa.common.Image: the picture of a map marker. Nothing
// is drawn here, so it keeps the resource id.
package com.here.android.mpa.common;

import java.io.IOException;

public class Image {

    private int resourceId;

    public void setImageResource(int resourceId) throws IOException {
        if (resourceId == 0) {
            throw new IOException("no image resource");
        }
        this.resourceId = resourceId;
    }
}
