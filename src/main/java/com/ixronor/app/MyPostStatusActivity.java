/*
 * Shows the signed-in user's own posts with their review status as a paged list of cards, 20 per
 * request. onResume and the refresh button reset to page 1 and call loadPage, which runs
 * FetchPageTask on a new thread. Its result is handed back to the UI thread, where render builds
 * the cards and advances page and hasMore. More pages load when the user scrolls near the bottom
 * or when the loaded cards do not fill the screen. The loading flag, set and cleared on the UI
 * thread, keeps at most one request in flight.
 */
package com.ixronor.app;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyPostStatusActivity extends BaseActivity {
    /**
     * Next page number to request: after each response it is the reported page plus one while more
     * remain, else the reported page itself.
     */
    private int page=1;
    /**
     * Whether the server reported more pages; append loads stop once this is false.
     */
    private boolean hasMore=true;
    /**
     * True from loadPage until the result or error runnable runs; refresh and loadPage do nothing
     * while it is set.
     */
    private boolean loading;
    private LinearLayout content;
    private ProgressBar progress;
    private ScrollView scroll;
    private SessionManager session;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_post_status);
        session=new SessionManager(this);
        content=findViewById(R.id.content);
        progress=findViewById(R.id.progress);
        scroll=findViewById(R.id.statusScroll);
        findViewById(R.id.back).setOnClickListener(new BackClickListener());
        findViewById(R.id.refresh).setOnClickListener(new RefreshClickListener());
        scroll.setOnScrollChangeListener(new ScrollLoadListener());
    }
    /**
     * Fetches the list again from page 1 each time the screen resumes; without a session it passes
     * an auth-expired error to UiUtil.handleApiError and loads nothing.
     */
    @Override
    protected void onResume(){
        super.onResume();
        if(!session.isLoggedIn()){
            UiUtil.handleApiError(this,session,new ApiClient.AuthExpiredException("登录已失效"));
            return;
        }
        refresh();
    }
    /**
     * Ignored while a request is running, so a tap during loading is dropped rather than queued.
     * Otherwise it clears the list and scrolls to the top before fetching page 1 without append.
     */
    private void refresh(){
        if(loading)return;
        page=1;
        hasMore=true;
        content.removeAllViews();
        scroll.scrollTo(0,0);
        loadPage(false);
    }
    /**
     * Append requests are skipped once hasMore is false, while a non-append load runs unless one
     * is already in flight. page is copied into requestPage so the URL uses the value at call
     * time.
     */
    private void loadPage(final boolean append){
        if(loading||(append&&!hasMore))return;
        loading=true;
        setLoading(true);
        final int requestPage=page;
        new Thread(new FetchPageTask(requestPage,append)).start();
    }
    /**
     * With append false the list is rebuilt under a hint header, and an empty first page shows a
     * placeholder; an empty appended page adds nothing. Example: pagination {page:2,
     * has_more:true} sets page to 3; has_more false keeps page at 2; a missing pagination object
     * sets hasMore false and leaves page unchanged.
     */
    private void render(JSONArray items,JSONObject pagination,boolean append){
        if(!append){
            content.removeAllViews();
            TextView hint=UiUtil.text(this,"只有审核通过的帖子才会在论坛公开显示，下滑会自动加载更多。",14,getResources().getColor(R.color.muted));
            hint.setPadding(UiUtil.dp(this,4),0,UiUtil.dp(this,4),UiUtil.dp(this,12));content.addView(hint);
        }
        if(items==null||items.length()==0){
            if(!append){
                TextView empty=UiUtil.text(this,"还没有发布过帖子\n进入任意板块即可发布",16,getResources().getColor(R.color.muted));
                empty.setGravity(Gravity.CENTER);empty.setPadding(0,UiUtil.dp(this,70),0,UiUtil.dp(this,70));content.addView(empty);
            }
        }else{
            for(int index=0;index<items.length();index++){
                JSONObject item=items.optJSONObject(index);
                if(item!=null)addPost(item);
            }
        }
        hasMore=pagination!=null&&pagination.optBoolean("has_more");
        int currentPage=pagination==null?page:pagination.optInt("page",page);
        page=hasMore?currentPage+1:currentPage;
        // Runs after page and hasMore are updated so the fill check sees the new state.
        autoFillIfNeeded();
    }
    /**
     * Any status other than approved or rejected, including a missing one, is shown as pending.
     * Only approved cards get the click handler that opens the post, while every card gets the
     * copy behavior.
     */
    private void addPost(final JSONObject post){
        JSONObject board=post.optJSONObject("board");
        String status=post.optString("status","pending");
        boolean approved="approved".equals(status);
        boolean rejected="rejected".equals(status);
        LinearLayout card=UiUtil.card(this);
        LinearLayout top=new LinearLayout(this);top.setOrientation(LinearLayout.HORIZONTAL);top.setGravity(Gravity.CENTER_VERTICAL);
        top.addView(UiUtil.text(this,(board==null?"未分类":board.optString("name","未分类"))+" · "+post.optString("created_at"),12,getResources().getColor(R.color.muted)),new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1));
        LinearLayout statusBox=new LinearLayout(this);statusBox.setOrientation(LinearLayout.HORIZONTAL);statusBox.setGravity(Gravity.CENTER_VERTICAL);
        ImageView icon=new ImageView(this);icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);icon.setContentDescription(post.optString("status_text",approved?"已通过":rejected?"未通过":"待审核"));
        if(approved)icon.setImageResource(R.drawable.bhn);
        else if(rejected)icon.setImageResource(R.drawable.icon_person_message_reviewedno);
        else icon.setImageResource(R.drawable.icon_person_message_reviewed);
        // The approved icon is drawn at 30dp instead of 42dp and is followed by a green text
        // label.
        int iconSize=UiUtil.dp(this,approved?30:42);statusBox.addView(icon,new LinearLayout.LayoutParams(iconSize,iconSize));
        if(approved){TextView pass=UiUtil.text(this,"已通过",12,Color.parseColor("#18794E"));pass.setPadding(UiUtil.dp(this,4),0,0,0);statusBox.addView(pass);}
        top.addView(statusBox);card.addView(top);
        TextView title=UiUtil.text(this,post.optString("title","未命名帖子"),19,getResources().getColor(R.color.text));title.setTypeface(null,Typeface.BOLD);title.setPadding(0,UiUtil.dp(this,10),0,0);card.addView(title);
        String excerpt=post.optString("excerpt");
        if(excerpt.length()>0){TextView body=UiUtil.text(this,excerpt,14,getResources().getColor(R.color.muted));body.setMaxLines(3);body.setPadding(0,UiUtil.dp(this,7),0,0);card.addView(body);}
        if(post.optBoolean("has_image")){TextView images=UiUtil.text(this,"含 "+UiUtil.postImageCount(post)+" 张图片",12,getResources().getColor(R.color.accent));images.setPadding(0,UiUtil.dp(this,8),0,0);card.addView(images);}
        String note=post.optString("review_note");
        if(rejected){TextView error=UiUtil.text(this,note.length()>0?"审核说明："+note:"审核未通过，请修改内容后重新发布",13,getResources().getColor(R.color.danger));error.setPadding(0,UiUtil.dp(this,9),0,0);card.addView(error);}
        else if(!approved){TextView wait=UiUtil.text(this,"正在等待审核，通过后会自动公开。",13,getResources().getColor(R.color.muted));wait.setPadding(0,UiUtil.dp(this,9),0,0);card.addView(wait);}
        else{
            TextView stats=UiUtil.text(this,"已公开 · 浏览 "+post.optInt("view_count")+" · 评论 "+post.optInt("comment_count"),12,getResources().getColor(R.color.muted));stats.setPadding(0,UiUtil.dp(this,9),0,0);card.addView(stats);
            card.setOnClickListener(new PostClickListener(post));UiUtil.liquidPress(card);
        }
        UiUtil.enablePostCopy(card,post);content.addView(card);
    }
    /**
     * Posted to the scroll view so the check runs after the new cards are laid out and measured.
     */
    private void autoFillIfNeeded(){scroll.post(new AutoFillRunnable());}
    /**
     * Disables the refresh button while loading, matching the loading guard in refresh.
     */
    private void setLoading(boolean loading){progress.setVisibility(loading?View.VISIBLE:View.GONE);findViewById(R.id.refresh).setEnabled(!loading);}

    class BackClickListener implements View.OnClickListener {
        private final MyPostStatusActivity activity=MyPostStatusActivity.this;
        @Override public void onClick(View v){activity.finish();}
    }

    class RefreshClickListener implements View.OnClickListener {
        private final MyPostStatusActivity activity=MyPostStatusActivity.this;
        @Override public void onClick(View v){activity.refresh();}
    }

    class ScrollLoadListener implements View.OnScrollChangeListener {
        private final MyPostStatusActivity activity=MyPostStatusActivity.this;
        @Override public void onScrollChange(View v,int sx,int sy,int ox,int oy){
            // Acts only on downward scrolls, when no request is running and another page exists.
            if(sy>oy&&!activity.loading&&activity.hasMore&&activity.scroll.getChildCount()!=0){
                // Pixel distance from the viewport's bottom edge to the content's bottom. Example:
                // content bottom 3000, view height 1200 and scrollY 1700 give 100, which is within
                // the 180dp threshold, so the next page loads.
                int remain=activity.scroll.getChildAt(0).getBottom()-(activity.scroll.getHeight()+sy);
                if(remain<=UiUtil.dp(activity,180))activity.loadPage(true);
            }
        }
    }

    class FetchPageTask implements Runnable {
        private final MyPostStatusActivity activity=MyPostStatusActivity.this;
        private final int requestPage;
        private final boolean append;
        FetchPageTask(int requestPage,boolean append){this.requestPage=requestPage;this.append=append;}
        /**
         * Runs on a worker thread, and both outcomes are posted back with runOnUiThread because
         * they change views and the loading flag that the UI thread reads.
         */
        @Override public void run(){
            try{
                JSONObject result=ApiClient.get("my_post_status.php?page="+requestPage+"&per_page=20",activity.session.token());
                activity.runOnUiThread(new ShowResultRunnable(result,append));
            }catch(Exception e){activity.runOnUiThread(new ShowErrorRunnable(e));}
        }

        class ShowResultRunnable implements Runnable {
            private final FetchPageTask task=FetchPageTask.this;
            private final JSONObject result;
            private final boolean append;
            ShowResultRunnable(JSONObject result,boolean append){this.result=result;this.append=append;}
            @Override public void run(){
                // loading is cleared before render so the auto-fill check it schedules can start
                // the next page.
                task.activity.loading=false;task.activity.setLoading(false);
                task.activity.render(result.optJSONArray("items"),result.optJSONObject("pagination"),append);
            }
        }

        class ShowErrorRunnable implements Runnable {
            private final FetchPageTask task=FetchPageTask.this;
            private final Exception e;
            ShowErrorRunnable(Exception e){this.e=e;}
            @Override public void run(){
                task.activity.loading=false;task.activity.setLoading(false);
                // A long toast is shown only when handleApiError returns false.
                if(!UiUtil.handleApiError(task.activity,task.activity.session,e))Toast.makeText(task.activity,UiUtil.safe(e),Toast.LENGTH_LONG).show();
            }
        }
    }

    class PostClickListener implements View.OnClickListener {
        private final MyPostStatusActivity activity=MyPostStatusActivity.this;
        private final JSONObject post;
        PostClickListener(JSONObject post){this.post=post;}
        /**
         * optInt gives 0 when the post has no id.
         */
        @Override public void onClick(View v){Intent intent=new Intent(activity,PostDetailActivity.class);intent.putExtra("post_id",post.optInt("id"));activity.startActivity(intent);}
    }

    class AutoFillRunnable implements Runnable {
        private final MyPostStatusActivity activity=MyPostStatusActivity.this;
        @Override public void run(){
            // Keeps loading pages while the content is no taller than the viewport plus 80dp, so a
            // short first page leads to more loads without scrolling. It stops once hasMore is
            // false or the list can scroll.
            if(!activity.loading&&activity.hasMore&&activity.scroll.getChildCount()!=0&&activity.scroll.getChildAt(0).getMeasuredHeight()<=activity.scroll.getHeight()+UiUtil.dp(activity,80))activity.loadPage(true);
        }
    }
}
