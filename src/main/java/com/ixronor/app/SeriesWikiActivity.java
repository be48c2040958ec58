/*
 * Shows the signed-in user's series of posts, fetched from the server, and lets the user create a
 * series, add a post to a series by its numeric ID, or save a collaborative Wiki edit. onCreate
 * builds the views, then load runs SeriesListLoader on a worker thread, whose result goes back to
 * the UI thread, hides the progress bar and is passed to render. Each dialog's confirm listener
 * builds a JSON body with an "action" key and passes it to post, whose JsonPostTask sends it and,
 * on success, shows the server message and calls load again. Failures on either worker thread go
 * through show to ErrorDisplayTask.
 */
package com.ixronor.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

public class SeriesWikiActivity extends BaseActivity {
    /**
     * Used both to gate the create and Wiki dialogs on login and to supply the user id and token
     * for every request.
     */
    private SessionManager session;
    /**
     * Scrollable container that render clears and refills on every load.
     */
    private LinearLayout content;
    /**
     * Made visible when a request starts; hidden by whichever UI-thread task handles the result or
     * the error.
     */
    private ProgressBar progress;

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        session = new SessionManager(this);
        // build must run before load, because load touches progress and render fills content.
        build();
        load();
    }

    private void build() {
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(getResources().getColor(R.color.bg));
        LinearLayout bar = new LinearLayout(this); bar.setGravity(Gravity.CENTER_VERTICAL); bar.setPadding(UiUtil.dp(this,8),0,UiUtil.dp(this,12),0);
        // A width of -1 is MATCH_PARENT, so the bar spans the screen at a fixed 60dp height.
        root.addView(bar,new LinearLayout.LayoutParams(-1,UiUtil.dp(this,60)));
        TextView back=UiUtil.text(this,"‹",32,getResources().getColor(R.color.text)); back.setGravity(Gravity.CENTER);
        back.setOnClickListener(new BackClickListener());
        bar.addView(back,new LinearLayout.LayoutParams(UiUtil.dp(this,48),UiUtil.dp(this,48)));
        TextView title=UiUtil.text(this,"专栏与 Wiki",21,getResources().getColor(R.color.text));
        title.setTypeface(null,Typeface.BOLD);
        // Width 0 with weight 1 lets the title take all space left over, pushing the create chip
        // to the right edge.
        bar.addView(title,new LinearLayout.LayoutParams(0,-2,1));
        TextView create=UiUtil.text(this,"新建",14,getResources().getColor(R.color.accent)); create.setGravity(Gravity.CENTER);
        create.setBackgroundResource(R.drawable.bg_chip);
        bar.addView(create,new LinearLayout.LayoutParams(UiUtil.dp(this,70),UiUtil.dp(this,40)));
        create.setOnClickListener(new CreateSeriesClickListener());
        // An indeterminate horizontal bar in a 2dp strip under the toolbar serves as a thin
        // loading line.
        progress=new ProgressBar(this,null,android.R.attr.progressBarStyleHorizontal); progress.setIndeterminate(true);
        root.addView(progress,new LinearLayout.LayoutParams(-1,UiUtil.dp(this,2)));
        ScrollView scroll=new ScrollView(this); content=new LinearLayout(this); content.setOrientation(LinearLayout.VERTICAL); content.setPadding(UiUtil.dp(this,14),UiUtil.dp(this,10),UiUtil.dp(this,14),UiUtil.dp(this,28));
        // Height 0 with weight 1 makes the scroll view fill whatever height remains below the bar
        // and progress strip.
        scroll.addView(content); root.addView(scroll,new LinearLayout.LayoutParams(-1,0,1)); setContentView(root);
    }

    /**
     * Network work stays off the main thread; the loader reports back through runOnUiThread.
     */
    private void load() { progress.setVisibility(View.VISIBLE); new Thread(new SeriesListLoader()).start(); }

    private void render(JSONArray items) {
        // Clearing first means each reload after a successful post replaces the list instead of
        // appending a second copy.
        content.removeAllViews();
        LinearLayout intro=UiUtil.card(this); intro.addView(title("把零散帖子整理成系列",18)); intro.addView(UiUtil.text(this,"教程、资源合集可以放入专栏；Wiki 帖允许高信誉成员协作维护，并保留编辑记录。",13,getResources().getColor(R.color.muted))); content.addView(intro);
        // The intro card and this Wiki button are added before the empty check, so they appear
        // even when there are no series.
        TextView wiki=button("编辑一个 Wiki 帖"); LinearLayout.LayoutParams wp=new LinearLayout.LayoutParams(-1,UiUtil.dp(this,44)); wp.setMargins(0,UiUtil.dp(this,10),0,UiUtil.dp(this,10)); content.addView(wiki,wp); wiki.setOnClickListener(new WikiEditClickListener());
        if(items==null||items.length()==0){ content.addView(UiUtil.text(this,"还没有专栏，先创建一个再把自己的帖子加入。",14,getResources().getColor(R.color.muted))); return; }
        for(int index=0;index<items.length();index++){
            // Entries that are not JSON objects are skipped rather than rendered.
            JSONObject series=items.optJSONObject(index); if(series==null) continue;
            LinearLayout card=UiUtil.card(this); card.addView(title(series.optString("title","专栏"),16));
            card.addView(UiUtil.text(this,series.optString("description"),12,getResources().getColor(R.color.muted)));
            // The count is the length of post_ids, e.g. [3,7] shows 2; a missing array shows 0.
            JSONArray posts=series.optJSONArray("post_ids"); card.addView(UiUtil.text(this,(posts==null?0:posts.length())+" 篇帖子",12,getResources().getColor(R.color.muted)));
            // The listener keeps the whole series object and reads its id only when tapped.
            TextView add=button("加入帖子"); LinearLayout.LayoutParams ap=new LinearLayout.LayoutParams(-1,UiUtil.dp(this,38)); ap.setMargins(0,UiUtil.dp(this,8),0,0); card.addView(add,ap); add.setOnClickListener(new AddPostClickListener(series)); content.addView(card);
        }
    }
    private TextView title(String value,int size){TextView text=UiUtil.text(this,value,size,getResources().getColor(R.color.text));text.setTypeface(null,Typeface.BOLD);return text;}
    private TextView button(String value){TextView text=UiUtil.text(this,value,14,getResources().getColor(R.color.text));text.setGravity(Gravity.CENTER);text.setBackgroundResource(R.drawable.bg_chip);return text;}
    private EditText field(String hint){EditText input=new EditText(this);input.setHint(hint);input.setBackgroundResource(R.drawable.bg_input);input.setPadding(UiUtil.dp(this,12),UiUtil.dp(this,9),UiUtil.dp(this,12),UiUtil.dp(this,9));return input;}

    private void createSeries() {
        // When requireLogin returns false, no dialog is built.
        if (!UiUtil.requireLogin(this, session, "登录后创建专栏")) return;
        LinearLayout box=new LinearLayout(this);box.setOrientation(LinearLayout.VERTICAL);box.setPadding(UiUtil.dp(this,18),0,UiUtil.dp(this,18),0); final EditText name=field("专栏名称"); final EditText intro=field("专栏介绍");box.addView(name);LinearLayout.LayoutParams ip=new LinearLayout.LayoutParams(-1,-2);ip.setMargins(0,UiUtil.dp(this,8),0,0);box.addView(intro,ip);
        new AlertDialog.Builder(this).setTitle("新建专栏").setView(box).setNegativeButton("取消",null).setPositiveButton("创建",new CreateSeriesConfirmListener(name,intro)).show();
    }
    /**
     * The number input type limits the keyboard to digits; the text is still parsed by toInt on
     * confirm.
     */
    private void addPostDialog(int seriesId){final EditText post=field("自己的帖子 ID");post.setInputType(InputType.TYPE_CLASS_NUMBER);new AlertDialog.Builder(this).setTitle("加入专栏").setView(post).setNegativeButton("取消",null).setPositiveButton("加入",new AddPostConfirmListener(seriesId,post)).show();}
    private void wikiDialog(){
        if(!UiUtil.requireLogin(this,session,"登录后参与 Wiki"))return;
        LinearLayout box=new LinearLayout(this);box.setOrientation(LinearLayout.VERTICAL);box.setPadding(UiUtil.dp(this,18),0,UiUtil.dp(this,18),0);final EditText post=field("Wiki 帖子 ID");post.setInputType(InputType.TYPE_CLASS_NUMBER);final EditText body=field("新的 Wiki 正文");body.setMinLines(7);final EditText summary=field("本次修改说明");box.addView(post);LinearLayout.LayoutParams bp=new LinearLayout.LayoutParams(-1,-2);bp.setMargins(0,UiUtil.dp(this,8),0,0);box.addView(body,bp);box.addView(summary,bp);
        new AlertDialog.Builder(this).setTitle("协作编辑 Wiki").setView(box).setNegativeButton("取消",null).setPositiveButton("保存",new WikiSaveListener(post,body,summary)).show();
    }
    /**
     * Returns 0 for any text that does not parse as an int, e.g. " 42 " gives 42 after trimming,
     * while "abc", an empty field or a value beyond the int range gives 0.
     */
    private int toInt(EditText input){try{return Integer.parseInt(input.getText().toString().trim());}catch(Exception error){return 0;}}
    /**
     * Shared by all three confirm listeners, so every successful create, add or Wiki save ends
     * with a list reload.
     */
    private void post(JSONObject body){ progress.setVisibility(View.VISIBLE); new Thread(new JsonPostTask(body)).start(); }
    /**
     * Called from worker threads; the hop to the UI thread is needed because the error task
     * changes views and shows a toast.
     */
    private void show(Exception error){runOnUiThread(new ErrorDisplayTask(error));}

    class BackClickListener implements View.OnClickListener { public void onClick(View v) { finish(); } }
    class CreateSeriesClickListener implements View.OnClickListener { public void onClick(View v) { createSeries(); } }
    class WikiEditClickListener implements View.OnClickListener { public void onClick(View v) { wikiDialog(); } }
    /**
     * optInt returns 0 when the series has no usable "id".
     */
    class AddPostClickListener implements View.OnClickListener { private final JSONObject series; AddPostClickListener(JSONObject series){this.series=series;} public void onClick(View v) { addPostDialog(series.optInt("id")); } }

    /**
     * Sends the name and intro exactly as typed, without trimming.
     */
    class CreateSeriesConfirmListener implements DialogInterface.OnClickListener { private final EditText name,intro; CreateSeriesConfirmListener(EditText name,EditText intro){this.name=name;this.intro=intro;} public void onClick(DialogInterface dialog,int which){ try { JSONObject body=new JSONObject(); body.put("action","series_create"); body.put("title",name.getText().toString()); body.put("description",intro.getText().toString()); post(body);} catch (Exception ignored) {} } }
    /**
     * The post id comes from toInt, so a blank field sends 0.
     */
    class AddPostConfirmListener implements DialogInterface.OnClickListener { private final int seriesId; private final EditText post; AddPostConfirmListener(int seriesId,EditText post){this.seriesId=seriesId;this.post=post;} public void onClick(DialogInterface dialog,int which){ try { JSONObject body=new JSONObject(); body.put("action","series_add"); body.put("series_id",seriesId); body.put("post_id",toInt(post)); post(body);} catch (Exception ignored) {} } }
    /**
     * Uses the key "summary" for the edit note alongside the new body text.
     */
    class WikiSaveListener implements DialogInterface.OnClickListener { private final EditText post,body,summary; WikiSaveListener(EditText post,EditText body,EditText summary){this.post=post;this.body=body;this.summary=summary;} public void onClick(DialogInterface dialog,int which){ try { JSONObject payload=new JSONObject(); payload.put("action","wiki_save"); payload.put("post_id",toInt(post)); payload.put("body",body.getText().toString()); payload.put("summary",summary.getText().toString()); post(payload);} catch (Exception ignored) {} } }

    /**
     * render receives null when the response has no "items" array, which leads to the empty-state
     * message.
     */
    class SeriesListLoader implements Runnable { public void run() { try { JSONObject response=ApiClient.get("ecosystem_v54.php?action=series_list&user_id="+session.userId(),session.token()); runOnUiThread(new SeriesListUiUpdater(response)); } catch (Exception error) { show(error);} } class SeriesListUiUpdater implements Runnable { private final JSONObject response; SeriesListUiUpdater(JSONObject response){this.response=response;} public void run() { progress.setVisibility(View.GONE); render(response.optJSONArray("items")); } } }
    /**
     * Falls back to the default text when the response carries no "message", then calls load so
     * the post counts refresh.
     */
    class JsonPostTask implements Runnable { private final JSONObject body; JsonPostTask(JSONObject body){this.body=body;} public void run() { try { JSONObject response=ApiClient.postJson("ecosystem_v54.php",body,session.token()); runOnUiThread(new PostResultUiUpdater(response)); } catch (Exception error) { show(error);} } class PostResultUiUpdater implements Runnable { private final JSONObject response; PostResultUiUpdater(JSONObject response){this.response=response;} public void run() { progress.setVisibility(View.GONE); Toast.makeText(SeriesWikiActivity.this,response.optString("message","已保存"),Toast.LENGTH_SHORT).show(); load(); } } }
    /**
     * handleApiError gets the first chance to deal with the error; only when it returns false is
     * the UiUtil.safe text shown as a long toast.
     */
    class ErrorDisplayTask implements Runnable { private final Exception error; ErrorDisplayTask(Exception error){this.error=error;} public void run() { progress.setVisibility(View.GONE); if(!UiUtil.handleApiError(SeriesWikiActivity.this,session,error))Toast.makeText(SeriesWikiActivity.this,UiUtil.safe(error),Toast.LENGTH_LONG).show(); } }
}
