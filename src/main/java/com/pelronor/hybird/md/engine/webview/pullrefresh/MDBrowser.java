package com.pelronor.hybird.md.engine.webview.pullrefresh;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import com.pelronor.hybird.md.engine.webview.MDWebview;

/**
 * The frame that holds one MDWebview of a window, a frame or a frame group. With Mode.BOTH a drag
 * down at the page's top, or up at its end, moves the web view half the distance; it springs back
 * when the finger lifts.
 */
public class MDBrowser extends FrameLayout {

    private MDWebview mdWebview;
    private Mode mode = Mode.NONE;
    private final int mTouchSlop;
    private float mDownY;
    /** 1 while pulling down at the top, -1 up at the end, 0 otherwise. */
    private int mPull;

    public MDBrowser(Context context, MDWebview webview) {
        super(context);
        // Moves within the slop stay with the web view, so taps and short scrolls work as usual.
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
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

    private boolean track(MotionEvent ev) {
        // Measured before ACTION_DOWN resets mDownY. On a down event the value is not used.
        float dy = ev.getY() - mDownY;
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mDownY = ev.getY();
            mPull = 0;
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && mPull == 0 && mode == Mode.BOTH
                && Math.abs(dy) > mTouchSlop && !mdWebview.canScrollVertically(dy > 0 ? -1 : 1)) {
            mPull = dy > 0 ? 1 : -1;
        }
        // Once a pull starts, intercepting returns true, and the rest of the gesture comes to
        // onTouchEvent.
        return mPull != 0;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return track(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (track(ev)) {
            float dy = ev.getY() - mDownY;
            int action = ev.getActionMasked();
            if (action == MotionEvent.ACTION_MOVE) {
                // Half the finger distance, so a 200 px drag moves the page 100 px. Dragging back
                // past the start pins it at 0.
                mdWebview.setTranslationY(dy * mPull > 0 ? dy / 2 : 0);
            } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                // Reset so that the next gesture starts unclaimed.
                mPull = 0;
                mdWebview.animate().translationY(0);
            }
        }
        // True in BOTH mode keeps the gesture's events coming here. In other modes, returning
        // false lets touches pass on.
        return mode == Mode.BOTH;
    }
}
