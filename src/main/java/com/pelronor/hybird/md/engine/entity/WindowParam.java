package com.pelronor.hybird.md.engine.entity;

import com.google.gson.JsonElement;

import java.util.List;
import java.util.Map;

/**
 * Parameters of a window, a frame or a frame group as a page hands them to openWin, openFrame,
 * openFrameGroup and the set*Attr calls.
 */
public class WindowParam {
    public String name;
    /** The url as the page gave it. */
    public String url;
    /** The url to load, resolved by MDWebPathUtil. */
    public String realUrl;
    public Animation animation;
    public MDProgress progress;
    public boolean bounces;
    public boolean windowBounces;
    public Map<String, String> header;
    /**
     * Both bars show unless the page turns them off.
     */
    public boolean hScrollBarEnabled = true;
    public boolean vScrollBarEnabled = true;
    public boolean scaleEnabled;
    public boolean allowEdit;
    public String bgColor;
    /** The page's pageParam; mdpageParams is its JSON text. */
    public JsonElement pageParam;
    public String mdpageParams;
    /** Where a frame or frame group sits in its window. */
    public Rect rect;
    /** A frame group's frames. */
    public List<WindowParam> frames;
    /** A frame group's current frame. */
    public int index;
    /**
     * true unless the page turns scrolling off.
     */
    public boolean scrollEnabled = true;
    public boolean hidden;

    public static class Animation {
        /** The transition, e.g. push or fade, and its direction, e.g. from_right. */
        public String type;
        public String subType;
        /**
         * In milliseconds; 300 when the page gives none.
         */
        public long duration = 300;
    }

    /** Position and size in dp; -1 (the default size) fills the window. */
    public static class Rect {
        public int x;
        public int y;
        public int w = -1;
        public int h = -1;
    }
}
