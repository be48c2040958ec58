/*
 * Builds an advanced community search form in code, sends the chosen filters to the server on a
 * background thread, and lists the matching posts and software as tappable cards. build lays out
 * the form, and the search button calls search, which shows the progress bar, clears old results
 * and starts a SearchTask. SearchTask reads the widget fields, builds the query URL, calls
 * ApiClient.get with the session token, then posts either RenderResultsTask or ErrorToastTask back
 * to the UI thread. render turns each returned item into a card whose listener opens a detail
 * screen with that item's id.
 */
package com.ixronor.app;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdvancedCommunitySearchActivity extends BaseActivity {
    private SessionManager session;
    private LinearLayout results;
    private ProgressBar progress;
    /**
     * Text inputs read by SearchTask: q is URL-encoded as the keyword, board is parsed by toInt
     * into board_id.
     */
    private EditText q, board;
    /**
     * Only the selected positions are used; SearchTask maps them through value arrays indexed in
     * the same order as the spinner entries.
     */
    private Spinner kind, type;
    private CheckBox tested, valid;

    /**
     * session must exist before any search, since SearchTask takes its token for the request.
     */
    @Override protected void onCreate(Bundle b) { super.onCreate(b); session = new SessionManager(this); build(); }

    private void build() {
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(getResources().getColor(R.color.bg));
        LinearLayout top = new LinearLayout(this); top.setGravity(Gravity.CENTER_VERTICAL); top.setPadding(UiUtil.dp(this,8),0,UiUtil.dp(this,12),0); root.addView(top, new LinearLayout.LayoutParams(-1,UiUtil.dp(this,60)));
        TextView back=UiUtil.text(this,"‹",32,getResources().getColor(R.color.text)); back.setGravity(Gravity.CENTER); back.setOnClickListener(new CloseClickListener()); top.addView(back,new LinearLayout.LayoutParams(UiUtil.dp(this,48),UiUtil.dp(this,48))); TextView title=UiUtil.text(this,"高级搜索",21,getResources().getColor(R.color.text));title.setTypeface(null,Typeface.BOLD); top.addView(title,new LinearLayout.LayoutParams(0,-2,1));
        // The scroll view gets height 0 with weight 1, so it fills whatever space is left below
        // the 60dp top bar; -1 and -2 are MATCH_PARENT and WRAP_CONTENT.
        ScrollView scroll=new ScrollView(this); LinearLayout body=new LinearLayout(this); body.setOrientation(LinearLayout.VERTICAL); body.setPadding(UiUtil.dp(this,14),UiUtil.dp(this,10),UiUtil.dp(this,14),UiUtil.dp(this,28)); scroll.addView(body); root.addView(scroll,new LinearLayout.LayoutParams(-1,0,1));
        q=input("搜索关键词，可留空"); body.addView(q);
        // Position 0 sends "all", 1 "post", 2 "software", so reordering these entries needs the
        // same change in SearchTask.
        kind=new Spinner(this); kind.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, new String[]{"全部","帖子","软件资源"})); add(body,kind);
        // Eight entries matched one to one with the post_type values, e.g. position 7 "Wiki" sends
        // "wiki".
        type=new Spinner(this); type.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, new String[]{"全部帖子类型","讨论","资源","教程","求助","分享","公告","Wiki"})); add(body,type);
        // A number keyboard is requested, but the field may still be empty, which toInt turns into
        // 0.
        board=input("板块ID，可留空"); board.setInputType(InputType.TYPE_CLASS_NUMBER); body.addView(board);
        tested=new CheckBox(this); tested.setText("只看有社区实测的资源"); tested.setTextColor(getResources().getColor(R.color.text)); body.addView(tested);
        valid=new CheckBox(this); valid.setText("只看实测可用率达到60%的资源"); valid.setTextColor(getResources().getColor(R.color.text)); body.addView(valid);
        TextView btn=UiUtil.text(this,"开始搜索",15,getResources().getColor(R.color.text)); btn.setGravity(Gravity.CENTER); btn.setBackgroundResource(R.drawable.bg_button); body.addView(btn,new LinearLayout.LayoutParams(-1,UiUtil.dp(this,48))); btn.setOnClickListener(new SearchClickListener());
        progress=new ProgressBar(this,null,android.R.attr.progressBarStyleHorizontal); progress.setIndeterminate(true); progress.setVisibility(android.view.View.GONE); body.addView(progress,new LinearLayout.LayoutParams(-1,UiUtil.dp(this,2)));
        results=new LinearLayout(this); results.setOrientation(LinearLayout.VERTICAL); body.addView(results); setContentView(root);
    }
    /**
     * Each spinner gets full width, 48dp height and an 8dp gap above it.
     */
    private void add(LinearLayout p, android.view.View v){ LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(-1,UiUtil.dp(this,48)); lp.setMargins(0,UiUtil.dp(this,8),0,0); p.addView(v,lp); }
    private EditText input(String hint){ EditText e=new EditText(this); e.setHint(hint); e.setBackgroundResource(R.drawable.bg_input); e.setPadding(UiUtil.dp(this,12),0,UiUtil.dp(this,12),0); return e; }

    private void search() {
        // Old cards are cleared at once; the progress bar stays visible until RenderResultsTask or
        // ErrorToastTask hides it.
        progress.setVisibility(android.view.View.VISIBLE); results.removeAllViews();
        // Each click starts its own thread; render clears the list again, so the last response to
        // arrive is the one shown.
        new Thread(new SearchTask()).start();
    }
    /**
     * Any parse failure (empty text, letters, or a value beyond int range) yields 0, e.g. "" → 0
     * and " 12 " → 12.
     */
    private int toInt(EditText e){ try{return Integer.parseInt(e.getText().toString().trim());}catch(Exception x){return 0;} }

    /**
     * A null or empty array shows the "nothing found" message; entries that are not objects or
     * lack an "item" object are skipped. Software cards show version and rating, e.g. version_name
     * "1.2", label "可用", positive_rate 80 give "v1.2 · 可用 80%", or "暂无实测" with no ecosystem; other
     * items show the flair (default "讨论") and view_count.
     */
    private void render(JSONArray a){ results.removeAllViews(); if(a==null||a.length()==0){TextView empty=UiUtil.text(this,"没有找到符合条件的内容",14,getResources().getColor(R.color.muted)); empty.setGravity(Gravity.CENTER); empty.setPadding(0,UiUtil.dp(this,40),0,UiUtil.dp(this,40)); results.addView(empty); return;} for(int i=0;i<a.length();i++){JSONObject wrap=a.optJSONObject(i); if(wrap==null)continue; JSONObject it=wrap.optJSONObject("item"); if(it==null)continue; LinearLayout card=UiUtil.card(this); boolean software="software".equals(wrap.optString("kind")); TextView t=UiUtil.text(this,software?it.optString("name","软件"):it.optString("title","帖子"),16,getResources().getColor(R.color.text)); t.setTypeface(null,Typeface.BOLD); card.addView(t); if(software){ JSONObject eco=it.optJSONObject("ecosystem"); card.addView(UiUtil.text(this,"v"+it.optString("version_name")+" · "+(eco==null?"暂无实测":eco.optString("label")+" "+eco.optInt("positive_rate")+"%"),12,getResources().getColor(R.color.muted))); card.setOnClickListener(new SoftwareClickListener(it)); } else { JSONObject meta=it.optJSONObject("ecosystem_meta"); card.addView(UiUtil.text(this,(meta==null?"讨论":meta.optString("flair","讨论"))+" · 浏览 "+it.optInt("view_count"),12,getResources().getColor(R.color.muted))); card.setOnClickListener(new PostClickListener(it)); } results.addView(card);} }

    /**
     * Back arrow handler; finishing returns to the previous screen.
     */
    class CloseClickListener implements android.view.View.OnClickListener {
        private final AdvancedCommunitySearchActivity activity = AdvancedCommunitySearchActivity.this;
        public void onClick(android.view.View v) { activity.finish(); }
    }
    class SearchClickListener implements android.view.View.OnClickListener {
        private final AdvancedCommunitySearchActivity activity = AdvancedCommunitySearchActivity.this;
        public void onClick(android.view.View v) { activity.search(); }
    }
    class SearchTask implements Runnable {
        private final AdvancedCommunitySearchActivity activity = AdvancedCommunitySearchActivity.this;
        public void run() {
            // board_id is always sent, as 0 when blank; tested_only and valid_only appear only
            // when their boxes are checked. Any exception from encoding or from ApiClient.get goes
            // to ErrorToastTask instead of rendering.
            try {
                // the value arrays follow the order of the kind and type spinner entries
                final JSONObject r = ApiClient.get("ecosystem_v54.php?action=advanced_search&q=" + URLEncoder.encode(activity.q.getText().toString().trim(), "UTF-8") + "&kind=" + new String[]{"all","post","software"}[activity.kind.getSelectedItemPosition()] + "&post_type=" + new String[]{"all","discussion","resource","tutorial","help","share","announcement","wiki"}[activity.type.getSelectedItemPosition()] + "&board_id=" + activity.toInt(activity.board) + (activity.tested.isChecked() ? "&tested_only=1" : "") + (activity.valid.isChecked() ? "&valid_only=1" : ""), activity.session.token());
                // The response is handed to the UI thread because the result views may only be
                // changed there.
                activity.runOnUiThread(new RenderResultsTask(r));
            } catch (Exception e) { activity.runOnUiThread(new ErrorToastTask(e)); }
        }
        class RenderResultsTask implements Runnable {
            private final SearchTask task = SearchTask.this; private final JSONObject r;
            /**
             * optJSONArray returns null when "items" is missing or not an array, which render
             * shows as the empty message.
             */
            public void run() { task.activity.progress.setVisibility(android.view.View.GONE); task.activity.render(r.optJSONArray("items")); }
            RenderResultsTask(JSONObject r){this.r=r;}
        }
        class ErrorToastTask implements Runnable {
            private final SearchTask task = SearchTask.this; private final Exception e;
            /**
             * Hides the progress bar just as the success path does, then shows the text
             * UiUtil.safe gives for the exception.
             */
            public void run() { task.activity.progress.setVisibility(android.view.View.GONE); Toast.makeText(task.activity, UiUtil.safe(e), Toast.LENGTH_LONG).show(); }
            ErrorToastTask(Exception e){this.e=e;}
        }
    }
    class SoftwareClickListener implements android.view.View.OnClickListener {
        private final AdvancedCommunitySearchActivity activity = AdvancedCommunitySearchActivity.this;
        private final JSONObject it;
        public void onClick(android.view.View v) {
            // The detail screen is resolved by class name at click time; a missing class is
            // rethrown as NoClassDefFoundError. An item without "id" passes 0.
            try { activity.startActivity(new Intent(activity, Class.forName("com.ixronor.app.SoftwareDetailActivity")).putExtra("software_id", it.optInt("id"))); }
            catch(ClassNotFoundException e) { throw new NoClassDefFoundError(e.getMessage()); }
        }
        SoftwareClickListener(JSONObject i){this.it=i;}
    }
    class PostClickListener implements android.view.View.OnClickListener {
        private final AdvancedCommunitySearchActivity activity = AdvancedCommunitySearchActivity.this;
        private final JSONObject it;
        public void onClick(android.view.View v) {
            // Same lookup as the software card but opens the post screen with post_id, again 0 if
            // the item has no "id".
            try { activity.startActivity(new Intent(activity, Class.forName("com.ixronor.app.PostDetailActivity")).putExtra("post_id", it.optInt("id"))); }
            catch(ClassNotFoundException e) { throw new NoClassDefFoundError(e.getMessage()); }
        }
        PostClickListener(JSONObject i){this.it=i;}
    }
}
