package com.pelronor.hybird.md.engine.entity;

/**
 * Parameters of download; savePath is a widget path.
 */
public class MDDownload {
    public String url;
    /**
     * A widget path as the page sees it.
     */
    public String savePath;
    /** Whether progress is reported while the download runs. */
    public boolean report;
}
