package com.pelronor.hybird.md.engine.net;

import android.app.Activity;
import android.net.Uri;

/**
 * Update check of a release app, against the same server and answer as MDCheckVersion.
 */
public class MDAppCheckVersion extends MDCheckVersion {

    public MDAppCheckVersion(Activity activity) {
        super(activity);
    }

    /**
     * The update URL of the app; the version given becomes the one the offer is compared with.
     * Null when no update server is set.
     */
    public String getRealseUpdateUrl(String appuid, String version) {
        // Set here, not in the constructor, so call this before checkVersion or the package's own
        // version name is used.
        currentVersion = version;
        String server = System.getProperty(SERVER_PROPERTY);
        // Both values are encoded, so any characters in them survive the query string.
        return server == null ? null : server + "/app/version?appuid=" + Uri.encode(appuid)
                + "&version=" + Uri.encode(version);
    }
}
