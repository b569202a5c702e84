/*
 * Launches the app as a device would and checks the start-up result. The splash hands over to the
 * main activity and the root window is on top. The bundled widget.zip is unpacked into
 * files/widget and its index.html is loaded. The app version is stored in preferences, and the md
 * bridge script is run on the page.
 */
package com.pelronor;

import com.pelronor.hybird.md.engine.ui.MDMainActivity;
import com.pelronor.hybird.md.engine.webview.MDWebview;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.PrintStream;
import java.io.OutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHarness.ScriptLog.class)
public class LaunchTest {

    /**
     * Discards launch output; HttpTest launches with the same stream.
     */
    static final PrintStream QUIET = new PrintStream(OutputStream.nullOutputStream());

    @Test
    public void launchInstallsTheBundledWidgetAndOpensTheRootWindowOnItsStartPage() {
        MDMainActivity main = AppHarness.launch(QUIET);
        assertNotNull("the splash went on to the main screen", main);
        assertEquals("root", main.getMdFragmentManager().getTopWindowName());
        MDWebview root = AppHarness.rootWebview(main);
        File widget = new File(RuntimeEnvironment.getApplication().getFilesDir(), "widget");
        assertEquals("file://" + new File(widget, "index.html").getPath(), root.getUrl());
        assertTrue("widget.zip unpacked", new File(widget, "error/error.html").isFile());
        assertEquals("1.0.0", PrefsManager.getInstance(main).get("appVersion"));
        assertTrue("window.md injected into the page",
                AppHarness.takeScripts().stream().anyMatch(s -> s.contains("m.callByMDNativie")));
    }
}
