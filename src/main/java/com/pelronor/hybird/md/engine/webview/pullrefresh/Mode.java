package com.pelronor.hybird.md.engine.webview.pullrefresh;

/**
 * Pull-to-refresh mode of an MDBrowser.
 */
public enum Mode {
    /**
     * Only two modes exist: NONE turns pull-to-refresh off.
     */
    NONE, BOTH
}
