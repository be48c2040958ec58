/*
 * Shows the server's list of point bounties and lets a logged-in user create a bounty or accept a
 * comment on their own open bounty. onCreate builds the fixed screen and then calls load. load
 * fetches the list on a worker thread, and render rebuilds the content area on the UI thread. The
 * create and accept dialogs collect numeric IDs and pass them to postAction, which posts JSON,
 * shows the server's message and reloads the list. The progress bar is shown for each request and
 * hidden by whichever result or error runnable finishes it.
 */
package com.ixronor.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

public class BountyCenterActivity extends BaseActivity {
    /**
     * Holds everything below the top bar and is cleared and refilled on every render.
     */
    private LinearLayout content;
    private ProgressBar progress;
    private SessionManager session;
    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        // Created before build and load because the load thread reads session.token() and render
        // compares each owner against session.userId().
        session = new SessionManager(this);
        build();
        // Must follow build, since load touches progress, which build creates.
        load();
    }
    private void build() {
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(getResources().getColor(R.color.bg));
        // In these layout params -1 is MATCH_PARENT and -2 is WRAP_CONTENT, so the top bar spans
        // the width at a fixed 60dp height.
        LinearLayout top = new LinearLayout(this); top.setGravity(Gravity.CENTER_VERTICAL); top.setPadding(UiUtil.dp(this,8),0,UiUtil.dp(this,12),0); root.addView(top,new LinearLayout.LayoutParams(-1,UiUtil.dp(this,60)));
        TextView back=UiUtil.text(this,"‹",32,getResources().getColor(R.color.text)); back.setGravity(Gravity.CENTER); back.setOnClickListener(new CloseClickListener()); top.addView(back,new LinearLayout.LayoutParams(UiUtil.dp(this,48),UiUtil.dp(this,48)));
        TextView title=UiUtil.text(this,"求助悬赏",21,getResources().getColor(R.color.text)); title.setTypeface(null,Typeface.BOLD); top.addView(title,new LinearLayout.LayoutParams(0,-2,1));
        TextView create=UiUtil.text(this,"创建",14,getResources().getColor(R.color.accent)); create.setGravity(Gravity.CENTER); create.setBackgroundResource(R.drawable.bg_chip); top.addView(create,new LinearLayout.LayoutParams(UiUtil.dp(this,70),UiUtil.dp(this,40))); create.setOnClickListener(new CreateClickListener());
        progress=new ProgressBar(this,null,android.R.attr.progressBarStyleHorizontal); progress.setIndeterminate(true); root.addView(progress,new LinearLayout.LayoutParams(-1,UiUtil.dp(this,2)));
        // Height 0 with weight 1 makes the scroll area take whatever height is left below the bar
        // and the 2dp progress line.
        ScrollView scroll=new ScrollView(this); content=new LinearLayout(this); content.setOrientation(LinearLayout.VERTICAL); content.setPadding(UiUtil.dp(this,14),UiUtil.dp(this,10),UiUtil.dp(this,14),UiUtil.dp(this,28)); scroll.addView(content); root.addView(scroll,new LinearLayout.LayoutParams(-1,0,1)); setContentView(root);
    }
    /**
     * The request runs off the UI thread, and the progress bar is hidden again by either
     * RenderRunnable or ErrorRunnable.
     */
    private void load() { progress.setVisibility(View.VISIBLE); new Thread(new LoadBountyRunnable()).start(); }
    /**
     * A null array, for example a response without "items", is handled the same as an empty one.
     */
    private void render(JSONArray items) {
        content.removeAllViews();
        LinearLayout hero=UiUtil.card(this); hero.addView(title("求助帖把积分给真正解决问题的人",18)); hero.addView(UiUtil.text(this,"楼主创建悬赏后积分会进入悬赏池，采纳某条评论时自动发给回答者。",13,getResources().getColor(R.color.muted))); content.addView(hero);
        // Shows the empty-state text and stops, so only the hero card and this message remain.
        if (items==null||items.length()==0){TextView e=UiUtil.text(this,"暂时没有悬赏。可以先把已有求助帖设置为悬赏，避免冷启动页面空白。",14,getResources().getColor(R.color.muted));e.setGravity(Gravity.CENTER);e.setPadding(0,UiUtil.dp(this,50),0,UiUtil.dp(this,50));content.addView(e);return;}
        // Non-object entries are skipped. Only status "open" shows 进行中 in the accent colour, and
        // any other or missing status shows 已解决. For
        // {"status":"open","points":20,"owner_user_id":7}, user 7 sees "进行中 · 悬赏 20 积分" plus an
        // accept button, while user 8 sees no button.
        for(int i=0;i<items.length();i++){JSONObject item=items.optJSONObject(i); if(item==null)continue;LinearLayout row=UiUtil.card(this);LinearLayout head=new LinearLayout(this);head.setGravity(Gravity.CENTER_VERTICAL);ImageView icon=new ImageView(this);icon.setImageResource(R.drawable.ic_profile_rank);icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);head.addView(icon,new LinearLayout.LayoutParams(UiUtil.dp(this,34),UiUtil.dp(this,34)));LinearLayout info=new LinearLayout(this);info.setOrientation(LinearLayout.VERTICAL);info.setPadding(UiUtil.dp(this,10),0,0,0);info.addView(title(item.optString("post_title","求助帖"),16));info.addView(UiUtil.text(this,(("open".equals(item.optString("status"))?"进行中":"已解决")+" · 悬赏 "+item.optInt("points")+" 积分"),12,getResources().getColor("open".equals(item.optString("status"))?R.color.accent:R.color.muted)));head.addView(info,new LinearLayout.LayoutParams(0,-2,1));row.addView(head);row.setOnClickListener(new OpenPostClickListener(item)); if("open".equals(item.optString("status"))&&item.optInt("owner_user_id")==session.userId()){TextView accept=button("采纳评论");LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(-1,UiUtil.dp(this,40));p.setMargins(0,UiUtil.dp(this,9),0,0);row.addView(accept,p);accept.setOnClickListener(new AcceptClickListener(item));}content.addView(row);} }
    private TextView title(String s,int size){TextView t=UiUtil.text(this,s,size,getResources().getColor(R.color.text));t.setTypeface(null,Typeface.BOLD);return t;}
    private TextView button(String s){TextView b=UiUtil.text(this,s,14,getResources().getColor(R.color.text));b.setGravity(Gravity.CENTER);b.setBackgroundResource(R.drawable.bg_chip);return b;}
    private EditText input(String hint){EditText e=new EditText(this);e.setHint(hint);e.setBackgroundResource(R.drawable.bg_input);e.setPadding(UiUtil.dp(this,12),UiUtil.dp(this,9),UiUtil.dp(this,12),UiUtil.dp(this,9));return e;}
    /**
     * Returns without a dialog when requireLogin reports false. Both fields accept digits only,
     * and their text is read only when the create button is pressed.
     */
    private void createDialog(){if(!UiUtil.requireLogin(this,session,"登录后创建悬赏"))return;LinearLayout box=new LinearLayout(this);box.setOrientation(LinearLayout.VERTICAL);box.setPadding(UiUtil.dp(this,18),0,UiUtil.dp(this,18),0);EditText post=input("你的求助帖 ID");post.setInputType(InputType.TYPE_CLASS_NUMBER);EditText points=input("悬赏积分，最低10");points.setInputType(InputType.TYPE_CLASS_NUMBER);box.addView(post);LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(-1,-2);p.setMargins(0,UiUtil.dp(this,8),0,0);box.addView(points,p);new AlertDialog.Builder(this).setTitle("创建积分悬赏").setView(box).setNegativeButton("取消",null).setPositiveButton("创建",new CreateConfirmListener(post,points)).show();}
    private void acceptDialog(final int postId){final EditText comment=input("要采纳的评论 ID");comment.setInputType(InputType.TYPE_CLASS_NUMBER);new AlertDialog.Builder(this).setTitle("采纳最佳答案").setMessage("采纳后悬赏积分会立即发给该评论作者。").setView(comment).setNegativeButton("取消",null).setPositiveButton("确认采纳",new AcceptConfirmListener(postId,comment)).show();}
    /**
     * Trims the text and parses it, falling back to 0 for empty, non-numeric or out-of-range
     * input. For example "  15 " gives 15 and "" gives 0, and a 0 is still sent.
     */
    private int toInt(EditText e){try{return Integer.parseInt(e.getText().toString().trim());}catch(Exception e2){return 0;}}
    /**
     * value means points for "bounty_create" and a comment ID for "bounty_accept", and
     * PostActionRunnable picks the JSON key from the action.
     */
    private void postAction(String action,int postId,int value){progress.setVisibility(View.VISIBLE);new Thread(new PostActionRunnable(action,postId,value)).start();}
    /**
     * Safe to call from worker threads because the handling is posted to the UI thread.
     */
    private void show(Exception error){runOnUiThread(new ErrorRunnable(error));}
    class CloseClickListener implements View.OnClickListener { public void onClick(View v){finish();} }
    class CreateClickListener implements View.OnClickListener { public void onClick(View v){createDialog();} }
    /**
     * Looks up the detail screen by name on each tap and rethrows a failed lookup as
     * NoClassDefFoundError. An item without post_id opens with 0.
     */
    class OpenPostClickListener implements View.OnClickListener { private final JSONObject item; OpenPostClickListener(JSONObject item){this.item=item;} public void onClick(View v){Class<?> target;try{target=Class.forName("com.ixronor.app.PostDetailActivity");}catch(ClassNotFoundException e){throw new NoClassDefFoundError(e.getMessage());}startActivity(new Intent(BountyCenterActivity.this,target).putExtra("post_id",item.optInt("post_id")));} }
    class AcceptClickListener implements View.OnClickListener { private final JSONObject item; AcceptClickListener(JSONObject item){this.item=item;} public void onClick(View v){acceptDialog(item.optInt("post_id"));} }
    class CreateConfirmListener implements DialogInterface.OnClickListener { private final EditText post; private final EditText points; CreateConfirmListener(EditText post,EditText points){this.post=post;this.points=points;} public void onClick(DialogInterface d,int w){postAction("bounty_create",toInt(post),toInt(points));} }
    class AcceptConfirmListener implements DialogInterface.OnClickListener { private final int postId; private final EditText comment; AcceptConfirmListener(int postId,EditText comment){this.postId=postId;this.comment=comment;} public void onClick(DialogInterface d,int w){postAction("bounty_accept",postId,toInt(comment));} }
    /**
     * Any failure in the GET, including a thrown parse error, goes to show. On success the
     * response is rendered on the UI thread.
     */
    class LoadBountyRunnable implements Runnable { public void run(){try{JSONObject response=ApiClient.get("ecosystem_v54.php?action=bounty_list", session.token());runOnUiThread(new RenderRunnable(response));}catch(Exception error){show(error);} } class RenderRunnable implements Runnable { private final JSONObject response; RenderRunnable(JSONObject response){this.response=response;} public void run(){progress.setVisibility(View.GONE);render(response.optJSONArray("items"));} } }
    /**
     * For example, creating on post 12 with 50 points sends
     * {"action":"bounty_create","post_id":12,"points":50}. After the toast, which falls back to
     * 已完成, load refreshes the list.
     */
    class PostActionRunnable implements Runnable { private final String action; private final int postId; private final int value; PostActionRunnable(String action,int postId,int value){this.action=action;this.postId=postId;this.value=value;} public void run(){try{JSONObject body=new JSONObject();body.put("action",action);body.put("post_id",postId);if("bounty_create".equals(action))body.put("points",value);else body.put("comment_id",value);JSONObject response=ApiClient.postJson("ecosystem_v54.php", body, session.token());runOnUiThread(new PostResultRunnable(response));}catch(Exception error){show(error);} } class PostResultRunnable implements Runnable { private final JSONObject response; PostResultRunnable(JSONObject response){this.response=response;} public void run(){progress.setVisibility(View.GONE);Toast.makeText(BountyCenterActivity.this,response.optString("message","已完成"),Toast.LENGTH_LONG).show();load();} } }
    /**
     * A plain toast appears only when UiUtil.handleApiError returns false for this error.
     */
    class ErrorRunnable implements Runnable { private final Exception error; ErrorRunnable(Exception error){this.error=error;} public void run(){progress.setVisibility(View.GONE);if(!UiUtil.handleApiError(BountyCenterActivity.this,session,error))Toast.makeText(BountyCenterActivity.this,UiUtil.safe(error),Toast.LENGTH_LONG).show();} }
}
