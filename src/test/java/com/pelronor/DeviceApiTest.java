/*
 * Calls device-facing md.* methods from the root page and checks both what Robolectric records on
 * the Android side (toasts, dialogs, notifications, location updates, started intents) and the
 * callback scripts the page receives. Each test starts from a fresh launch in the @Before method
 * with the launch's scripts drained. call sends every request with callback id "cb", so
 * cb(q(json)) builds the expected answer with the JSON quoted as a string. back and backLater
 * drain the record, so each assertion sees only what the calls since the previous drain produced.
 */
package com.pelronor;

import android.Manifest;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.pelronor.hybird.md.engine.ui.MDMainActivity;
import com.pelronor.hybird.md.engine.webview.MDWebview;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

import static com.pelronor.AppHarness.back;
import static com.pelronor.AppHarness.backLater;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Dialogs, notifications, prefs, database and location, as a page calls them through md.*. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHarness.ScriptLog.class)
public class DeviceApiTest {
    /**
     * Set anew for each test by launch, so no test sees another's windows or dialogs.
     */
    MDMainActivity main;
    MDWebview page;

    @Before
    public void launch() {
        main = AppHarness.launch(LaunchTest.QUIET);
        page = AppHarness.rootWebview(main);
        AppHarness.takeScripts();
    }

    String call(String method, String json) {
        // Every call uses callback id "cb", which cb() expects.
        return AppHarness.call(page, method, json, "cb");
    }

    /**
     * data is already script text, a quoted string from q or the word null, and is pasted in as
     * is.
     */
    static String cb(String data) {
        return "md.callByMDNativie(\"cb\"," + data + ",null);";
    }

    static String q(String json) {
        // JSONObject.quote wraps the text in double quotes and escapes its quotes: {"id":1}
        // becomes "{\"id\":1}", as the page receives it.
        return org.json.JSONObject.quote(json);
    }

