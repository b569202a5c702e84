package com.pelronor.hybird.md.engine.util;

import com.pelronor.hybird.md.engine.entity.WindowParam;

/**
 * The animation of the window being opened, written just before it is dispatched.
 */
public class MDAnimation {
    /**
     * One shared static; each open overwrites it, so it holds only the latest.
     */
    public static WindowParam.Animation currentWindowAnimation;
}
