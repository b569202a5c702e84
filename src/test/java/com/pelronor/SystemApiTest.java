package com.pelronor;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Environment;
import android.provider.MediaStore;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.pelronor.hybird.md.engine.ui.MDMainActivity;
import com.pelronor.hybird.md.engine.util.MDFileUtil;
import com.pelronor.hybird.md.engine.webview.MDWebview;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowContentResolver.InsertStatement;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static android.content.pm.PackageManager.*;
import static com.pelronor.AppHarness.back;
import static com.pelronor.AppHarness.backLater;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The system, app, media and files groups of md.*, as a page calls them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHarness.ScriptLog.class)
public class SystemApiTest {
    static final String OK = "md.callByMDNativie(\"cb\",\"{\\\"status\\\":true}\",null);";
    MDMainActivity main;
    MDWebview page;
    Application app;

    @Before
    public void launch() {
        main = AppHarness.launch(LaunchTest.QUIET);
        page = AppHarness.rootWebview(main);
        app = RuntimeEnvironment.getApplication();
        AppHarness.takeScripts();
        started();
        while (shadowOf(main).getNextStartedActivityForResult() != null) ;
    }

    String call(String method, String json) {
        return AppHarness.call(page, method, json, "cb");
    }

    /** The activity started last (Robolectric hands out the newest first); drops the older ones. */
    Intent started() {
        Intent last = shadowOf(app).getNextStartedActivity();
        while (shadowOf(app).getNextStartedActivity() != null) ;
        return last;
    }

    File file(String name, String text) throws Exception {
        return Files.write(new File(app.getFilesDir(), name).toPath(), text.getBytes()).toFile();
    }

