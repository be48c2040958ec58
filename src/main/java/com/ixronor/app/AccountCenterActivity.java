/*
 * Builds an account settings menu entirely in code: onCreate calls build, which assembles a header
 * bar and a scrolling list, then fills the list with headings from section and tappable cards from
 * row. Each card holds a target Activity class, looked up by name before the card is made and
 * passed to a RowListener, which opens that Activity on tap. BackListener closes this screen.
 * Sizes go through UiUtil.dp so they scale with screen density.
 */
package com.ixronor.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

public class AccountCenterActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle b) { super.onCreate(b); build(); }
    /**
     * Must run after super.onCreate, since it ends with setContentView and attaches listeners to
     * the views it made.
     */
    private void build() {
        // In the header, an empty 48dp view mirrors the 48dp back arrow, and the title takes
        // weight 1 between them, so the title stays centred. The ScrollView has height 0 and
        // weight 1, so it fills whatever the 60dp header leaves. Each target class is found with
        // Class.forName. If a class is missing, the ClassNotFoundException is rethrown as
        // NoClassDefFoundError, so screen creation fails at once rather than when the row is
        // tapped. Rows appear in the order added: three under the first heading and two under the
        // second.
        LinearLayout root=new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundResource(R.drawable.bg_scene); LinearLayout top=new LinearLayout(this); top.setGravity(Gravity.CENTER_VERTICAL); top.setPadding(UiUtil.dp(this,16),0,UiUtil.dp(this,16),0); TextView back=UiUtil.text(this,"‹",32,getResources().getColor(R.color.text)); back.setGravity(Gravity.CENTER); top.addView(back,new LinearLayout.LayoutParams(UiUtil.dp(this,48),UiUtil.dp(this,48))); TextView title=UiUtil.text(this,"账号设置",19,getResources().getColor(R.color.text)); title.setGravity(Gravity.CENTER); title.setTypeface(null, android.graphics.Typeface.BOLD); top.addView(title,new LinearLayout.LayoutParams(0,UiUtil.dp(this,48),1)); top.addView(new View(this),new LinearLayout.LayoutParams(UiUtil.dp(this,48),UiUtil.dp(this,48))); root.addView(top,new LinearLayout.LayoutParams(-1,UiUtil.dp(this,60))); ScrollView sv=new ScrollView(this); sv.setOverScrollMode(View.OVER_SCROLL_NEVER); LinearLayout list=new LinearLayout(this); list.setOrientation(LinearLayout.VERTICAL); list.setPadding(UiUtil.dp(this,16),UiUtil.dp(this,8),UiUtil.dp(this,16),UiUtil.dp(this,32)); sv.addView(list); root.addView(sv,new LinearLayout.LayoutParams(-1,0,1)); setContentView(root); back.setOnClickListener(new BackListener(this)); UiUtil.liquidPress(back); list.addView(section("账号")); Class<?> account; try{account=Class.forName("com.ixronor.app.MyAccountActivity");}catch(ClassNotFoundException e){throw new NoClassDefFoundError(e.getMessage());} list.addView(row(R.drawable.ic_profile_account,R.drawable.bg_feature_purple,"账号资料","头像、昵称、会员、绑定与账号切换",account)); Class<?> privacy; try{privacy=Class.forName("com.ixronor.app.PrivacySettingsActivity");}catch(ClassNotFoundException e){throw new NoClassDefFoundError(e.getMessage());} list.addView(row(R.drawable.ic_profile_privacy,R.drawable.bg_feature_blue,"隐私与通知","联系权限、消息提醒和免打扰",privacy)); Class<?> security; try{security=Class.forName("com.ixronor.app.SecurityV4Activity");}catch(ClassNotFoundException e){throw new NoClassDefFoundError(e.getMessage());} list.addView(row(R.drawable.ic_profile_security,R.drawable.bg_feature_red,"账号安全","两步验证、登录设备和安全记录",security)); list.addView(section("应用")); Class<?> appearance; try{appearance=Class.forName("com.ixronor.app.AppearanceSettingsActivity");}catch(ClassNotFoundException e){throw new NoClassDefFoundError(e.getMessage());} list.addView(row(R.drawable.ic_profile_appearance,R.drawable.bg_feature_gold,"显示与缓存","深色模式、文字大小和缓存管理",appearance)); Class<?> background; try{background=Class.forName("com.ixronor.app.BackgroundSettingsActivity");}catch(ClassNotFoundException e){throw new NoClassDefFoundError(e.getMessage());} list.addView(row(R.drawable.ic_bell_line,R.drawable.bg_feature_blue,"后台消息通知","设置后台接收和通知频道",background)); }
    /**
     * Top padding of 20dp against bottom padding of 9dp puts more space above a heading than
     * between it and the rows it introduces.
     */
    private TextView section(String s){TextView t=UiUtil.text(this,s,16,getResources().getColor(R.color.text));t.setTypeface(null,android.graphics.Typeface.BOLD);t.setPadding(UiUtil.dp(this,2),UiUtil.dp(this,20),0,UiUtil.dp(this,9));return t;}
    /**
     * Layout runs left to right: a 40dp icon drawn over its tinted background, then a text column
     * with weight 1 holding the bold title and the muted subtitle, then a chevron. Because the
     * text column takes all spare width, the chevron is pushed to the right edge.
     */
    private View row(int icon,int bg,String title,String sub,final Class<?> target){LinearLayout row=UiUtil.card(this);row.setOrientation(LinearLayout.HORIZONTAL);row.setGravity(Gravity.CENTER_VERTICAL);row.setPadding(UiUtil.dp(this,14),UiUtil.dp(this,12),UiUtil.dp(this,13),UiUtil.dp(this,12));ImageView i=new ImageView(this);i.setScaleType(ImageView.ScaleType.CENTER_INSIDE);i.setImageResource(icon);i.setBackgroundResource(bg);i.setPadding(UiUtil.dp(this,9),UiUtil.dp(this,9),UiUtil.dp(this,9),UiUtil.dp(this,9));row.addView(i,new LinearLayout.LayoutParams(UiUtil.dp(this,40),UiUtil.dp(this,40)));LinearLayout text=new LinearLayout(this);text.setOrientation(LinearLayout.VERTICAL);text.setPadding(UiUtil.dp(this,12),0,0,0);row.addView(text,new LinearLayout.LayoutParams(0,-2,1));TextView t=UiUtil.text(this,title,15,getResources().getColor(R.color.text));t.setTypeface(null,android.graphics.Typeface.BOLD);text.addView(t);TextView s=UiUtil.text(this,sub,11,getResources().getColor(R.color.muted));s.setPadding(0,UiUtil.dp(this,4),0,0);text.addView(s);row.addView(UiUtil.text(this,"›",25,getResources().getColor(R.color.subtle)));row.setOnClickListener(new RowListener(this,target));UiUtil.liquidPress(row);return row;}
    /**
     * Keeps the activity it is given and finishes it on click, which returns to whatever screen
     * started this one.
     */
    class BackListener implements View.OnClickListener { BackListener(AccountCenterActivity activity){this.activity=activity;} private final AccountCenterActivity activity; @Override public void onClick(View v){activity.finish();}}
    /**
     * Builds an explicit Intent from the stored class, so every tap opens a new instance of that
     * screen.
     */
    class RowListener implements View.OnClickListener { RowListener(AccountCenterActivity activity,Class<?> target){this.activity=activity;this.target=target;} private final AccountCenterActivity activity; private final Class<?> target; @Override public void onClick(View v){activity.startActivity(new Intent(activity,target));}}
}
