/*
 * Exercises the page-facing network calls ajax, cancelAjax, download and cancelDownload, plus the
 * release and loader update checks, against a MockWebServer bound to loopback. Each call goes
 * through AppHarness.call on the root webview of a freshly launched main activity. The engine
 * answers by running md.callByMDNativie(id, data, error) scripts, which the ScriptLog shadow
 * records. answers() polls these, keeps the ones for a single id and waits past progress reports
 * to the final answer. The update checks have no page callback, so they wait on the server's
 * request count and on httpIdle, and they find the server through the MDCheckVersion system
 * property, which is cleared after each test.
 */
package com.pelronor;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.pelronor.hybird.md.engine.net.HttpControl;
import com.pelronor.hybird.md.engine.net.MDAppCheckVersion;
import com.pelronor.hybird.md.engine.net.MDCheckVersion;
import com.pelronor.hybird.md.engine.ui.MDMainActivity;
import com.pelronor.hybird.md.engine.util.MDFileUtil;
import com.pelronor.hybird.md.engine.webview.MDWebview;

import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A page's ajax and download calls and the update checks, against a server on this machine. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHarness.ScriptLog.class)
public class HttpTest {
    /**
     * 20000 characters, enough for ajax and download to report progress before their final answer.
     */
    private static final String BIG = new String(new char[20000]).replace('\0', 'x');
    private final MockWebServer server = new MockWebServer();
    private MDMainActivity main;
    private MDWebview page;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which url() reads back.
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        main = AppHarness.launch(LaunchTest.QUIET);
        page = AppHarness.rootWebview(main);
        // Scripts run during launch are drained so answers() only sees those the test causes.
        AppHarness.takeScripts();
    }

    @After
    public void tearDown() throws Exception {
        // Cleared so a later test does not send its update check to this server, which is stopped
        // by then.
        System.clearProperty(MDCheckVersion.SERVER_PROPERTY);
        server.shutdown();
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getPort() + path;
    }

    /** The page's callbacks for id as [data, error], up to the last one (a result, not progress). */
    private List<JSONArray> answers(String id) {
        List<JSONArray> answers = new ArrayList<>();
        assertTrue("answer to " + id, AppHarness.waitFor(() -> {
            for (String script : AppHarness.takeScripts()) {
                // The id is JSON-encoded, so id "g" gives the prefix md.callByMDNativie("g",.
                // Cutting that prefix and the script's last two characters leaves the argument
                // list, which parses as [data, error] once wrapped in brackets.
                String prefix = "md.callByMDNativie(" + JSON.toJSONString(id) + ",";
                if (script.startsWith(prefix)) {
                    answers.add(JSON.parseArray("[" + script.substring(prefix.length(), script.length() - 2) + "]"));
                }
            }
            if (answers.isEmpty()) return false;
            String data = answers.get(answers.size() - 1).getString(0);
            // Progress answers carry "status":0 (ajax) or "state":0 (download), so polling goes on
            // while the last data holds either one. Null data is an error answer and ends polling.
            // The && binds before the ||.
            return data == null || !data.contains("\"status\":0") && !data.contains("\"state\":0");
        }, 5000));
        return answers;
    }

    private JSONObject result(String id) throws Exception {
        List<JSONArray> all = answers(id);
        // The last answer holds the final result; any earlier ones are progress.
        return JSON.parseObject(all.get(all.size() - 1).getString(0));
    }

    private JSONObject error(String id) throws Exception {
        List<JSONArray> all = answers(id);
        // An error answer has null data and carries the error object as the second argument.
        assertTrue(all.get(0).get(0) == null);
        return JSON.parseObject(all.get(0).getString(1));
    }

    /** True once HttpControl has no call running: every callback has then been posted. */
    private static boolean httpIdle() {
        try {
            // Reads HttpControl's private OkHttpClient through reflection. A missing field becomes
            // IllegalStateException, so the test fails instead of reporting idle.
            java.lang.reflect.Field f = HttpControl.class.getDeclaredField("client");
            f.setAccessible(true);
            return ((OkHttpClient) f.get(HttpControl.getHttpControl())).dispatcher().runningCallsCount() == 0;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void ajaxGetAndPostGiveTheBodyAndHeaders() throws Exception {
        server.enqueue(new MockResponse().setBody("{\"a\":1}").addHeader("X-Id", "7"));
        // The values map becomes a GET's query string, with a space encoded as %20. returnAll asks
        // for status, parsed body and response headers together.
        AppHarness.call(page, "ajax", "{\"url\":\"" + url("/g") + "\",\"returnAll\":true,"
                + "\"headers\":{\"X-Token\":\"t\"},\"data\":{\"values\":{\"q\":\"1 2\"}}}", "g");
        JSONObject got = result("g");
        assertEquals(1, got.getIntValue("status"));
        assertEquals(1, got.getJSONObject("body").getIntValue("a"));
        assertEquals("7", got.getJSONObject("headers").getString("X-Id"));
        RecordedRequest request = server.takeRequest();
        assertEquals("GET /g?q=1%202 HTTP/1.1", request.getRequestLine());
        assertEquals("t", request.getHeader("X-Token"));

        server.enqueue(new MockResponse().setBody("plain \"text\""));
        // The body string is sent as given, and OkHttp adds the charset to the media type. Without
        // returnAll, the answer has the body as plain text and headers as "{}".
        AppHarness.call(page, "ajax", "{\"url\":\"" + url("/p") + "\",\"method\":\"post\","
                + "\"headers\":{\"Content-Type\":\"application/json\"},\"data\":{\"body\":\"{\\\"k\\\":2}\"}}", "p");
        got = result("p");
        assertEquals("plain \"text\"", got.getString("body"));
        assertEquals("{}", got.getString("headers"));
        request = server.takeRequest();
        assertEquals("POST", request.getMethod());
        assertEquals("application/json; charset=utf-8", request.getHeader("Content-Type"));
        assertEquals("{\"k\":2}", request.getBody().readUtf8());

        server.enqueue(new MockResponse());
        // Values alone on a POST are sent as a form body. The empty response still answers with
        // body "{}".
        AppHarness.call(page, "ajax", "{\"url\":\"" + url("/f") + "\",\"method\":\"post\","
                + "\"data\":{\"values\":{\"a\":\"b c\"}}}", "f");
        assertEquals("{}", result("f").getString("body"));
        assertEquals("a=b%20c", server.takeRequest().getBody().readUtf8());

        File upload = new File(MDFileUtil.getAppSdcardPath(), "up.txt");
        Files.write(upload.toPath(), "UP".getBytes("UTF-8"));
        server.enqueue(new MockResponse());
        AppHarness.call(page, "ajax", "{\"url\":\"" + url("/m") + "\",\"method\":\"post\","
                + "\"data\":{\"values\":{\"a\":\"b\"},\"files\":{\"f\":\"fs://up.txt\"}}}", "m");
        result("m");
        String multipart = server.takeRequest().getBody().readUtf8();
        assertTrue(multipart, multipart.contains("name=\"a\"\r\nContent-Length: 1\r\n\r\nb\r\n")
                && multipart.contains("name=\"f\"; filename=\"up.txt\"") && multipart.contains("\r\n\r\nUP\r\n"));
    }

    @Test
    public void ajaxReportsProgressAndAFailingStatusGivesTheError() throws Exception {
        server.enqueue(new MockResponse().setBody(BIG));
        // With report set, progress answers come before the result, and the one just before it
        // shows 100.
        AppHarness.call(page, "ajax", "{\"url\":\"" + url("/big") + "\",\"report\":true}", "r");
        List<JSONArray> all = answers("r");
        assertTrue(all.size() > 1);
        JSONObject progress = JSON.parseObject(all.get(all.size() - 2).getString(0));
        assertEquals(0, progress.getIntValue("status"));
        assertEquals(100, progress.getIntValue("progress"));
        assertEquals(BIG, JSON.parseObject(all.get(all.size() - 1).getString(0)).getString("body"));

        // A non-2xx status is answered as an error carrying the status code, with the response
        // body as msg.
        server.enqueue(new MockResponse().setResponseCode(404).setBody("missing"));
        AppHarness.call(page, "ajax", "{\"url\":\"" + url("/none") + "\"}", "e");
        JSONObject error = error("e");
        assertEquals(404, error.getIntValue("statusCode"));
        assertEquals("missing", error.getString("msg"));
    }

    @Test
    public void cancelAjaxEndsTheTaggedRequestOnly() throws Exception {
        // Responses are served in request order: /a gets the delayed body, while /b never gets an
        // answer and stays in flight until cancelled.
        server.enqueue(new MockResponse().setBodyDelay(300, TimeUnit.MILLISECONDS).setBody("late"));
        server.enqueue(new MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE));
        AppHarness.call(page, "ajax", "{\"url\":\"" + url("/a") + "\"}", "a");
        // Waiting until each request reaches the server makes sure both calls are running before
        // any cancel.
        assertTrue(AppHarness.waitFor(() -> server.getRequestCount() == 1, 2000));
        AppHarness.call(page, "ajax", "{\"url\":\"" + url("/b") + "\",\"tag\":\"b\"}", "b");
        assertTrue(AppHarness.waitFor(() -> server.getRequestCount() == 2, 2000));
        // An unknown tag cancels nothing. Cancelling "b" then answers it with an error of
        // statusCode 0, while "a" still finishes.
        AppHarness.call(page, "cancelAjax", "{\"tag\":\"unknown\"}", null);
        AppHarness.call(page, "cancelAjax", "{\"tag\":\"b\"}", null);
        assertEquals(0, error("b").getIntValue("statusCode"));
        assertEquals("late", result("a").getString("body"));
    }

    @Test
    public void downloadSavesTheFileWithProgressAndCancelDownloadStopsIt() throws Exception {
        server.enqueue(new MockResponse().setBody(BIG));
        // In the query, the space is sent as %20 while & and = are kept, as the path check at the
        // end shows.
        AppHarness.call(page, "download", "{\"url\":\"" + url("/f.bin?v=1&n=a b") + "\","
                + "\"savePath\":\"fs://dl/f.bin\",\"report\":true}", "d");
        List<JSONArray> all = answers("d");
        File saved = new File(MDFileUtil.getAppSdcardPath(), "dl/f.bin");
        // The first answer is a progress report that already knows the full size from the
        // response.
        JSONObject progress = JSON.parseObject(all.get(0).getString(0));
        assertEquals(0, progress.getIntValue("state"));
        assertEquals(BIG.length(), progress.getLongValue("fileSize"));
        JSONObject done = JSON.parseObject(all.get(all.size() - 1).getString(0));
        assertEquals(1, done.getIntValue("state"));
        assertEquals(saved.getPath(), done.getString("savePath"));
        assertEquals(BIG, new String(Files.readAllBytes(saved.toPath()), "UTF-8"));
        assertEquals("/f.bin?v=1&n=a%20b", server.takeRequest().getPath());

        server.enqueue(new MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE));
        String slow = url("/slow.bin");
        AppHarness.call(page, "download", "{\"url\":\"" + slow + "\",\"savePath\":\"fs://dl/s.bin\"}", "s");
        assertTrue(AppHarness.waitFor(() -> server.getRequestCount() == 2, 2000));
        AppHarness.call(page, "cancelDownload", "{\"url\":\"" + slow + "\"}", null);
        // State 2 is also what the failed download in errorPathsReachThePage answers: a download
        // that ended without a file.
        assertEquals(2, result("s").getIntValue("state"));
    }

    @Test
    public void updateChecksOfferANewerVersionOnlyAndInstallIt() throws Exception {
        // url("") is the server's base address, which the update checks build their paths on.
        System.setProperty(MDCheckVersion.SERVER_PROPERTY, url(""));
        // Dialogs shown earlier are counted so that only new ones matter.
        int shown = ShadowDialog.getShownDialogs().size();
        server.enqueue(new MockResponse().setBody("{\"version\":\"1.0.0\",\"url\":\"" + url("/app.apk") + "\"}"));
        // The first check gets the installed version 1.0.0 back and the second gets a non-JSON
        // body; neither may show a dialog.
        server.enqueue(new MockResponse().setBody("<html>not json</html>"));
        MDAppCheckVersion release = new MDAppCheckVersion(main);
        release.setUrl(release.getRealseUpdateUrl("md-engine", "1.0.0"));
        release.checkVersion();
        // The request count shows the call was sent and httpIdle that its answer was handled,
        // before the next check starts.
        assertTrue(AppHarness.waitFor(() -> server.getRequestCount() == 1 && httpIdle(), 2000));
        release.checkVersion();
        assertTrue(AppHarness.waitFor(() -> server.getRequestCount() == 2 && httpIdle(), 2000));
        // Takes only the first release request. The second, with the same path, is taken after the
        // loader check below.
        assertEquals("/app/version?appuid=md-engine&version=1.0.0", server.takeRequest().getPath());
        assertEquals(shown, ShadowDialog.getShownDialogs().size());

        server.enqueue(new MockResponse().setBody("{\"version\":\"1.0.1\",\"url\":\"" + url("/app.apk")
                + "\",\"msg\":\"fixes\"}"));
        server.enqueue(new MockResponse().setBody("APK"));
        MDCheckVersion loader = new MDCheckVersion(main);
        loader.setUrl(loader.getLoaderUpdateUrl());
        loader.checkVersion();
        assertTrue(AppHarness.waitFor(() -> "发现新版本 1.0.1 | fixes | 取消 | 确定".equals(AppHarness.dialogText()), 2000));
        // This is the second release request, still queued from above; the loader's own request
        // follows it.
        assertEquals("/app/version?appuid=md-engine&version=1.0.0", server.takeRequest().getPath());
        assertEquals("/loader/version", server.takeRequest().getPath());
        // The confirm button downloads the APK from the url in the answer, saves it as update.apk
        // and starts the package installer.
        AppHarness.click(ShadowDialog.getLatestDialog(), "确定");
        List<Intent> started = new ArrayList<>();
        assertTrue("the installer is started", AppHarness.waitFor(() -> {
            // Drains every started activity, since others may have been started before the
            // installer.
            for (Intent next; (next = shadowOf(main).getNextStartedActivity()) != null; ) started.add(next);
            return started.stream().anyMatch(i -> "application/vnd.android.package-archive".equals(i.getType()));
        }, 2000));
        assertEquals("/app.apk", server.takeRequest().getPath());
        assertEquals("APK", new String(Files.readAllBytes(
                new File(MDFileUtil.getAppSdcardPath(), "update.apk").toPath()), "UTF-8"));
    }

    @Test
    public void errorPathsReachThePage() throws Exception {
        int closed;
        // The socket closes on leaving the block, so its port refuses the connections below.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            closed = socket.getLocalPort();
        }
        AppHarness.call(page, "ajax", "{\"url\":\"http://127.0.0.1:" + closed + "/x\"}", "u");
        JSONObject error = error("u");
        // A connection failure has no HTTP status, so statusCode is 0 and the message names the
        // host and port.
        assertEquals(0, error.getIntValue("statusCode"));
        assertTrue(error.getString("msg"), error.getString("msg").contains("127.0.0.1:" + closed));
        AppHarness.call(page, "download", "{\"url\":\"http://127.0.0.1:" + closed + "/x\","
                + "\"savePath\":\"fs://dl/x.bin\"}", "x");
        assertEquals(2, result("x").getIntValue("state"));
        // Broken JSON options are answered as an error naming the parse exception instead of
        // failing the bridge call.
        AppHarness.call(page, "ajax", "{\"url\":", "j");
        assertTrue(error("j").getString("msg").startsWith("md.ajax failed: com.alibaba.fastjson.JSONException"));
        // the timeout is in milliseconds, as JSBridge's own call (6000) gives it
        server.enqueue(new MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE));
        AppHarness.call(page, "ajax", "{\"url\":\"" + url("/t") + "\",\"timeout\":300}", "t");
        // NO_RESPONSE keeps the server silent, so the 300 ms limit trips.
        assertTrue(error("t").getString("msg").contains("time"));
    }
}
