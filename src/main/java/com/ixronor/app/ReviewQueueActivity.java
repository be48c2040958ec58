/*
 * Shows a paged list of posts awaiting moderation and lets a moderator approve or reject each one.
 * Pages are fetched on a background thread, and the results are rendered back on the UI thread.
 * The loading flag, page counter and hasMore flag are read and written on the UI thread; the
 * worker gets a copy of the page number. Loading restarts from page 1 on each resume or refresh.
 * Later pages are appended when the user scrolls near the bottom or the content is too short to
 * scroll. A successful review action triggers a full refresh.
 */
package com.ixronor.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReviewQueueActivity extends BaseActivity {
  private ProgressBar progress;
  private ScrollView scroll;
  private LinearLayout content;
  private SessionManager session;
  /**
   * Next page to request. After each render it becomes the server's reported page plus one while
   * more pages remain; otherwise it stays at that page.
   */
  private int page = 1;
  /**
   * True from loadPage until the fetch's success or failure runs on the UI thread. While set, it
   * blocks refresh, further page loads and auto-fill.
   */
  private boolean loading;
  private boolean hasMore = true;

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_review_queue);
    session=new SessionManager(this);
    content=findViewById(R.id.content);
    progress=findViewById(R.id.progress);
    scroll=findViewById(R.id.reviewScroll);
    findViewById(R.id.back).setOnClickListener(new BackClickListener());
    findViewById(R.id.refresh).setOnClickListener(new RefreshClickListener());
    scroll.setOnScrollChangeListener(new ScrollChangeListener());
  }

  /**
   * Reloads from page 1 each time the screen comes to the foreground, including the first time
   * after onCreate.
   */
  @Override protected void onResume(){ super.onResume(); refresh(); }

  private void refresh() {
    // A refresh asked for during a fetch is dropped rather than queued.
    if (loading) return;
    page=1; hasMore=true; content.removeAllViews(); scroll.scrollTo(0,0); loadPage(false);
  }

  /**
   * Drops any request while a load is running, and drops appends once the server has reported no
   * more pages. A non-append load still runs when hasMore is false.
   */
  private void loadPage(final boolean append){ if (loading || (append && !hasMore)) return; loading=true; setLoading(true);
    // The current page is copied into the task here, so later changes to page do not affect this
    // request.
    new Thread(new PageLoadTask(page, append)).start();
  }

  private void render(JSONArray items, JSONObject pg, boolean append) {
    if (!append) content.removeAllViews();
    // An empty first page shows a placeholder; an empty appended page adds nothing.
    if (items==null || items.length()==0) { if(!append){TextView e=UiUtil.text(this,"暂无待审核帖子",16,getResources().getColor(R.color.muted));e.setGravity(Gravity.CENTER);e.setPadding(0,UiUtil.dp(this,70),0,0);content.addView(e);}}
    else for(int i=0;i<items.length();i++){final JSONObject p=items.optJSONObject(i); if(p!=null) addPost(p);}
    // Missing pagination counts as no more pages. Example: page 2 with has_more true sets page to
    // 3; with has_more false, page stays 2.
    hasMore=pg!=null&&pg.optBoolean("has_more"); int cur=pg==null?page:pg.optInt("page",page); page=hasMore?cur+1:cur; autoFillIfNeeded();
  }

  private void addPost(final JSONObject p) {
    JSONObject a=p.optJSONObject("author"); JSONObject b=p.optJSONObject("board");
    LinearLayout box=UiUtil.card(this);
    // A missing author or board object falls back to a placeholder label instead of failing.
    String userText=a==null?"未知用户":a.optString("nickname")+" · "+UiUtil.identityText(a);
    box.addView(UiUtil.text(this,userText+" · "+(b==null?"未知板块":b.optString("name","未知板块"))+" · "+p.optString("created_at"),12,getResources().getColor(R.color.muted)));
    TextView t=UiUtil.text(this,p.optString("title"),19,getResources().getColor(R.color.text)); t.setTypeface(null,Typeface.BOLD); t.setPadding(0,UiUtil.dp(this,8),0,0); box.addView(t);
    if(p.optString("text").length()>0){TextView body=UiUtil.text(this,p.optString("text"),15,getResources().getColor(R.color.text));body.setPadding(0,UiUtil.dp(this,8),0,0);box.addView(body);}
    JSONArray imgs=UiUtil.postImageUrls(p);
    for(int i=0;i<imgs.length();i++){
      final String url=imgs.optString(i);
      // Each image gets a full-width slot 180dp high and is cropped to fit; tapping it opens that
      // URL.
      ImageView img=new ImageView(this); img.setAdjustViewBounds(true); img.setScaleType(ImageView.ScaleType.CENTER_CROP);
      img.setOnClickListener(new ImageClickListener(url));
      LinearLayout.LayoutParams ip=new LinearLayout.LayoutParams(-1,UiUtil.dp(this,180)); ip.setMargins(0,UiUtil.dp(this,10),0,0); box.addView(img,ip); UiUtil.loadImage(img,url);
    }
    // Reject sits on the left and approve on the right, and equal weights give each half the row.
    LinearLayout act=new LinearLayout(this); act.setOrientation(LinearLayout.HORIZONTAL); Button no=action("驳回",false); Button yes=action("通过",true);
    act.addView(no,new LinearLayout.LayoutParams(0,UiUtil.dp(this,50),1)); LinearLayout.LayoutParams yp=new LinearLayout.LayoutParams(0,UiUtil.dp(this,50),1); yp.setMargins(UiUtil.dp(this,10),0,0,0); act.addView(yes,yp);
    LinearLayout.LayoutParams bp=new LinearLayout.LayoutParams(-1,-2); bp.setMargins(0,UiUtil.dp(this,12),0,0); box.addView(act,bp);
    yes.setOnClickListener(new ApproveClickListener(p));
    no.setOnClickListener(new RejectClickListener(p));
    UiUtil.enablePostCopy(box,p);
    content.addView(box);
  }

  /**
   * pass selects the filled style with white text; otherwise the button gets the chip background
   * with the danger colour.
   */
  private Button action(String text,boolean pass){Button b=new Button(this); b.setAllCaps(false); b.setText(text); b.setTextColor(pass?Color.WHITE:getResources().getColor(R.color.danger)); b.setBackgroundResource(pass?R.drawable.bg_button:R.drawable.bg_chip); return b;}

  /**
   * The reason is optional, so confirming with an empty field still sends a reject with an empty
   * note.
   */
  private void showReject(final int id) {
    final EditText input=new EditText(this); input.setHint("驳回原因（可选）"); input.setTextColor(getResources().getColor(R.color.text)); input.setHintTextColor(getResources().getColor(R.color.muted)); input.setBackgroundResource(R.drawable.bg_input);
    new AlertDialog.Builder(this).setTitle("驳回帖子").setView(input).setNegativeButton("取消",null).setPositiveButton("确认驳回",new RejectConfirmListener(id,input)).show();
  }

  /**
   * Shows the progress bar but does not set loading, so page loads and refresh stay possible while
   * the review request runs.
   */
  private void review(final int id,final String action,final String note){setLoading(true);new Thread(new ReviewTask(id,action,note)).start();}
  /**
   * Posted so the check runs after the new cards are laid out and measured.
   */
  private void autoFillIfNeeded(){scroll.post(new AutoFillTask());}
  /**
   * Also disables the refresh button while busy.
   */
  private void setLoading(boolean l){progress.setVisibility(l?View.VISIBLE:View.GONE);findViewById(R.id.refresh).setEnabled(!l);}

  class BackClickListener implements View.OnClickListener { @Override public void onClick(View v){ ReviewQueueActivity.this.finish(); }}
  class RefreshClickListener implements View.OnClickListener { @Override public void onClick(View v){ ReviewQueueActivity.this.refresh(); }}
  /**
   * Only downward scrolls trigger this. remain is the distance from the visible bottom to the end
   * of the content. Example: content bottom 3000, viewport 1200 and y 1800 give remain 0, so the
   * next page is appended.
   */
  class ScrollChangeListener implements View.OnScrollChangeListener { @Override public void onScrollChange(View v,int x,int y,int ox,int oy){ if(y>oy&&!loading&&hasMore&&scroll.getChildCount()!=0){ View child=scroll.getChildAt(0); int remain=child.getBottom()-(scroll.getHeight()+y); if(remain<=UiUtil.dp(ReviewQueueActivity.this,180)) loadPage(true);}}}

  class PageLoadTask implements Runnable {
    private final int requestPage; private final boolean append;
    PageLoadTask(int requestPage,boolean append){this.requestPage=requestPage; this.append=append;}
    /**
     * Requests 20 pending posts per page with the session token. Any exception thrown here is
     * handed to PageLoadFailure on the UI thread.
     */
    @Override public void run(){try{JSONObject r=ApiClient.get("review_queue.php?status=pending&page="+requestPage+"&per_page=20",session.token()); runOnUiThread(new PageLoadSuccess(r,append));}catch(final Exception e){runOnUiThread(new PageLoadFailure(e));}}
    class PageLoadSuccess implements Runnable { private final JSONObject r; private final boolean append;
      PageLoadSuccess(JSONObject r,boolean append){this.r=r; this.append=append;}
      /**
       * Clears loading before rendering, so the auto-fill check scheduled by render can start
       * another page.
       */
      @Override public void run(){loading=false;setLoading(false);render(r.optJSONArray("items"),r.optJSONObject("pagination"),append);} }
    class PageLoadFailure implements Runnable { private final Exception e;
      PageLoadFailure(Exception e){this.e=e;}
      /**
       * handleApiError gets the first chance at the error. A toast with UiUtil.safe's text is
       * shown only when it returns false.
       */
      @Override public void run(){loading=false;setLoading(false); if(!UiUtil.handleApiError(ReviewQueueActivity.this,session,e))Toast.makeText(ReviewQueueActivity.this,UiUtil.safe(e),Toast.LENGTH_LONG).show();} }
  }

  class ImageClickListener implements View.OnClickListener { private final String url; ImageClickListener(String url){this.url=url;} @Override public void onClick(View v){UiUtil.openImage(ReviewQueueActivity.this,url);} }
  /**
   * optInt yields 0 when the post has no id.
   */
  class ApproveClickListener implements View.OnClickListener { private final JSONObject p; ApproveClickListener(JSONObject p){this.p=p;} @Override public void onClick(View v){review(p.optInt("id"),"approve","");} }
  class RejectClickListener implements View.OnClickListener { private final JSONObject p; RejectClickListener(JSONObject p){this.p=p;} @Override public void onClick(View v){showReject(p.optInt("id"));} }
  class RejectConfirmListener implements DialogInterface.OnClickListener { private final int id; private final EditText input; RejectConfirmListener(int id,EditText input){this.id=id; this.input=input;} @Override public void onClick(DialogInterface d,int w){review(id,"reject",input.getText().toString());} }
  class ReviewTask implements Runnable { private final int id; private final String action,note;
    ReviewTask(int id,String action,String note){this.id=id; this.action=action; this.note=note;}
    @Override public void run(){try{
      // note is empty for approvals and holds the typed reason for rejections.
      JSONObject b=new JSONObject(); b.put("post_id",id); b.put("action",action); b.put("note",note);
      JSONObject r=ApiClient.postJson("review_action.php",b,session.token()); runOnUiThread(new ReviewSuccess(r));
    }catch(final Exception e){runOnUiThread(new ReviewFailure(e));}}
    /**
     * The flag belongs to the page load, so refresh() returns early while a page load is in
     * flight. Otherwise refresh() reloads from page 1, so the reviewed post disappears. The
     * progress bar stays visible into that reload.
     */
    class ReviewSuccess implements Runnable { private final JSONObject r; ReviewSuccess(JSONObject r){this.r=r;} @Override public void run(){Toast.makeText(ReviewQueueActivity.this,r.optString("message"),Toast.LENGTH_SHORT).show(); refresh();} }
    /**
     * Leaves the progress bar alone while a page load is running, since that load hides it when it
     * finishes.
     */
    class ReviewFailure implements Runnable { private final Exception e; ReviewFailure(Exception e){this.e=e;} @Override public void run(){if(!loading)setLoading(false); if(!UiUtil.handleApiError(ReviewQueueActivity.this,session,e))Toast.makeText(ReviewQueueActivity.this,UiUtil.safe(e),Toast.LENGTH_LONG).show();} }
  }
  /**
   * Loads another page while the content is no taller than the viewport plus 80dp, so a short
   * first page that cannot scroll still leads to more posts. Each render schedules this check
   * again, until the screen fills or the pages run out.
   */
  class AutoFillTask implements Runnable { @Override public void run(){if(!loading&&hasMore&&scroll.getChildCount()!=0&&scroll.getChildAt(0).getMeasuredHeight()<=scroll.getHeight()+UiUtil.dp(ReviewQueueActivity.this,80))loadPage(true);} }
}
