/*
 * Lets a window be closed by dragging from the left edge toward the right. A press within 20 dp of
 * the left edge counts only while the gesture is enabled and a window lies beneath. Once the
 * finger has moved right by more than the touch slop, this layout takes the gesture from its
 * children and slides the window along with it. On release it either closes the window or slides
 * it back. Both touch callbacks share the track state, and attach must run before any touch
 * arrives.
 */
package com.pelronor.hybird.md.engine.widget;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import com.pelronor.hybird.md.engine.window.MDFragment;

/**
 * Wraps a window's content. A drag that starts at the left edge moves the window to the right and
 * shows the window beneath; released past a third of the width it closes the window.
 */
public class SwipeBackLayout extends FrameLayout {

    private MDFragment mFragment;
    private boolean mEnable = true;
    private boolean mEdgeTouch;
    private boolean mDragging;
    private float mDownX;
    private final int mEdgeSize;
    private final int mTouchSlop;

    public SwipeBackLayout(Context context) {
        super(context);
        // The 20 dp edge in pixels: at density 2 it is 40 px.
        mEdgeSize = (int) (20 * getResources().getDisplayMetrics().density);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void attach(MDFragment fragment, View view) {
        mFragment = fragment;
        addView(view);
    }

    public void setEnableGesture(boolean enable) {
        mEnable = enable;
    }

    /**
     * Down resets the state and records where the drag starts. A qualifying move turns dragging
     * on, and only onTouchEvent turns it off on up or cancel.
     */
    private boolean track(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mDownX = ev.getRawX();
            mDragging = false;
            // A press that misses the edge, comes while the gesture is disabled or has no window
            // beneath can never start a drag.
            mEdgeTouch = mEnable && ev.getX() < mEdgeSize && mFragment.getPreFragment() != null;
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && mEdgeTouch
                && ev.getRawX() - mDownX > mTouchSlop) {
            mDragging = true;
        }
        return mDragging;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Once this returns true, the rest of the gesture is taken from the children and sent to
        // onTouchEvent.
        return track(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Events that no child consumed arrive here directly, so they have to update the state as
        // well.
        if (track(ev)) {
            // The whole window moves, so the raw x keeps the distance steady while it slides.
            View window = mFragment.getView();
            View beneath = ((Fragment) mFragment.getPreFragment()).getView();
            // A drag back to the left of the start point is clamped to 0.
            float dx = Math.max(0, ev.getRawX() - mDownX);
            int action = ev.getActionMasked();
            if (action == MotionEvent.ACTION_MOVE) {
                beneath.setVisibility(VISIBLE);
                window.setTranslationX(dx);
            } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                mDragging = false;
                window.setTranslationX(0);
                // With a width of 1080, the threshold is 360: a release at dx 400 closes the
                // window, and one at 300 returns it.
                if (dx > getWidth() / 3f) {
                    mFragment.popForSwipeBack();
                } else {
                    beneath.setVisibility(GONE);
                }
            }
        }
        // Keeping a press from the edge lets its later moves reach this layout before the slop is
        // passed.
        return mEdgeTouch;
    }
}
