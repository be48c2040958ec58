/*
 * Gives administrators one screen for three community tasks: pinning featured posts, saving
 * per-board post templates, and reviewing requests to take over maintenance of a resource.
 * onCreate checks the session's admin flag, then build creates the view tree in code and render
 * fills it with one intro card and three buttons. Each button opens a dialog whose input becomes a
 * JSON object with an "action" key, sent by post to the same endpoint. The takeover list comes
 * from a GET; picking an entry leads to review. All network calls run on a new thread and hand
 * results back through runOnUiThread, showing the progress bar meanwhile.
 */
package com.ixronor.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

/** 管理员生态入口：精选、维护接管、模板。 */
public class EcosystemAdminActivity extends BaseActivity {
    /**
     * Created in onCreate; supplies the admin check and the token sent with every request.
     */
    private SessionManager session;
    /**
     * Thin indeterminate bar shared by the list load and every post; whichever request finishes
     * hides it.
     */
    private ProgressBar progress;
    /**
     * Vertical container inside the scroll view; render clears and refills it.
     */
    private LinearLayout content;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState); session = new SessionManager(this);
        // Returning right after finish stops build and render from running for non-admins.
        if(!session.isAdmin()){Toast.makeText(this,"仅管理员可进入",Toast.LENGTH_LONG).show();finish();return;}
        build(); render();
    }
    private void build(){
        LinearLayout root=new LinearLayout(this);root.setOrientation(LinearLayout.VERTICAL);root.setBackgroundColor(getResources().getColor(R.color.bg));
        LinearLayout bar=new LinearLayout(this);bar.setGravity(Gravity.CENTER_VERTICAL);bar.setPadding(UiUtil.dp(this,8),0,UiUtil.dp(this,12),0);
        TextView back=UiUtil.text(this,"‹",32,getResources().getColor(R.color.text));back.setGravity(Gravity.CENTER);back.setOnClickListener(new View.OnClickListener(){public void onClick(View v){finish();}});bar.addView(back,new LinearLayout.LayoutParams(UiUtil.dp(this,48),UiUtil.dp(this,48)));
        TextView title=UiUtil.text(this,"社区生态管理",21,getResources().getColor(R.color.text));title.setTypeface(null,Typeface.BOLD);bar.addView(title,new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1));root.addView(bar,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,UiUtil.dp(this,60)));
        progress=new ProgressBar(this,null,android.R.attr.progressBarStyleHorizontal);progress.setIndeterminate(true);progress.setVisibility(View.GONE);root.addView(progress,new LinearLayout.LayoutParams(-1,UiUtil.dp(this,2)));
        // The scroll view gets height 0 with weight 1, so it takes whatever space the bar and
        // progress line leave.
        ScrollView sv=new ScrollView(this);content=new LinearLayout(this);content.setOrientation(LinearLayout.VERTICAL);content.setPadding(UiUtil.dp(this,14),UiUtil.dp(this,8),UiUtil.dp(this,14),UiUtil.dp(this,28));sv.addView(content);root.addView(sv,new LinearLayout.LayoutParams(-1,0,1));setContentView(root);
    }
    /**
     * Chip-styled text view used as a button; callers set its height and click action.
     */
    private TextView button(String s){TextView t=UiUtil.text(this,s,14,getResources().getColor(R.color.text));t.setGravity(Gravity.CENTER);t.setBackgroundResource(R.drawable.bg_chip);return t;}
    private void render(){
        content.removeAllViews();LinearLayout card=UiUtil.card(this);TextView h=UiUtil.text(this,"适合小社区的运营入口",18,getResources().getColor(R.color.text));h.setTypeface(null,Typeface.BOLD);card.addView(h);card.addView(UiUtil.text(this,"精选位、板块发帖模板和资源维护接管都集中在这里。",13,getResources().getColor(R.color.muted)));content.addView(card);
        TextView b1=button("设置社区精选帖子");content.addView(b1,new LinearLayout.LayoutParams(-1,UiUtil.dp(this,46)));b1.setOnClickListener(new View.OnClickListener(){public void onClick(View v){highlightDialog();}});
        TextView b2=button("设置板块发帖模板");LinearLayout.LayoutParams p2=new LinearLayout.LayoutParams(-1,UiUtil.dp(this,46));p2.setMargins(0,UiUtil.dp(this,8),0,0);content.addView(b2,p2);b2.setOnClickListener(new View.OnClickListener(){public void onClick(View v){templateDialog();}});
        TextView b3=button("审核资源维护接管");LinearLayout.LayoutParams p3=new LinearLayout.LayoutParams(-1,UiUtil.dp(this,46));p3.setMargins(0,UiUtil.dp(this,8),0,0);content.addView(b3,p3);b3.setOnClickListener(new View.OnClickListener(){public void onClick(View v){loadTakeovers();}});
    }
    /**
     * Input box with the shared input background and padding; callers set its input type.
     */
    private EditText field(String hint){EditText e=new EditText(this);e.setHint(hint);e.setBackgroundResource(R.drawable.bg_input);e.setPadding(UiUtil.dp(this,12),UiUtil.dp(this,9),UiUtil.dp(this,12),UiUtil.dp(this,9));return e;}
    /**
     * The two list items set "active" from the tapped index: 0 ("加入精选") sends true, 1 sends false.
     * Both numeric fields go through toInt, so an empty sort field is sent as 0.
     */
    private void highlightDialog(){LinearLayout box=new LinearLayout(this);box.setOrientation(LinearLayout.VERTICAL);box.setPadding(UiUtil.dp(this,18),0,UiUtil.dp(this,18),0);final EditText post=field("帖子 ID");post.setInputType(InputType.TYPE_CLASS_NUMBER);final EditText sort=field("排序值（越小越靠前）");sort.setInputType(InputType.TYPE_CLASS_NUMBER);box.addView(post);LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(-1,-2);p.setMargins(0,UiUtil.dp(this,8),0,0);box.addView(sort,p);new AlertDialog.Builder(this).setTitle("社区精选").setView(box).setItems(new String[]{"加入精选","取消精选"},new DialogInterface.OnClickListener(){public void onClick(DialogInterface d,int which){try{JSONObject o=new JSONObject();o.put("action","highlight_set");o.put("post_id",toInt(post));o.put("active",which==0);o.put("sort",toInt(sort));post(o,null);}catch(Exception ignored){}}}).setNegativeButton("关闭",null).show();}
    /**
     * names and codes must keep the same length and order, because the spinner position indexes
     * codes; picking "教程" at position 2 sends "tutorial".
     */
    private void templateDialog(){LinearLayout box=new LinearLayout(this);box.setOrientation(LinearLayout.VERTICAL);box.setPadding(UiUtil.dp(this,18),0,UiUtil.dp(this,18),0);final EditText board=field("板块 ID");board.setInputType(InputType.TYPE_CLASS_NUMBER);final Spinner type=new Spinner(this);final String[] names={"讨论","资源","教程","求助","分享","公告","Wiki"};final String[] codes={"discussion","resource","tutorial","help","share","announcement","wiki"};ArrayAdapter<String> ad=new ArrayAdapter<>(this,android.R.layout.simple_spinner_item,names);ad.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);type.setAdapter(ad);final EditText body=field("发帖模板正文");body.setMinLines(7);box.addView(board);box.addView(type);box.addView(body);new AlertDialog.Builder(this).setTitle("板块发帖模板").setView(box).setPositiveButton("保存",new DialogInterface.OnClickListener(){public void onClick(DialogInterface d,int w){try{JSONObject o=new JSONObject();o.put("action","board_template_save");o.put("board_id",toInt(board));o.put("post_type",codes[type.getSelectedItemPosition()]);o.put("template",body.getText().toString());post(o,null);}catch(Exception ignored){}}}).setNegativeButton("取消",null).show();}
    /**
     * Trims, then parses; empty, non-numeric or out-of-int-range text such as "99999999999" makes
     * parseInt throw, and 0 is returned instead.
     */
    private int toInt(EditText e){try{return Integer.parseInt(e.getText().toString().trim());}catch(Exception ex){return 0;}}
    /**
     * The GET runs off the main thread. On success the progress bar is hidden and the "items"
     * array is shown; any exception goes to showError, which also hides the bar.
     */
    private void loadTakeovers(){progress.setVisibility(View.VISIBLE);new Thread(new Runnable(){public void run(){try{final JSONObject r=ApiClient.get("ecosystem_v54.php?action=takeover_list",session.token());runOnUiThread(new Runnable(){public void run(){progress.setVisibility(View.GONE);showTakeovers(r.optJSONArray("items"));}});
        }catch(final Exception e){showError(e);}}}).start();}
    /**
     * Builds one label per item, so label i always matches items index i. Missing parts fall back:
     * no software gives "资源", no requester gives "用户", no status gives an empty string, e.g. "资源 ·
     * 用户 · ".
     */
    private void showTakeovers(final JSONArray items){if(items==null||items.length()==0){Toast.makeText(this,"没有待处理的接管申请",Toast.LENGTH_SHORT).show();return;}String[] names=new String[items.length()];for(int i=0;i<items.length();i++){JSONObject o=items.optJSONObject(i);JSONObject s=o==null?null:o.optJSONObject("software");JSONObject u=o==null?null:o.optJSONObject("requester");names[i]=(s==null?"资源":s.optString("name","资源"))+" · "+(u==null?"用户":u.optString("nickname","用户"))+" · "+(o==null?"":o.optString("status"));}
        // The tapped index picks the request; its "reason" is the message, and approve or reject
        // both call review with its "id".
        new AlertDialog.Builder(this).setTitle("维护接管申请").setItems(names,new DialogInterface.OnClickListener(){public void onClick(DialogInterface d,int i){final JSONObject req=items.optJSONObject(i);if(req==null)return;new AlertDialog.Builder(EcosystemAdminActivity.this).setTitle("审核接管").setMessage(req.optString("reason","未填写原因")).setPositiveButton("批准",new DialogInterface.OnClickListener(){public void onClick(DialogInterface d,int w){review(req.optInt("id"),true);}}).setNegativeButton("拒绝",new DialogInterface.OnClickListener(){public void onClick(DialogInterface d,int w){review(req.optInt("id"),false);}}).show();}}).show();}
    /**
     * optInt sends 0 when the request has no "id" field.
     */
    private void review(int id,boolean approve){try{JSONObject o=new JSONObject();o.put("action","takeover_review");o.put("id",id);o.put("approve",approve);post(o,null);}catch(Exception ignored){}}
    /**
     * Runs the POST on a new thread, then on the UI thread hides the bar, toasts the server's
     * "message" or "已保存", and runs done if one was given.
     */
    private void post(final JSONObject body,final Runnable done){progress.setVisibility(View.VISIBLE);new Thread(new Runnable(){public void run(){try{final JSONObject r=ApiClient.postJson("ecosystem_v54.php",body,session.token());runOnUiThread(new Runnable(){public void run(){progress.setVisibility(View.GONE);Toast.makeText(EcosystemAdminActivity.this,r.optString("message","已保存"),Toast.LENGTH_SHORT).show();if(done!=null)done.run();}});
        }catch(final Exception e){showError(e);}}}).start();}
    /**
     * Called from worker threads, so the UI work is posted to the main thread; the toast text
     * comes from UiUtil.safe.
     */
    private void showError(final Exception e){runOnUiThread(new Runnable(){public void run(){progress.setVisibility(View.GONE);Toast.makeText(EcosystemAdminActivity.this,UiUtil.safe(e),Toast.LENGTH_LONG).show();}});}
}
