package com.pelronor.hybird.md.engine.entity;

/**
 * How a page shows its loading: type "circle" (a progress dialog with text) or "progressbar"
 * (a bar in color).
 */
public class MDProgress {
    public String type;
    public String text;
    /**
     * Used only by progressbar; text goes with circle.
     */
    public String color;
}