    static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()));
    }

    /** The user's answer to the pending permission request, delivered as Android does. */
    void answer(int result) {
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        shadowOf(main).receiveResult(request, Activity.RESULT_OK,
                new Intent(request).putExtra(EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{result}));
    }

    @Test
    public void systemDialsTextsMailsAndReadsTheDevice() {
        call("call", "{\"number\":\"10086\"}");
        Intent dial = started();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertTrue("its scheme is a blank literal", dial.getDataString().endsWith("10086"));
        call("sms", "{\"numbers\":[\"10086\"],\"text\":\"hi\"}");
        Intent sms = started();
        assertEquals("smsto:10086", sms.getDataString());
        assertEquals("hi", sms.getStringExtra("sms_body"));
        call("sms", "{\"silent\":true,\"numbers\":[\"10086\",\"10010\"],\"text\":\"hi\"}");
        answer(PERMISSION_GRANTED);
        assertEquals(OK, back());
        assertEquals("10010", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());

        call("mail", "{\"recipients\":[\"a@b.c\"],\"subject\":\"S\",\"attachments\":[\"fs://a.txt\"]}");
        Intent mail = started().getParcelableExtra(Intent.EXTRA_INTENT);
        assertArrayEquals(new String[]{"a@b.c"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals(1, mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());

        TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(phone).setDeviceId("860000000000001");
        shadowOf(phone).setImei("860000000000002");
        assertEquals("860000000000001", call("deviceId", "{}"));
        assertTrue(call("devices", "{}").contains("\"imei\":\"860000000000002\""));
        back();
        shadowOf(app).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        assertEquals("{}", call("devices", "{}"));
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        answer(PERMISSION_GRANTED);
        assertTrue("the device comes back once allowed", back().contains("860000000000002"));

        shadowOf(app).checkActivities(true);
        assertTrue("a pay link no app takes stays in the page",
                shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "weixin://wap/pay?prepayid=1"));
    }

    @Test
    public void appOpensInstallsCopiesAndSetsTheScreen() throws Exception {
        String sdcard = MDFileUtil.getAppSdcardPath();
        assertEquals(new File(sdcard, "a.txt").getPath(), call("getSchemeURLRealPath", "{\"url\":\"fs://a.txt\"}"));
        call("installApp", "{\"appUri\":\"" + file("a.apk", "apk") + "\"}");
        assertEquals("application/vnd.android.package-archive", started().getType());
        call("openApp", "{\"androidPkg\":\"com.other\",\"uri\":\"other://open\",\"appParam\":{\"a\":\"1\"}}");
        assertEquals("other://open?a=1", started().getDataString());
        assertEquals("true", call("appIsInstalled", "{\"appBundle\":\"com.pelronor\"}"));
        assertEquals("false", call("appIsInstalled", "{\"appBundle\":\"com.other\"}"));

        call("getSystemFilePath", "{\"filePath\":\"" + file("src.txt", "data") + "\",\"fileName\":\"copy.txt\"}");
        backLater();
        assertEquals("data", read(new File(Environment.getExternalStorageDirectory(), "com.pelronor/file/copy.txt")));
        call("getAppIcon", "{}");
        assertTrue(back().contains("appIcon.png") && new File(sdcard, "appIcon.png").length() > 0);
        call("setAppIconBadge", "{\"number\":\"3\"}");
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> i.getIntExtra("badge_count", 0) == 3));

        call("setBrightness", "{\"value\":0.5}");
        assertEquals(0.5f, main.getWindow().getAttributes().screenBrightness, 0);
        assertEquals("md.callByMDNativie(\"cb\",\"{\\\"value\\\":1.0}\",null);", back());
        View decor = main.getWindow().getDecorView();
        call("setStatusBarStyle", "{\"style\":\"light\"}");
        assertNotEquals(0, decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        call("setStatusBarStyle", "{\"style\":\"dark\"}");
        assertEquals(0, decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        InputMethodManager keyboard = (InputMethodManager) main.getSystemService(Context.INPUT_METHOD_SERVICE);
        shadowOf(main).setCurrentFocus(page);
        keyboard.showSoftInput(page, 0);
        call("closeKeyboard", "{}");
        assertFalse(shadowOf(keyboard).isSoftInputVisible());

        call("setAppResult", "{\"a\":1}");
        assertEquals("{\"a\":1}", shadowOf(main).getResultIntent().getStringExtra("result"));
        call("moveTaskToBack", "{}");
        assertTrue(shadowOf(main).isTaskMovedToBack());
        call("closeApp", "{}");
        assertTrue(main.isFinishing());
    }

    @Test
    public void mediaFromCameraPlayerAndRecorderToAlbumAndViewer() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        call("getMedia", "{\"mediaType\":\"video\",\"sourceType\":\"camera\"}");
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent());
        assertTrue(back().contains("duration\\\":3000"));
        call("getMedia", "{\"mediaType\":\"video\",\"sourceType\":\"album\"}");
        Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        shadowOf(main).receiveResult(pick, Activity.RESULT_CANCELED, null);
        assertTrue(back().startsWith("md.callByMDNativie(\"cb\",null,"));

        File png = new File(app.getFilesDir(), "p.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        String path = "{\"path\":\"" + png + "\"}";
        call("saveMediaToAlbum", path);
        assertEquals(OK, back());
        List<InsertStatement> inserts = shadowOf(app.getContentResolver()).getInsertStatements();
        assertEquals("p.png", inserts.get(inserts.size() - 1).getContentValues().getAsString(MediaStore.MediaColumns.DISPLAY_NAME));

        call("startRecord", "{\"path\":\"" + new File(app.getFilesDir(), "rec.amr") + "\"}");
        assertEquals(OK, back());
        call("stopRecord", "{}");
        assertTrue(back().contains("rec.amr"));
        call("startPlay", path);
        call("stopPlay", "{}");
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        assertEquals("", back());
        call("startPlay", path);
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        assertEquals(OK, back());
        List<MediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        call("startPlay", "{\"path\":\"" + png + "\",\"repeats\":-1}");
        assertTrue("repeats -1 loops from the start", players.get(players.size() - 1).isLooping());
        File bad = file("bad.mp3", "x");
        ShadowMediaPlayer.addException(DataSource.toDataSource(bad.getPath()), new IOException("unreadable"));
        call("startPlay", "{\"path\":\"" + bad + "\"}");
        assertEquals("md.callByMDNativie(\"cb\",null,\"播放文件出错\");", back());
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        call("setPlayMode", "{\"mode\":1}");
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
        call("setPlayMode", "{\"mode\":0}");
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());

        call("openVideo", path);
        assertEquals("video/*", started().getType());
    }

    @Test
    public void filesUnzipTracingAndTheDebugLog() throws Exception {
        File zip = new File(app.getFilesDir(), "z.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("pkg/a.txt"));
            out.write("A".getBytes());
        }
        call("unZip", "{\"sourcePath\":\"" + zip + "\",\"fileName\":\"pkg\"}");
        assertTrue(backLater().contains("{\\\"code\\\":0,"));
        assertEquals("A", read(new File(app.getFilesDir(), "pkg/a.txt")));

        call("startMethodTracing", "{}");
        assertEquals("", back());
        call("stopMethodTracing", "{}");
        assertFalse(back().contains("not started"));

        DebugLogger.showDebug = DebugLogger.saveToFile = true;
        try {
            call("openVideo", "{}");
        } finally {
            DebugLogger.showDebug = DebugLogger.saveToFile = false;
        }
        assertTrue(back().startsWith("md.callByMDNativie(\"cb\",null,\"参数不能为空 \");"));
        assertTrue(read(new File(DebugLogger.getLogDirectory(app, "log")).listFiles()[0]).contains("参数不能为空"));
    }

    @Test
    public void aDeniedPermissionOrAMissingArgumentStopsTheJob() {
        shadowOf(app).denyPermissions(Manifest.permission.SEND_SMS, Manifest.permission.CAMERA);
        shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
        call("sms", "{\"silent\":true,\"numbers\":[\"10086\"],\"text\":\"hi\"}");
        answer(PERMISSION_DENIED);
        assertNull(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams());
        call("getMedia", "{\"mediaType\":\"video\",\"sourceType\":\"camera\"}");
        answer(PERMISSION_DENIED);
        assertTrue(AppHarness.dialogText().startsWith("权限申请"));
        assertNull(shadowOf(main).getNextStartedActivityForResult());

        started();
        call("call", "");
        assertNull(started());
        call("unZip", "{\"sourcePath\":\"" + new File(app.getFilesDir(), "none.zip") + "\",\"fileName\":\"pkg\"}");
        assertTrue(backLater().contains("{\\\"code\\\":-1,"));

        call("sms", "{\"silent\":true,\"numbers\":[\"10086\"],\"text\":\"hi\"}");
        main.onRequestPermissionsResult(1, new String[0], new int[0]);
        assertNull("an interrupted request counts as denied", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams());
    }
}
