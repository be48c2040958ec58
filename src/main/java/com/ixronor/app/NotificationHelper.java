/*
 * Sets up two notification channels, a low-importance one for background work and a
 * high-importance one for messages, and reports whether notifications can reach the user at app
 * and channel level. On Android 8 and later the channel query and the channel settings helper
 * create the channels first, so the lookup and the settings page find them. Where a platform call
 * is missing on older Android or throws, the query and settings methods fall back to the app-wide
 * check or a broader settings page.
 */
package com.ixronor.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

public final class NotificationHelper {
    public static final String CHANNEL_BACKGROUND="novachat_background";
    public static final String CHANNEL_MESSAGES="novachat_messages";

    NotificationHelper(){}

    /**
     * Channels exist only on Android 8 (O) and later, so earlier versions return at once. Creating
     * a channel whose ID already exists is allowed, which lets callers run this before every
     * lookup, and the system keeps the user's importance choice for an existing channel.
     */
    public static void ensureChannels(Context context){
        if(context==null||Build.VERSION.SDK_INT<Build.VERSION_CODES.O)return;
        NotificationManager manager=(NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        if(manager==null)return;
        NotificationChannel background=new NotificationChannel(CHANNEL_BACKGROUND,"帖信社区后台连接",NotificationManager.IMPORTANCE_LOW);
        background.setDescription("用于在后台检查新消息和通知");
        background.setShowBadge(false);
        background.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        manager.createNotificationChannel(background);
        NotificationChannel messages=new NotificationChannel(CHANNEL_MESSAGES,"聊天与互动通知",NotificationManager.IMPORTANCE_HIGH);
        messages.setDescription("私聊、群聊、好友申请、论坛互动和审核结果");
        messages.enableVibration(true);
        messages.enableLights(true);
        messages.setLightColor(Color.parseColor("#FF4F61"));
        messages.setShowBadge(true);
        messages.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        manager.createNotificationChannel(messages);
    }

    /**
     * areNotificationsEnabled needs Android 7 (N), so earlier versions count as enabled. A null
     * context counts as disabled.
     */
    public static boolean appNotificationsEnabled(Context context){
        if(context==null)return false;
        if(Build.VERSION.SDK_INT<Build.VERSION_CODES.N)return true;
        try{
            NotificationManager manager=(NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
            return manager!=null&&manager.areNotificationsEnabled();
        }catch(Exception ignored){
            // Assume enabled when the state cannot be read
            return true;
        }
    }

    /**
     * A channel the user set to IMPORTANCE_NONE counts as off even when app notifications are on,
     * and a missing channel or manager also gives false. Before Android 8 there are no channels,
     * so the app-wide answer is used.
     */
    public static boolean messageChannelEnabled(Context context){
        if(context==null)return false;
        if(Build.VERSION.SDK_INT<Build.VERSION_CODES.O)return appNotificationsEnabled(context);
        try{
            ensureChannels(context);
            NotificationManager manager=(NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel channel=manager==null?null:manager.getNotificationChannel(CHANNEL_MESSAGES);
            return channel!=null&&channel.getImportance()!=NotificationManager.IMPORTANCE_NONE;
        }catch(Exception ignored){
            return appNotificationsEnabled(context);
        }
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK lets this start from a context that is not an activity.
     */
    public static void openAppNotificationSettings(Context context){
        if(context==null)return;
        try{
            Intent intent;
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O){
                intent=new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                intent.putExtra(Settings.EXTRA_APP_PACKAGE,context.getPackageName());
            }else{
                // Before Android 8 the package name and uid are passed as plain extras.
                intent=new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                intent.putExtra("app_package",context.getPackageName());
                intent.putExtra("app_uid",context.getApplicationInfo().uid);
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }catch(Exception ignored){
            // If the notification settings screen cannot be opened, the general app details page
            // is tried instead, and a second failure is ignored.
            try{
                Intent intent=new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.setData(Uri.parse("package:"+context.getPackageName()));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }catch(Exception ignored2){}
        }
    }

    /**
     * Opens the settings page of the message channel itself, creating the channels first so the
     * page has a channel to show. Before Android 8 or on failure it opens the app-wide
     * notification settings instead.
     */
    public static void openMessageChannelSettings(Context context){
        if(context==null)return;
        if(Build.VERSION.SDK_INT<Build.VERSION_CODES.O){
            openAppNotificationSettings(context);
            return;
        }
        try{
            ensureChannels(context);
            Intent intent=new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
            intent.putExtra(Settings.EXTRA_APP_PACKAGE,context.getPackageName());
            intent.putExtra(Settings.EXTRA_CHANNEL_ID,CHANNEL_MESSAGES);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }catch(Exception ignored){openAppNotificationSettings(context);}
    }
}
