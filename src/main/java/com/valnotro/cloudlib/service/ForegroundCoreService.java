/*
 * Keeps the app running as a foreground service behind a low-importance notification that reopens
 * MainH5Activity when tapped. onCreate registers the notification channel and then promotes the
 * service. Each start request with a non-null intent re-posts the same notification under the
 * fixed id. onDestroy removes the notification and the foreground state. The notification builder
 * is built once and cached in the service instance, so the title, icon and tap target are fixed at
 * first use.
 */
package com.valnotro.cloudlib.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.valnotro.cloudlib.activity.MainH5Activity;
import com.valnotro.cloudlib.utils.ApkUtil;

public class ForegroundCoreService extends Service {

    private static final int START_ID = 1001;
    private static final String CHANNEL_ID = "app_foreground_service";
    private static final String CHANNEL_NAME = "前台保活服务";

    /**
     * Assigned only in createNotificationChannel; stopForegroundNotification checks it for null
     * before cancelling notifications.
     */
    private NotificationManager mNotificationManager;
    private NotificationCompat.Builder mCompatBuilder;

    /**
     * Builds the builder on first call and returns the same instance afterwards, so later calls do
     * not pick up a changed app name or icon.
     */
    public NotificationCompat.Builder getCompatBuilder() {
        if (mCompatBuilder == null) {
            Intent intent = new Intent(this, MainH5Activity.class);
            intent.setAction(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            // 设置PendingIntent
            PendingIntent pendingIntent;
            // On Android 12 and later FLAG_IMMUTABLE replaces FLAG_UPDATE_CURRENT instead of being
            // combined with it.
            int pendingIntentFlag = PendingIntent.FLAG_UPDATE_CURRENT;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                pendingIntentFlag = PendingIntent.FLAG_IMMUTABLE;
            }
            // Math.random() is in [0,1), so the request code falls between 10 and 19. For example,
            // 0.73 gives 17.3, which truncates to 17.
            int ran = (int) (Math.random() * 10 + 10);
            pendingIntent = PendingIntent.getActivity(this, ran, intent, pendingIntentFlag);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID);
            builder.setContentTitle(ApkUtil.getAppName(this) + " 正在运行中...");
            builder.setContentText("");
            int appIcon = ApkUtil.getAppIcon(this);
            // An icon id of 0 leaves the small icon unset instead of passing an invalid resource
            // id.
            if (appIcon != 0) {
                builder.setSmallIcon(appIcon);
            }
            builder.setContentIntent(pendingIntent);
            mCompatBuilder = builder;
        }
        return mCompatBuilder;
    }

    private void createNotificationChannel() {
        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel id must match CHANNEL_ID, because the builder attaches its notifications to
        // this channel.
        NotificationChannel nc = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_LOW);
        nc.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        nc.setShowBadge(false);
        mNotificationManager.createNotificationChannel(nc);
    }

    public void startForegroundNotification() {
        if (getCompatBuilder() != null) {
            // On Android 14 and later the three-argument form declares the location foreground
            // service type.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                startForeground(START_ID, getCompatBuilder().build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
            } else {
                startForeground(START_ID, getCompatBuilder().build());
            }
        }
    }

    /**
     * cancelAll clears every notification this app has posted, not only this service's own.
     * stopForeground(true) also removes the foreground notification.
     */
    public void stopForegroundNotification() {
        if (mNotificationManager != null)
            mNotificationManager.cancelAll();
        stopForeground(true);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The channel must exist before startForegroundNotification posts a notification into it.
        createNotificationChannel();
        startForegroundNotification();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent gets START_NOT_STICKY and does not re-post the notification. Any other
        // intent re-posts it and returns whatever the base Service returns.
        if (intent == null)
            return Service.START_NOT_STICKY;
        startForegroundNotification();
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        stopForegroundNotification();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
