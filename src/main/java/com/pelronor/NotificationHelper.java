/*
 * Turns a JSON string into either immediate device feedback or a posted status-bar notification.
 * When the JSON has no "notify" value, showNotification only vibrates and plays a sound as
 * requested. Otherwise it builds a notification from the "notify" object, adds vibration, sound
 * and light settings, and points its tap action at MDMainActivity with the "extra" JSON. It then
 * posts the notification under a running id. One process-wide instance holds the
 * NotificationManager, the vibrator and that id counter, which cancelNotification and the id
 * accessors also use.
 */
package com.pelronor;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;

import com.pelronor.hybird.md.engine.ui.MDMainActivity;
import com.pelronor.hybird.md.engine.util.MDNativeUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationHelper {
    private NotificationManager notificationManager;
    private int notificationId;
    private static NotificationHelper instance = null;
    private Vibrator vibrator;

    private NotificationHelper(Context context) {
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Ids start at 10 and rise by one per posted notification.
        notificationId = 10;
    }

    /**
     * Lazy singleton with double-checked creation. Later calls ignore their context, so the
     * manager comes from the first caller's context.
     */
    public static NotificationHelper getInstance(Context context) {
        if (instance == null) {
            synchronized (NotificationHelper.class) {
                if (instance == null) {
                    instance = new NotificationHelper(context);
                }
            }
        }
        return instance;
    }

    public int showNotification(String info, Context context) {
        String channelId = null;
        String channelName = "";
        String title = MDNativeUtils.getAppName(context);
        String content = "有新消息";
        String extra = null;
        try {
            JSONObject jsonObject = new JSONObject(info);
            // isNull is true when a key is missing or JSON null, so a flag that is true means that
            // feature was not requested.
            boolean vibrateFlag = jsonObject.isNull("vibrate");
            boolean soundFlag = jsonObject.isNull("sound");
            boolean notifyFlag = jsonObject.isNull("notify");
            boolean lightFlag = jsonObject.isNull("light");
            // With no "notify" value, feedback is given now and nothing is posted.
            if (notifyFlag) {

                if (!vibrateFlag) {
                    long vibrate = jsonObject.optLong("vibrate", 500);
                    if (vibrator == null) {
                        vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                    }
                    // The pattern waits 0 ms, then vibrates for the given time, repeating from
                    // index 1. The handler below stops it after 500 ms, so vibration lasts about
                    // that long whatever value was sent. The no-argument Handler needs a Looper on
                    // the calling thread.
                    vibrator.vibrate(new long[]{0, vibrate}, 1);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            vibrator.cancel();
                        }
                    }, 500);
                }
                if (!soundFlag) {
                    String sound = jsonObject.optString("sound", "default");
                    Uri def = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                    //app默认的通知铃声
                    Uri defalutUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                    // Both candidates are the default notification sound, so that sound plays
                    // whatever "sound" holds.
                    Uri urlUri = sound.equals("default") ? def : defalutUri;
                    Ringtone ringtone = RingtoneManager.getRingtone(context, urlUri);
                    ringtone.play();
                }
                if (!lightFlag) {
                    boolean light = jsonObject.optBoolean("light", false);
                }
            } else {
                JSONObject notify = jsonObject.optJSONObject("notify");
                if (notify != null) {
                    // Missing keys keep the app name as title and the default text, while channel
                    // id and name fall back to fixed values.
                    title = notify.optString("title", title);
                    content = notify.optString("content", "有新消息");
                    channelId = notify.optString("channelId", "test");
                    channelName = notify.optString("channelName", "测试");
                    if (notify.optJSONObject("extra") != null) {
                        extra = notify.optJSONObject("extra").toString();
                    }
                }

                NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
                builder.setContentTitle(title);
                builder.setContentText(content);
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                    builder.setAutoCancel(true);
                }

                builder.setChannelId(channelId);
                if (!vibrateFlag) {
                    builder.setVibrate(new long[]{0, jsonObject.optLong("vibrate", 500)});
                }
                if (!soundFlag) {
                    String sound = jsonObject.optString("sound", "default");
                    // Only the value "default" turns sound on; any other value posts without a
                    // sound setting.
                    if (sound.equals("default")) {
                        builder.setDefaults(Notification.DEFAULT_SOUND);
                    }
                }
                if (!lightFlag) {
                    boolean light = jsonObject.optBoolean("light", false);
                    if (light) {
                        // ARGB colour 0xFF0000FF, with 300 ms on and 0 ms off. A false or missing
                        // value leaves lights unset.
                        builder.setLights(0xFF0000FF, 300, 0);
                    }
                }

                builder.setSmallIcon(MDNativeUtils.getAppIconId(context));
                Intent notificationIntent = new Intent(context, MDMainActivity.class);
                notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                notificationIntent.setAction("com.pelronor.sendLocalNotification");
                notificationIntent.putExtra("extra", extra);
                // The current id serves as request code, so each posted notification gets its own
                // PendingIntent. FLAG_ONE_SHOT lets that intent fire only once.
                PendingIntent contextIntent = PendingIntent.getActivity(context, notificationId, notificationIntent, PendingIntent.FLAG_ONE_SHOT);
                builder.setContentIntent(contextIntent);

                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                    // The channel is registered before notify; registering an existing id again
                    // does not create a second channel.
                    NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT);
                    notificationManager.createNotificationChannel(channel);
                }
                notificationManager.notify(notificationId, builder.build());
                // The counter moves past the id just used, so the value returned is the next id,
                // not the posted one. For example, the first post uses 10 and returns 11.
                notificationId++;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // A parse failure, or the path without "notify", returns the counter unchanged.
        return notificationId;
    }


    public void cancelNotification(int id) {
        // -1 cancels every notification of this app; any other value cancels only that id.
        if (id == -1) {
            notificationManager.cancelAll();
        } else {
            notificationManager.cancel(id);
        }
    }


    public int getNotificationId() {
        return notificationId;
    }

    /**
     * Resetting the counter makes later posts reuse ids, and posting under an existing id replaces
     * that notification.
     */
    public void setNotificationId(int notificationId) {
        this.notificationId = notificationId;
    }
}
