/*
 * Builds an admin dashboard from one overview JSON response and sends each admin action back as a
 * JSON POST to the same endpoint. onResume checks the session, then load() fetches the overview on
 * a worker thread. render() then rebuilds the content column: stats, action cards, qq_login
 * settings, ads, reports, software submissions and the audit log. Dialogs and buttons start a
 * request body with simple(action) and pass it to post(), whose result handler shows the server
 * message, clears cached ad or channel data where needed and reloads. The loading flag lets only
 * one request run at a time; it is set on the UI thread and cleared by each result or error
 * handler. An ad image comes back as an activity result, is prepared on a background thread and is
 * held in pendingAdImage until the ad dialog saves.
 */
package com.ixronor.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdminV4Activity extends BaseActivity {
    /**
     * Request code that links the picker opened by PickAdImageListener to the branch in
     * onActivityResult; any other request code is ignored there.
     */
    private static final int PICK_AD_IMAGE = 811;
    /**
     * Labels shown in the placement spinner; index i here pairs with index i of PLACEMENT_CODES,
     * so both arrays must keep the same length and order.
     */
    private static final String[] PLACEMENT_LABELS = {"全部页面", "首页", "社区分类", "发现", "我的", "帖子详情", "聊天"};
    /**
     * Placement values sent to and read from the server. placementLabel and placementIndex search
     * this array, and the save path indexes it with the spinner position.
     */
    private static final String[] PLACEMENT_CODES = {"all", "home", "boards", "discover", "profile", "post", "chat"};

    private SessionManager session;
    private LinearLayout content;
    private ProgressBar progress;
    /**
     * True while an overview load or a POST is in flight. load() and post() return at once while
     * it is set, so a second tap during a request does nothing. OverviewRenderUpdate,
     * PostResultUpdate and ErrorUpdate clear it on the UI thread.
     */
    private boolean loading;
    /**
     * Bytes of the image chosen in the current ad dialog, or null. adDialog clears it,
     * ImageReadyUpdate fills it and ImageErrorUpdate clears it again. SaveAdClickListener reads it
     * to decide whether a new ad may be saved and whether to send image_base64.
     */
    private byte[] pendingAdImage;
    /**
     * Pick button and preview of the most recently built ad dialog. The image callbacks reach them
     * through these fields rather than through the dialog, and the fields are not cleared when the
     * dialog closes, so the callbacks only check for null.
     */
    private Button pendingAdPick;
    private ImageView pendingAdPreview;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only wires up the static layout; data is fetched in onResume, so each return to the
        // screen refreshes it.
        setContentView(R.layout.activity_admin_v4);
        session = new SessionManager(this);
        content = findViewById(R.id.content);
        progress = findViewById(R.id.progress);
        findViewById(R.id.back).setOnClickListener(new BackClickListener());
        findViewById(R.id.refresh).setOnClickListener(new RefreshClickListener());
    }

    /**
     * The admin check runs on every resume, not only at creation, so a session whose isAdmin() now
     * returns false is sent away on return. Returning from the image picker also comes through
     * here, after onActivityResult, and reloads the overview. An open ad dialog is a separate
     * window, so clearing content does not remove it.
     */
    @Override protected void onResume() { super.onResume(); if (!session.isAdmin()) { Toast.makeText(this, "只有管理员可以访问", Toast.LENGTH_LONG).show(); finish(); } else load(); }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Ignores other request codes, a cancelled pick and a result without a URI; in those cases
        // pendingAdImage keeps its previous value.
        if (requestCode != PICK_AD_IMAGE || resultCode != RESULT_OK || data == null || data.getData() == null) {
            return;
        }
        final Uri uri = data.getData();
        // The pick button stays disabled until ImageReadyUpdate or ImageErrorUpdate re-enables it,
        // so a second pick cannot start while the first image is still being prepared.
        if (pendingAdPick != null) {
            pendingAdPick.setEnabled(false);
            pendingAdPick.setText("正在处理图片……");
        }
        // Preparation reads through the content resolver, so it runs on its own thread and reports
        // back through runOnUiThread.
        new Thread(new ImagePrepTask(uri)).start();
    }

    private TextView heading(String text) { TextView t=UiUtil.text(this,text,20,getResources().getColor(R.color.text)); t.setTypeface(null,Typeface.BOLD); t.setPadding(0,UiUtil.dp(this,22),0,UiUtil.dp(this,10)); return t; }
    private TextView label(String text) { TextView t=UiUtil.text(this,text,13,getResources().getColor(R.color.muted)); t.setPadding(0,UiUtil.dp(this,10),0,UiUtil.dp(this,5)); return t; }
    /**
     * Returns without effect while any request is in flight. Otherwise it sets the flag and shows
     * the progress bar before the worker starts, so the flag is already set when the result
     * arrives.
     */
    private void load() { if (loading) return; loading=true; progress.setVisibility(View.VISIBLE); new Thread(new OverviewLoader()).start(); }

    /**
     * Clears and rebuilds the whole column on each call. Every section reads through opt* getters,
     * so a missing key yields an empty-state line or default values rather than an exception.
     */
    private void render(JSONObject o) {
        content.removeAllViews();
        renderStats(o.optJSONObject("stats"), o.optJSONObject("integrity"));
        content.addView(heading("常用管理"));
        addAction("轮播广告", "上传图片、选择展示页面，可以添加多条并自动轮播", "新建广告", new NewAdClickListener());
        addAction("社区活动", "创建报名活动并填写结束时间和奖品", "创建活动", new NewEventClickListener());
        addAction("内容过滤", "设置发帖、评论和聊天中的敏感词", "设置敏感词", new FilterClickListener());
        addAction("数据备份", "创建不包含令牌和两步验证密钥的安全备份", "立即备份", new BackupClickListener());
        renderQqLogin(o.optJSONObject("qq_login"));
        content.addView(heading("广告管理"));
        // Ads are numbered from 1 in server order, so the first array entry is labelled as
        // carousel item 1.
        JSONArray ads=o.optJSONArray("ads"); if(ads==null||ads.length()==0) content.addView(emptyText("还没有广告，点击上方“新建广告”添加")); else for(int i=0;i<ads.length();i++) addAd(ads.optJSONObject(i), i + 1);
        content.addView(heading("待处理举报"));
        JSONArray reports=o.optJSONArray("reports"); if(reports==null||reports.length()==0) content.addView(emptyText("没有待处理举报")); else for(int i=0;i<reports.length();i++) addReport(reports.optJSONObject(i));
        content.addView(heading("软件投稿"));
        JSONArray software=o.optJSONArray("software"); if(software==null||software.length()==0) content.addView(emptyText("没有软件投稿")); else for(int i=0;i<software.length();i++) addSoftware(software.optJSONObject(i));
        content.addView(heading("最近管理日志"));
        JSONArray audit = o.optJSONArray("audit");
        if (audit == null || audit.length() == 0) content.addView(emptyText("还没有管理操作记录"));
        else for (int i = 0; i < Math.min(15, audit.length()); i++) {
            JSONObject item = audit.optJSONObject(i);
            if (item != null) addAuditLog(item);
        }
    }

    /**
     * A missing qq_login block is replaced by an empty object, so the card still renders with an
     * unchecked box, empty fields and the default status text.
     */
    private void renderQqLogin(JSONObject qq) {
        if (qq == null) qq = new JSONObject();
        content.addView(heading("QQ登录设置"));
        LinearLayout card=UiUtil.card(this);
        card.setOrientation(LinearLayout.VERTICAL);
        TextView title=UiUtil.text(this,"QQ一键登录 / 注册",18,getResources().getColor(R.color.text));
        title.setTypeface(null,Typeface.BOLD);
        card.addView(title);
        TextView hint=UiUtil.text(this,"审核期间可以先留空。审核通过后填写 AppID、AppKey，再勾选启用并保存，登录页会自动开放。",13,getResources().getColor(R.color.muted));
        hint.setPadding(0,UiUtil.dp(this,6),0,UiUtil.dp(this,8));
        hint.setLineSpacing(0,1.2f);
        card.addView(hint);
        CheckBox enabled=new CheckBox(this);
        enabled.setText("启用QQ登录和自动注册");
        enabled.setTextColor(getResources().getColor(R.color.text));
        enabled.setButtonTintList(getResources().getColorStateList(R.color.accent));
        // A missing enabled key leaves the box unchecked.
        enabled.setChecked(qq.optBoolean("enabled",false));
        card.addView(enabled,new LinearLayout.LayoutParams(-1,UiUtil.dp(this,46)));
        EditText appId=input("QQ互联 AppID");
        appId.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);
        appId.setText(qq.optString("app_id"));
        card.addView(label("AppID"));
        card.addView(appId,row());
        // The key field is never filled from the response; app_key_saved only changes its hint.
        // Saving without typing a key therefore sends app_key as an empty string, and the hint
        // tells the admin that blank keeps the stored key.
        EditText appKey=input(qq.optBoolean("app_key_saved",false)?"AppKey 已保存，留空保持不变":"QQ互联 AppKey");
        // The TEXT class combined with the password variation masks the typed key.
        appKey.setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD);
        card.addView(label("AppKey"));
        card.addView(appKey,row());
        // Selectable so the admin can copy the callback URL shown from the response.
        TextView callback=UiUtil.text(this,"QQ互联回调地址：\n"+qq.optString("callback_url"),12,getResources().getColor(R.color.muted));
        callback.setTextIsSelectable(true);
        callback.setPadding(0,UiUtil.dp(this,8),0,UiUtil.dp(this,8));
        card.addView(callback);
        // The status shows in the success colour only when ready is true and otherwise in the
        // muted colour; a missing status_text falls back to a default waiting message.
        TextView status=UiUtil.text(this,qq.optString("status_text","等待配置"),13,qq.optBoolean("ready",false)?getResources().getColor(R.color.success):getResources().getColor(R.color.muted));
        status.setTypeface(null,Typeface.BOLD);
        status.setPadding(0,0,0,UiUtil.dp(this,10));
        card.addView(status);
        Button save=new Button(this);
        save.setText("保存QQ登录设置");
        save.setTextColor(getResources().getColor(R.color.on_accent));
        save.setBackgroundResource(R.drawable.bg_button);
        // The listener holds the three input views and reads them only when tapped, so it posts
        // whatever they contain at that moment.
        save.setOnClickListener(new QqLoginSaveListener(enabled, appId, appKey));
        UiUtil.liquidPress(save);
        card.addView(save,new LinearLayout.LayoutParams(-1,UiUtil.dp(this,52)));
        content.addView(card);
    }

    private TextView emptyText(String text) { TextView t=UiUtil.text(this,text,14,getResources().getColor(R.color.muted)); t.setPadding(UiUtil.dp(this,10),UiUtil.dp(this,16),UiUtil.dp(this,10),UiUtil.dp(this,16)); return t; }
    /**
     * The three-number row is drawn only when stats is present, and missing counts show 0 through
     * optInt. The integrity line always appears. It reads as healthy only when the integrity
     * object exists and its ok flag is true, so a missing object shows the warning text in the
     * danger colour.
     */
    private void renderStats(JSONObject s, JSONObject i) { LinearLayout card=UiUtil.card(this); TextView title=UiUtil.text(this,"运营概况",21,getResources().getColor(R.color.text)); title.setTypeface(null,Typeface.BOLD); card.addView(title); if(s!=null){LinearLayout row=new LinearLayout(this); row.setGravity(Gravity.CENTER); row.setPadding(0,UiUtil.dp(this,12),0,UiUtil.dp(this,10)); card.addView(row); row.addView(stat("用户",s.optInt("users")),new LinearLayout.LayoutParams(0,-2,1)); row.addView(stat("帖子",s.optInt("posts")),new LinearLayout.LayoutParams(0,-2,1)); row.addView(stat("举报",s.optInt("pending_reports")),new LinearLayout.LayoutParams(0,-2,1));} boolean ok=i!=null&&i.optBoolean("ok"); card.addView(UiUtil.text(this,ok?"数据完整性正常":"数据完整性需要检查",13,ok?getResources().getColor(R.color.success):getResources().getColor(R.color.danger))); content.addView(card);}
    /**
     * Puts the number on the first line and the label on the second in one centred view; a value
     * of 12 with the users label shows 12 above that label.
     */
    private TextView stat(String label,int value){TextView t=UiUtil.text(this,value+"\n"+label,14,getResources().getColor(R.color.text));t.setGravity(Gravity.CENTER);t.setTypeface(null,Typeface.BOLD);return t;}

    /**
     * Builds one action card: a text column with width 0 and weight 1 takes the space left over,
     * and a chip on the right holds the listener. Only the chip reacts to taps, not the whole
     * card.
     */
    private void addAction(String title,String desc,String button,View.OnClickListener click){LinearLayout card=UiUtil.card(this);card.setOrientation(LinearLayout.HORIZONTAL);card.setGravity(Gravity.CENTER_VERTICAL);LinearLayout text=new LinearLayout(this);text.setOrientation(LinearLayout.VERTICAL);card.addView(text,new LinearLayout.LayoutParams(0,-2,1));TextView t=UiUtil.text(this,title,17,getResources().getColor(R.color.text));t.setTypeface(null,Typeface.BOLD);text.addView(t);TextView d=UiUtil.text(this,desc,13,getResources().getColor(R.color.muted));d.setPadding(0,UiUtil.dp(this,5),UiUtil.dp(this,8),0);text.addView(d);TextView b=UiUtil.text(this,button,13,getResources().getColor(R.color.accent));b.setGravity(Gravity.CENTER);b.setBackgroundResource(R.drawable.bg_chip);b.setPadding(UiUtil.dp(this,12),UiUtil.dp(this,9),UiUtil.dp(this,12),UiUtil.dp(this,9));b.setOnClickListener(click);card.addView(b);content.addView(card);}
    /**
     * Skips null entries coming from optJSONObject, and adds the thumbnail only when image_url is
     * non-empty. enabled defaults to true here, as in toggleAd, so an ad without the key shows as
     * enabled and its toggle chip offers to disable it. All three button listeners keep the same
     * ad object.
     */
    private void addAd(final JSONObject ad, int order){if(ad==null)return;LinearLayout card=UiUtil.card(this);card.setOrientation(LinearLayout.VERTICAL);LinearLayout top=new LinearLayout(this);top.setGravity(Gravity.CENTER_VERTICAL);card.addView(top);String image=ad.optString("image_url");if(image.length()>0){ImageView img=new ImageView(this);img.setScaleType(ImageView.ScaleType.CENTER_CROP);img.setBackgroundResource(R.drawable.bg_card);if(Build.VERSION.SDK_INT>=21)img.setClipToOutline(true);top.addView(img,new LinearLayout.LayoutParams(UiUtil.dp(this,76),UiUtil.dp(this,58)));UiUtil.loadImage(img,image);}LinearLayout info=new LinearLayout(this);info.setOrientation(LinearLayout.VERTICAL);info.setPadding(UiUtil.dp(this,10),0,0,0);top.addView(info,new LinearLayout.LayoutParams(0,-2,1));TextView t=UiUtil.text(this,"轮播 "+order+" · "+ad.optString("title","广告"),16,getResources().getColor(R.color.text));t.setTypeface(null,Typeface.BOLD);info.addView(t);info.addView(UiUtil.text(this,placementLabel(ad.optString("placement","all"))+" · "+(ad.optBoolean("enabled",true)?"已启用":"已停用")+"\n曝光 "+ad.optInt("impressions")+" · 点击 "+ad.optInt("clicks"),12,getResources().getColor(R.color.muted)));LinearLayout actions=new LinearLayout(this);actions.setGravity(Gravity.RIGHT);actions.setPadding(0,UiUtil.dp(this,10),0,0);card.addView(actions);actions.addView(actionButton("编辑",getResources().getColor(R.color.accent),new EditAdClickListener(ad)));actions.addView(actionButton(ad.optBoolean("enabled",true)?"停用":"启用",getResources().getColor(R.color.text),new ToggleAdClickListener(ad)));actions.addView(actionButton("删除",getResources().getColor(R.color.danger),new DeleteAdClickListener(ad)));content.addView(card);}
    /**
     * Chip with a 7dp left margin so chips placed side by side stay apart; -2 is WRAP_CONTENT for
     * both sides.
     */
    private TextView actionButton(String text,int color,View.OnClickListener click){TextView b=UiUtil.text(this,text,13,color);b.setGravity(Gravity.CENTER);b.setBackgroundResource(R.drawable.bg_chip);b.setPadding(UiUtil.dp(this,13),UiUtil.dp(this,8),UiUtil.dp(this,13),UiUtil.dp(this,8));LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(-2,-2);p.setMargins(UiUtil.dp(this,7),0,0,0);b.setLayoutParams(p);b.setOnClickListener(click);return b;}
    /**
     * Maps a code to its label; an unknown code is shown as it stands, so a placement the arrays
     * lack still displays.
     */
    private String placementLabel(String code){for(int i=0;i<PLACEMENT_CODES.length;i++)if(PLACEMENT_CODES[i].equals(code))return PLACEMENT_LABELS[i];return code;}
    /**
     * Unknown or missing codes select index 0, the all entry, in the spinner.
     */
    private int placementIndex(String code){for(int i=0;i<PLACEMENT_CODES.length;i++)if(PLACEMENT_CODES[i].equals(code))return i;return 0;}
    /**
     * Sends the opposite of the current state, using the same true default as addAd: an ad without
     * enabled sends enabled=false. The card changes only after PostResultUpdate reloads.
     */
    private void toggleAd(JSONObject a){try{JSONObject o=simple("ad_toggle");o.put("id",a.optInt("id"));o.put("enabled",!a.optBoolean("enabled",true));post(o);}catch(Exception ignored){}}
    /**
     * The delete request is sent only from the positive button; the cancel button has no listener
     * and just closes the dialog.
     */
    private void confirmDeleteAd(final JSONObject ad){new AlertDialog.Builder(this).setTitle("删除广告").setMessage("确定删除“" + ad.optString("title", "这个广告") + "”吗？").setNegativeButton("取消", null).setPositiveButton("删除", new DeleteAdConfirmListener(ad)).show();}

    /**
     * Shared by create (ad null) and edit. pendingAdImage is cleared first so an image picked in
     * an earlier dialog is not attached to this save. pendingAdPick and pendingAdPreview are
     * replaced with this dialog's views, so later image callbacks update the open dialog.
     */
    private void adDialog(final JSONObject ad){
        pendingAdImage=null;
        LinearLayout b=box();
        final EditText title=input("例如：暑期活动");final EditText desc=input("用一句话说明广告内容");final EditText link=input("点击后打开的网址，可留空");final Spinner placement=new Spinner(this);placement.setBackgroundResource(R.drawable.bg_input);ArrayAdapter<String> adapter=new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item,PLACEMENT_LABELS);adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);placement.setAdapter(adapter);final CheckBox enabled=new CheckBox(this);enabled.setText("立即启用");enabled.setTextColor(getResources().getColor(R.color.text));enabled.setButtonTintList(getResources().getColorStateList(R.color.accent));enabled.setChecked(true);
        pendingAdPreview=new ImageView(this);pendingAdPreview.setScaleType(ImageView.ScaleType.CENTER_CROP);pendingAdPreview.setBackgroundResource(R.drawable.bg_card);pendingAdPreview.setVisibility(View.GONE);
        if(Build.VERSION.SDK_INT>=21)pendingAdPreview.setClipToOutline(true);
        pendingAdPick=new Button(this);pendingAdPick.setText("选择广告图片");pendingAdPick.setTextColor(getResources().getColor(R.color.text));pendingAdPick.setBackgroundResource(R.drawable.bg_chip);pendingAdPick.setOnClickListener(new PickAdImageListener());
        // Edit mode fills the fields and shows the current image from its URL. That URL only
        // drives the preview and is never sent back, and pendingAdImage stays null unless a new
        // image is picked.
        if(ad!=null){title.setText(ad.optString("title"));desc.setText(ad.optString("description"));link.setText(ad.optString("link_url"));placement.setSelection(placementIndex(ad.optString("placement","all")));enabled.setChecked(ad.optBoolean("enabled",true));String img=ad.optString("image_url");if(img.length()>0){pendingAdPreview.setVisibility(View.VISIBLE);UiUtil.loadImage(pendingAdPreview,img);pendingAdPick.setText("更换广告图片");}}
        b.addView(label("广告标题"));b.addView(title,row());b.addView(label("广告说明"));b.addView(desc,row());b.addView(label("广告图片（直接从手机选择）"));b.addView(pendingAdPreview,new LinearLayout.LayoutParams(-1,UiUtil.dp(this,150)));b.addView(pendingAdPick,row());b.addView(label("展示位置"));b.addView(placement,row());b.addView(label("点击跳转"));b.addView(link,row());b.addView(enabled,new LinearLayout.LayoutParams(-1,UiUtil.dp(this,46)));
        // The positive button gets a null listener here and its real one in AdDialogShowListener.
        // A listener passed to the builder would let the dialog close even when validation fails.
        final AlertDialog dialog=new AlertDialog.Builder(this).setTitle(ad==null?"新增轮播广告":"编辑轮播广告").setView(b).setPositiveButton("保存",null).setNegativeButton("取消",null).create();
        dialog.setOnShowListener(new AdDialogShowListener(dialog, title, ad, desc, link, placement, enabled));dialog.show();
    }

    /**
     * A missing publisher shows a fallback name, a missing download count shows 0, and status is
     * shown as raw text. The view and delete chips are stacked vertically on the right.
     */
    private void addSoftware(final JSONObject app){if(app==null)return;LinearLayout card=UiUtil.card(this);card.setOrientation(LinearLayout.HORIZONTAL);card.setGravity(Gravity.CENTER_VERTICAL);ImageView icon=new ImageView(this);icon.setScaleType(ImageView.ScaleType.CENTER_CROP);icon.setBackgroundResource(R.drawable.bg_card);if(Build.VERSION.SDK_INT>=21)icon.setClipToOutline(true);card.addView(icon,new LinearLayout.LayoutParams(UiUtil.dp(this,58),UiUtil.dp(this,58)));UiUtil.loadImage(icon,app.optString("icon_url"));LinearLayout info=new LinearLayout(this);info.setOrientation(LinearLayout.VERTICAL);info.setPadding(UiUtil.dp(this,10),0,UiUtil.dp(this,8),0);card.addView(info,new LinearLayout.LayoutParams(0,-2,1));TextView t=UiUtil.text(this,app.optString("name","未命名软件"),16,getResources().getColor(R.color.text));t.setTypeface(null,Typeface.BOLD);info.addView(t);JSONObject p=app.optJSONObject("publisher");info.addView(UiUtil.text(this,(p==null?"未知发布者":p.optString("nickname"))+" · "+app.optInt("downloads")+"次下载 · "+app.optString("status"),12,getResources().getColor(R.color.muted)));LinearLayout actions=new LinearLayout(this);actions.setOrientation(LinearLayout.VERTICAL);actions.addView(actionButton("查看",getResources().getColor(R.color.accent),new ViewSoftwareClickListener(app)));actions.addView(actionButton("删除",getResources().getColor(R.color.danger),new DeleteSoftwareClickListener(app)));card.addView(actions);content.addView(card);}
    /**
     * The delete request is sent only from the positive button; the warning about icon and
     * screenshots exists only in this message text.
     */
    private void confirmDeleteSoftware(final JSONObject app) { new AlertDialog.Builder(this).setTitle("删除软件投稿").setMessage("确定删除“" + app.optString("name", "这个软件") + "”吗？图标和截图也会被删除。").setNegativeButton("取消", null).setPositiveButton("删除", new DeleteSoftwareConfirmListener(app)).show(); }
    /**
     * The title joins id, target type and target id: id 7, type post and target 42 show as #7, the
     * report word, post and 42.
     */
    private void addReport(final JSONObject report){LinearLayout card=UiUtil.card(this);TextView title=UiUtil.text(this,"#"+report.optInt("id")+" 举报 "+report.optString("target_type")+" "+report.optInt("target_id"),17,getResources().getColor(R.color.text));title.setTypeface(null,Typeface.BOLD);card.addView(title);card.addView(UiUtil.text(this,"原因："+report.optString("reason")+"\n"+report.optString("details"),13,getResources().getColor(R.color.muted)));card.addView(actionButton("处理举报",getResources().getColor(R.color.accent),new ReviewReportClickListener(report)));content.addView(card);}
    /**
     * Both outcome buttons share the one note field: the positive button sends resolved and the
     * neutral button sends rejected.
     */
    private void reviewDialog(final JSONObject report){final EditText note=input("处理备注");new AlertDialog.Builder(this).setTitle("处理举报").setView(note).setPositiveButton("标记已处理",new ResolveReportListener(report,note)).setNeutralButton("驳回举报",new RejectReportListener(report,note)).setNegativeButton("取消",null).show();}
    /**
     * The note is sent untrimmed and may be empty; a missing report id is sent as 0.
     */
    private void submitReportReview(JSONObject report,EditText note,String status){try{JSONObject o=simple("report_review");o.put("report_id",report.optInt("id"));o.put("status",status);o.put("note",note.getText().toString());post(o);}catch(Exception ignored){}}
    /**
     * Each card shows the translated action, then the formatted details if there are any, then a
     * meta line. The meta line joins created_at, the admin id and the IP with ' · ' and leaves out
     * empty parts.
     */
    private void addAuditLog(JSONObject a) {
        LinearLayout card=UiUtil.card(this);
        TextView title=UiUtil.text(this,auditActionText(a.optString("action")),16,getResources().getColor(R.color.text));
        title.setTypeface(null,Typeface.BOLD);
        card.addView(title);
        String description=formatAuditDetails(a.opt("details"));
        if(description.length()>0){
            TextView desc=UiUtil.text(this,description,13,getResources().getColor(R.color.muted));
            desc.setPadding(0,UiUtil.dp(this,6),0,0);
            card.addView(desc);
        }
        String meta=a.optString("created_at");
        // user_id 0 or missing is left out. The separator is added only when meta already has
        // text, so the line never starts with ' · '. With created_at empty, user_id 3 and a
        // non-empty ip, meta is the admin #3 text, then ' · ', then the ip.
        if(a.optInt("user_id")>0)meta+=(meta.length()>0?" · ":"")+"管理员 #"+a.optInt("user_id");
        String ip=a.optString("ip").trim();
        if(ip.length()>0)meta+=(meta.length()>0?" · ":"")+ip;
        TextView metaView=UiUtil.text(this,meta,11,getResources().getColor(R.color.subtle));
        metaView.setPadding(0,UiUtil.dp(this,7),0,0);
        card.addView(metaView);
        content.addView(card);
    }

    /**
     * Known action codes map to fixed labels. An unknown non-blank code is shown with underscores
     * turned into spaces, so foo_bar reads 'foo bar'. Null or blank falls back to the generic
     * admin-action label.
     */
    private String auditActionText(String a) {
        if ("ad_save".equals(a)) return "保存轮播广告";
        if ("ad_toggle".equals(a)) return "切换广告状态";
        if ("ad_delete".equals(a)) return "删除轮播广告";
        if ("report_review".equals(a)) return "处理社区举报";
        if ("event_create".equals(a)) return "创建社区活动";
        if ("event_draw".equals(a)) return "社区活动开奖";
        if ("backup_create".equals(a)) return "创建数据备份";
        if ("backup_restore".equals(a)) return "恢复数据备份";
        if ("content_filter_update".equals(a)) return "修改敏感词设置";
        if ("qq_login_save".equals(a)) return "保存QQ登录设置";
        if ("software_review".equals(a)) return "审核软件投稿";
        if ("software_delete".equals(a)) return "删除软件投稿";
        if ("user_update".equals(a)) return "修改用户资料";
        if ("user_ban".equals(a)) return "处理用户账号";
        if (a != null && a.trim().length() != 0) return a.replace('_', ' ');
        return "管理操作";
    }

    /**
     * Turns a details value of any JSON shape into display text, recursing through objects and
     * arrays. Null gives empty text, so empty fields disappear. Objects become one 'label：value'
     * line per key, in the order keys() returns; array items are joined with 、. A string that
     * looks like a JSON object or array is parsed and formatted the same way.
     */
    private String formatAuditDetails(Object value) {
        // JSONObject.NULL is a sentinel object distinct from Java null, so both checks are needed.
        if (value == null || value == JSONObject.NULL) return "";
        if (value instanceof JSONObject) {
            JSONObject source = (JSONObject) value;
            StringBuilder sb = new StringBuilder();
            Iterator<String> keys = source.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                String fieldValue = formatAuditDetails(source.opt(key));
                // A key whose value formats to empty text is dropped, so {"note":"","ad_id":5}
                // renders only the ad-number line with 5.
                if (fieldValue.length() == 0) continue;
                if (sb.length() > 0) sb.append("\n");
                // Both the key translation and the value translation use the raw key:
                // {"status":"resolved"} gives the result label followed by the resolved label. A
                // nested object's lines follow its key label, joined by newlines.
                sb.append(auditKeyText(key)).append("：").append(auditValueText(key, fieldValue));
            }
            return sb.toString();
        }
        if (value instanceof JSONArray) {
            JSONArray source = (JSONArray) value;
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < source.length(); i++) {
                String item = formatAuditDetails(source.opt(i));
                if (item.length() == 0) continue;
                // [1,2,null] gives '1、2', because the null item formats to empty and is skipped.
                if (sb.length() > 0) sb.append("、");
                sb.append(item);
            }
            return sb.toString();
        }
        // Numbers and booleans also end up here as their String.valueOf text; true becomes 'true',
        // which auditValueText then maps when the key is enabled.
        String text = String.valueOf(value).trim();
        // Details stored as JSON text are expanded. A string such as '{broken}' fails to parse;
        // the exception is swallowed and the text is returned as written.
        if (text.startsWith("{") && text.endsWith("}")) {
            try {
                return formatAuditDetails(new JSONObject(text));
            } catch (Exception ignored) {
            }
        }
        if (text.startsWith("[") && text.endsWith("]")) {
            try {
                return formatAuditDetails(new JSONArray(text));
            } catch (Exception ignored) {
            }
        }
        return text;
    }

    /**
     * Unknown keys fall back to underscores replaced by spaces, so word_total becomes 'word
     * total'.
     */
    private String auditKeyText(String key) {
        if ("ad_id".equals(key)) return "广告编号";
        if ("report_id".equals(key)) return "举报编号";
        if ("event_id".equals(key)) return "活动编号";
        if ("software_id".equals(key)) return "软件编号";
        if ("owner_id".equals(key)) return "发布者编号";
        if ("user_id".equals(key)) return "用户编号";
        if ("winner".equals(key)) return "获奖用户";
        if ("file".equals(key)) return "备份文件";
        if ("safety_backup".equals(key)) return "安全备份";
        if ("word_count".equals(key)) return "敏感词数量";
        if ("status".equals(key)) return "处理结果";
        if ("note".equals(key)) return "处理备注";
        if ("enabled".equals(key)) return "启用状态";
        return key.replace('_', ' ');
    }

    /**
     * Only status and enabled have value maps. An unmatched value for these keys, and every value
     * of any other key, passes through unchanged. For enabled, true and false match in any letter
     * case, and 1 and 0 are accepted as well.
     */
    private String auditValueText(String key, String value) {
        if ("status".equals(key)) {
            if ("resolved".equals(value)) return "已处理";
            if ("rejected".equals(value)) return "已驳回";
            if ("approved".equals(value)) return "已通过";
            if ("pending".equals(value)) return "待处理";
        }
        if ("enabled".equals(key)) {
            if ("true".equalsIgnoreCase(value) || "1".equals(value)) return "已启用";
            if ("false".equalsIgnoreCase(value) || "0".equals(value)) return "已关闭";
        }
        return value;
    }
    /**
     * Vertical padding is zero because the height comes from the 52dp row() params these fields
     * are added with.
     */
    private EditText input(String hint){EditText e=new EditText(this);e.setHint(hint);e.setTextColor(getResources().getColor(R.color.text));e.setHintTextColor(getResources().getColor(R.color.muted));e.setBackgroundResource(R.drawable.bg_input);e.setPadding(UiUtil.dp(this,12),0,UiUtil.dp(this,12),0);return e;}
    /**
     * The field starts empty each time and the current word list is not shown. The separators are
     * only named in the hint; SaveFilterListener sends the text unsplit.
     */
    private void filterDialog(){EditText words=input("敏感词，用逗号或换行分隔");words.setMinLines(4);new AlertDialog.Builder(this).setTitle("内容过滤").setView(words).setPositiveButton("启用并保存",new SaveFilterListener(words)).setNeutralButton("关闭过滤",new DisableFilterListener()).setNegativeButton("取消",null).show();}
    /**
     * The end time is free text and nothing here checks its format. PublishEventListener sends all
     * four fields as typed.
     */
    private void eventDialog(){LinearLayout b=box();EditText title=input("活动标题"),desc=input("活动说明"),end=input("结束时间，如 2026-12-31 20:00:00"),reward=input("活动奖品");b.addView(label("活动标题"));b.addView(title,row());b.addView(label("活动说明"));b.addView(desc,row());b.addView(label("结束时间"));b.addView(end,row());b.addView(label("活动奖品"));b.addView(reward,row());new AlertDialog.Builder(this).setTitle("创建社区活动").setView(b).setPositiveButton("发布",new PublishEventListener(title,desc,end,reward)).setNegativeButton("取消",null).show();}
    private LinearLayout box(){LinearLayout b=new LinearLayout(this);b.setOrientation(LinearLayout.VERTICAL);b.setPadding(UiUtil.dp(this,22),0,UiUtil.dp(this,22),0);return b;}
    /**
     * MATCH_PARENT width (-1), 52dp height and a 7dp gap below each field.
     */
    private LinearLayout.LayoutParams row(){LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(-1,UiUtil.dp(this,52));p.setMargins(0,0,0,UiUtil.dp(this,7));return p;}
    /**
     * Every request body starts with its action key; the catch only covers the checked
     * JSONException that put declares.
     */
    private JSONObject simple(String action){JSONObject o=new JSONObject();try{o.put("action",action);}catch(Exception ignored){}return o;}
    /**
     * Same guard as load(): while a request runs, the body is not sent and not kept for later.
     * Otherwise the flag and progress bar are set on the UI thread before the thread starts.
     */
    private void post(final JSONObject body){if(loading)return;loading=true;progress.setVisibility(View.VISIBLE);new Thread(new PostRequestTask(body)).start();}
    /**
     * Called from worker threads, so the UI work is posted to the main thread.
     */
    private void error(final Exception e){runOnUiThread(new ErrorUpdate(e));}

    /**
     * Closes the screen; a request already running still delivers its result through
     * runOnUiThread.
     */
    class BackClickListener implements View.OnClickListener {
        private final AdminV4Activity activity = AdminV4Activity.this;

        @Override
        public void onClick(View v) {
            activity.finish();
        }
    }

    /**
     * Manual refresh; it does nothing while a request runs, because load() checks loading.
     */
    class RefreshClickListener implements View.OnClickListener {
        private final AdminV4Activity activity = AdminV4Activity.this;

        @Override
        public void onClick(View v) {
            activity.load();
        }
    }

    /**
     * Opens the ad dialog in create mode, so an image is required before saving.
     */
    class NewAdClickListener implements View.OnClickListener {
        private final AdminV4Activity activity = AdminV4Activity.this;

        @Override
        public void onClick(View v) {
            activity.adDialog(null);
        }
    }

    class NewEventClickListener implements View.OnClickListener {
        private final AdminV4Activity activity = AdminV4Activity.this;

        @Override
        public void onClick(View v) {
            activity.eventDialog();
        }
    }

    class FilterClickListener implements View.OnClickListener {
        private final AdminV4Activity activity = AdminV4Activity.this;

        @Override
        public void onClick(View v) {
            activity.filterDialog();
        }
    }

    /**
     * Backup needs no fields, so the body holds only the action.
     */
    class BackupClickListener implements View.OnClickListener {
        private final AdminV4Activity activity = AdminV4Activity.this;

        @Override
        public void onClick(View v) {
            activity.post(activity.simple("backup"));
        }
    }

    /**
     * Reads the checkbox and both fields when tapped; the ID and key are trimmed before posting.
     */
    class QqLoginSaveListener implements View.OnClickListener {
        private final AdminV4Activity activity = AdminV4Activity.this;
        private final CheckBox enabled;
        private final EditText appId;
        private final EditText appKey;

        QqLoginSaveListener(CheckBox enabled, EditText appId, EditText appKey) {
            this.enabled = enabled;
            this.appId = appId;
            this.appKey = appKey;
        }

        @Override
        public void onClick(View v) {
            try {
                JSONObject o = activity.simple("qq_login_save");
                o.put("enabled", this.enabled.isChecked());
                o.put("app_id", this.appId.getText().toString().trim());
                o.put("app_key", this.appKey.getText().toString().trim());
                activity.post(o);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Each ad card gets its own instance bound to that card's JSON object.
     */
    class EditAdClickListener implements View.OnClickListener {
        private final AdminV4Activity activity = AdminV4Activity.this;
        private final JSONObject ad;

        EditAdClickListener(JSONObject ad) {
            this.ad = ad;
        }

        @Override
        public void onClick(View v) {
            activity.adDialog(this.ad);
        }
    }

    class ToggleAdClickListener implements View.OnClickListener {
        private final AdminV4Activity activity = AdminV4Activity.this;
        private final JSONObject ad;

        ToggleAdClickListener(JSONObject ad) {
            this.ad = ad;
        }

        @Override
        public void onClick(View v) {
            activity.toggleAd(this.ad);
        }
    }

    class DeleteAdClickListener implements View.OnClickListener {
        private final AdminV4Activity activity = AdminV4Activity.this;
        private final JSONObject ad;

        DeleteAdClickListener(JSONObject ad) {
            this.ad = ad;
        }

        @Override
        public void onClick(View v) {
            activity.confirmDeleteAd(this.ad);
        }
    }

    /**
     * Runs only after the admin confirms, and sends just the ad id, which is 0 if missing.
     */
    class DeleteAdConfirmListener implements DialogInterface.OnClickListener {
        private final AdminV4Activity activity = AdminV4Activity.this;
        private final JSONObject ad;

        DeleteAdConfirmListener(JSONObject ad) {
            this.ad = ad;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            try {
                JSONObject o = activity.simple("ad_delete");
                o.put("id", this.ad.optInt("id"));
                activity.post(o);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Opens the picker with PICK_AD_IMAGE, so onActivityResult can recognise the returned image.
     */
    class PickAdImageListener implements View.OnClickListener {
        private final AdminV4Activity activity = AdminV4Activity.this;

        @Override
        public void onClick(View v) {
            ImagePickerActivity.open(activity, PICK_AD_IMAGE, 1);
        }
    }

    class AdDialogShowListener implements DialogInterface.OnShowListener {
        private final AdminV4Activity activity = AdminV4Activity.this;
        private final AlertDialog dialog;
        private final EditText title;
        private final JSONObject ad;
        private final EditText desc;
        private final EditText link;
        private final Spinner placement;
        private final CheckBox enabled;

        AdDialogShowListener(AlertDialog dialog, EditText title, JSONObject ad, EditText desc, EditText link, Spinner placement, CheckBox enabled) {
            this.dialog = dialog;
            this.title = title;
            this.ad = ad;
            this.desc = desc;
            this.link = link;
            this.placement = placement;
            this.enabled = enabled;
        }

        @Override
        public void onShow(DialogInterface d) {
            // Runs once the dialog is shown, when getButton returns the real button; -1 is
            // DialogInterface.BUTTON_POSITIVE. Replacing its click listener stops the automatic
            // dismiss.
            this.dialog.getButton(-1).setOnClickListener(new SaveAdClickListener(this.title, this.ad, this.desc, this.link, this.placement, this.enabled, this.dialog));
        }

        /**
         * Validates the input, builds the ad_save body and posts it. The dialog is dismissed only
         * once validation passes.
         */
        class SaveAdClickListener implements View.OnClickListener {
            private final AdDialogShowListener showListener = AdDialogShowListener.this;
            private final EditText title;
            private final JSONObject ad;
            private final EditText desc;
            private final EditText link;
            private final Spinner placement;
            private final CheckBox enabled;
            private final AlertDialog dialog;

            SaveAdClickListener(EditText title, JSONObject ad, EditText desc, EditText link, Spinner placement, CheckBox enabled, AlertDialog dialog) {
                this.title = title;
                this.ad = ad;
                this.desc = desc;
                this.link = link;
                this.placement = placement;
                this.enabled = enabled;
                this.dialog = dialog;
            }

            @Override
            public void onClick(View v) {
                String titleText = this.title.getText().toString().trim();
                // A blank or whitespace-only title sets an inline error and keeps the dialog open.
                if (titleText.length() == 0) {
                    this.title.setError("请填写广告标题");
                    return;
                }
                // Only new ads require an image. When editing, a null pendingAdImage just means no
                // image_base64 key is sent.
                if (this.ad == null && AdminV4Activity.this.pendingAdImage == null) {
                    Toast.makeText(AdminV4Activity.this, "请选择一张广告图片", Toast.LENGTH_SHORT).show();
                    return;
                }
                try {
                    JSONObject o = AdminV4Activity.this.simple("ad_save");
                    // The id marks an edit; a new ad's body has no id key.
                    if (this.ad != null) o.put("id", this.ad.optInt("id"));
                    o.put("title", titleText);
                    o.put("description", this.desc.getText().toString().trim());
                    o.put("link_url", this.link.getText().toString().trim());
                    // getSelectedItemPosition returns -1 (INVALID_POSITION) when nothing is
                    // selected; Math.max turns that into index 0, the all code.
                    o.put("placement", AdminV4Activity.PLACEMENT_CODES[Math.max(0, this.placement.getSelectedItemPosition())]);
                    o.put("enabled", this.enabled.isChecked());
                    if (AdminV4Activity.this.pendingAdImage != null && AdminV4Activity.this.pendingAdImage.length > 0) {
                        // NO_WRAP keeps the encoded string free of line breaks inside the JSON
                        // value. An empty array is left out, the same as null.
                        o.put("image_base64", Base64.encodeToString(AdminV4Activity.this.pendingAdImage, Base64.NO_WRAP));
                    }
                    // The dialog closes before the request starts; the result toast and reload
                    // come from PostResultUpdate.
                    this.dialog.dismiss();
                    AdminV4Activity.this.post(o);
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Opens the detail screen by class name and passes the software id in the software_id extra, 0
     * if missing. A missing class surfaces as NoClassDefFoundError rather than a checked
     * exception.
     */
    class ViewSoftwareClickListener implements View.OnClickListener {
        private final AdminV4Activity activity = AdminV4Activity.this;
        private final JSONObject app;

        ViewSoftwareClickListener(JSONObject app) {
            this.app = app;
        }

        @Override
        public void onClick(View v) {
            try {
                Class<?> c = Class.forName("com.ixronor.app.SoftwareDetailActivity");
                Intent i = new Intent(activity, c);
                i.putExtra("software_id", this.app.optInt("id"));
                activity.startActivity(i);
            } catch (ClassNotFoundException e) {
                throw new NoClassDefFoundError(e.getMessage());
            }
        }
    }

    class DeleteSoftwareClickListener implements View.OnClickListener {
        private final AdminV4Activity activity = AdminV4Activity.this;
        private final JSONObject app;

        DeleteSoftwareClickListener(JSONObject app) {
            this.app = app;
        }

        @Override
        public void onClick(View v) {
            activity.confirmDeleteSoftware(this.app);
        }
    }

    /**
     * Runs only after confirmation and sends just the software id; PostResultUpdate then clears
     * the home channel cache entry for this action.
     */
    class DeleteSoftwareConfirmListener implements DialogInterface.OnClickListener {
        private final AdminV4Activity activity = AdminV4Activity.this;
        private final JSONObject app;

        DeleteSoftwareConfirmListener(JSONObject app) {
            this.app = app;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            try {
                JSONObject o = activity.simple("software_delete");
                o.put("id", this.app.optInt("id"));
                activity.post(o);
            } catch (Exception ignored) {
            }
        }
    }

    class ReviewReportClickListener implements View.OnClickListener {
        private final AdminV4Activity activity = AdminV4Activity.this;
        private final JSONObject report;

        ReviewReportClickListener(JSONObject report) {
            this.report = report;
        }

        @Override
        public void onClick(View v) {
            activity.reviewDialog(this.report);
        }
    }

    /**
     * Marks the report resolved, with the note typed in the shared field.
     */
    class ResolveReportListener implements DialogInterface.OnClickListener {
        private final AdminV4Activity activity = AdminV4Activity.this;
        private final JSONObject report;
        private final EditText note;

        ResolveReportListener(JSONObject report, EditText note) {
            this.report = report;
            this.note = note;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            activity.submitReportReview(this.report, this.note, "resolved");
        }
    }

    /**
     * Marks the report rejected, with the same shared note field.
     */
    class RejectReportListener implements DialogInterface.OnClickListener {
        private final AdminV4Activity activity = AdminV4Activity.this;
        private final JSONObject report;
        private final EditText note;

        RejectReportListener(JSONObject report, EditText note) {
            this.report = report;
            this.note = note;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            activity.submitReportReview(this.report, this.note, "rejected");
        }
    }

    /**
     * Always sends enabled true, the raw text and the fixed replacement ***. The text is neither
     * split nor trimmed here.
     */
    class SaveFilterListener implements DialogInterface.OnClickListener {
        private final AdminV4Activity activity = AdminV4Activity.this;
        private final EditText words;

        SaveFilterListener(EditText words) {
            this.words = words;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            try {
                JSONObject o = activity.simple("content_filter");
                o.put("enabled", true);
                o.put("words", this.words.getText().toString());
                o.put("replacement", "***");
                activity.post(o);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Sends enabled false with an empty word list and no replacement key.
     */
    class DisableFilterListener implements DialogInterface.OnClickListener {
        private final AdminV4Activity activity = AdminV4Activity.this;

        @Override
        public void onClick(DialogInterface dialog, int which) {
            try {
                JSONObject o = activity.simple("content_filter");
                o.put("enabled", false);
                o.put("words", "");
                activity.post(o);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Sends all four fields untrimmed; empty fields are not rejected here.
     */
    class PublishEventListener implements DialogInterface.OnClickListener {
        private final AdminV4Activity activity = AdminV4Activity.this;
        private final EditText title;
        private final EditText desc;
        private final EditText end;
        private final EditText reward;

        PublishEventListener(EditText title, EditText desc, EditText end, EditText reward) {
            this.title = title;
            this.desc = desc;
            this.end = end;
            this.reward = reward;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            try {
                JSONObject o = activity.simple("event_create");
                o.put("title", this.title.getText().toString());
                o.put("description", this.desc.getText().toString());
                o.put("ends_at", this.end.getText().toString());
                o.put("reward", this.reward.getText().toString());
                activity.post(o);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Clears loading and the progress bar first, so the next load or post can run after any
     * failure. UiUtil.handleApiError gets the first chance at the exception, and a toast is shown
     * only when it returns false. No reload follows a failure.
     */
    class ErrorUpdate implements Runnable {
        private final AdminV4Activity activity = AdminV4Activity.this;
        private final Exception e;

        ErrorUpdate(Exception e) {
            this.e = e;
        }

        @Override
        public void run() {
            activity.loading = false;
            activity.progress.setVisibility(View.GONE);
            if (!UiUtil.handleApiError(activity, activity.session, this.e)) {
                Toast.makeText(activity, UiUtil.safe(this.e), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Runs on a worker thread. Its two nested Runnables are posted back to the UI thread, so views
     * and pendingAdImage change only there.
     */
    class ImagePrepTask implements Runnable {
        private final AdminV4Activity activity = AdminV4Activity.this;
        private final Uri uri;

        ImagePrepTask(Uri uri) {
            this.uri = uri;
        }

        @Override
        public void run() {
            try {
                // The bytes returned by prepareImage, not the raw file, are stored and later
                // Base64-encoded for the save.
                final byte[] data = ApiClient.prepareImage(activity.getContentResolver(), this.uri);
                activity.runOnUiThread(new ImageReadyUpdate(data));
            } catch (Exception error) {
                activity.runOnUiThread(new ImageErrorUpdate(error));
            }
        }

        /**
         * Stores the bytes, decodes them once for the preview, and re-enables the pick button with
         * the re-pick text.
         */
        class ImageReadyUpdate implements Runnable {
            private final ImagePrepTask task = ImagePrepTask.this;
            private final byte[] data;

            ImageReadyUpdate(byte[] data) {
                this.data = data;
            }

            @Override
            public void run() {
                activity.pendingAdImage = this.data;
                if (activity.pendingAdPreview != null) {
                    Bitmap bitmap = BitmapFactory.decodeByteArray(this.data, 0, this.data.length);
                    activity.pendingAdPreview.setImageBitmap(bitmap);
                    activity.pendingAdPreview.setVisibility(View.VISIBLE);
                }
                if (activity.pendingAdPick != null) {
                    activity.pendingAdPick.setEnabled(true);
                    activity.pendingAdPick.setText("重新选择广告图片");
                }
            }
        }

        /**
         * Clears any earlier pick, so after a failed re-pick a new ad cannot be saved until
         * another image is chosen.
         */
        class ImageErrorUpdate implements Runnable {
            private final ImagePrepTask task = ImagePrepTask.this;
            private final Exception error;

            ImageErrorUpdate(Exception error) {
                this.error = error;
            }

            @Override
            public void run() {
                activity.pendingAdImage = null;
                if (activity.pendingAdPick != null) {
                    activity.pendingAdPick.setEnabled(true);
                    activity.pendingAdPick.setText("选择广告图片");
                }
                Toast.makeText(activity, UiUtil.safe(this.error), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Fetches the overview with the session token on a worker thread; failures go to error(),
     * which also clears loading.
     */
    class OverviewLoader implements Runnable {
        private final AdminV4Activity activity = AdminV4Activity.this;

        OverviewLoader() {
        }

        @Override
        public void run() {
            try {
                JSONObject o = ApiClient.get("admin_v4.php?action=overview", activity.session.token());
                activity.runOnUiThread(new OverviewRenderUpdate(o));
            } catch (Exception e) {
                activity.error(e);
            }
        }

        /**
         * Clears loading before rendering so the page's buttons work again; render itself never
         * touches the flag.
         */
        class OverviewRenderUpdate implements Runnable {
            private final OverviewLoader loader = OverviewLoader.this;
            private final JSONObject result;

            OverviewRenderUpdate(JSONObject result) {
                this.result = result;
            }

            @Override
            public void run() {
                activity.loading = false;
                activity.progress.setVisibility(View.GONE);
                activity.render(this.result);
            }
        }
    }

    /**
     * Sends one admin action body to the shared endpoint with the session token, and passes the
     * body on so the result handler knows which action ran.
     */
    class PostRequestTask implements Runnable {
        private final AdminV4Activity activity = AdminV4Activity.this;
        private final JSONObject body;

        PostRequestTask(JSONObject body) {
            this.body = body;
        }

        @Override
        public void run() {
            try {
                JSONObject o = ApiClient.postJson("admin_v4.php", this.body, activity.session.token());
                activity.runOnUiThread(new PostResultUpdate(o, this.body));
            } catch (Exception e) {
                activity.error(e);
            }
        }

        class PostResultUpdate implements Runnable {
            private final PostRequestTask task = PostRequestTask.this;
            private final JSONObject result;
            private final JSONObject body;

            PostResultUpdate(JSONObject result, JSONObject body) {
                this.result = result;
                this.body = body;
            }

            @Override
            public void run() {
                activity.loading = false;
                activity.progress.setVisibility(View.GONE);
                // Shows the server's message, or a generic success text when the response has
                // none.
                Toast.makeText(activity, this.result.optString("message", "操作成功"), Toast.LENGTH_SHORT).show();
                String action = this.body.optString("action");
                // Each action whose code starts with ad_ (ad_save, ad_toggle, ad_delete) removes
                // this user's cached ad list for every placement code, all included, so other
                // screens fetch fresh ads.
                if (action.startsWith("ad_")) {
                    String[] cacheCategories = new String[]{"home", "boards", "discover", "post", "chat", "profile", "all"};
                    for (int i = 0; i < cacheCategories.length; i++) {
                        MainDataCache.remove(activity.getApplicationContext(), activity.session.userId(), "ads_" + cacheCategories[i]);
                    }
                }
                // A software deletion also removes this user's home_channel_4 cache entry.
                if ("software_delete".equals(action)) {
                    MainDataCache.remove(activity.getApplicationContext(), activity.session.userId(), "home_channel_4");
                }
                // loading was cleared above, so this reload runs; if the flag were still set,
                // load() would return and the page would keep the old data.
                activity.load();
            }
        }
    }
}
