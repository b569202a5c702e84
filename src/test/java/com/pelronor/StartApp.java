package com.pelronor;

import android.app.Dialog;

import com.pelronor.hybird.md.engine.net.MDCheckVersion;
import com.pelronor.hybird.md.engine.ui.MDMainActivity;
import com.pelronor.hybird.md.engine.window.MDWindow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app in Robolectric the way a device would (see AppHarness) and prints what the screen
 * holds: the top window, the page it loaded and each dialog showing.
 * Run: mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHarness.ScriptLog.class)
public class StartApp {

    @Test
    public void start() {
        System.out.println("application: " + RuntimeEnvironment.getApplication().getClass().getName());
        MDMainActivity main = AppHarness.launch(System.out);
        if (main != null) {
            System.out.println("started: " + main.getClass().getSimpleName());
            MDWindow top = main.getMdFragmentManager().getTopWindowFragment();
            System.out.println("top window: " + (top == null ? "none" : top.getTag()));
            if (top != null && top.getMainWebview() != null) {
                System.out.println("its page: " + top.getMainWebview().getUrl());
                System.out.println("scripts run on it: " + AppHarness.takeScripts().size());
            }
        }
        // With an update server set, its answer comes back on the main thread a moment later.
        AppHarness.waitFor(() -> false, System.getProperty(MDCheckVersion.SERVER_PROPERTY) == null ? 0 : 1000);
        boolean shown = false;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                StringBuilder text = new StringBuilder();
                AppHarness.collectText(dialog.getWindow().getDecorView(), text);
                System.out.println("dialog: " + text);
                shown = true;
            }
        }
        if (!shown) {
            System.out.println("dialog: none");
        }
    }
}