    static <T extends View> T find(View view, Class<T> type) {
        // Depth-first over the view tree; returns the first match, or null if none.
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void dialogsShowTheirTextsAndAnswerThePage() {
        call("toast", "{\"msg\":\"saved\"}");
        assertEquals("saved", ShadowToast.getTextOfLatestToast());
        int toasts = ShadowToast.shownToastCount();
        // Unparseable json shows no toast, so the count stays the same.
        call("toast", "{not json");
        assertEquals(toasts, ShadowToast.shownToastCount());

        call("showProgress", "{\"content\":\"loading\",\"modal\":false}");
        assertEquals("loading", AppHarness.dialogText());
        call("hideProgress", null);
        assertNull(AppHarness.dialogText());

        // The date is read as "yyyy-MM-dd HH:mm"; the answer gives the month 1-based, 3 for March.
        call("openPicker", "{\"type\":\"date\",\"date\":\"2020-03-05 14:30\"}");
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        assertEquals(cb(q("{\"month\":3,\"year\":2020,\"day\":5}")), back());
        call("openPicker", "{\"type\":\"time\",\"date\":\"2020-03-05 14:30\"}");
        ((TimePickerDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        assertEquals(cb(q("{\"hour\":14,\"minute\":30}")), back());
        // date_time shows a date dialog, then after the idle a time dialog, and answers once with
        // all five fields.
        call("openPicker", "{\"type\":\"date_time\",\"date\":\"2020-03-05 14:30\"}");
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        AppHarness.idle();
        ((TimePickerDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        assertEquals(cb(q("{\"month\":3,\"hour\":14,\"year\":2020,\"day\":5,\"minute\":30}")), back());
        // "2020/03/05" does not match the pattern, so the picker opens on today; Calendar counts
        // months from 0, hence the + 1.
        call("openPicker", "{\"type\":\"date\",\"date\":\"2020/03/05\"}");
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        Calendar today = Calendar.getInstance();
        assertEquals("a date not of the pattern opens on today", cb(q("{\"month\":" + (today.get(Calendar.MONTH) + 1)
                + ",\"year\":" + today.get(Calendar.YEAR) + ",\"day\":" + today.get(Calendar.DAY_OF_MONTH) + "}")), back());

        String sheet = "{\"title\":\"Pick\",\"cancelTitle\":\"Cancel\",\"destructiveTitle\":\"Delete\",\"buttons\":[\"A\",\"B\"]}";
        call("actionSheet", sheet);
        // Texts run title, destructive button, buttons, then cancel.
        assertEquals("Pick | Delete | A | B | Cancel", AppHarness.dialogText());
        ListView list = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class);
        // The list item at position 1 comes back as buttonIndex 2, and the sheet closes.
        shadowOf(list).performItemClick(1);
        assertEquals(cb(q("{\"destructiveClicked\":false,\"cancelClicked\":false,\"buttonIndex\":2}")), back());
        assertNull(AppHarness.dialogText());
        call("actionSheet", sheet);
        AppHarness.click(ShadowDialog.getLatestDialog(), "Delete");
        // The destructive and cancel buttons report buttonIndex 0 with their own flag set.
        assertEquals(cb(q("{\"destructiveClicked\":true,\"cancelClicked\":false,\"buttonIndex\":0}")), back());
        call("actionSheet", sheet);
        AppHarness.click(ShadowDialog.getLatestDialog(), "Cancel");
        assertEquals(cb(q("{\"destructiveClicked\":false,\"cancelClicked\":true,\"buttonIndex\":0}")), back());
        // A sheet with no fields is not shown.
        call("actionSheet", "{}");
        assertNull(AppHarness.dialogText());

        // The page sends msg encoded; the dialog shows its decoded text.
        call("permissionAlert", "{\"title\":\"Notice\",\"msg\":\"aGVsbG8=\",\"buttons\":[\"OK\"]}");
        assertEquals("Notice | hello | OK", AppHarness.dialogText());
        AppHarness.click(ShadowDialog.getLatestDialog(), "OK");
        assertNull(AppHarness.dialogText());
        // With only a title the dialog falls back to built-in text after the title.
        call("permissionAlert", "{\"title\":\"Privacy\"}");
        assertTrue(AppHarness.dialogText().startsWith("Privacy | 欢迎使用本应用"));
    }

    @Test
    public void localNotificationsArePostedAndAClickComesBackAsAnEvent() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Registers the listener with callback "cb", the one the notification click is later
        // answered through.
        call("addEventListener", "{\"name\":\"notifyclicked\"}");
        // The returned string runs one ahead of the posted id: T1 returns "11" and is posted as
        // 10, T2 returns "12" and is posted as 11.
        assertEquals("11", call("sendLocalNotification", "{\"notify\":{\"title\":\"T1\",\"extra\":{\"id\":1}}}"));
        assertEquals("12", call("sendLocalNotification", "{\"notify\":{\"title\":\"T2\",\"content\":\"C2\"}}"));
        assertEquals(2, shadowOf(manager).size());
        assertEquals("C2", shadowOf(shadowOf(manager).getNotification(11)).getContentText());
        // Unparseable json posts nothing yet returns "12" again; empty json returns "0".
        assertEquals("12", call("sendLocalNotification", "{not json"));
        assertEquals("0", call("sendLocalNotification", ""));
        // Cancelling with empty json leaves both notifications posted.
        call("cancelLocalNotification", "");
        assertEquals(2, shadowOf(manager).size());

        // Sending T1's content intent starts an activity, which is handed to onNewIntent as the
        // system would; the listener gets T1's extra {"id":1}.
        shadowOf(manager).getNotification(10).contentIntent.send();
        Intent clicked = shadowOf(app).getNextStartedActivity();
        main.onNewIntent(clicked);
        assertEquals(cb(q("{\"id\":1}")), back());
    }

    @Test
    public void prefsKeepValuesByKeyAndAClearKeepsTheWidgetVersion() {
        // An object value is stored and returned as JSON text.
        assertEquals("{\"a\":1}", call("setPrefs", "{\"key\":\"user\",\"value\":{\"a\":1}}"));
        call("setPrefs", "{\"key\":\"city\",\"value\":\"Wuhan\"}");
        assertEquals("{\"a\":1}", call("getPrefs", "{\"key\":\"user\"}"));
        call("removePrefs", "{\"key\":\"user\"}");
        assertNull(call("getPrefs", "{\"key\":\"user\"}"));
        assertEquals("Wuhan", call("getPrefs", "{\"key\":\"city\"}"));
        // setPrefs with empty json returns "".
        assertEquals("", call("setPrefs", ""));
        // With no key, removePrefs clears every key, yet "appVersion" keeps "1.0.0".
        call("removePrefs", "{}");
        assertNull(call("getPrefs", "{\"key\":\"city\"}"));
        assertEquals("1.0.0", PrefsManager.getInstance(main).get("appVersion"));
    }

    @Test
    public void databaseRunsSqlInTransactionsAndReportsSqlErrors() {
        String db = "\"name\":\"shop\",";
        // Opening answers by callback; executeSql with no callback id returns its status directly.
        call("openDatabase", "{" + db + "\"path\":\"fs://db/shop.db\"}");
        assertEquals(cb(q("{\"status\":true}")), back());
        assertEquals("{\"status\":true}", AppHarness.call(page, "executeSql",
                "{" + db + "\"sql\":\"create table item(id integer, name text)\"}", null));
        call("executeSql", "{" + db + "\"sql\":\"insert into item values(1,'pen')\"}");
        call("transaction", "{" + db + "\"operation\":\"begin\"}");
        call("executeSql", "{" + db + "\"sql\":\"insert into item values(2,'ink')\"}");
        call("transaction", "{" + db + "\"operation\":\"rollback\"}");
        // Drains the answers of the insert, begin, insert and rollback.
        back();
        call("selectSql", "{" + db + "\"sql\":\"select * from item\"}");
        // The rollback undid row 2, so only row 1 remains.
        assertEquals(cb(q("{\"status\":true,\"data\":[{\"name\":\"pen\",\"id\":1}]}")), back());
        call("transaction", "{" + db + "\"operation\":\"commit\"}");
        // With no transaction open, commit reports false.
        assertEquals(cb(q("{\"status\":false}")), back());
        call("executeSql", "{" + db + "\"sql\":\"insert into missing values(1)\"}");
        // The database's own error message is passed on in msg.
        assertTrue(back().contains("{\\\"status\\\":false,\\\"msg\\\":\\\"no such table: missing"));
        call("selectSql", "{" + db + "\"sql\":\"select * from missing\"}");
        assertTrue(back().contains("no such table: missing"));
        call("closeDatabase", "{\"name\":\"shop\"}");
        // The first close succeeds; closing again reports false.
        call("closeDatabase", "{\"name\":\"shop\"}");
        assertEquals(cb(q("{\"status\":true}")) + "\n" + cb(q("{\"status\":false}")), back());
    }

    @Test
    public void locationFixesReachThePageUntilStoppedAndADeniedPermissionAsksForSettings() {
        Application app = RuntimeEnvironment.getApplication();
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        String[] location = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
        shadowOf(app).denyPermissions(location);
        call("startLocation", "{}");
        // Answers the request with code 1 and -1 (PERMISSION_DENIED) for both permissions; the
        // engine then shows a dialog offering the settings, which is cancelled.
        main.onRequestPermissionsResult(1, location, new int[]{-1, -1});
        assertTrue(AppHarness.dialogText().startsWith("权限申请"));
        AppHarness.click(ShadowDialog.getLatestDialog(), "取消");

        shadowOf(app).grantPermissions(location);
        call("startLocation", "{\"autoStop\":true,\"accuracy\":\"1km\"}");
        // The callback carries the fix's latitude and longitude; with autoStop the next fix sends
        // nothing.
        shadowOf(manager).simulateLocation(fix(30.5, 2));
        assertTrue(back().startsWith("md.callByMDNativie(\"cb\",\"{\\\"latitude\\\":30.5,\\\"longitude\\\":114.25,"));
        shadowOf(manager).simulateLocation(fix(30.6, 4));
        assertEquals("autoStop stopped the updates", "", back());
        call("startLocation", "{\"filter\":5}");
        // With filter 5 the fix at 6 s is sent, the one at 8 s in the same spot is dropped, and
        // the one at 10 s, 0.1 degree of latitude away, is sent.
        shadowOf(manager).simulateLocation(fix(30.5, 6));
        shadowOf(manager).simulateLocation(fix(30.5, 8));
        assertEquals("a fix within the filter is dropped", 1, AppHarness.takeScripts().size());
        shadowOf(manager).simulateLocation(fix(30.6, 10));
        assertEquals(1, AppHarness.takeScripts().size());
        call("stopLocation", null);
        shadowOf(manager).simulateLocation(fix(30.7, 12));
        assertEquals("", back());

        assertEquals("true", call("locationServicesEnabled", "{}"));
        shadowOf(manager).setLocationEnabled(false);
        // With location off, isJumpSetting also opens the system location settings.
        assertEquals("false", call("locationServicesEnabled", "{\"isJumpSetting\":true}"));
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        // With the service off, startLocation answers with an error in the callback's third
        // argument.
        call("startLocation", "{}");
        assertEquals("md.callByMDNativie(\"cb\",null,\"定位服务不可用\");", back());

        // the geocoder's URL is one of the bridge's blank literals: the request fails at once
        call("getAddress", "{\"latitude\":30.5,\"longitude\":114.25}");
        // The answer comes from a background job, so backLater waits up to 3 s for it.
        assertTrue(backLater().contains("Invalid URL"));
    }

    /** A GPS fix at the given latitude, taken the given seconds after boot. */
    static Location fix(double latitude, int second) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(114.25);
        // The long literal keeps the product out of int range: 12 s is 12,000,000,000 ns, above
        // the int maximum of 2,147,483,647.
        fix.setElapsedRealtimeNanos(second * 1_000_000_000L);
        return fix;
    }
}
