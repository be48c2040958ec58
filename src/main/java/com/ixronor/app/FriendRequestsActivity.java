/*
 * Shows the signed-in user's friend requests as a paged list that loads more as you scroll, with
 * accept and reject buttons on incoming requests. onCreate wires the views and calls refresh,
 * which resets the paging state, bumps a generation counter and fetches page 1 on a background
 * thread. Each fetch posts its result back to the UI thread, where stale generations are dropped,
 * rows are rendered and page, hasMore and loading are updated. Scrolling near the bottom, or a
 * list too short to scroll, pulls the next page. Accepting or rejecting posts the action and then
 * refreshes from page 1.
 */
package com.ixronor.app;

import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

public class FriendRequestsActivity extends BaseActivity {
    private LinearLayout list;
    private SessionManager session;
    private ProgressBar progress;
    private ScrollView scroll;
    /**
     * Next page to request; the result handler sets it to the reported page plus one while more
     * pages exist.
     */
    private int page = 1;
    /**
     * Blocks overlapping fetches; set in loadPage and cleared only by a handler whose generation
     * still matches.
     */
    private boolean loading;
    private boolean hasMore = true;
    /**
     * Incremented by every refresh; fetch tasks capture it so handlers can ignore results from
     * before the latest refresh.
     */
    private int generation;

    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        setContentView(R.layout.activity_friend_requests);
        session = new SessionManager(this);
        list = findViewById(R.id.requestList);
        progress = findViewById(R.id.progress);
        scroll = findViewById(R.id.requestScroll);
        findViewById(R.id.back).setOnClickListener(new BackButtonListener());
        findViewById(R.id.refresh).setOnClickListener(new RefreshButtonListener());
        scroll.setOnScrollChangeListener(new ScrollLoadListener());
        refresh();
    }

    /**
     * Clears loading as well, so a fetch still in flight from before cannot block this one; that
     * older result is later discarded by the generation check.
     */
    private void refresh() {
        page = 1;
        hasMore = true;
        generation++;
        loading = false;
        list.removeAllViews();
        scroll.scrollTo(0, 0);
        loadPage(false);
    }

    /**
     * An initial load (append false) ignores hasMore, so a refresh always fetches even after the
     * last page was reached.
     */
    private void loadPage(boolean append) {
        if (loading || (append && !hasMore)) return;
        loading = true;
        progress.setVisibility(View.VISIBLE);
        // Captured so the handler can fall back to it when the response carries no page number.
        final int requestPage = page;
        new Thread(new PageFetchTask(requestPage, append)).start();
    }

    /**
     * Flattens a response with separate "incoming" and "outgoing" arrays into one array, incoming
     * first; used when the response has no "items" array, and a null response gives an empty
     * array.
     */
    private org.json.JSONArray legacyRequestItems(JSONObject response) {
        org.json.JSONArray out = new org.json.JSONArray();
        if (response == null) return out;
        org.json.JSONArray incoming = response.optJSONArray("incoming");
        org.json.JSONArray outgoing = response.optJSONArray("outgoing");
        appendLegacyRequests(out, incoming, "incoming");
        appendLegacyRequests(out, outgoing, "outgoing");
        return out;
    }

    private void appendLegacyRequests(org.json.JSONArray out, org.json.JSONArray arr, String kind) {
        if (arr == null) return;
        for (int i = 0; i < arr.length(); i++) {
            JSONObject o = arr.optJSONObject(i);
            if (o == null) continue;
            // Tags each entry with its source list unless it already has a kind, changing the
            // response objects in place; a failed put is ignored and the entry is still added.
            try { if (!o.has("kind")) o.put("kind", kind); } catch (Exception ignored) {}
            out.put(o);
        }
    }

    private TextView label(String s){
        TextView t=UiUtil.text(this,s,12,getResources().getColor(R.color.accent)); t.setTypeface(null,android.graphics.Typeface.BOLD); t.setPadding(0,0,0,UiUtil.dp(this,6)); return t;
    }

    private View clickableAvatar(final JSONObject user) {
        View avatar = UiUtil.avatar(this, user, 46);
        avatar.setOnClickListener(new AvatarClickListener(user));
        return avatar;
    }

    private void openProfile(JSONObject user){
        if(user != null) UserProfileActivity.open(this, user.optInt("id"));
    }

    /**
     * Entries that are not objects or lack a "user" object are skipped silently.
     */
    private void appendItems(org.json.JSONArray arr, boolean append) {
        if (!append) list.removeAllViews();
        if (arr == null || arr.length() == 0) {
            // The placeholder appears only on a first-page load; an empty appended page adds
            // nothing.
            if (!append) {
                TextView em=UiUtil.text(this,"暂无好友申请",14,getResources().getColor(R.color.muted)); em.setGravity(Gravity.CENTER); em.setPadding(0,UiUtil.dp(this,44),0,UiUtil.dp(this,44)); list.addView(em);
            }
            return;
        }
        for(int i=0;i<arr.length();i++) {
            // Any kind other than "incoming", including a missing one, is drawn as an outgoing
            // request with a waiting chip and no buttons.
            JSONObject o=arr.optJSONObject(i); if(o==null) continue; JSONObject u=o.optJSONObject("user"); if(u==null) continue; int id=o.optInt("id"); String kind=o.optString("kind");
            LinearLayout row=UiUtil.card(this); row.setOrientation(LinearLayout.HORIZONTAL); row.setGravity(Gravity.CENTER_VERTICAL);
            row.addView(clickableAvatar(u));
            // Zero width with weight 1 lets the text column take the space left over, pushing the
            // buttons or chip to the right edge.
            LinearLayout mid=new LinearLayout(this); mid.setOrientation(LinearLayout.VERTICAL); mid.setPadding(UiUtil.dp(this,12),0,0,0); row.addView(mid,new LinearLayout.LayoutParams(0,-2,1));
            mid.addView(label("incoming".equals(kind)?"收到的申请":"已发出的申请"));
            // The title is shown in brackets after the nickname only when it is non-empty.
            String sig=u.optString("title").length()>0? " 〔"+u.optString("title")+"〕":"";
            TextView nick=UiUtil.text(this,u.optString("nickname")+sig,16,getResources().getColor(R.color.text)); nick.setTypeface(null,android.graphics.Typeface.BOLD); nick.setOnClickListener(new NameClickListener(u)); mid.addView(nick);
            TextView sub=UiUtil.text(this,"@"+u.optString("username")+" · "+o.optString("created_at"),12,getResources().getColor(R.color.muted)); sub.setOnClickListener(new UsernameClickListener(u)); mid.addView(sub);
            if("incoming".equals(kind)){
                Button ok=new Button(this); ok.setText("接受"); ok.setTextColor(Color.WHITE); ok.setBackgroundResource(R.drawable.bg_button); ok.setOnClickListener(new AcceptClickListener(id)); row.addView(ok,new LinearLayout.LayoutParams(UiUtil.dp(this,72),UiUtil.dp(this,44)));
                Button no=new Button(this); no.setText("拒绝"); no.setTextColor(getResources().getColor(R.color.danger)); no.setBackgroundResource(R.drawable.bg_chip); no.setOnClickListener(new RejectClickListener(id)); LinearLayout.LayoutParams nop=new LinearLayout.LayoutParams(UiUtil.dp(this,68),UiUtil.dp(this,44)); nop.setMargins(UiUtil.dp(this,6),0,0,0); row.addView(no,nop);
            }else{ TextView st=UiUtil.text(this,"等待接受",13,getResources().getColor(R.color.muted)); st.setPadding(UiUtil.dp(this,10),UiUtil.dp(this,8),UiUtil.dp(this,10),UiUtil.dp(this,8)); st.setBackgroundResource(R.drawable.bg_chip); row.addView(st);} list.addView(row);
        }
    }

    private void showEndHint() {
        TextView em=UiUtil.text(this,"已加载全部好友申请",12,getResources().getColor(R.color.muted)); em.setGravity(Gravity.CENTER); em.setPadding(0,UiUtil.dp(this,16),0,UiUtil.dp(this,24)); list.addView(em);
    }

    /**
     * Posted rather than run directly so the check happens after layout, when the measured height
     * includes the rows just added.
     */
    private void autoFillIfNeeded() {
        scroll.post(new AutoFillTask());
    }

    /**
     * Does not touch loading, so paging can continue while the action runs; on success the whole
     * list is reloaded.
     */
    private void act(int id,String action){
        progress.setVisibility(View.VISIBLE);
        new Thread(new RequestActionTask(id, action)).start();
    }

    class BackButtonListener implements View.OnClickListener {
        public void onClick(View v) { finish(); }
    }

    class RefreshButtonListener implements View.OnClickListener {
        public void onClick(View v) { refresh(); }
    }

    class ScrollLoadListener implements View.OnScrollChangeListener {
        public void onScrollChange(View v,int x,int y,int oldX,int oldY){
            // Only downward scrolls count, and nothing happens while a fetch runs or after the
            // last page.
            if(y<=oldY || loading || !hasMore || scroll.getChildCount()==0) return;
            View child=scroll.getChildAt(0);
            // Distance from the viewport bottom to the content bottom; for example, a child bottom
            // of 2000px, a height of 1200px and y 700 leaves 100px, under 180dp at density 1, so
            // the next page loads.
            int remain=child.getBottom()-(scroll.getHeight()+y);
            if(remain<=UiUtil.dp(FriendRequestsActivity.this,180)) loadPage(true);
        }
    }

    class PageFetchTask implements Runnable {
        private final int requestPage;
        private final boolean append;
        /**
         * Initialised when the task is constructed in loadPage on the UI thread, not when the
         * background thread starts.
         */
        private final int gen = generation;

        PageFetchTask(int requestPage, boolean append) {
            this.requestPage = requestPage;
            this.append = append;
        }

        public void run(){
            try{
                JSONObject r=ApiClient.get("friend_requests.php?page="+requestPage+"&per_page=20",session.token());
                runOnUiThread(new PageResultHandler(r, append, requestPage));
            }catch(Exception e){runOnUiThread(new PageErrorHandler(e));}
        }

        class PageResultHandler implements Runnable {
            private final JSONObject r;
            private final boolean append;
            private final int requestPage;

            PageResultHandler(JSONObject r, boolean append, int requestPage) {
                this.r = r;
                this.append = append;
                this.requestPage = requestPage;
            }

            public void run() {
                // A refresh happened after this fetch began, so the result is dropped and loading
                // is left to the newer fetch.
                if (gen != generation) return;
                loading=false; progress.setVisibility(View.GONE);
                org.json.JSONArray items=r.optJSONArray("items");
                JSONObject pg=r.optJSONObject("pagination");
                // A response without "items" is read as the older shape; pagination is ignored, so
                // hasMore becomes false and it counts as the only page.
                if(items==null){ items=legacyRequestItems(r); pg=null; }
                appendItems(items, append);
                hasMore=(pg!=null && pg.optBoolean("has_more"));
                // For example, the server reporting page 2 with has_more true sets page to 3; with
                // has_more false it stays at 2.
                int current=(pg==null?requestPage:pg.optInt("page", requestPage)); page=hasMore?current+1:current;
                // The end hint is skipped on an empty first page, where the placeholder already
                // shows; autoFillIfNeeded runs in every case and checks hasMore itself.
                if(!hasMore && (append || items.length()>0)) showEndHint(); autoFillIfNeeded();
            }
        }

        class PageErrorHandler implements Runnable {
            private final Exception e;

            PageErrorHandler(Exception e) { this.e = e; }

            public void run() {
                // Page and hasMore stay unchanged, so the next scroll retries the same page.
                if (gen != generation) return;
                loading=false; progress.setVisibility(View.GONE);
                // A toast with the error text is shown only when handleApiError returns false.
                if (!UiUtil.handleApiError(FriendRequestsActivity.this, session, e)) {
                    Toast.makeText(FriendRequestsActivity.this, UiUtil.safe(e), Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    class AvatarClickListener implements View.OnClickListener {
        private final JSONObject user;
        AvatarClickListener(JSONObject user) { this.user = user; }
        /**
         * The user is not null here because appendItems skips rows without a user object.
         */
        public void onClick(View v) { UserProfileActivity.open(FriendRequestsActivity.this, user.optInt("id")); }
    }

    class NameClickListener implements View.OnClickListener {
        private final JSONObject user;
        NameClickListener(JSONObject user) { this.user = user; }
        public void onClick(View v) { openProfile(user); }
    }

    class UsernameClickListener implements View.OnClickListener {
        private final JSONObject user;
        UsernameClickListener(JSONObject user) { this.user = user; }
        public void onClick(View v) { openProfile(user); }
    }

    class AcceptClickListener implements View.OnClickListener {
        private final int id;
        AcceptClickListener(int id) { this.id = id; }
        public void onClick(View v) { act(id, "accept"); }
    }

    class RejectClickListener implements View.OnClickListener {
        private final int id;
        RejectClickListener(int id) { this.id = id; }
        public void onClick(View v) { act(id, "reject"); }
    }

    class AutoFillTask implements Runnable {
        public void run() {
            if(loading || !hasMore || scroll.getChildCount()==0) return;
            View child=scroll.getChildAt(0);
            // Loads another page while the content is no taller than the viewport plus 80dp, so a
            // short first page cannot leave a list that never scrolls and never fetches more.
            if(child.getMeasuredHeight()<=scroll.getHeight()+UiUtil.dp(FriendRequestsActivity.this,80)) loadPage(true);
        }
    }

    class RequestActionTask implements Runnable {
        private final int id;
        private final String action;
        RequestActionTask(int id, String action) {
            this.id = id;
            this.action = action;
        }
        public void run(){
            try{
                JSONObject b=new JSONObject();
                b.put("request_id",id); b.put("action",action);
                ApiClient.postJson("friend_request_action.php",b,session.token());
                // Only an accept clears the social cache for the current user, and this happens
                // before control returns to the UI thread.
                if("accept".equals(action)) SocialCacheInvalidator.invalidate(getApplicationContext(), session.userId());
                runOnUiThread(new ActionSuccessHandler());
            }catch(Exception e){runOnUiThread(new ActionErrorHandler(e));}
        }

        class ActionSuccessHandler implements Runnable {
            /**
             * Reloads from page 1 so the list shows the server's state after the action.
             */
            public void run() { progress.setVisibility(View.GONE); refresh(); }
        }

        class ActionErrorHandler implements Runnable {
            private final Exception e;
            ActionErrorHandler(Exception e) { this.e = e; }
            public void run() {
                // On failure the list is left as it was.
                progress.setVisibility(View.GONE);
                if (!UiUtil.handleApiError(FriendRequestsActivity.this, session, e)) {
                    Toast.makeText(FriendRequestsActivity.this, UiUtil.safe(e), Toast.LENGTH_LONG).show();
                }
            }
        }
    }
}
