/*
 * Keeps a foreground service running that repeatedly long-polls a sync endpoint and turns each
 * returned event into a system notification, with static helpers to start, trigger, stop and test
 * it. The static entry points read the login and background-enabled flags from SessionManager, and
 * the service checks those same flags again at creation, at each start command, at every poll and
 * before each reschedule. Each poll runs its request on a new thread, saves the returned cursor
 * through SessionManager, then posts itself again on the handler, waiting longer after failures.
 * An alarm aimed at RestartReceiver is armed at start, on task removal and on unplanned
 * destruction, and only the explicit stop command cancels it.
 */
package com.ixronor.app;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Work is split across two threads: the handler, on the thread that created the service, only
 * schedules, while each request and the display of its events run on a worker thread that poll
 * starts.
 */
public class MessagePollService extends Service {
    private static final String ACTION_STOP = "com.ixronor.app.STOP_BACKGROUND";
    private static final String ACTION_POLL_NOW = "com.ixronor.app.POLL_NOW";
    private static final int FOREGROUND_ID = 1001;
    /**
     * Serves as both the request code of the test notification's tap intent and its notification
     * id, so a repeated test replaces the previous one instead of stacking.
     */
    private static final int TEST_ID = 1999;
    /**
     * A fixed request code shared by scheduleRestart and cancelRestart. Because both build an
     * equal intent with this code, cancelRestart reaches the alarm that scheduleRestart set, and
     * each new schedule replaces the earlier alarm instead of adding a second one.
     */
    private static final int RESTART_REQUEST = 9021;
    /**
     * Delay of the restart alarm armed in onCreate and onStartCommand: two minutes, in
     * elapsed-realtime milliseconds.
     */
    private static final long WATCHDOG_MS = 120000L;

    private SessionManager session;
    private Handler handler;
    /**
     * Set just before a worker thread starts and cleared in its finally block, so at most one
     * request is in flight, and poll returns early while it is set. It is volatile because the
     * worker thread clears it while the handler thread reads it.
     */
    private volatile boolean polling;
    /**
     * Number of polls in a row that ended in a non-auth exception. Any success resets it to zero,
     * and it sets both the retry delay and the point at which the foreground text shows the error.
     */
    private int consecutiveFailures;
    /**
     * Marks a stop the service chose itself: a stop command, a failed precondition in onCreate, or
     * an expired login. When it is set, onDestroy arms no restart alarm and the worker does not
     * post the task again.
     */
    private boolean intentionalStop;

    /**
     * A single runnable instance, so handler.removeCallbacks can find and drop any pending poll
     * before a new one is posted.
     */
    private Runnable task = new Runnable() {
        public void run() {
            poll();
        }
    };

    /**
     * Does nothing unless the session is logged in with background mode on. From API 26 the
     * service is started as a foreground service, which obliges onCreate to call startForeground
     * promptly. A start failure is recorded on the session as a poll error rather than thrown.
     */
    public static void start(Context context) {
        if (context == null) {
            return;
        }
        // Channels are created before the service starts, so the foreground notification posted in
        // onCreate already has its channel.
        NotificationHelper.ensureChannels(context);
        SessionManager session = new SessionManager(context);
        if (!session.isLoggedIn() || !session.backgroundEnabled()) {
            return;
        }
        Intent intent = new Intent(context, MessagePollService.class);
        try {
            if (Build.VERSION.SDK_INT >= 26) {
                context.startForegroundService(intent);
            } else {
                context.startService(intent);
            }
        } catch (Exception e) {
            session.markNotificationPollError("后台服务启动失败：" + safe(e));
        }
    }

    /**
     * Saves the background flag before calling start, because start returns without starting while
     * the flag is off.
     */
    public static void enableAndStart(Context context) {
        if (context == null) {
            return;
        }
        SessionManager session = new SessionManager(context);
        session.setBackgroundEnabled(true);
        start(context);
    }

