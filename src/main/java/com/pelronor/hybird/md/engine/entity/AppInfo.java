package com.pelronor.hybird.md.engine.entity;

/**
 * The appInfo block of config.json.
 */
public class AppInfo {
    /**
     * Every value is kept as a string, version included.
     */
    public String id;
    public String appName;
    public String releaseTime;
    public String version;
    public String appuid;
    public String useruid;
    /** MD5 of the signing certificate the app must carry. */
    public String signInfo;
}
