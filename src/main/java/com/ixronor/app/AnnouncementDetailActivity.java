/*
 * Shows one announcement, passed in as a JSON string extra, as a scrolling page with a title, an
 * author line, an HTML body with clickable links and, for startup announcements, action buttons.
 * open() serializes the announcement into the intent, onCreate() parses it into item, and build()
 * reads item and the startup flag to assemble the whole view tree in code.
 */
package com.ixronor.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONObject;

public class AnnouncementDetailActivity extends BaseActivity {
    private JSONObject item;
    /**
     * A null announcement is sent as "{}", so the screen still opens with its default title and
     * author.
     */
    public static void open(Activity ctx, JSONObject announcement, boolean official) {
        Intent i = new Intent(ctx, AnnouncementDetailActivity.class);
        i.putExtra("announcement_json", announcement == null ? "{}" : announcement.toString());
        i.putExtra("startup", official);
        ctx.startActivity(i);
    }
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        // Any parse failure, including a missing extra, leaves item as an empty object, so build()
        // can call opt methods on it without null checks.
        try { item = new JSONObject(getIntent().getStringExtra("announcement_json")); } catch (Exception e) { item = new JSONObject(); }
        build();
    }
    private void build() {
        final boolean official = getIntent().getBooleanExtra("startup", false);
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundResource(R.drawable.bg_scene);
        LinearLayout top = new LinearLayout(this); top.setGravity(Gravity.CENTER_VERTICAL); top.setPadding(UiUtil.dp(this,8),UiUtil.dp(this,6),UiUtil.dp(this,8),UiUtil.dp(this,6));
        TextView back = UiUtil.text(this,"‹ 返回",16,getResources().getColor(R.color.accent)); back.setGravity(Gravity.CENTER); top.addView(back,new LinearLayout.LayoutParams(UiUtil.dp(this,76),UiUtil.dp(this,52)));
        // The empty view on the right is as wide as the back button, so the weighted title stays
        // centered in the bar.
        TextView t=UiUtil.text(this,"公告详情",20,getResources().getColor(R.color.text)); t.setGravity(Gravity.CENTER); t.setTypeface(null,android.graphics.Typeface.BOLD); top.addView(t,new LinearLayout.LayoutParams(0,UiUtil.dp(this,52),1)); top.addView(new View(this),new LinearLayout.LayoutParams(UiUtil.dp(this,76),UiUtil.dp(this,52))); root.addView(top,new LinearLayout.LayoutParams(-1,UiUtil.dp(this,64)));
        // Height 0 with weight 1 lets the scroll area fill whatever the 64dp top bar leaves.
        ScrollView sv=new ScrollView(this); LinearLayout content=new LinearLayout(this); content.setOrientation(LinearLayout.VERTICAL); content.setPadding(UiUtil.dp(this,20),UiUtil.dp(this,18),UiUtil.dp(this,20),UiUtil.dp(this,30)); sv.addView(content); root.addView(sv,new LinearLayout.LayoutParams(-1,0,1));
        // optString's default applies only when the key is absent, so a present but blank title
        // needs the second check to get the same fallback.
        String title=item.optString("title", official?"官方公告":"社区公告").trim(); if(title.length()==0)title=official?"官方公告":"社区公告";
        TextView tt=UiUtil.text(this,title,25,getResources().getColor(R.color.text)); tt.setTypeface(null,android.graphics.Typeface.BOLD); content.addView(tt);
        String author=item.optString("author","新星论坛官方"); String updated=item.optString("updated_at",""); TextView meta=UiUtil.text(this,author + (updated.length()>0?" · 更新于 "+updated:""),12,getResources().getColor(R.color.muted)); meta.setPadding(0,UiUtil.dp(this,9),0,UiUtil.dp(this,18)); content.addView(meta);
        View line=new View(this);line.setBackgroundColor(getResources().getColor(R.color.line));content.addView(line,new LinearLayout.LayoutParams(-1,1));
        // The body prefers "content" and falls back to "text". Wrapping the parsed HTML in a
        // SpannableString gives linkifyKeepingSpans a mutable text, and LinkMovementMethod is what
        // makes the resulting link spans respond to taps.
        TextView c=UiUtil.text(this,"",16,getResources().getColor(R.color.text)); c.setPadding(0,UiUtil.dp(this,20),0,UiUtil.dp(this,22)); c.setLineSpacing(0,1.22f); c.setTextIsSelectable(true); String html=item.optString("content", item.optString("text","")); android.text.Spannable body=new android.text.SpannableString(android.os.Build.VERSION.SDK_INT>=24?android.text.Html.fromHtml(html,android.text.Html.FROM_HTML_MODE_LEGACY):android.text.Html.fromHtml(html)); AnnouncementManager.linkifyKeepingSpans(body); c.setText(body); c.setMovementMethod(android.text.method.LinkMovementMethod.getInstance()); content.addView(c);
        // Startup announcements show action buttons that run an optional action and then close
        if(official){
            final JSONObject neg=item.optJSONObject("negative_button"); final JSONObject pos=item.optJSONObject("positive_button"); LinearLayout action=new LinearLayout(this); action.setOrientation(LinearLayout.HORIZONTAL); action.setGravity(Gravity.CENTER_VERTICAL);
            // The negative button is added only when its text is non-blank after trimming.
            String nt=neg==null?"":neg.optString("text","").trim(); if(nt.length()>0){ TextView n=button(nt,false); LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(0,UiUtil.dp(this,44),1); lp.setMargins(0,0,UiUtil.dp(this,6),0); action.addView(n,lp); n.setOnClickListener(new View.OnClickListener(){public void onClick(View v){perform(neg);finish();}}); }
            // The positive button is always shown, with a default label when positive_button is
            // absent. Both buttons run their action and then finish the screen.
            TextView p=button(pos==null?"我知道了":pos.optString("text","我知道了"),true); LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(0,UiUtil.dp(this,44),1); lp.setMargins(UiUtil.dp(this,6),0,0,0); action.addView(p,lp); p.setOnClickListener(new View.OnClickListener(){public void onClick(View v){perform(pos);finish();}}); content.addView(action,new LinearLayout.LayoutParams(-1,-2));
        }
        setContentView(root); back.setOnClickListener(new View.OnClickListener(){public void onClick(View v){finish();}}); UiUtil.liquidPress(back);
    }
    /**
     * A color of -1 is opaque white, used for the primary button's text.
     */
    private TextView button(String t,boolean primary){TextView x=UiUtil.text(this,t,15,primary?-1:getResources().getColor(R.color.text)); x.setGravity(Gravity.CENTER); x.setTypeface(null,android.graphics.Typeface.BOLD); x.setBackgroundResource(primary?R.drawable.bg_button:R.drawable.bg_chip); UiUtil.liquidPress(x); return x;}
    /**
     * The action defaults to "close", which matches neither branch, so such buttons only close the
     * screen through the caller's finish().
     */
    private void perform(JSONObject btn){ if(btn==null)return; String action=btn.optString("action","close"); String value=btn.optString("value","").trim(); if("web".equals(action)) UiUtil.openInAppBrowser(this,value); else if("qq".equals(action)) openQq(value); }
    /**
     * All non-digits are stripped, so "群 123-456" becomes "123456". If no app handles the URI,
     * startActivity throws, and the number is copied to the clipboard with a toast instead.
     */
    private void openQq(String group){String number=group==null?"":group.replaceAll("[^0-9]",""); if(number.length()==0)return; try{android.net.Uri uri=android.net.Uri.parse("mqqapi://card/show_pslcard?src_type=internal&version=1&uin="+number+"&card_type=group&source=qrcode"); startActivity(new Intent(Intent.ACTION_VIEW,uri));}catch(Exception e){UiUtil.copyText(this,"QQ群号",number);Toast.makeText(this,"未找到 QQ，群号已复制",Toast.LENGTH_LONG).show();}}
}
