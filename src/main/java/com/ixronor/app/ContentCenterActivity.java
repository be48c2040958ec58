/*
 * Builds a menu screen entirely in code: a header with a back control and a centered title, then a
 * scrolling list of tappable cards grouped under two section headings. build() runs once from
 * onCreate and creates every view; section() and row() only return new views that build() appends
 * in display order. Each card opens another screen, either an activity looked up by class name,
 * SoftwareCenterActivity.open, or V4ListActivity.open with a list key such as "drafts", "history"
 * or "trash".
 */
package com.ixronor.app;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

public class ContentCenterActivity extends BaseActivity {
    @Override protected void onCreate(Bundle b) { super.onCreate(b); build(); }
    private void build() {
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundResource(R.drawable.bg_scene);
        LinearLayout header=new LinearLayout(this); header.setGravity(Gravity.CENTER_VERTICAL); header.setPadding(UiUtil.dp(this,8),UiUtil.dp(this,6),UiUtil.dp(this,8),UiUtil.dp(this,6));
        TextView back=UiUtil.text(this,"‹ 返回",16,getResources().getColor(R.color.accent)); back.setGravity(Gravity.CENTER); header.addView(back,new LinearLayout.LayoutParams(UiUtil.dp(this,76),UiUtil.dp(this,52)));
        // The blank View has the same 76dp width as the back control, so the weighted title (width
        // 0, weight 1) sits centered on the screen rather than in the leftover space.
        TextView title=UiUtil.text(this,"内容中心",21,getResources().getColor(R.color.text)); title.setGravity(Gravity.CENTER); title.setTypeface(null, Typeface.BOLD); header.addView(title,new LinearLayout.LayoutParams(0,UiUtil.dp(this,52),1)); header.addView(new View(this),new LinearLayout.LayoutParams(UiUtil.dp(this,76),UiUtil.dp(this,52)));
        root.addView(header,new LinearLayout.LayoutParams(-1,UiUtil.dp(this,64)));
        // The ScrollView gets height 0 with weight 1 so it fills whatever is left below the 64dp
        // header. The 30dp bottom padding keeps the last card clear of the screen edge.
        ScrollView sc=new ScrollView(this); LinearLayout list=new LinearLayout(this); list.setOrientation(LinearLayout.VERTICAL); list.setPadding(UiUtil.dp(this,12),UiUtil.dp(this,8),UiUtil.dp(this,12),UiUtil.dp(this,30)); sc.addView(list); root.addView(sc,new LinearLayout.LayoutParams(-1,0,1)); setContentView(root); back.setOnClickListener(v->finish()); UiUtil.liquidPress(back);
        // Class.forName resolves the target at tap time, not at build time. A
        // ClassNotFoundException is checked and cannot leave the lambda, so it is rethrown as the
        // unchecked NoClassDefFoundError, which crashes on the tap if the class is absent.
        list.addView(section("发布与管理")); list.addView(row(R.drawable.ic_profile_posts,R.drawable.bg_feature_red,"我的帖子","查看发布、审核和内容状态",v->{try{startActivity(new Intent(this,Class.forName("com.ixronor.app.MyPostStatusActivity")));}catch(ClassNotFoundException e){throw new NoClassDefFoundError(e.getMessage());}}));
        // V4ListActivity.open receives a list key and an empty second argument; the same pattern
        // repeats for the history and trash rows below.
        list.addView(row(R.drawable.ic_profile_store,R.drawable.bg_feature_purple,"我的软件","查看、管理或删除自己发布的软件",v->SoftwareCenterActivity.open(this,true))); list.addView(row(R.drawable.ic_profile_drafts,R.drawable.bg_feature_gold,"草稿中心","继续编辑保存在云端的草稿",v->V4ListActivity.open(this,"drafts","")));
        list.addView(section("收藏与记录")); list.addView(row(R.drawable.ic_profile_bookmark,R.drawable.bg_feature_red,"我的收藏","查看跨设备同步保存的帖子",v->{try{startActivity(new Intent(this,Class.forName("com.ixronor.app.BookmarksActivity")));}catch(ClassNotFoundException e){throw new NoClassDefFoundError(e.getMessage());}}));
        list.addView(row(R.drawable.ic_profile_history,R.drawable.bg_feature_blue,"浏览记录","查看最近浏览过的帖子",v->V4ListActivity.open(this,"history",""))); list.addView(row(R.drawable.ic_profile_trash,R.drawable.bg_feature_purple,"帖子回收站","恢复误删的帖子",v->V4ListActivity.open(this,"trash","")));
    }
    /**
     * The 18dp top padding is what visually separates one group of cards from the previous one.
     */
    private TextView section(String t){TextView x=UiUtil.text(this,t,18,getResources().getColor(R.color.text));x.setTypeface(null,Typeface.BOLD);x.setPadding(UiUtil.dp(this,6),UiUtil.dp(this,18),0,UiUtil.dp(this,9));return x;}
    /**
     * Each card has a 42dp icon drawn over a colored background, a text column (width 0, weight 1,
     * height -2 = WRAP_CONTENT) that takes the remaining width, and a trailing chevron. The whole
     * card is the click target, so taps on the icon or text also trigger the listener.
     */
    private View row(int icon,int bg,String title,String subtitle,View.OnClickListener click){LinearLayout row=UiUtil.card(this);row.setOrientation(LinearLayout.HORIZONTAL);row.setGravity(Gravity.CENTER_VERTICAL);row.setPadding(UiUtil.dp(this,14),UiUtil.dp(this,14),UiUtil.dp(this,14),UiUtil.dp(this,14));ImageView i=new ImageView(this);i.setScaleType(ImageView.ScaleType.CENTER_INSIDE);i.setImageResource(icon);i.setBackgroundResource(bg);i.setPadding(UiUtil.dp(this,10),UiUtil.dp(this,10),UiUtil.dp(this,10),UiUtil.dp(this,10));row.addView(i,new LinearLayout.LayoutParams(UiUtil.dp(this,42),UiUtil.dp(this,42)));LinearLayout col=new LinearLayout(this);col.setOrientation(LinearLayout.VERTICAL);col.setPadding(UiUtil.dp(this,12),0,0,0);row.addView(col,new LinearLayout.LayoutParams(0,-2,1));TextView t=UiUtil.text(this,title,16,getResources().getColor(R.color.text));t.setTypeface(null,Typeface.BOLD);col.addView(t);TextView s=UiUtil.text(this,subtitle,12,getResources().getColor(R.color.muted));s.setPadding(0,UiUtil.dp(this,5),0,0);col.addView(s);row.addView(UiUtil.text(this,"›",25,getResources().getColor(R.color.subtle)));row.setOnClickListener(click);UiUtil.liquidPress(row);return row;}
}