    /**
     * Unlike start, this checks neither login nor the background flag; if either fails, onCreate
     * stops the service again. onStartCommand never tests for ACTION_POLL_NOW: any start that is
     * not a stop cancels the pending poll and posts one at once.
     */
    public static void pollNow(Context context) {
        if (context == null) {
            return;
        }
        Intent intent = new Intent(context, MessagePollService.class);
        intent.setAction(ACTION_POLL_NOW);
        try {
            if (Build.VERSION.SDK_INT >= 26) {
                context.startForegroundService(intent);
            } else {
                context.startService(intent);
            }
        } catch (Exception e) {
            new SessionManager(context).markNotificationPollError("立即检查失败：" + safe(e));
        }
    }

    /**
     * Turns the flag off first, so that however the service ends, onDestroy sees background mode
     * off and arms no restart. If sending the stop action throws, stopService is tried directly
     * and its own failure is ignored.
     */
    public static void stop(Context context) {
        if (context == null) {
            return;
        }
        new SessionManager(context).setBackgroundEnabled(false);
        Intent intent = new Intent(context, MessagePollService.class);
        intent.setAction(ACTION_STOP);
        try {
            // The stop action reaches onStartCommand, which also drops the pending poll and
            // cancels the restart alarm; a plain stopService does neither.
            context.startService(intent);
        } catch (Exception e) {
            try {
                context.stopService(new Intent(context, MessagePollService.class));
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Returns true only after the notification was handed to NotificationManager. Disabled app
     * notifications, a disabled message channel, a missing manager or any exception all give
     * false.
     */
    public static boolean sendTestNotification(Context context) {
        if (context == null) {
            return false;
        }
        NotificationHelper.ensureChannels(context);
        if (!NotificationHelper.appNotificationsEnabled(context) || !NotificationHelper.messageChannelEnabled(context)) {
            return false;
        }
        try {
            Intent open = new Intent(context, BackgroundSettingsActivity.class);
            open.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            PendingIntent pe = PendingIntent.getActivity(context, TEST_ID, open, pendingFlags());
            Notification.Builder builder = builder(context, NotificationHelper.CHANNEL_MESSAGES)
                    .setSmallIcon(R.drawable.ic_notification)
                    .setContentTitle("帖信社区测试通知")
                    .setContentText("通知权限和聊天消息频道工作正常")
                    .setStyle(new Notification.BigTextStyle().bigText("通知权限和聊天消息频道工作正常。接下来请让另一账号发送一条消息，测试服务器通知链路。"))
                    .setAutoCancel(true)
                    .setContentIntent(pe)
                    .setColor(Color.parseColor("#FF4F61"))
                    .setWhen(System.currentTimeMillis())
                    .setShowWhen(true);
            if (Build.VERSION.SDK_INT >= 21) {
                builder.setCategory(Notification.CATEGORY_STATUS).setVisibility(Notification.VISIBILITY_PRIVATE);
            }
            // Category and lock-screen visibility above exist only from API 21. Below API 26 there
            // are no channels, so priority and the default sound and vibration are set on the
            // notification itself.
            if (Build.VERSION.SDK_INT < 26) {
                builder.setPriority(Notification.PRIORITY_HIGH).setDefaults(Notification.DEFAULT_ALL);
            }
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager == null) {
                return false;
            }
            manager.notify(TEST_ID, builder.build());
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * startForeground runs before any check, because a service begun with startForegroundService
     * must call it even if it stops right away. If login and background mode hold, the watchdog
     * alarm is armed and a first poll is posted. Otherwise the stop is marked intentional and the
     * service ends.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        session = new SessionManager(this);
        handler = new Handler();
        NotificationHelper.ensureChannels(this);
        try {
            startForeground(FOREGROUND_ID, foregroundNotification("长连接接收新消息"));
        } catch (Exception e) {
            session.markNotificationPollError("前台服务通知失败：" + safe(e));
        }
        if (session.isLoggedIn() && session.backgroundEnabled()) {
            scheduleRestart(WATCHDOG_MS);
            handler.post(task);
        } else {
            intentionalStop = true;
            stopSelf();
        }
    }

    /**
     * START_STICKY asks the system to recreate the service after it is killed, while the stop path
     * returns START_NOT_STICKY. Arming the watchdog again here moves the single alarm to two
     * minutes from now.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_STOP.equals(intent.getAction())) {
            intentionalStop = true;
            if (handler != null) {
                handler.removeCallbacks(task);
            }
            cancelRestart();
            stopForeground(true);
            stopSelf();
            return START_NOT_STICKY;
        }
        if (session != null && session.isLoggedIn() && session.backgroundEnabled() && handler != null) {
            scheduleRestart(WATCHDOG_MS);
            // Removing before posting leaves only one queued poll. poll's own busy flag still
            // drops the run if a request is already in flight.
            handler.removeCallbacks(task);
            handler.post(task);
        }
        return START_STICKY;
    }

    /**
     * When the app's task is removed, for example by swiping it from recents, a short 1.2 s
     * restart alarm is armed, but only while login and background mode still hold.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        if (session != null && session.isLoggedIn() && session.backgroundEnabled()) {
            scheduleRestart(1200);
        }
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        if (handler != null) {
            handler.removeCallbacks(task);
        }
        // A 2.5 s restart is armed only when the service did not choose to stop. Stop commands,
        // failed preconditions and expired logins set intentionalStop first.
        if (!intentionalStop && session != null && session.isLoggedIn() && session.backgroundEnabled()) {
            scheduleRestart(2500);
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Arms a one-shot wakeup alarm on the elapsed-realtime clock, which ignores wall-clock
     * changes. For example, delayMs 2500 fires 2.5 s from now even if the device sleeps. From API
     * 23, setAndAllowWhileIdle lets it fire during Doze. Any failure is swallowed and leaves no
     * alarm.
     */
    private void scheduleRestart(long delayMs) {
        try {
            Intent intent = new Intent(this, RestartReceiver.class);
            intent.setAction("com.ixronor.app.RESTART_BACKGROUND");
            PendingIntent pe = PendingIntent.getBroadcast(this, RESTART_REQUEST, intent, pendingFlags());
            AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
            if (alarmManager == null) {
                return;
            }
            long trigger = SystemClock.elapsedRealtime() + delayMs;
            if (Build.VERSION.SDK_INT >= 23) {
                alarmManager.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, trigger, pe);
            } else {
                alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, trigger, pe);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Cancels both the alarm and the PendingIntent itself. The intent must match the action,
     * target and request code used in scheduleRestart for the cancel to reach that alarm.
     */
    private void cancelRestart() {
        try {
            Intent intent = new Intent(this, RestartReceiver.class);
            intent.setAction("com.ixronor.app.RESTART_BACKGROUND");
            PendingIntent pe = PendingIntent.getBroadcast(this, RESTART_REQUEST, intent, pendingFlags());
            AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
            if (alarmManager != null) {
                alarmManager.cancel(pe);
            }
            pe.cancel();
        } catch (Exception ignored) {
        }
    }

    /**
     * Builds the ongoing notification on the background channel; tapping it opens MainActivity.
     * Low priority is set only below API 26, where no channel can supply it.
     */
    private Notification foregroundNotification(String text) {
        Intent open = new Intent(this, MainActivity.class);
        PendingIntent pe = PendingIntent.getActivity(this, 11, open, pendingFlags());
        Notification.Builder builder = builder(this, NotificationHelper.CHANNEL_BACKGROUND)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle("帖信社区正在接收消息")
                .setContentText(text)
                .setOngoing(true)
                .setContentIntent(pe)
                .setColor(Color.parseColor("#FF4F61"))
                .setWhen(System.currentTimeMillis())
                .setShowWhen(false);
        if (Build.VERSION.SDK_INT >= 21) {
            builder.setCategory(Notification.CATEGORY_SERVICE).setVisibility(Notification.VISIBILITY_PRIVATE);
        }
        if (Build.VERSION.SDK_INT < 26) {
            builder.setPriority(Notification.PRIORITY_LOW);
        }
        return builder.build();
    }

    /**
     * Posting again under FOREGROUND_ID replaces the text of the running foreground notification
     * without restarting the service. Errors are ignored.
     */
    private void updateForeground(String text) {
        try {
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager != null) {
                manager.notify(FOREGROUND_ID, foregroundNotification(text));
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Channel ids exist only from API 26. Older releases use the constructor without a channel,
     * and channelId goes unused.
     */
    private static Notification.Builder builder(Context context, String channelId) {
        if (Build.VERSION.SDK_INT >= 26) {
            return new Notification.Builder(context, channelId);
        }
        return new Notification.Builder(context);
    }

    /**
     * FLAG_UPDATE_CURRENT lets a reused request code refresh the extras of an existing
     * PendingIntent. FLAG_IMMUTABLE is added from API 23, where the constant exists.
     */
    private static int pendingFlags() {
        return Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT;
    }

    /**
     * Runs on the handler thread and only launches work; the request itself runs on a fresh
     * thread, so the long poll does not block the handler. The worker's finally block posts the
     * next poll, so the loop continues until a precondition fails or intentionalStop is set.
     */
    private void poll() {
        if (polling || session == null || !session.isLoggedIn() || !session.backgroundEnabled()) {
            return;
        }
        polling = true;
        final MessagePollService owner = this;
        Runnable work = new Runnable() {
            public void run() {
                PowerManager.WakeLock wakeLock = null;
                try {
                    PowerManager powerManager = (PowerManager) owner.getSystemService(POWER_SERVICE);
                    if (powerManager != null) {
                        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "TieXin:messagePoll");
                        // The timeout releases the wake lock after 35 s even if the finally block
                        // never reaches release. That span covers one long poll plus the display
                        // of its events.
                        wakeLock.acquire(35000);
                    }
                    // A stored id of 0 means there is no cursor yet, so the request asks for a
                    // bootstrap with no wait. Otherwise it asks for events after that id.
                    long after = owner.session.lastEventId();
                    // The first sync bootstraps without waiting; later syncs long-poll.
                    int wait = after == 0 ? 0 : 20;
                    JSONObject response = ApiClient.get("sync_v53.php?after=" + after + "&wait=" + wait + (after == 0 ? "&bootstrap=1" : ""), owner.session.token());
                    // A missing cursor keeps the old id, and a negative one is clamped to 0. For
                    // example, cursor -5 with after 40 stores 0, which makes the next request a
                    // bootstrap.
                    long cursor = Math.max(0L, response.optLong("cursor", after));
                    JSONArray events = response.optJSONArray("events");
                    // Null entries are skipped, and every event is shown before the cursor is
                    // saved.
                    if (events != null) {
                        for (int i = 0; i < events.length(); i++) {
                            JSONObject event = events.optJSONObject(i);
                            if (event != null) {
                                owner.showEvent(event);
                            }
                        }
                    }
                    // The cursor is written to the session only when it moved.
                    if (cursor != after) {
                        owner.session.setLastEventId(cursor);
                    }
                    owner.consecutiveFailures = 0;
                    owner.session.markNotificationPollSuccess();
                    owner.updateForeground("长连接在线 · 后台实时接收");
                } catch (ApiClient.AuthExpiredException e) {
                    owner.session.clear();
                    owner.intentionalStop = true;
                    owner.showLoginExpired();
                    owner.stopSelf();
                } catch (Exception e) {
                    owner.consecutiveFailures += 1;
                    String friendly = safe(e);
                    owner.session.markNotificationPollError(friendly);
                    if (owner.consecutiveFailures >= 2) {
                        owner.updateForeground("连接异常：" + shortText(friendly, 32));
                    }
                } finally {
                    if (wakeLock != null) {
                        try {
                            if (wakeLock.isHeld()) {
                                wakeLock.release();
                            }
                        } catch (Exception ignored) {
                        }
                    }
                    // Cleared before the next poll is posted, so that poll is not dropped by the
                    // busy check in poll.
                    owner.polling = false;
                    // The delay after a success is 250 ms. After failures it is 1.5 s times the
                    // count: 1 failure waits 1.5 s, 4 wait 6 s, and 10 or more wait the 15 s cap.
                    if (owner.handler != null && owner.session != null && owner.session.isLoggedIn() && owner.session.backgroundEnabled() && !owner.intentionalStop) {
                        // Back off linearly after failures, capped at 15 seconds.
                        owner.handler.postDelayed(owner.task, owner.consecutiveFailures > 0 ? Math.min(15000, 1500L * (long) owner.consecutiveFailures) : 250);
                    }
                }
            }
        };
        // A new thread per poll; the busy flag keeps these threads from overlapping.
        new Thread(work).start();
    }

    /**
     * Posts a tappable notification and also tries to open the login screen at once. A start from
     * a service has no activity task of its own, so NEW_TASK is set, and CLEAR_TASK drops the
     * existing task. Each step swallows its own failure.
     */
    private void showLoginExpired() {
        Intent intent = new Intent(this, LoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // 9912 serves as both the request code here and the notification id below, so a repeated
        // expiry replaces the earlier notice.
        PendingIntent pe = PendingIntent.getActivity(this, 9912, intent, pendingFlags());
        try {
            Notification notification = baseMessageBuilder()
                    .setContentTitle("帖信社区登录已失效")
                    .setContentText("请重新登录后继续接收消息")
                    .setAutoCancel(true)
                    .setContentIntent(pe)
                    .build();
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager != null) {
                manager.notify(9912, notification);
            }
        } catch (Exception ignored) {
        }
        try {
            startActivity(intent);
        } catch (Exception ignored) {
        }
    }

    /**
     * Shared base for notifications on the message channel. The CATEGORY_MESSAGE set here is
     * replaced by the category that showEvent chooses.
     */
    private Notification.Builder baseMessageBuilder() {
        Notification.Builder builder = builder(this, NotificationHelper.CHANNEL_MESSAGES)
                .setSmallIcon(R.drawable.ic_notification)
                .setColor(Color.parseColor("#FF4F61"))
                .setWhen(System.currentTimeMillis())
                .setShowWhen(true);
        if (Build.VERSION.SDK_INT >= 21) {
            builder.setVisibility(Notification.VISIBILITY_PRIVATE).setCategory(Notification.CATEGORY_MESSAGE);
        }
        if (Build.VERSION.SDK_INT < 26) {
            builder.setPriority(Notification.PRIORITY_HIGH).setDefaults(Notification.DEFAULT_ALL);
        }
        return builder;
    }

    /**
     * Maps the event type to a title, a body and a target screen. An unknown type keeps the
     * generic defaults, opens MainActivity and uses the social category. Missing data becomes an
     * empty object, so every optString default applies.
     */
    private void showEvent(JSONObject event) {
        String type = event.optString("type");
        JSONObject data = event.optJSONObject("data");
        if (data == null) {
            data = new JSONObject();
        }
        String title = "帖信社区";
        String messageBody = "你有一条新通知";
        Intent open = new Intent(this, MainActivity.class);
        // Events without an id get one from the current time modulo 1e9, which keeps it within int
        // range.
        int eventId = event.optInt("id", (int) (System.currentTimeMillis() % 1000000000L));
        String category = Notification.CATEGORY_SOCIAL;
        if ("message".equals(type)) {
            title = data.optString("sender_name", "新消息");
            messageBody = data.optString("body", "发来一条消息");
            open = new Intent(this, ChatActivity.class);
            open.putExtra("friend_id", data.optInt("sender_id"));
            open.putExtra("friend_name", data.optString("sender_name", "好友"));
            category = Notification.CATEGORY_MESSAGE;
        } else if ("group_message".equals(type)) {
            title = data.optString("group_name", "群聊") + " · " + data.optString("sender_name", "成员");
            messageBody = data.optString("body", "发来一条群消息");
            open = new Intent(this, ChatActivity.class);
            open.putExtra("group_id", data.optInt("group_id"));
            open.putExtra("group_name", data.optString("group_name", "群聊"));
            category = Notification.CATEGORY_MESSAGE;
        } else if ("group_invite".equals(type)) {
            title = "新的群聊邀请";
            messageBody = data.optString("from_name", "好友") + " 邀请你加入「" + data.optString("group_name", "群聊") + "」";
            open = new Intent(this, NotificationCenterActivity.class);
        } else if ("group_join_request".equals(type)) {
            title = data.optString("name", "有人") + " 申请加入群聊";
            messageBody = data.optString("body", "有新的入群申请");
            open = new Intent(this, GroupManageActivity.class);
            open.putExtra("group_id", data.optInt("group_id"));
        } else if ("group_invite_accepted".equals(type)) {
            title = "成员已加入群聊";
            messageBody = data.optString("name", "好友") + " 已加入「" + data.optString("group_name", "群聊") + "」";
            open = new Intent(this, ChatActivity.class);
            open.putExtra("group_id", data.optInt("group_id"));
            open.putExtra("group_name", data.optString("group_name", "群聊"));
        } else if ("group_invite_rejected".equals(type)) {
            title = "群聊邀请未接受";
            messageBody = data.optString("name", "对方") + " 未加入「" + data.optString("group_name", "群聊") + "」";
            open = new Intent(this, NotificationCenterActivity.class);
        } else if ("group_admin_changed".equals(type)) {
            title = data.optBoolean("enabled") ? "你已被设为群管理员" : "管理员身份已取消";
            messageBody = "群聊：" + data.optString("group_name", "群聊");
            open = new Intent(this, NotificationCenterActivity.class);
        } else if ("group_kicked".equals(type)) {
            title = "你已被移出群聊";
            messageBody = "群聊：" + data.optString("group_name", "群聊");
            open = new Intent(this, NotificationCenterActivity.class);
        } else if ("group_notice".equals(type)) {
            title = data.optString("group_name", "群聊");
            messageBody = data.optString("message", "群资料已更新");
            open = new Intent(this, NotificationCenterActivity.class);
        } else if ("friend_request".equals(type)) {
            title = "新的好友申请";
            messageBody = data.optString("from_name", "有人") + " 请求添加你为好友";
            open = new Intent(this, NotificationCenterActivity.class);
        } else if ("friend_accept".equals(type)) {
            title = "好友申请已通过";
            messageBody = data.optString("name", "对方") + " 已成为你的好友";
            open = new Intent(this, MainActivity.class);
            open.putExtra("open_tab", 2);
        } else if ("friend_reject".equals(type)) {
            title = "好友申请未通过";
            messageBody = data.optString("name", "对方") + " 拒绝了好友申请";
            open = new Intent(this, NotificationCenterActivity.class);
        } else if ("mention".equals(type)) {
            title = data.optString("name", "有人") + " @了你";
            messageBody = data.optString("body", "在社区内容中提到了你");
            open = postTarget(data);
        } else if ("user_follow".equals(type)) {
            title = data.optString("name", "有人") + " 关注了你";
            messageBody = "点击查看对方主页";
            open = new Intent(this, UserProfileActivity.class);
            open.putExtra("user_id", data.optInt("user_id"));
        } else if ("software_update".equals(type)) {
            title = "收藏的软件有新版本";
            messageBody = data.optString("body", "软件已更新");
            open = new Intent(this, SoftwareDetailActivity.class);
            open.putExtra("software_id", data.optInt("software_id"));
        } else if ("task_reward".equals(type)) {
            title = "成长任务奖励";
            messageBody = data.optString("body", "积分已到账");
            open = new Intent(this, GrowthCenterActivity.class);
        } else if ("moment_like".equals(type)) {
            title = "论坛帖子收到点赞";
            messageBody = data.optString("name", "用户") + " 赞了你的帖子";
            open = postTarget(data);
        } else if ("moment_comment".equals(type)) {
            title = "论坛帖子收到评论";
            messageBody = data.optString("name", "用户") + "：" + data.optString("body", "");
            open = postTarget(data);
        } else if ("moment_comment_reply".equals(type)) {
            title = "论坛评论收到回复";
            messageBody = data.optString("name", "用户") + "：" + data.optString("body", "");
            open = postTarget(data);
        } else if ("post_review".equals(type)) {
            title = "approved".equals(data.optString("status")) ? "帖子审核已通过" : "帖子审核未通过";
            // The note is appended only when it is not empty. For example, title "A" with note "B"
            // gives "A · B", and an empty note gives just "A".
            messageBody = data.optString("title", "你的帖子") + (data.optString("note").length() > 0 ? " · " + data.optString("note") : "");
            open = postTarget(data);
        } else if ("sponsor_review".equals(type)) {
            title = "approved".equals(data.optString("status")) ? "赞助记录已确认" : "赞助记录未通过";
            messageBody = "金额 ¥" + data.optString("amount", "0.00") + (data.optString("note").length() > 0 ? " · " + data.optString("note") : "");
            open = new Intent(this, SponsorActivity.class);
        } else if ("lottery_win".equals(type)) {
            title = "恭喜抽中奖品";
            messageBody = data.optString("title", "社区抽奖") + " · " + data.optString("prize", "奖品");
            open = new Intent(this, LotteryActivity.class);
        } else if ("referral_reward".equals(type)) {
            title = "邀请奖励已到账";
            messageBody = data.optString("invitee_name", "新用户") + " 完成注册，你获得 " + data.optInt("points") + " 积分";
            open = new Intent(this, InviteActivity.class);
        } else if ("referral_new_user_bonus".equals(type)) {
            title = "新用户奖励已到账";
            messageBody = "通过邀请注册获得 " + data.optInt("points") + " 积分";
            open = new Intent(this, InviteActivity.class);
        }
        open.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The request code and the notification id are both 2000 + |id mod 1e9|; for example, id
        // 42 gives 2042. A repeated event id replaces its earlier notification, while distinct ids
        // get separate PendingIntents, so FLAG_UPDATE_CURRENT does not overwrite another event's
        // extras.
        PendingIntent pe = PendingIntent.getActivity(this, 2000 + Math.abs(eventId % 1000000000), open, pendingFlags());
        try {
            Notification.Builder builder = baseMessageBuilder()
                    .setContentTitle(title)
                    .setContentText(messageBody)
                    .setStyle(new Notification.BigTextStyle().bigText(messageBody))
                    .setAutoCancel(true)
                    .setContentIntent(pe);
            if (Build.VERSION.SDK_INT >= 21) {
                builder.setCategory(category);
            }
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager != null) {
                manager.notify(2000 + Math.abs(eventId % 1000000000), builder.build());
                // Counted as shown only when a NotificationManager was available to post it.
                session.markNotificationShown();
            }
        } catch (Exception e) {
            session.markNotificationPollError("显示通知失败：" + safe(e));
        }
    }

    /**
     * Prefers moment_id and falls back to post_id; when both are missing the extra is 0.
     */
    private Intent postTarget(JSONObject data) {
        Intent i = new Intent(this, PostDetailActivity.class);
        i.putExtra("post_id", data.optInt("moment_id", data.optInt("post_id")));
        return i;
    }

    /**
     * Returns the trimmed exception message, or the exception's simple class name when the message
     * is blank. For example, a NullPointerException with no message yields "NullPointerException".
     */
    private static String safe(Throwable e) {
        if (e == null) {
            return "未知错误";
        }
        String m = e.getMessage();
        if (m == null || m.trim().length() == 0) {
            return e.getClass().getSimpleName();
        }
        return m.trim();
    }

    /**
     * For example, max 32 with 40-character text returns the first 32 characters plus an ellipsis,
     * 33 characters in all. Text of 32 characters or fewer is returned unchanged.
     */
    private static String shortText(String value, int max) {
        if (value == null) {
            return "未知错误";
        }
        if (value.length() <= max) {
            return value;
        }
        return value.substring(0, max) + "…";
    }
}
