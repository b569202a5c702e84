package com.pelronor.hybird.md.engine.window;

import com.pelronor.hybird.md.engine.widget.SwipeBackLayout;

/**
 * A fragment that can be closed by a swipe from the left edge.
 */
public interface ISwipeBackFragment {

    /**
     * The layout that wraps this fragment's content and tracks the drag from the left edge.
     */
    SwipeBackLayout getSwipeBackLayout();

    /**
     * @return the fragment shown beneath this one while it is dragged, or null
     */
    ISwipeBackFragment getPreFragment();

    boolean isLocking();

    void setLockable(boolean lockable);

    void setSwipeBackEnable(boolean enable);
}
