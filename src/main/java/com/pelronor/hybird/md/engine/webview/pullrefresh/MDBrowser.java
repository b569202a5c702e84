package com.pelronor.hybird.md.engine.webview.pullrefresh;

import android.content.Context;
import android.widget.FrameLayout;

import com.pelronor.hybird.md.engine.webview.MDWebview;

/**
 * The frame that holds one MDWebview of a window, a frame or a frame group.
 */
public class MDBrowser extends FrameLayout {

    private MDWebview mdWebview;
    private Mode mode = Mode.NONE;

    public MDBrowser(Context context, MDWebview webview) {
        super(context);
        mdWebview = webview;
        addView(webview, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        webview.setMdBrowser(this);
    }

    public MDWebview getMdWebview() {
        return mdWebview;
    }

    public void setMode(Mode mode) {
        this.mode = mode;
    }
}
