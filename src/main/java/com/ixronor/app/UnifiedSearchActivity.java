/*
 * Searches posts, users, boards, software and group chats through one server endpoint, with one
 * tab per result type. The text field drives the panel above the results: while the field is empty
 * it shows saved history and the server's hot words, and while typing it shows suggestions fetched
 * after a pause. The search button, the keyboard action, a hot chip, a suggestion row, a tab
 * switch or a "query" extra each call search(false), which fetches page one into the content list.
 * Scrolling near the bottom calls search(true) for the next page. Network calls run on new threads
 * and hand results back through runOnUiThread, so the paging fields are read and written only on
 * the UI thread while the workers use captured copies.
 */
package com.ixronor.app;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;

public class UnifiedSearchActivity extends BaseActivity {
    /**
     * Parallel to labels: index i of each array describes the same tab, and the value here is sent
     * as the type parameter and picks the row builder in appendResults.
     */
    private final String[] types={"posts","users","boards","software","groups"};
    private final String[] labels={"帖子","用户","板块","软件","群聊"};
    /**
     * type is the selected tab and lastQuery the query behind the current result list. page is the
     * next page to request, and loading and hasMore gate further requests.
     */
    private EditText query; private SessionManager session; private LinearLayout tabs; private LinearLayout hotBox; private LinearLayout content; private ProgressBar progress; private ScrollView scroll; private String type="posts"; private String lastQuery=""; private int page=1; private boolean loading; private boolean hasMore=true;
    /**
     * Bound to the main looper, so the delayed suggestion task runs on the UI thread and may read
     * the field and touch views.
     */
    private final Handler suggestionHandler=new Handler(Looper.getMainLooper());
    /**
     * Kept so the next edit can cancel a suggestion request that has not started yet.
     */
    private Runnable suggestionTask;
    /**
     * session is created before build because build may start a search for an incoming query, and
     * that worker reads session.token(). loadHot runs after build because it writes into hotBox,
     * which build creates.
     */
    @Override protected void onCreate(Bundle b){super.onCreate(b);session=new SessionManager(this);build();loadHot();}
    /**
     * Stacks the top bar, tabs, hotBox, the weighted result scroller and a thin progress bar in
     * that order, with no bottom padding on the root.
     */
    private void build(){int ink=getResources().getColor(R.color.text);getResources().getColor(R.color.muted);int blue=getResources().getColor(R.color.accent); LinearLayout root=new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(getResources().getColor(R.color.bg)); root.setPadding(UiUtil.dp(this,18),UiUtil.dp(this,18),UiUtil.dp(this,18),0); setContentView(root);
        // The back label finishes the screen. The search label, the keyboard's search action and
        // an Enter key event all run search(false). The event can be null for keyboard actions,
        // hence the null check, and returning true consumes the action.
        LinearLayout top=new LinearLayout(this);top.setOrientation(LinearLayout.HORIZONTAL);top.setGravity(Gravity.CENTER_VERTICAL);TextView back=UiUtil.text(this,"‹",38,ink);back.setGravity(Gravity.CENTER);back.setOnClickListener(v->finish());top.addView(back,new LinearLayout.LayoutParams(UiUtil.dp(this,46),UiUtil.dp(this,52)));query=new EditText(this);query.setSingleLine(true);query.setTextSize(17);query.setHint("搜索帖子、用户、软件、群聊");query.setBackgroundResource(R.drawable.bg_search_bar);query.setPadding(UiUtil.dp(this,18),0,UiUtil.dp(this,12),0);query.setImeOptions(EditorInfo.IME_ACTION_SEARCH);top.addView(query,new LinearLayout.LayoutParams(0,UiUtil.dp(this,52),1));TextView btn=UiUtil.text(this,"搜索",16,blue);btn.setGravity(Gravity.CENTER);btn.setTypeface(null,Typeface.BOLD);btn.setOnClickListener(v->search(false));top.addView(btn,new LinearLayout.LayoutParams(UiUtil.dp(this,66),UiUtil.dp(this,52)));root.addView(top);query.setOnEditorActionListener((v,a,e)->{if(a==EditorInfo.IME_ACTION_SEARCH||(e!=null&&e.getKeyCode()==KeyEvent.KEYCODE_ENTER)){search(false);return true;}return false;});
        // Any edit cancels a pending suggestion task. Clearing the field restores the history
        // view, and typing empties it and asks for suggestions after a 300 ms pause.
        query.addTextChangedListener(new TextWatcher(){@Override public void beforeTextChanged(CharSequence s,int a,int b,int c){}@Override public void onTextChanged(CharSequence s,int a,int b,int c){}@Override public void afterTextChanged(Editable s){String q=s.toString().trim();if(suggestionTask!=null)suggestionHandler.removeCallbacks(suggestionTask);if(q.length()==0){loadHot();}else{hotBox.removeAllViews();suggestionTask=()->loadSuggestions(q);suggestionHandler.postDelayed(suggestionTask,300);}}});
        // Paging triggers only on downward scrolls, with no request running, more pages reported
        // and a query already searched. remaining is the content's bottom minus the viewport's
        // bottom. For example, with content bottom 3000 px, viewport height 1800 and scrollY 600,
        // remaining is 600, and the next page loads if UiUtil.dp(this,220) exceeds that. A
        // non-blank "query" extra is put into the field and searched at once.
        tabs=new LinearLayout(this);tabs.setOrientation(LinearLayout.HORIZONTAL);tabs.setPadding(0,UiUtil.dp(this,14),0,UiUtil.dp(this,8));root.addView(tabs);renderTabs(); hotBox=new LinearLayout(this); hotBox.setOrientation(LinearLayout.VERTICAL); root.addView(hotBox); scroll=new ScrollView(this);content=new LinearLayout(this);content.setOrientation(LinearLayout.VERTICAL);scroll.addView(content,new FrameLayout.LayoutParams(-1,-2));root.addView(scroll,new LinearLayout.LayoutParams(-1,0,1));scroll.setOnScrollChangeListener((android.view.View.OnScrollChangeListener)(v,sx,sy,ox,oy)->{if(sy>oy&&!loading&&hasMore&&lastQuery.length()!=0&&scroll.getChildCount()!=0){int remaining=scroll.getChildAt(0).getBottom()-(scroll.getHeight()+sy);if(remaining<UiUtil.dp(this,220))search(true);}});progress=new ProgressBar(this);root.addView(progress,new LinearLayout.LayoutParams(-1,UiUtil.dp(this,3)));progress.setVisibility(View.GONE);String q=getIntent().getStringExtra("query");if(q!=null&&q.trim().length()>0){query.setText(q);search(false);}}
    /**
     * Rebuilds every tab on each call. The selected one gets accent color, bold text and the
     * selected background, and tabs after the first get a 6 dp left gap. A click switches type and
     * reruns from page one only when a query has already been searched. search reads the field's
     * current text, not lastQuery.
     */
    private void renderTabs(){tabs.removeAllViews();for(int i=0;i<types.length;i++){final String value=types[i];TextView tab=UiUtil.text(this,labels[i],14,value.equals(type)?getResources().getColor(R.color.accent):getResources().getColor(R.color.text));tab.setGravity(Gravity.CENTER);tab.setTypeface(null,value.equals(type)?Typeface.BOLD:Typeface.NORMAL);tab.setBackgroundResource(value.equals(type)?R.drawable.bg_search_tab_selected:R.drawable.bg_chip);LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(0,UiUtil.dp(this,42),1);if(i>0)lp.setMargins(UiUtil.dp(this,6),0,0,0);tabs.addView(tab,lp);tab.setOnClickListener(v->{type=value;renderTabs();if(lastQuery.length()>0)search(false);});}}
    // History at once, then the server's hot words above it while the field is still empty.
    private void loadHot(){hotBox.removeAllViews();renderHistory();new Thread(()->{try{JSONObject r=ApiClient.get("search_v53.php?hot=1",session.token());JSONArray k=r.optJSONArray("keywords");runOnUiThread(()->{if(k!=null&&k.length()>0&&query.getText().toString().trim().length()==0)renderHot(k);});}catch(Exception ignored){}}).start();}
    /**
     * Shows one row of at most four chips. count rises only for chips actually added, so null
     * items and items with an empty "query" do not use up a slot. The history line is then
     * appended below. Setting a chip's word into the field also fires the text watcher before the
     * search starts.
     */
    private void renderHot(JSONArray keywords){hotBox.removeAllViews();TextView title=UiUtil.text(this,"热门搜索",15,getResources().getColor(R.color.text));title.setTypeface(null,Typeface.BOLD);title.setPadding(UiUtil.dp(this,2),UiUtil.dp(this,10),0,UiUtil.dp(this,8));hotBox.addView(title);LinearLayout line=new LinearLayout(this);line.setOrientation(LinearLayout.HORIZONTAL);hotBox.addView(line);int count=0;if(keywords!=null)for(int i=0;i<keywords.length()&&count<4;i++){JSONObject item=keywords.optJSONObject(i);if(item==null)continue;String word=item.optString("query");if(word.length()==0)continue;line.addView(chip(word,v->{query.setText(word);search(false);}),new LinearLayout.LayoutParams(0,UiUtil.dp(this,40),1));count++;}renderHistory();}
    /**
     * Failures are ignored without a message. The reply is dropped if the field no longer holds q,
     * so a slow answer for older text cannot replace newer suggestions.
     */
    private void loadSuggestions(String q){new Thread(new Runnable(){public void run(){try{JSONObject r=ApiClient.get("search_v53.php?suggest=1&q="+URLEncoder.encode(q,"UTF-8"),session.token());runOnUiThread(()->{if(!q.equals(query.getText().toString().trim()))return;renderSuggestions(r.optJSONArray("suggestions"),q);});}catch(Exception ignored){}}}).start();}
    /**
     * The limit counts array positions, not rows added, so null entries among the first six reduce
     * how many rows appear. With no suggestions, only a hint to keep typing is shown. A click
     * fills the field, moves the cursor to the end and searches.
     */
    private void renderSuggestions(JSONArray suggestions,String q){hotBox.removeAllViews();TextView title=UiUtil.text(this,"搜索联想",15,getResources().getColor(R.color.text));title.setTypeface(null,Typeface.BOLD);title.setPadding(UiUtil.dp(this,2),UiUtil.dp(this,10),0,UiUtil.dp(this,8));hotBox.addView(title);if(suggestions==null||suggestions.length()==0){hotBox.addView(UiUtil.text(this,"继续输入后点击搜索",12,getResources().getColor(R.color.muted)));return;}for(int i=0;i<suggestions.length()&&i<6;i++){JSONObject item=suggestions.optJSONObject(i);if(item==null)continue;String text=item.optString("text");TextView row=UiUtil.text(this,"⌕  "+text,14,getResources().getColor(R.color.text));row.setGravity(Gravity.CENTER_VERTICAL);row.setPadding(UiUtil.dp(this,10),0,UiUtil.dp(this,10),0);row.setBackgroundResource(R.drawable.bg_chip);LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(-1,UiUtil.dp(this,42));lp.setMargins(0,0,0,UiUtil.dp(this,5));hotBox.addView(row,lp);row.setOnClickListener(v->{query.setText(text);query.setSelection(query.getText().length());search(false);});}}
    /**
     * History is stored newline-separated and shown joined by " · " over at most two lines, added
     * below what hotBox already shows. Empty history adds nothing.
     */
    private void renderHistory(){android.content.SharedPreferences p=getSharedPreferences("search_v53",MODE_PRIVATE);String value=p.getString("history","");if(value.length()==0)return;TextView history=UiUtil.text(this,"最近搜索  "+value.replace("\n"," · "),12,getResources().getColor(R.color.muted));history.setPadding(UiUtil.dp(this,2),UiUtil.dp(this,8),0,UiUtil.dp(this,10));history.setMaxLines(2);hotBox.addView(history);}
    /**
     * Builds a centered, equally weighted chip for renderHot with the given click action.
     */
    private TextView chip(String text,View.OnClickListener l){TextView t=UiUtil.text(this,text,13,getResources().getColor(R.color.ink_soft));t.setGravity(Gravity.CENTER);t.setBackgroundResource(R.drawable.bg_chip);t.setOnClickListener(l);return t;}
    // Newest query first, followed by up to five earlier distinct entries.
    private void saveHistory(String q){android.content.SharedPreferences p=getSharedPreferences("search_v53",MODE_PRIVATE);String[] old=p.getString("history","").split("\\n");StringBuilder b=new StringBuilder(q);int count=1;for(String s:old){s=s.trim();if(s.length()==0||s.equalsIgnoreCase(q))continue;if(count++>=6)break;b.append('\n').append(s);}p.edit().putString("history",b.toString()).apply();}
    /**
     * Only one request runs at a time: a call made while loading is dropped, even a new search. A
     * non-append call resets paging, clears results, sets lastQuery and saves history before the
     * request. The page and tab are captured as nextPage and forType for the worker thread; a reply for
     * a tab switched away from meanwhile is dropped and the search rerun for the current tab. After a reply, page becomes
     * the server's page plus one while has_more is true. Otherwise it stays at nextPage. The empty
     * message is shown only when no row exists at all.
     */
    private void search(boolean append){String q=query.getText().toString().trim();if(q.length()==0){Toast.makeText(this,"请输入搜索内容",Toast.LENGTH_SHORT).show();return;}if(loading)return;if(!append){page=1;hasMore=true;content.removeAllViews();scroll.scrollTo(0,0);lastQuery=q;saveHistory(q);}if(!hasMore&&append)return;loading=true;progress.setVisibility(View.VISIBLE);final int nextPage=page;final String forType=type;new Thread(new Runnable(){public void run(){try{JSONObject r=ApiClient.get("search_v53.php?q="+URLEncoder.encode(q,"UTF-8")+"&type="+forType+"&page="+nextPage+"&per_page="+AppConfig.pageSize(UnifiedSearchActivity.this),session.token());runOnUiThread(()->{loading=false;progress.setVisibility(View.GONE);if(!forType.equals(type)){search(false);return;}appendResults(r.optJSONArray("items"),q);JSONObject pg=r.optJSONObject("pagination");hasMore=pg!=null&&pg.optBoolean("has_more");page=hasMore?pg.optInt("page",nextPage)+1:nextPage;if(content.getChildCount()==0)addEmpty("没有找到相关内容");});}catch(Exception e){runOnUiThread(()->{loading=false;progress.setVisibility(View.GONE);if(!UiUtil.handleApiError(UnifiedSearchActivity.this,session,e))Toast.makeText(UnifiedSearchActivity.this,UiUtil.safe(e),Toast.LENGTH_LONG).show();});}}}).start();}
    /**
     * Dispatches on the current type field. search returns early when the tab changed during the
     * request, so type matches the type requested. Any type other than the first four falls
     * through to addGroup, and non-object items are skipped.
     */
    private void appendResults(JSONArray a,String q){if(a==null)return;for(int i=0;i<a.length();i++){JSONObject o=a.optJSONObject(i);if(o==null)continue;if("posts".equals(type))addPost(o,q);else if("users".equals(type))addUser(o,q);else if("boards".equals(type))addBoard(o,q);else if("software".equals(type))addSoftware(o,q);else addGroup(o,q);}}
    // Colors the first case-insensitive occurrence of q in text.
    private CharSequence hi(String text,String q){if(text==null)text="";int i=text.toLowerCase().indexOf(q.toLowerCase());if(i<0)return text;SpannableString s=new SpannableString(text);s.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.accent)),i,Math.min(text.length(),i+q.length()),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);return s;}
    /**
     * The title falls back to "未命名帖子" and the body to "excerpt", then "text", capped at three
     * lines. A tap opens the post by its id. For users, the name prefers "nickname" over
     * "username", and the follower count appears only when a "social" object is present.
     */
    private void addPost(JSONObject p,String q){LinearLayout card=UiUtil.card(this);TextView title=UiUtil.text(this,"",18,getResources().getColor(R.color.text));title.setText(hi(p.optString("title","未命名帖子"),q));title.setTypeface(null,Typeface.BOLD);card.addView(title);String body=p.optString("excerpt",p.optString("text",""));TextView b=UiUtil.text(this,"",14,getResources().getColor(R.color.muted));b.setText(hi(body,q));b.setMaxLines(3);b.setPadding(0,UiUtil.dp(this,6),0,0);card.addView(b);LinearLayout stats=UiUtil.postStatsRow(this,p);stats.setPadding(0,UiUtil.dp(this,8),0,0);card.addView(stats);card.setOnClickListener(v->startActivity(new Intent(this,PostDetailActivity.class).putExtra("post_id",p.optInt("id"))));content.addView(card);}    private void addUser(JSONObject u,String q){LinearLayout row=UiUtil.row(this);row.addView(UiUtil.avatar(this,u,46));LinearLayout col=new LinearLayout(this);col.setOrientation(LinearLayout.VERTICAL);col.setPadding(UiUtil.dp(this,12),0,0,0);TextView n=UiUtil.text(this,"",16,getResources().getColor(R.color.text));n.setText(hi(u.optString("nickname",u.optString("username")),q));n.setTypeface(null,Typeface.BOLD);col.addView(n);JSONObject social=u.optJSONObject("social");col.addView(UiUtil.text(this,"@"+u.optString("username")+(social==null?"":" · "+social.optInt("followers")+" 粉丝"),12,getResources().getColor(R.color.muted)));row.addView(col,new LinearLayout.LayoutParams(0,-2,1));row.setOnClickListener(v->UserProfileActivity.open(this,u.optInt("id")));content.addView(row);}
    /**
     * The board's id, name, description and image URL are all passed along, so the board screen
     * receives them without another lookup.
     */
    private void addBoard(JSONObject b,String q){LinearLayout card=UiUtil.card(this);TextView n=UiUtil.text(this,"",17,getResources().getColor(R.color.text));n.setText(hi(b.optString("name","板块"),q));n.setTypeface(null,Typeface.BOLD);card.addView(n);card.addView(UiUtil.text(this,b.optString("description"),13,getResources().getColor(R.color.muted)));card.setOnClickListener(v->{Intent it=new Intent(this,ForumBoardActivity.class);it.putExtra("board_id",b.optInt("id"));it.putExtra("board_name",b.optString("name"));it.putExtra("board_description",b.optString("description"));it.putExtra("board_image",b.optString("image_url"));startActivity(it);});content.addView(card);}
    /**
     * The icon loads only for a non-empty URL and otherwise keeps the chip background. The rating
     * defaults to 0 and prints as a double, for example "★ 0.0", and downloads default to 0.
     */
    private void addSoftware(JSONObject a,String q){LinearLayout row=UiUtil.row(this);ImageView icon=new ImageView(this);icon.setScaleType(ImageView.ScaleType.CENTER_CROP);icon.setBackgroundResource(R.drawable.bg_chip);row.addView(icon,new LinearLayout.LayoutParams(UiUtil.dp(this,54),UiUtil.dp(this,54)));if(a.optString("icon_url").length()>0)UiUtil.loadImage(icon,a.optString("icon_url"));LinearLayout col=new LinearLayout(this);col.setOrientation(LinearLayout.VERTICAL);col.setPadding(UiUtil.dp(this,12),0,0,0);TextView n=UiUtil.text(this,"",16,getResources().getColor(R.color.text));n.setText(hi(a.optString("name","软件"),q));n.setTypeface(null,Typeface.BOLD);col.addView(n);col.addView(UiUtil.text(this,"v"+a.optString("version_name")+" · ★ "+a.optDouble("rating_average",0)+" · "+a.optInt("downloads")+" 下载",12,getResources().getColor(R.color.muted)));row.addView(col,new LinearLayout.LayoutParams(0,-2,1));row.setOnClickListener(v->startActivity(new Intent(this,SoftwareDetailActivity.class).putExtra("software_id",a.optInt("id"))));content.addView(row);}
    /**
     * Only joined groups get a click action that opens the chat. Cards for other groups stay inert
     * and show the member count alone.
     */
    private void addGroup(JSONObject g,String q){LinearLayout card=UiUtil.card(this);TextView n=UiUtil.text(this,"",17,getResources().getColor(R.color.text));n.setText(hi(g.optString("name","群聊"),q));n.setTypeface(null,Typeface.BOLD);card.addView(n);card.addView(UiUtil.text(this,g.optInt("member_count")+" 位成员"+(g.optBoolean("joined")?" · 已加入":""),13,getResources().getColor(R.color.muted)));if(g.optBoolean("joined"))card.setOnClickListener(v->startActivity(new Intent(this,ChatActivity.class).putExtra("group_id",g.optInt("id")).putExtra("group_name",g.optString("name"))));content.addView(card);}
    /**
     * The message is added to content itself, so it counts as a child.
     */
    private void addEmpty(String msg){TextView e=UiUtil.text(this,msg,14,getResources().getColor(R.color.muted));e.setGravity(Gravity.CENTER);e.setPadding(0,UiUtil.dp(this,60),0,UiUtil.dp(this,60));content.addView(e);}
}
