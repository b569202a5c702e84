/*
 * Builds transparent FrameLayout containers with given layout params; the match-parent variant
 * passes MATCH_PARENT for both sides to the sized one.
 */
package com.pelronor;

import android.content.Context;
import android.graphics.Color;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class FrameLayoutFactory {


    /**
     * width and height take pixel sizes or the MATCH_PARENT/WRAP_CONTENT constants.
     */
    public static FrameLayout createFrameLayout(Context context, int width, int height) {
        FrameLayout container = new FrameLayout(context);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(width, height);
        container.setLayoutParams(params);
        container.setBackgroundColor(Color.TRANSPARENT);
        return container;
    }

    public static FrameLayout createMatchParentFrameLayout(Context context) {
        return createFrameLayout(context, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

}
