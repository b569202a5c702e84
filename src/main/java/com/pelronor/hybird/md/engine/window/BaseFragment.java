package com.pelronor.hybird.md.engine.window;

import android.content.Context;
import android.support.v4.app.Fragment;

/**
 * Base of every window fragment: keeps the MDActivity it is attached to.
 */
public class BaseFragment extends Fragment {

    protected MDActivity mActivity;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast means a window fragment can only be attached to an MDActivity.
        mActivity = (MDActivity) context;
    }
}
