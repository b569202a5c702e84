package com.pelronor.hybird.md.engine.window;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.pelronor.hybird.md.engine.entity.CallbackInfo;
import com.pelronor.hybird.md.engine.entity.WindowParam;
import com.pelronor.hybird.md.engine.webview.MDWebview;

import java.util.List;

/**
 * Keeps the windows on the activity's fragment back stack. Every window, the root included, is
 * one back stack entry named, and tagged, by the window name.
 */
public class MDFragmentManager {

    /**
     * Called once for each web view that dispatchAllWebView visits.
     */
    public interface IDispatchWebView {
        void dispatch(Object data, MDWebview webView);
    }

    private MDActivity mActivity;
    private int mContainerViewId;

    public MDFragmentManager(MDActivity activity, int containerViewId) {
        mActivity = activity;
        mContainerViewId = containerViewId;
    }

    private FragmentManager getFragmentManager() {
        return mActivity.getSupportFragmentManager();
    }

    /**
     * Adds a window for the param on top of the current one, which is hidden.
     */
    public void dispathcTranscation(WindowParam windowParam, int launchMode, int requestCode) {
        MDWindow window = new MDWindow();
        window.windowParam = windowParam;
        Bundle args = new Bundle();
        // Kept in the arguments, so it stays with the fragment's saved state.
        args.putInt("arg_request_code", requestCode);
        window.setArguments(args);
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        MDWindow top = getTopWindowFragment();
        if (top != null) {
            // The window beneath is hidden, not removed, so its pages stay alive. Popping this
            // entry shows it again.
            ft.hide(top);
        }
        // The tag and the back stack name are both the window name. That lets findWindowFragment
        // and popBackStackImmediate(name, 0) reach the same window.
        ft.add(mContainerViewId, window, windowParam.name);
        ft.addToBackStack(windowParam.name);
        ft.commit();
        // Runs the add now, so getTopWindowFragment returns the new window right after this call.
        getFragmentManager().executePendingTransactions();
    }

    /**
     * Closes the top window at once, so a swipe-back lock is still held while it goes.
     */
    public void back() {
        // The entry of a window closed out of order leaves the one beneath hidden: pop it too.
        if (getFragmentManager().popBackStackImmediate()) {
            MDWindow top = getTopWindowFragment();
            if (top != null && top.isHidden()) {
                back();
            }
        }
    }

    public void closeCurrentWindow() {
        back();
    }

    /** The open window of that name; a window closed out of order is no longer found. */
    public MDWindow findWindowFragment(String tag) {
        Fragment fragment = getFragmentManager().findFragmentByTag(tag);
        return fragment instanceof MDWindow && fragment.isAdded() ? (MDWindow) fragment : null;
    }

    public MDWindow getTopWindowFragment() {
        List<Fragment> fragments = getFragmentManager().getFragments();
        // Scans from the end and returns the last MDWindow in the list.
        for (int i = fragments.size() - 1; i >= 0; i--) {
            if (fragments.get(i) instanceof MDWindow) {
                return (MDWindow) fragments.get(i);
            }
        }
        return null;
    }

    public String getTopWindowName() {
        MDWindow top = getTopWindowFragment();
        return top == null ? null : top.getTag();
    }

    /**
     * Calls every web view of every window with the data.
     */
    public void dispatchAllWebView(Object data, IDispatchWebView dispatchWebView) {
        for (Fragment fragment : getFragmentManager().getFragments()) {
            if (fragment instanceof MDWindow) {
                for (MDWebview webView : ((MDWindow) fragment).getWebviews()) {
                    dispatchWebView.dispatch(data, webView);
                }
            }
        }
    }

    /**
     * Sends the event, with arg as its data, to each page that listens for it.
     */
    public void dispatchEvent(final String event, String arg) {
        dispatchAllWebView(arg, new IDispatchWebView() {
            @Override
            public void dispatch(Object data, MDWebview webView) {
                // A page holds at most one listener per event name.
                CallbackInfo listener = webView.getEvents().get(event);
                if (listener != null) {
                    CallbackInfo info = new CallbackInfo();
                    info.callbackId = listener.callbackId;
                    // data is always the arg string given to dispatchEvent, so the cast holds.
                    info.data = (String) data;
                    webView.excuteCallback(info);
                }
            }
        });
    }
}
