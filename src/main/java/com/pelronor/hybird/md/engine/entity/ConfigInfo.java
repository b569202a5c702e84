/*
 * Holds config.json's top level: the default page source with the appInfo and appSetting blocks.
 */
package com.pelronor.hybird.md.engine.entity;

/**
 * The widget's config.json.
 */
public class ConfigInfo {
    public String defaultSrc;
    public AppInfo appInfo;
    public AppSetting appSetting;
}
