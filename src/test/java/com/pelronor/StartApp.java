package com.pelronor;

import com.pelronor.hybird.md.engine.ui.MDMainActivity;
import com.pelronor.hybird.md.engine.window.MDWindow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Starts the app in Robolectric the way a device would (see AppHarness) and prints what the screen
 * holds: the top window, the page it loaded and any dialog shown.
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
        String dialog = AppHarness.dialogText();
        System.out.println("dialog: " + (dialog == null ? "none" : dialog));
    }
}
