/*
 * Turns an alarm broadcast into a visible notification, reading the texts, the sound flag and
 * optional style names from the extras that LocalNotification puts into the alarm intent. It wakes
 * the screen with a timed wake lock and resolves the icons and a launch intent. It then builds the
 * notification on a channel from Android O up, or with the older builder below it, and adds
 * big-text, big-picture or custom-layout content on top. Every notification is posted under one
 * fixed id, so a new alarm replaces the one still shown. Any exception is caught and logged, and
 * then nothing is posted.
 */
package com.selvevik;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

/**
 * Local Push Notification 수신기
 * - 현재는 AlarmManager 이용
 * */

public class AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // 전달된 데이터 수신
        String tickerText = intent.getStringExtra("tickerText");
        String contentTitle = intent.getStringExtra("contentTitle");
        String contentText = intent.getStringExtra("contentText");

        Log.i("LocalNotification", "Received Alaram : " + tickerText);

        try
        {
            // 폰이 꺼져있어도 알람 발생시키기
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            // FULL_WAKE_LOCK with ACQUIRE_CAUSES_WAKEUP turns the screen on rather than only
            // keeping the CPU running. The timed acquire lets the lock lapse by itself after the
            // timeout, and the release after notify ends it sooner.
            @SuppressWarnings("deprecation")
            PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK |
                    PowerManager.ACQUIRE_CAUSES_WAKEUP, "Selvevik");
            wl.acquire(15000); // 15초 간 켜져 있음

            Resources res = context.getResources();

            // Notification 생성
            int notiIconId = res.getIdentifier("icon_noti", "drawable", context.getPackageName());
            // getIdentifier returns 0 when no drawable named icon_noti exists, and then the app's
            // launcher icon serves as the small icon.
            if (notiIconId == 0)
            {
                notiIconId = context.getApplicationInfo().icon;
            }

            Intent intentToLaunch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());

            intentToLaunch.setPackage(null);
            intentToLaunch.setAction(Intent.ACTION_MAIN);
            intentToLaunch.addCategory(Intent.CATEGORY_LAUNCHER);
            // SINGLE_TOP with REORDER_TO_FRONT makes a tap bring an existing instance of the
            // launch activity forward instead of stacking a new one on top.
            intentToLaunch.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

            PendingIntent contentIntent = PendingIntent.getActivity( context, 0, intentToLaunch, PendingIntent.FLAG_IMMUTABLE);
            // A missing sound extra reads as false, which makes the notification silent through
            // setSilent below.
            boolean isSoundEnable = intent.getBooleanExtra("sound",false);

            // This channel-less builder is only used below Android O; the O branch replaces it
            // with one tied to the channel.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
            Bitmap bm = BitmapFactory.decodeResource(context.getResources(), context.getApplicationInfo().icon);

            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                NotificationChannel channel = notificationManager.getNotificationChannel("selvevik");

                // The channel is created once. Its visible name is the contentTitle of the first
                // notification that creates it, and later alarms reuse the existing channel, so
                // the vibration settings made here stay as first registered.
                if (channel == null) {

                    channel = new NotificationChannel("selvevik",
                            contentTitle,
                            NotificationManager.IMPORTANCE_DEFAULT);

                    channel.enableVibration(true);
                    channel.setVibrationPattern(new long[]{100L, 200L, 300L, 400L, 500L, 400L, 300L, 200L, 400L});

                    notificationManager.createNotificationChannel(channel);
                }
                // From O up, sound and vibration are decided by the channel, yet the same values
                // are still set on the builder. This branch also adds the vibrate pattern, which
                // the older branch leaves out.
                builder = new NotificationCompat.Builder(context, "selvevik");
                builder.setContentIntent(contentIntent)
                        .setSmallIcon(notiIconId)
                        .setTicker(tickerText)
                        .setWhen(System.currentTimeMillis())
                        .setLargeIcon(bm)
                        .setAutoCancel(true)
                        .setContentTitle(contentTitle)
                        .setContentText(contentText)
                        .setDefaults(NotificationCompat.DEFAULT_SOUND)
                        .setSilent(!isSoundEnable)
                        .setVibrate(new long[]{100L, 200L, 300L, 400L, 500L, 400L, 300L, 200L, 400L});

            }else{
                builder.setContentIntent(contentIntent)
                        .setSmallIcon(notiIconId)
                        .setTicker(tickerText)
                        .setWhen(System.currentTimeMillis())
                        .setLargeIcon(bm)
                        .setAutoCancel(true)
                        .setContentTitle(contentTitle)
                        .setContentText(contentText)
                        .setDefaults(NotificationCompat.DEFAULT_SOUND)
                        .setSilent(!isSoundEnable);

            }


            // bigStyle
            boolean bigStyle = intent.getBooleanExtra("bigText",false);
            // BigTextStyle shows the whole contentText when the notification is expanded, instead
            // of one shortened line.
            if (bigStyle){
                NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
                style.bigText(contentText);
                builder.setStyle(style);
            }

            // pitureStyle
            if (intent.hasExtra("pictureName")){
                // The picture extra is a drawable resource name looked up at runtime. setStyle
                // keeps only the last style given, so a picture replaces the big-text style set
                // above.
                String pictureName = intent.getStringExtra("pictureName");
                int resIdEx = res.getIdentifier(pictureName, "drawable", context.getPackageName());
                Bitmap pictureBm = BitmapFactory.decodeResource(context.getResources(),resIdEx);
                NotificationCompat.BigPictureStyle style = new NotificationCompat.BigPictureStyle();
                style.bigPicture(pictureBm);
                builder.setPriority(NotificationCompat.PRIORITY_MAX);
                builder.setStyle(style);
            }


            // custom Style
            if (intent.hasExtra("background")){
                // The custom_noti layout and its four view ids are looked up by name, so they must
                // exist in the app's resources. The same RemoteViews serves as both the collapsed
                // and the expanded content, with the named background drawable behind the icon,
                // title and text.
                String backgroundName = intent.getStringExtra("background");
                int res_id = res.getIdentifier(backgroundName, "drawable", context.getPackageName());
                Bitmap backgroundBitmap = BitmapFactory.decodeResource(context.getResources(),res_id);

                RemoteViews remoteViews ;
                int id = res.getIdentifier("custom_noti", "layout", context.getPackageName());
                remoteViews = new RemoteViews(context.getPackageName(), id);

                remoteViews.setImageViewBitmap(res.getIdentifier("notification_bg", "id", context.getPackageName()),backgroundBitmap);
                remoteViews.setImageViewResource(res.getIdentifier("notification_icon", "id", context.getPackageName()),context.getApplicationInfo().icon);
                remoteViews.setTextViewText(res.getIdentifier("notification_title", "id", context.getPackageName()),contentTitle);
                remoteViews.setTextViewText(res.getIdentifier("notification_text", "id", context.getPackageName()),contentText);
                builder.setCustomContentView(remoteViews);
                builder.setCustomBigContentView(remoteViews);

            }

            // Notification 보여주기
            notificationManager.notify(6002, builder.build());


            // 밧데리 안드레인을 위해 Notification 발생 후 wakelock 해제함.
            wl.release();
        }
        catch( Exception ex )
        {
            // Any exception thrown in the steps above ends here with only this log line.
            Log.e("LocalNotification" , "Error LocalNotification : " + ex.getMessage());
        }

    }
}
