/*
 * Searches users by a text query and lists each as a card with a friend-request button, fetching
 * 20 results per page from users_search.php on a background thread. search resets the paging
 * fields and bumps a generation counter. loadPage captures that generation and posts the response
 * back to the UI thread, where replies from an older search are dropped. render adds the cards,
 * sets hasMore and page from the response's pagination object, and calls autoFillIfNeeded. Further
 * pages come from either that check or the scroll listener.
 */
package com.ixronor.app;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;

public class FriendSearchActivity extends BaseActivity {
    private SessionManager session;
    private EditText input;
    private LinearLayout results;
    private ProgressBar progress;
    private ScrollView scroll;
    private String query = "";
    private int page = 1;
    private boolean hasMore = true;
    private boolean loading;
    /**
     * Incremented by every search; UI-thread callbacks compare it with the value captured in
     * loadPage and ignore stale replies.
     */
    private int searchGen;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b); setContentView(R.layout.activity_friend_search); session = new SessionManager(this);
        input = findViewById(R.id.searchInput); results = findViewById(R.id.resultList); progress = findViewById(R.id.progress); scroll = findViewById(R.id.resultScroll);
        findViewById(R.id.back).setOnClickListener(v -> finish());
        findViewById(R.id.searchButton).setOnClickListener(v -> search());
        scroll.setOnScrollChangeListener(new View.OnScrollChangeListener() {
            @Override public void onScrollChange(View v, int x, int y, int oldX, int oldY) {
                // Fires only on downward scrolls once the content below the viewport is within
                // 180dp; e.g. child bottom 2000px, height 1200px, y 700px leaves 100px, so the
                // next page loads.
                if (y > oldY && !loading && hasMore && scroll.getChildCount() != 0 && scroll.getChildAt(0).getBottom() - (scroll.getHeight() + y) <= UiUtil.dp(FriendSearchActivity.this, 180)) loadPage(true);
            }
        });
        // An optional "query" extra prefills the box and runs a search at once; null or blank
        // values are ignored.
        String q = getIntent().getStringExtra("query"); if (q != null && q.trim().length() > 0) { input.setText(q.trim()); search(); }
    }

    /**
     * A blank query returns early, keeping the old results and paging state. Clearing loading lets
     * a new search start while an older request is still pending; that reply is later discarded by
     * the generation check.
     */
    private void search() { query = input.getText().toString().trim(); if (query.length()==0) return; page = 1; hasMore = true; loading = false; searchGen++; results.removeAllViews(); scroll.scrollTo(0,0); loadPage(false); }
    private void loadPage(boolean append) {
        // The loading flag allows only one request at a time within a search; a new search
        // supersedes an older one. The page number is captured before
        // the thread starts, and page itself changes only in render.
        if (loading || (append && !hasMore)) return; loading = true; progress.setVisibility(View.VISIBLE); final int requestPage = page; final int requestGen = searchGen;
        new Thread(new Runnable() { public void run() { try {
            JSONObject j = ApiClient.get("users_search.php?q=" + URLEncoder.encode(query, "UTF-8") + "&page=" + requestPage + "&per_page=20", session.token());
            // A stale reply returns before touching loading, because the flag now belongs to the
            // newer search.
            runOnUiThread(new Runnable() { public void run() { if (requestGen != searchGen) return; loading=false; progress.setVisibility(View.GONE); render(j.optJSONArray("items"), j.optJSONObject("pagination"), append); } });
        } catch (final Exception e) { runOnUiThread(new Runnable() { public void run() { if (requestGen != searchGen) return; loading=false; progress.setVisibility(View.GONE); if (!UiUtil.handleApiError(FriendSearchActivity.this, session, e)) Toast.makeText(FriendSearchActivity.this, UiUtil.safe(e), Toast.LENGTH_LONG).show(); } }); } } }).start();
    }
    private void render(JSONArray items, JSONObject pagination, boolean append) {
        // The "no users" message appears only for a first page; an empty appended page adds
        // nothing. Null entries in items are skipped.
        if (!append) results.removeAllViews(); if (items == null || items.length()==0) { if(!append){ TextView empty=UiUtil.text(this,"没有找到用户",15,getResources().getColor(R.color.muted)); empty.setGravity(Gravity.CENTER); empty.setPadding(0,UiUtil.dp(this,50),0,0); results.addView(empty); } } else for (int i=0;i<items.length();i++){ JSONObject u=items.optJSONObject(i); if(u!=null) addUser(u); }
        // The server's page wins over the local one. For example, {page:2, has_more:true} sets
        // page to 3, while has_more false leaves page at 2 and blocks appends. A missing
        // pagination object also ends paging.
        hasMore = pagination != null && pagination.optBoolean("has_more"); int current = pagination==null?page:pagination.optInt("page",page); page = hasMore?current+1:current; autoFillIfNeeded();
    }
    private void addUser(JSONObject u){
        LinearLayout c=UiUtil.card(this);c.setOrientation(LinearLayout.HORIZONTAL);c.setGravity(Gravity.CENTER_VERTICAL);
        View avatar=UiUtil.avatar(this,u,48);avatar.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { UserProfileActivity.open(FriendSearchActivity.this, u.optInt("id")); } });c.addView(avatar);
        LinearLayout info=new LinearLayout(this);info.setOrientation(LinearLayout.VERTICAL);info.setPadding(UiUtil.dp(this,12),0,0,0);c.addView(info,new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1));
        TextView n=UiUtil.text(this,u.optString("nickname")+(u.optString("title").length()>0?" 〔"+u.optString("title")+"〕":"")+(u.optBoolean("is_member")?" VIP":""),17,getResources().getColor(R.color.text));n.setTypeface(null,Typeface.BOLD);n.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { UserProfileActivity.open(FriendSearchActivity.this, u.optInt("id")); } });info.addView(n);
        info.addView(UiUtil.text(this,(u.optBoolean("online")?"● 在线":"○ 离线")+" · @"+u.optString("username")+(u.optString("custom_status").length()>0?" · "+u.optString("custom_status"):""),13,u.optBoolean("online")?getResources().getColor(R.color.success):getResources().getColor(R.color.muted)));
        // Only status "none" enables the button; "friend", "outgoing" and "incoming" get their own
        // labels. Any other value, including a missing one, shows "添加" but stays disabled.
        Button b=new Button(this);String st=u.optString("friend_status");b.setText("friend".equals(st)?"已是好友":"outgoing".equals(st)?"已申请":"incoming".equals(st)?"待处理":"添加");b.setTextColor(Color.WHITE);b.setBackgroundResource(R.drawable.bg_button);b.setEnabled("none".equals(st));b.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { sendRequest(u.optInt("id"),b);} });UiUtil.liquidPress(b);c.addView(b,new LinearLayout.LayoutParams(UiUtil.dp(this,86),UiUtil.dp(this,46)));results.addView(c);
    }
    /**
     * Posting defers the check until after layout, so the measured height includes the new cards.
     * While the content is no taller than the viewport plus 80dp, another page is requested,
     * repeating until the screen fills or hasMore turns false.
     */
    private void autoFillIfNeeded(){ scroll.post(new Runnable() { public void run() { if(!loading && hasMore && scroll.getChildCount()!=0 && scroll.getChildAt(0).getMeasuredHeight()<=scroll.getHeight()+UiUtil.dp(FriendSearchActivity.this,80)) loadPage(true); } }); }
    /**
     * The button is disabled before the request to block duplicate sends. Only a failure
     * re-enables it; success relabels it "已申请" and leaves it disabled.
     */
    private void sendRequest(final int id, final Button b){ b.setEnabled(false); new Thread(new Runnable() { public void run() { try { JSONObject p=new JSONObject();p.put("user_id",id);JSONObject j=ApiClient.postJson("friend_request_send.php",p,session.token());runOnUiThread(new Runnable() { public void run() { b.setText("已申请");Toast.makeText(FriendSearchActivity.this,j.optString("message"),Toast.LENGTH_SHORT).show();} }); } catch(final Exception e){runOnUiThread(new Runnable() { public void run(){b.setEnabled(true);if(!UiUtil.handleApiError(FriendSearchActivity.this,session,e)) Toast.makeText(FriendSearchActivity.this,UiUtil.safe(e),Toast.LENGTH_LONG).show();}}); } } }).start(); }
}
