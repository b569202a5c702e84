package com.pelronor.hybird.md.engine.entity;

/**
 * Parameters of doFrameAnimation: the frame named is animated from where it is; a part left out
 * (null) is not animated. Times are in milliseconds.
 */
public class FrameAnimation {
    public String name;
    public long delay;
    /**
     * 300 ms whenever the page gives no duration.
     */
    public long duration = 300;
    /** ease_in_out, ease_in, ease_out or linear. */
    public String curve;
    public int repeatCount;
    public boolean autoreverse;
    /**
     * Boxed, so null can mean not animated, unlike 0.
     */
    public Float alpha;
    /** Degrees. */
    public Float rotation;
    /** Offsets in dp. */
    public Point translation;
    public Point scale;

    public static class Point {
        public float x;
        public float y;
    }
}
