/*
 * Shows statistics for one creator. onCreate picks the user id, build() creates a header, a
 * loading bar and an empty scrolling container, and load() fetches one JSON object on a background
 * thread before render() fills the container on the UI thread. section() and metric() append
 * straight to the shared content layout, so they only work after build() and add views in call
 * order. render() clears content first, so a repeated load replaces the earlier cards instead of
 * stacking them.
 */
package com.ixronor.app;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONObject;

public class CreatorCenterActivity extends BaseActivity {
    private SessionManager session; private int userId; private ProgressBar progress; private LinearLayout content;
    /**
     * Without a user_id extra, the signed-in user's id from the session is used. build() must run
     * before load() because load() immediately touches progress.
     */
    @Override protected void onCreate(Bundle b){super.onCreate(b); session=new SessionManager(this); userId=getIntent().getIntExtra("user_id",session.userId()); build(); load();}
    private void build(){LinearLayout root=new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(getResources().getColor(R.color.bg)); LinearLayout header=new LinearLayout(this); header.setGravity(Gravity.CENTER_VERTICAL); header.setPadding(UiUtil.dp(this,8),0,UiUtil.dp(this,12),0); root.addView(header,new LinearLayout.LayoutParams(-1,UiUtil.dp(this,60)));
        TextView back=UiUtil.text(this,"‹",32,getResources().getColor(R.color.text)); back.setGravity(Gravity.CENTER); back.setOnClickListener(v->finish()); header.addView(back,new LinearLayout.LayoutParams(UiUtil.dp(this,48),UiUtil.dp(this,48)));
        TextView title=UiUtil.text(this,"创作者中心",21,getResources().getColor(R.color.text)); title.setTypeface(null, Typeface.BOLD); header.addView(title,new LinearLayout.LayoutParams(0,-2,1));
        // An indeterminate horizontal bar only 2dp tall acts as a thin loading strip under the
        // header.
        progress=new ProgressBar(this,null,android.R.attr.progressBarStyleHorizontal); progress.setIndeterminate(true); root.addView(progress,new LinearLayout.LayoutParams(-1,UiUtil.dp(this,2)));
        android.widget.ScrollView sc=new android.widget.ScrollView(this); content=new LinearLayout(this); content.setOrientation(LinearLayout.VERTICAL); content.setPadding(UiUtil.dp(this,14),UiUtil.dp(this,10),UiUtil.dp(this,14),UiUtil.dp(this,28)); sc.addView(content); root.addView(sc,new LinearLayout.LayoutParams(-1,0,1)); setContentView(root);}
    /**
     * The request runs off the main thread, and both outcomes post back with runOnUiThread before
     * touching any view. On failure, UiUtil.handleApiError is tried first, and only when it
     * returns false is a long toast shown with UiUtil.safe(e).
     */
    private void load(){progress.setVisibility(android.view.View.VISIBLE); new Thread(()->{try{JSONObject d=ApiClient.get("ecosystem_v54.php?action=creator&user_id="+userId,session.token()); runOnUiThread(()->{progress.setVisibility(android.view.View.GONE); render(d);});}catch(Exception e){runOnUiThread(()->{progress.setVisibility(android.view.View.GONE); if(!UiUtil.handleApiError(this,session,e))Toast.makeText(this,UiUtil.safe(e),Toast.LENGTH_LONG).show();});}}).start();}
    /**
     * If "user" is missing, an empty head card is still added. The nickname falls back to username
     * when the nickname key is absent. The trust line is empty without a trust object; otherwise a
     * level X with score 80 renders as "X · 信誉 80".
     */
    private void render(JSONObject d){content.removeAllViews(); JSONObject user=d.optJSONObject("user"); LinearLayout head=UiUtil.card(this); if(user!=null){LinearLayout row=new LinearLayout(this); row.setGravity(Gravity.CENTER_VERTICAL); row.addView(UiUtil.avatar(this,user,56)); LinearLayout col=new LinearLayout(this); col.setOrientation(LinearLayout.VERTICAL); col.setPadding(UiUtil.dp(this,12),0,0,0); TextView name=UiUtil.text(this,user.optString("nickname",user.optString("username")),19,getResources().getColor(R.color.text)); name.setTypeface(null,Typeface.BOLD); col.addView(name); JSONObject trust=d.optJSONObject("trust"); col.addView(UiUtil.text(this,trust==null?"":trust.optString("level")+" · 信誉 "+trust.optInt("score"),12,getResources().getColor(R.color.muted))); row.addView(col,new LinearLayout.LayoutParams(0,-2,1)); head.addView(row);} content.addView(head);
        // optInt returns 0 for missing keys, so any counter the server omits displays as 0 rather
        // than failing.
        section("内容数据"); metric("帖子",d.optInt("posts")); metric("帖子浏览",d.optInt("post_views")); metric("获赞",d.optInt("post_likes")); metric("被收藏",d.optInt("post_bookmarks"));
        section("资源与关系"); metric("软件资源",d.optInt("software")); metric("累计下载",d.optInt("downloads")); metric("粉丝",d.optInt("followers")); metric("专栏",d.optInt("series"));
        LinearLayout note=UiUtil.card(this); note.addView(UiUtil.text(this,"资源作者主页以后可直接展示这些指标，让新用户更容易判断作者是否长期维护内容。",13,getResources().getColor(R.color.muted))); content.addView(note);}
    private void section(String s){TextView t=UiUtil.text(this,s,18,getResources().getColor(R.color.text)); t.setTypeface(null,Typeface.BOLD); t.setPadding(0,UiUtil.dp(this,18),0,UiUtil.dp(this,8)); content.addView(t);}
    /**
     * Every metric row uses the same posts icon. The label takes the flexible width, which pushes
     * the bold accent-colored value to the right edge.
     */
    private void metric(String label,int value){LinearLayout r=UiUtil.row(this); ImageView ic=new ImageView(this); ic.setImageResource(R.drawable.ic_profile_posts); ic.setScaleType(ImageView.ScaleType.CENTER_INSIDE); r.addView(ic,new LinearLayout.LayoutParams(UiUtil.dp(this,30),UiUtil.dp(this,30))); TextView l=UiUtil.text(this,label,14,getResources().getColor(R.color.text)); l.setPadding(UiUtil.dp(this,10),0,0,0); r.addView(l,new LinearLayout.LayoutParams(0,-2,1)); TextView v=UiUtil.text(this,String.valueOf(value),18,getResources().getColor(R.color.accent)); v.setTypeface(null,Typeface.BOLD); r.addView(v); content.addView(r);}
}
