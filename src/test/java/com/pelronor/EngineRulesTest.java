package com.pelronor;

import android.app.Application;

import com.pelronor.hybird.md.engine.util.MDBuildConfigUtil;
import com.pelronor.hybird.md.engine.util.MDConfigLoad;
import com.pelronor.hybird.md.engine.util.MDConstants;
import com.pelronor.hybird.md.engine.util.MDFileUtil;
import com.pelronor.hybird.md.engine.util.MDWebPathUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** The engine's rules: config.json and widget URLs in each mode, BuildConfig lookups. */
@RunWith(RobolectricTestRunner.class)
public class EngineRulesTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Running both before and after each test keeps a mode flag or a cached config set here from
     * reaching another test in the same JVM.
     */
    @Before
    @After
    public void releaseMode() {
        AppHarness.resetStatics();
    }

    /**
     * mkdirs comes first because the loader directory may not exist yet. An existing config.json
     * is overwritten, which the caching check relies on.
     */
    private static void writeConfig(File dir, String defaultSrc) throws Exception {
        dir.mkdirs();
        Files.write(new File(dir, "config.json").toPath(),
                ("{\"defaultSrc\":\"" + defaultSrc + "\",\"appSetting\":{\"whitelist\":[\"d1\"]}}").getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void configAndWidgetUrlsFollowTheMode() throws Exception {
        File release = MDFileUtil.getRealseWidgetPath(app);
        writeConfig(release, "release.html");
        // Each mode's directory gets a different defaultSrc, so the value read back tells which
        // file the mode chose.
        writeConfig(new File(WidgetStorage.getWidgetDir()), "loader.html");

        assertEquals("release.html", MDConfigLoad.loadConfigInfo(app).defaultSrc);
        assertEquals("d1", MDConfigLoad.loadConfigInfo(app).appSetting.whitelist.get(0).getAsString());
        // Rewriting the release file now lets the last assertion, once the cache is dropped, read
        // "changed.html".
        writeConfig(release, "changed.html");
        assertEquals("read once, then cached", "release.html", MDConfigLoad.loadConfigInfo(app).defaultSrc);
        String widget = "file://" + release + "/";
        assertEquals(widget + "a/b.html", MDWebPathUtil.getUrlNativePath("widget://a/b.html", null));
        assertEquals(widget + "c.html", MDWebPathUtil.getUrlNativePath("c.html", null));
        assertEquals("file:///x/y/c.html", MDWebPathUtil.getUrlNativePath("c.html", "file:///x/y/p.html?q=/z#h"));
        // A leading slash resolves from the file root, not from the base's directory. An http URL,
        // on the next line, passes through unchanged.
        assertEquals("file:///abs/c.html", MDWebPathUtil.getUrlNativePath("/abs/c.html", "file:///x/p.html"));
        assertEquals("http://h/c.html", MDWebPathUtil.getUrlNativePath("http://h/c.html", "file:///x/p.html"));
        assertEquals("file://" + MDFileUtil.getAppSdcardPath() + "/d/e.txt", MDWebPathUtil.getUrlNativePath("fs://d/e.txt", null));

        AppHarness.resetStatics();
        MDConstants.PATH_LOADER = MDConstants.ISAPPLOADER = true;
        assertEquals("loader.html", MDConfigLoad.loadConfigInfo(app).defaultSrc);
        assertEquals("file://" + WidgetStorage.getWidgetDir() + "/a.html", MDWebPathUtil.getUrlNativePath("widget://a.html", null));

        AppHarness.resetStatics();
        MDConstants.PATH_MODULE = true;
        assertEquals("file:///android_asset/widget/a.html", MDWebPathUtil.getUrlNativePath("widget://a.html", null));
        assertNull("no bundled widget/config.json: an empty config", MDConfigLoad.loadConfigInfo(app).defaultSrc);
        MDConstants.PATH_MODULE = false;
        // resetStatics emptied the cache before module mode, and the empty module read left it
        // empty, so this fresh release read sees the file rewritten earlier.
        assertEquals("a failed read is not cached", "changed.html", MDConfigLoad.loadConfigInfo(app).defaultSrc);
    }

    @Test
    public void buildConfigFieldsAreReadByNameAndAMissingOneIsNull() {
        BuildConfig.APP_TYPE = 1;
        assertEquals(1, MDBuildConfigUtil.getBuildConfigValue(app, "APP_TYPE"));
        // Restored at once so the static field holds its usual value for the other lookups and
        // tests.
        BuildConfig.APP_TYPE = 0;
        assertEquals(false, MDBuildConfigUtil.getBuildConfigValue(app, "checkRootAPP"));
        // A name with no matching field yields null instead of an exception.
        assertNull(MDBuildConfigUtil.getBuildConfigValue(app, "noSuchField"));
    }

    @Test
    public void aShellCommandsLongOutputComesBackWhole() throws Exception {
        // The command runs on its own thread with a 20-second cap, so a blocked read fails the
        // test instead of hanging it. shutdownNow interrupts the thread either way.
        ExecutorService shell = Executors.newSingleThreadExecutor();
        try {
            Future<String> output = shell.submit(() -> ShellUtil.getInstance().execShell("head -c 200000 /dev/zero | tr '\\0' a"));
            // The pipe emits exactly 200000 'a' bytes and no newline, so an equal length shows
            // nothing was cut or appended.
            assertEquals(200000, output.get(20, TimeUnit.SECONDS).length());
        } finally {
            shell.shutdownNow();
        }
    }
}
