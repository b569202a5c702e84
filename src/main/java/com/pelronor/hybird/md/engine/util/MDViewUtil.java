package com.pelronor.hybird.md.engine.util;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;

import java.io.IOException;
import java.io.InputStream;

public class MDViewUtil {

    /** Sets a colour ("#RRGGBB", "#AARRGGBB" or a colour name), or else the image at that page path. */
    public static void setViewBackground(View view, String background) {
        try {
            view.setBackgroundColor(Color.parseColor(background));
        } catch (IllegalArgumentException notColor) {
            InputStream in = MDModlueUtil.getPathStream(background, view.getContext());
            // The stream is closed only after the drawable has been decoded from it.
            view.setBackground(Drawable.createFromStream(in, background));
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
