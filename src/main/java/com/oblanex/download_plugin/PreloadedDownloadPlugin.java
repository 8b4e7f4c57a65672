package com.oblanex.download_plugin;

import java.util.Hashtable;
import java.util.Map;

/**
 * State shared by the Unity side and PreloadedDownloadService. The maps are keyed by url and are
 * synchronized, as the Unity side reads them while the service's thread writes.
 */
public class PreloadedDownloadPlugin {
    // url -> "downloading", "waiting", "failed" or "done"
    public static Map Status = new Hashtable();
    // url -> the last problem met
    public static Map Error = new Hashtable();
    // url -> destination file path, filled by the Unity side before it starts the service
    public static Map DownloadPath = new Hashtable();
    // false until the user allows downloads over mobile data
    public static volatile boolean MobileDataAllowed = false;
}
