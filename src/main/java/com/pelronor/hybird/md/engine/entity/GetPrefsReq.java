/*
 * Holds the one key a getPrefs call reads, exposed directly and through getKey.
 */
package com.pelronor.hybird.md.engine.entity;

/**
 * Parameters of getPrefs.
 */
public class GetPrefsReq {
    public String key;

    public String getKey() {
        return key;
    }
}
