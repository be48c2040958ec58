/*
 * Shows one user's community trust score. onCreate picks the user id, build lays out a header, a
 * thin progress bar and a scrolling column, and load fetches the trust data on a worker thread.
 * The response is passed back to the UI thread, where render fills the column with a score card,
 * optional detail rows and a fixed note. build must run before load, because load and render use
 * the progress and content fields that build creates.
 */
package com.ixronor.app;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONObject;

public class TrustCenterActivity extends BaseActivity {
    private SessionManager session;
    /**
     * The user whose trust data is requested. It comes from the launching intent's user_id extra
     * and falls back to the signed-in user from the session.
     */
    private int userId;
    private ProgressBar progress;
    private LinearLayout content;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        session=new SessionManager(this);
        userId=getIntent().getIntExtra("user_id",session.userId());
        build();
        load();
    }

    private void build() {
        LinearLayout root=new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(getResources().getColor(R.color.bg));
        LinearLayout header=new LinearLayout(this); header.setGravity(Gravity.CENTER_VERTICAL); header.setPadding(dp(8),0,dp(12),0); root.addView(header,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,dp(60)));
        TextView back=text("‹",32,getResources().getColor(R.color.text)); back.setGravity(Gravity.CENTER); back.setOnClickListener(new android.view.View.OnClickListener() { public void onClick(android.view.View v){finish();}}); header.addView(back,new LinearLayout.LayoutParams(dp(48),dp(48)));
        TextView title=text("社区信誉",21,getResources().getColor(R.color.text)); title.setTypeface(null, Typeface.BOLD); header.addView(title,new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1));
        progress=new ProgressBar(this,null,android.R.attr.progressBarStyleHorizontal); progress.setIndeterminate(true); root.addView(progress,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,dp(2)));
        ScrollView scroll=new ScrollView(this); content=new LinearLayout(this); content.setOrientation(LinearLayout.VERTICAL); content.setPadding(dp(14),dp(10),dp(14),dp(28)); scroll.addView(content); root.addView(scroll,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,0,1)); setContentView(root);
    }

    private void load() {
        progress.setVisibility(ProgressBar.VISIBLE);
        // The request runs off the main thread, and both the success and failure paths switch back
        // with runOnUiThread before they hide the bar or touch views. On failure,
        // UiUtil.handleApiError handles the error first; a long toast with UiUtil.safe's text
        // appears only when it returns false.
        new Thread(new Runnable(){public void run(){try{JSONObject json=ApiClient.get("ecosystem_v54.php?action=trust&user_id="+userId,session.token());runOnUiThread(new Runnable(){public void run(){progress.setVisibility(ProgressBar.GONE);render(json);}});}catch(final Exception error){runOnUiThread(new Runnable(){public void run(){progress.setVisibility(ProgressBar.GONE); if(!UiUtil.handleApiError(TrustCenterActivity.this, session, error)){Toast.makeText(TrustCenterActivity.this,UiUtil.safe(error),Toast.LENGTH_LONG).show();}}});}}}).start();
    }

    private void render(JSONObject json) {
        // Clears the column first so that a repeated render does not stack cards. Missing fields
        // fall back instead of failing: a missing score shows 0, a missing level shows the default
        // label, and with no details object the five rows are skipped. Each detail count is shown
        // as text, so an account_days of 30 becomes "30 天".
        content.removeAllViews(); LinearLayout card=UiUtil.card(this); TextView score=text(String.valueOf(json.optInt("score")),44,getResources().getColor(R.color.accent)); score.setTypeface(null,Typeface.BOLD); score.setGravity(Gravity.CENTER); card.addView(score); TextView level=text(json.optString("level","新用户"),18,getResources().getColor(R.color.text)); level.setGravity(Gravity.CENTER); level.setTypeface(null,Typeface.BOLD); card.addView(level); content.addView(card); JSONObject details=json.optJSONObject("details"); if(details!=null){add("账号使用",""+details.optInt("account_days")+" 天"); add("已通过帖子",""+details.optInt("approved_posts")); add("收到有用评价",""+details.optInt("helpful_received")); add("最佳答案",""+details.optInt("solved_answers")); add("资源实测",""+details.optInt("resource_tests"));} LinearLayout note=UiUtil.card(this); TextView n=text("信誉用于判断长期贡献，不等于积分、等级或 VIP。高信誉用户可参与 Wiki 协作，后续也可用于减少重复审核。",13,getResources().getColor(R.color.muted)); n.setLineSpacing(0,1.18f); note.addView(n); content.addView(note);
    }

    /**
     * Adds one label and value row to the content column. The label has weight 1 and takes all
     * spare width, which pushes the muted value to the right edge.
     */
    private void add(String left,String right){ LinearLayout row=UiUtil.row(this); row.addView(text(left,14,getResources().getColor(R.color.text)),new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1)); row.addView(text(right,14,getResources().getColor(R.color.muted))); content.addView(row); }
    /**
     * Shortcuts that pass this activity as the context to UiUtil's text and dp helpers.
     */
    private TextView text(String value,int sizeSp,int color){return UiUtil.text(this,value,sizeSp,color);} private int dp(int value){return UiUtil.dp(this,value);}
}
