// Stand-in for the HERE SDK's com.here.android.mpa.common.MapSettings: the disk cache folder of the
// map engine, which must be set before the engine starts.
package com.here.android.mpa.common;

import java.io.File;

public class MapSettings {

    /** Creates the cache folder when needed; false when it can't be had. */
    public static boolean setIsolatedDiskCacheRootPath(String path, String intentName) {
        if (path == null || intentName == null || intentName.isEmpty()) {
            return false;
        }
        File folder = new File(path);
        return folder.isDirectory() || folder.mkdirs();
    }
}
