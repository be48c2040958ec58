/*
 * Builds a scrollable screen in code that reports whether chat notifications can reach the user
 * and offers buttons to repair each condition. refreshStatus reads notification permission, the
 * message channel, battery optimization and the background flag, last success time and last error
 * kept by SessionManager, then writes them into one status card. Button listeners call
 * MessagePollService, NotificationHelper or system settings intents. onResume rebuilds the report
 * each time the user returns from those settings pages. After stopping or polling, the report is
 * refreshed again on a delay so results written by the service can show.
 */
package com.ixronor.app;

import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class BackgroundSettingsActivity extends BaseActivity {
    private SessionManager session;
    /**
     * Single status card; refreshStatus and the delayed refresh tasks overwrite its text and
     * color.
     */
    private TextView status;
    private LinearLayout content;
    @Override protected void onCreate(Bundle savedInstanceState) { super.onCreate(savedInstanceState); session=new SessionManager(this);
        // Layout params of -1 and -2 mean MATCH_PARENT width and WRAP_CONTENT height; fillViewport
        // lets the ambient background cover the full screen even when content is short.
        NotificationHelper.ensureChannels(this); ScrollView sv=new ScrollView(this); sv.setFillViewport(true); LinearLayout root=new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setPadding(UiUtil.dp(this,20),UiUtil.dp(this,18),UiUtil.dp(this,20),UiUtil.dp(this,28)); root.setBackgroundResource(R.drawable.bg_ambient); sv.addView(root,new FrameLayout.LayoutParams(-1,-2)); content=root;
        TextView back=UiUtil.text(this,"‹ 返回",17,getResources().getColor(R.color.accent)); back.setGravity(Gravity.CENTER_VERTICAL); back.setBackgroundResource(R.drawable.bg_glass_nav); back.setPadding(UiUtil.dp(this,15),0,0,0); root.addView(back,new LinearLayout.LayoutParams(-1,UiUtil.dp(this,54))); back.setOnClickListener(new BackClickListener());
        TextView title=UiUtil.text(this,"后台通知设置",25,getResources().getColor(R.color.text)); title.setTypeface(null,1); title.setPadding(0,UiUtil.dp(this,18),0,0); root.addView(title);
        TextView tip=UiUtil.text(this,"这里会同时检查系统通知权限、聊天通知频道、后台轮询服务和最近一次服务器连接。",15,getResources().getColor(R.color.muted)); tip.setPadding(0,UiUtil.dp(this,10),0,UiUtil.dp(this,16)); root.addView(tip);
        // Placeholder text only; onResume runs after onCreate and replaces it through
        // refreshStatus.
        status=UiUtil.text(this,"正在检查…",14,getResources().getColor(R.color.text)); status.setBackgroundResource(R.drawable.bg_card); status.setPadding(UiUtil.dp(this,16),UiUtil.dp(this,15),UiUtil.dp(this,16),UiUtil.dp(this,15)); root.addView(status,new LinearLayout.LayoutParams(-1,-2));
        // Each button is preceded by a 12dp spacer from space().
        root.addView(space()); root.addView(button("启用后台接收",new EnableBackgroundListener()));
        root.addView(space()); root.addView(button("停用后台接收",new DisableBackgroundListener()));
        root.addView(space()); root.addView(button("发送测试通知",new SendTestListener()));
        root.addView(space()); root.addView(button("立即检查服务器消息",new CheckServerListener()));
        root.addView(space()); root.addView(button("打开聊天与互动通知设置",new OpenChatChannelListener()));
        root.addView(space()); root.addView(button("打开全部通知权限",new OpenNotificationListener()));
        root.addView(space()); root.addView(button("允许忽略电池优化",new BatteryOptimizationListener()));
        root.addView(space()); root.addView(button("打开 Redmi / MIUI 自启动设置",new MiuiAutostartListener()));
        root.addView(space()); root.addView(button("打开应用详细设置",new AppDetailsListener()));
        TextView rule=UiUtil.text(this,"正常状态应为：系统通知已开启、聊天频道已开启、最近连接成功。Redmi、MIUI、HyperOS 还需要允许自启动，并把电池策略设为“不限制”。",14,getResources().getColor(R.color.text)); rule.setBackgroundResource(R.drawable.bg_card); rule.setPadding(UiUtil.dp(this,15),UiUtil.dp(this,14),UiUtil.dp(this,15),UiUtil.dp(this,14)); LinearLayout.LayoutParams ruleLp=new LinearLayout.LayoutParams(-1,-2); ruleLp.setMargins(0,UiUtil.dp(this,20),0,0); root.addView(rule,ruleLp); setContentView(sv); }

    /**
     * Channels are ensured before status is read, so the channel check sees a created channel.
     */
    @Override protected void onResume(){ super.onResume(); NotificationHelper.ensureChannels(this); MessagePollService.start(this); refreshStatus(); }
    /**
     * The card turns danger-colored unless system notifications and the chat channel are both on
     * and no error is stored; background and battery state never affect the color. For example,
     * both on with error "timeout" still gives danger. A success time of 0 or less means no
     * connection has succeeded yet.
     */
    private void refreshStatus(){ boolean enabled=NotificationHelper.appNotificationsEnabled(this); boolean channel=NotificationHelper.messageChannelEnabled(this); boolean battery=isBatteryUnrestricted(); String error=session.lastNotificationError(); long okAt=session.lastNotificationSuccessAt(); StringBuilder s=new StringBuilder(); s.append("系统通知：").append(enabled?"已开启":"已关闭"); s.append("\n聊天通知频道：").append(channel?"已开启":"已关闭"); s.append("\n后台接收：").append(session.backgroundEnabled()?"已启用":"已停用"); s.append("\n电池优化：").append(battery?"不限制":"可能受限制"); s.append("\n最近连接成功：").append(okAt>0?formatTime(okAt):"尚未成功连接"); if(error!=null&&error.length()>0) s.append("\n最近错误：").append(error); status.setText(s.toString()); status.setTextColor(enabled&&channel&&(error==null||error.length()==0)?getResources().getColor(R.color.text):getResources().getColor(R.color.danger)); }
    /**
     * Pattern has no year; a new formatter is made per call. On any formatting failure the raw
     * millisecond value is shown.
     */
    private String formatTime(long time){ try{ return new SimpleDateFormat("MM-dd HH:mm:ss", Locale.getDefault()).format(new Date(time)); }catch(Exception e){ return String.valueOf(time); } }
    /**
     * Below API 23 there is no battery optimization exemption to check, so the app counts as
     * unrestricted; any exception reports false, shown as possibly restricted.
     */
    private boolean isBatteryUnrestricted(){ if(Build.VERSION.SDK_INT<23) return true; try{ PowerManager pm=(PowerManager)getSystemService(POWER_SERVICE); return pm!=null&&pm.isIgnoringBatteryOptimizations(getPackageName()); }catch(Exception e){ return false; } }
    /**
     * A false result from the service means the notification cannot be shown, so the user is sent
     * straight to the app notification settings.
     */
    private void sendTest(){ if(MessagePollService.sendTestNotification(this)) Toast.makeText(this,"测试通知已发送，请查看通知栏",Toast.LENGTH_LONG).show(); else{ Toast.makeText(this,"通知权限或聊天通知频道已关闭，请先开启",Toast.LENGTH_LONG).show(); NotificationHelper.openAppNotificationSettings(this); } }
    /**
     * Full-width 54dp buttons with white text; setAllCaps(false) keeps labels as written, and
     * liquidPress adds the press effect.
     */
    private Button button(String text,View.OnClickListener l){ Button b=new Button(this); b.setText(text); b.setTextColor(0xffffffff); b.setTextSize(15); b.setBackgroundResource(R.drawable.bg_button); b.setOnClickListener(l); b.setAllCaps(false); b.setLayoutParams(new LinearLayout.LayoutParams(-1,UiUtil.dp(this,54))); UiUtil.liquidPress(b); return b; }
    /**
     * Spacer 1px wide and 12dp tall, used only for vertical gaps between buttons.
     */
    private View space(){ View v=new View(this); v.setLayoutParams(new LinearLayout.LayoutParams(1,UiUtil.dp(this,12))); return v; }
    // Falls back to the general battery optimization list, then to the app details page.
    private void openBatteryRequest(){ try{ if(Build.VERSION.SDK_INT>=23){ PowerManager pm=(PowerManager)getSystemService(POWER_SERVICE); if(pm!=null&&pm.isIgnoringBatteryOptimizations(getPackageName())){ Toast.makeText(this,"已经是不限制状态",Toast.LENGTH_SHORT).show(); return; } Intent in=new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS); in.setData(Uri.parse("package:"+getPackageName())); startActivity(in); return; } }catch(Exception ignored){} try{ startActivity(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)); }catch(Exception e){ openAppDetails(); } }
    /**
     * Targets an explicit component; on devices without it startActivity throws, and the catch
     * explains the manual path and falls back to app details.
     */
    private void openMiuiAutostart(){ try{ Intent in=new Intent(); in.setComponent(new ComponentName("com.miui.securitycenter","com.miui.permcenter.autostart.AutoStartManagementActivity")); startActivity(in); }catch(Exception e){ Toast.makeText(this,"未找到专用页面，请在应用详细设置中查找“自启动”或“后台运行”",Toast.LENGTH_LONG).show(); openAppDetails(); } }
    /**
     * Last fallback for the other settings openers; failure is swallowed, so the tap does nothing
     * visible.
     */
    private void openAppDetails(){ try{ Intent in=new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS); in.setData(Uri.parse("package:"+getPackageName())); startActivity(in); }catch(Exception ignored){} }

    /**
     * Each listener stores the outer activity in a field; only the two refresh tasks read it,
     * through listener.activity.
     */
    class BackClickListener implements View.OnClickListener { private final BackgroundSettingsActivity activity=BackgroundSettingsActivity.this; @Override public void onClick(View v){ BackgroundSettingsActivity.this.finish(); } }

    /**
     * Status is refreshed immediately, unlike the stop path.
     */
    class EnableBackgroundListener implements View.OnClickListener { private final BackgroundSettingsActivity activity=BackgroundSettingsActivity.this; @Override public void onClick(View v){ MessagePollService.enableAndStart(activity); Toast.makeText(activity,"后台接收已启用",Toast.LENGTH_SHORT).show(); refreshStatus(); } }

    /**
     * Refresh is delayed 350 ms after stop before the flag and state are read again; posting on
     * the status view runs the task on the UI thread.
     */
    class DisableBackgroundListener implements View.OnClickListener { private final BackgroundSettingsActivity activity=BackgroundSettingsActivity.this; @Override public void onClick(View v){ MessagePollService.stop(activity); Toast.makeText(activity,"后台接收已停用",Toast.LENGTH_SHORT).show(); status.postDelayed(new DisableRefreshTask(this),350); } class DisableRefreshTask implements Runnable { private final DisableBackgroundListener listener; DisableRefreshTask(DisableBackgroundListener listener){ this.listener=listener; } public void run(){ listener.activity.refreshStatus(); } } }

    class SendTestListener implements View.OnClickListener { private final BackgroundSettingsActivity activity=BackgroundSettingsActivity.this; @Override public void onClick(View v){ BackgroundSettingsActivity.this.sendTest(); } }

    /**
     * Polling is refused while background receiving is off. The service is started before pollNow,
     * and the status is refreshed once after 1800 ms so a success time or error recorded by then
     * can appear; a slower poll shows only on the next refresh or resume.
     */
    class CheckServerListener implements View.OnClickListener { private final BackgroundSettingsActivity activity=BackgroundSettingsActivity.this; @Override public void onClick(View v){ if(!session.backgroundEnabled()){ Toast.makeText(BackgroundSettingsActivity.this,"请先启用后台接收",Toast.LENGTH_LONG).show(); return; } MessagePollService.start(BackgroundSettingsActivity.this); MessagePollService.pollNow(BackgroundSettingsActivity.this); Toast.makeText(BackgroundSettingsActivity.this,"已开始检查，请稍后查看连接状态",Toast.LENGTH_SHORT).show(); status.postDelayed(new CheckRefreshTask(this),1800); } class CheckRefreshTask implements Runnable { private final CheckServerListener listener; CheckRefreshTask(CheckServerListener listener){ this.listener=listener; } public void run(){ listener.activity.refreshStatus(); } } }

    /**
     * The channel exists because onCreate and onResume ensure it.
     */
    class OpenChatChannelListener implements View.OnClickListener { private final BackgroundSettingsActivity activity=BackgroundSettingsActivity.this; @Override public void onClick(View v){ NotificationHelper.openMessageChannelSettings(BackgroundSettingsActivity.this); } }

    class OpenNotificationListener implements View.OnClickListener { private final BackgroundSettingsActivity activity=BackgroundSettingsActivity.this; @Override public void onClick(View v){ NotificationHelper.openAppNotificationSettings(BackgroundSettingsActivity.this); } }

    /**
     * Delegates to openBatteryRequest, which reports the already-exempt case instead of opening a
     * page.
     */
    class BatteryOptimizationListener implements View.OnClickListener { private final BackgroundSettingsActivity activity=BackgroundSettingsActivity.this; @Override public void onClick(View v){ BackgroundSettingsActivity.this.openBatteryRequest(); } }

    /**
     * Falls back to app details when the autostart page is unavailable.
     */
    class MiuiAutostartListener implements View.OnClickListener { private final BackgroundSettingsActivity activity=BackgroundSettingsActivity.this; @Override public void onClick(View v){ BackgroundSettingsActivity.this.openMiuiAutostart(); } }

    class AppDetailsListener implements View.OnClickListener { private final BackgroundSettingsActivity activity=BackgroundSettingsActivity.this; @Override public void onClick(View v){ BackgroundSettingsActivity.this.openAppDetails(); } }
}
