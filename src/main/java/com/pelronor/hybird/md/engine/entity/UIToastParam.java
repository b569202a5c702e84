package com.pelronor.hybird.md.engine.entity;

/**
 * Parameters of toast; duration is in milliseconds, location "top", "bottom" or centre.
 */
public class UIToastParam {
    public String msg;
    /**
     * Anything but top or bottom, null included, means the centre.
     */
    public String location;
    public int duration;
}
