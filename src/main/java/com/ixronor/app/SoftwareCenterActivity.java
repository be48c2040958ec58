/*
 * Shows a paged, searchable list of software entries from the server: either the whole catalogue
 * or, when the "mine" extra is true, only the user's own entries. onCreate builds the views and
 * then calls load, which sets up paging state and starts a PageLoader on a background thread. That
 * thread builds the request path, calls ApiClient.get, and posts a PageResultHandler or
 * PageErrorHandler back to the UI thread. The loading flag is set before the thread starts and is
 * cleared only by those handlers, so no second request can overlap. The page and hasMore fields
 * decide what scrolling near the bottom asks for next.
 */
package com.ixronor.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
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

public class SoftwareCenterActivity extends BaseActivity {
    /**
     * page holds the next page number to request, hasMore false blocks further append loads, and
     * mine switches between the catalogue and the user's own entries.
     */
    private SessionManager session; private LinearLayout list; private ScrollView scroll; private ProgressBar progress; private EditText searchInput; private boolean loading; private boolean hasMore=true; private int page=1; private boolean mine;

    /**
     * Starts this screen with the given mode; onCreate reads the same "mine" key back, defaulting
     * to the catalogue.
     */
    public static void open(Activity activity, boolean mine) { Intent intent=new Intent(activity, SoftwareCenterActivity.class); intent.putExtra("mine", mine); activity.startActivity(intent); }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        session=new SessionManager(this);
        mine=getIntent().getBooleanExtra("mine", false);
        // buildUi must run before load, because load reads list, scroll, progress and searchInput,
        // which are created here.
        buildUi();
        load(false);
    }

    private void buildUi() {
        LinearLayout root=new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(getResources().getColor(R.color.bg));
        LinearLayout top=new LinearLayout(this); top.setGravity(Gravity.CENTER_VERTICAL); top.setPadding(UiUtil.dp(this,10),0,UiUtil.dp(this,12),0); root.addView(top,new LinearLayout.LayoutParams(-1,UiUtil.dp(this,60)));
        TextView back=UiUtil.text(this,"‹",31,getResources().getColor(R.color.text)); back.setGravity(Gravity.CENTER); back.setOnClickListener(v->finish()); top.addView(back,new LinearLayout.LayoutParams(UiUtil.dp(this,44),UiUtil.dp(this,44)));
        TextView title=UiUtil.text(this,mine?"我的软件":"软件中心",22,getResources().getColor(R.color.text));title.setTypeface(null,Typeface.BOLD);top.addView(title,new LinearLayout.LayoutParams(0,-2,1));
        // The favorites chip is only added in catalogue mode.
        if(!mine){TextView fav=UiUtil.text(this,"收藏",13,getResources().getColor(R.color.accent));fav.setGravity(Gravity.CENTER);fav.setBackgroundResource(R.drawable.bg_chip);fav.setOnClickListener(v->startActivity(new Intent(this,SoftwareFavoritesActivity.class)));top.addView(fav,new LinearLayout.LayoutParams(UiUtil.dp(this,62),UiUtil.dp(this,40)));}
        // The publish action appears only while the remote config flag allows it; the flag
        // defaults to enabled.
        if(AppConfig.enabled(this,"software_publish_enabled",true)){TextView publish=UiUtil.text(this,"发布",13,getResources().getColor(R.color.accent)); publish.setGravity(Gravity.CENTER); publish.setTypeface(null,Typeface.BOLD); publish.setOnClickListener(v->startActivity(new Intent(this,SoftwarePublishActivity.class))); top.addView(publish,new LinearLayout.LayoutParams(UiUtil.dp(this,58),UiUtil.dp(this,40)));}

        LinearLayout search=new LinearLayout(this);search.setPadding(UiUtil.dp(this,14),0,UiUtil.dp(this,14),0);search.setGravity(Gravity.CENTER_VERTICAL);root.addView(search,new LinearLayout.LayoutParams(-1,UiUtil.dp(this,54)));
        // Action value 3 is IME_ACTION_SEARCH, which is the action the editor listener below
        // checks for.
        searchInput=new EditText(this);searchInput.setSingleLine(true);searchInput.setHint("搜索软件、开发者或分类");searchInput.setImeOptions(3);searchInput.setTextSize(14);searchInput.setBackgroundResource(R.drawable.bg_search_bar);searchInput.setPadding(UiUtil.dp(this,15),0,UiUtil.dp(this,15),0);search.addView(searchInput,new LinearLayout.LayoutParams(0,UiUtil.dp(this,44),1));
        // The button and the keyboard search action both call load(false), so any search restarts
        // at page 1 with the current trimmed text.
        TextView searchButton=UiUtil.text(this,"搜索",13,getResources().getColor(R.color.accent));searchButton.setGravity(Gravity.CENTER);searchButton.setOnClickListener(v->load(false));search.addView(searchButton,new LinearLayout.LayoutParams(UiUtil.dp(this,58),UiUtil.dp(this,44)));
        searchInput.setOnEditorActionListener((v,actionId,event)->{if(actionId==EditorInfo.IME_ACTION_SEARCH){load(false);return true;}return false;});

        // The frame stacks the centred progress spinner over the scroll view.
        FrameLayout contentFrame=new FrameLayout(this);root.addView(contentFrame,new LinearLayout.LayoutParams(-1,0,1));scroll=new ScrollView(this);scroll.setOverScrollMode(View.OVER_SCROLL_NEVER);list=new LinearLayout(this);list.setOrientation(LinearLayout.VERTICAL);list.setPadding(UiUtil.dp(this,12),UiUtil.dp(this,8),UiUtil.dp(this,12),UiUtil.dp(this,30));scroll.addView(list);contentFrame.addView(scroll,new FrameLayout.LayoutParams(-1,-1));
        progress=new ProgressBar(this);progress.setVisibility(View.GONE);contentFrame.addView(progress,new FrameLayout.LayoutParams(UiUtil.dp(this,38),UiUtil.dp(this,38),Gravity.CENTER));setContentView(root);
        // Load the next page when scrolling down near the end of the list
        scroll.setOnScrollChangeListener((View.OnScrollChangeListener)(view,x,y,oldX,oldY)->{if(y>oldY&&!loading&&hasMore&&scroll.getChildCount()>0&&(scroll.getChildAt(0).getBottom()-(scroll.getHeight()+y))<UiUtil.dp(this,220))load(true);});
    }

    /**
     * Reloads only when the list is empty and nothing is in flight. After onCreate's own load,
     * loading is already true, so the first resume does not start a second request.
     */
    @Override protected void onResume() { super.onResume(); if(session!=null&&session.isLoggedIn()&&list!=null&&!loading&&list.getChildCount()==0)load(false); }

    private void load(boolean append) {
        // Drops calls while a request runs, and append calls once the server reported no further
        // pages.
        if(loading||(append&&!hasMore))return;
        // The enable flag is checked on every load, including appends, and closes the screen when
        // it is off.
        if(!AppConfig.enabled(this,"software_center_enabled",true)){Toast.makeText(this,"软件中心暂时关闭",Toast.LENGTH_SHORT).show();finish();return;}
        // A fresh load clears old rows and paging state before requesting page 1 again.
        if(!append){page=1;hasMore=true;list.removeAllViews();scroll.scrollTo(0,0);}
        // The page and query are captured on the UI thread so the worker never touches view state.
        loading=true;progress.setVisibility(View.VISIBLE);final int requestPage=page;final String query=searchInput.getText().toString().trim();
        new Thread(new PageLoader(requestPage,query,append)).start();
    }

    private void addEmpty(){UiStateViews.replace(list,R.drawable.img_holder_empty_style2,mine?"暂无发布":"暂无资源",mine?"你还没有发布软件":"暂时没有找到可显示的软件资源",null,null);}

    /**
     * Builds one card row for a catalogue entry; a null item, such as a non-object array element,
     * is skipped silently.
     */
    private void addApp(JSONObject item,int index){
        if(item==null)return;LinearLayout row=UiUtil.card(this);row.setOrientation(LinearLayout.HORIZONTAL);row.setGravity(Gravity.CENTER_VERTICAL);
        ImageView icon=new ImageView(this);icon.setScaleType(ImageView.ScaleType.CENTER_CROP);icon.setBackgroundResource(R.drawable.bg_card);if(Build.VERSION.SDK_INT>=21)icon.setClipToOutline(true);row.addView(icon,new LinearLayout.LayoutParams(UiUtil.dp(this,68),UiUtil.dp(this,68)));
        // An image load is attempted only when a non-empty icon URL is present.
        if(item.optString("icon_url").length()>0)UiUtil.loadImage(icon,item.optString("icon_url"));
        LinearLayout info=new LinearLayout(this);info.setOrientation(LinearLayout.VERTICAL);info.setPadding(UiUtil.dp(this,12),0,UiUtil.dp(this,8),0);row.addView(info,new LinearLayout.LayoutParams(0,-2,1));
        TextView name=UiUtil.text(this,item.optString("name","未命名软件"),17,getResources().getColor(R.color.text));name.setTypeface(null,Typeface.BOLD);name.setSingleLine(true);info.addView(name);
        // Missing fields become empty text or 0. For example, version_name "1.2", size_text "3 MB"
        // and downloads 10 give "v1.2 · 3 MB · 10 下载".
        info.addView(UiUtil.text(this,new StringBuffer().append("v").append(item.optString("version_name")).append(" · ").append(item.optString("size_text")).append(" · ").append(item.optInt("downloads")).append(" 下载").toString(),12,getResources().getColor(R.color.muted)));
        info.addView(UiUtil.text(this,new StringBuffer().append("★ ").append(item.optDouble("rating_average",0)).append(" (").append(item.optInt("rating_count")).append(") · ♡ ").append(item.optInt("favorite_count")).append(" · ").append(MarketplacePresentation.softwareCategory(item.optString("category"))).toString(),12,getResources().getColor(R.color.accent)));
        // The developer line needs a publisher object; its nickname falls back to the entry's
        // developer field.
        JSONObject publisher=item.optJSONObject("publisher");if(publisher!=null)info.addView(UiUtil.text(this,new StringBuffer().append("开发者：").append(publisher.optString("nickname",item.optString("developer"))).toString(),11,getResources().getColor(R.color.subtle)));
        TextView open=UiUtil.text(this,"查看",13,getResources().getColor(R.color.accent));open.setGravity(Gravity.CENTER);open.setBackgroundResource(R.drawable.bg_chip);row.addView(open,new LinearLayout.LayoutParams(UiUtil.dp(this,58),UiUtil.dp(this,40)));
        // optInt yields 0 when the entry has no id, and that 0 is passed on to the detail screen.
        row.setOnClickListener(v->{Intent intent=new Intent(this,SoftwareDetailActivity.class);intent.putExtra("software_id",item.optInt("id"));startActivity(intent);});list.addView(row);
        // The index restarts at 0 for every page, so the first five rows of each appended page are
        // animated too.
        if(index<5)Motion.reveal(row,index);
    }


    /**
     * Runs off the UI thread. With requestPage 2, page size 20, mine on and query "abc", the path
     * becomes "software_v53.php?page=2&per_page=20&mine=1&q=abc". Any exception, whether from
     * encoding, the network or parsing, is sent to PageErrorHandler with the append flag.
     */
    private class PageLoader implements Runnable { private final int requestPage; private final String query; private final boolean append; PageLoader(int requestPage,String query,boolean append){this.requestPage=requestPage;this.query=query;this.append=append;} @Override public void run(){try{
        StringBuffer pathBuffer = new StringBuffer();
        pathBuffer.append("software_v53.php?");
        pathBuffer.append("page=");
        pathBuffer.append(requestPage);
        pathBuffer.append("&per_page=");
        pathBuffer.append(AppConfig.pageSize(SoftwareCenterActivity.this));
        pathBuffer.append(mine ? "&mine=1" : "");
        // The query is URL-encoded as UTF-8 so spaces and non-ASCII text survive in the query
        // string.
        String searchSuffix = query.length() > 0 ? ("&q=" + URLEncoder.encode(query,"UTF-8")) : "";
        JSONObject data = ApiClient.get(pathBuffer.append(searchSuffix).toString(), session.token());
        runOnUiThread(new PageResultHandler(data,requestPage));
    } catch(Exception e){runOnUiThread(new PageErrorHandler(e,append));}}
        /**
         * Clears loading, appends rows, then picks the next page. If has_more is true and
         * pagination.page is 3, page becomes 4; without a page value it becomes requestPage+1. If
         * has_more is false or pagination is missing, page stays at requestPage and appends stop.
         * An empty list afterwards shows the empty state.
         */
        private class PageResultHandler implements Runnable { private final JSONObject data; private final int requestPage; PageResultHandler(JSONObject data,int requestPage){this.data=data;this.requestPage=requestPage;} @Override public void run(){loading=false;progress.setVisibility(View.GONE);JSONArray items=data.optJSONArray("items");if(items!=null)for(int i=0;i<items.length();i++)addApp(items.optJSONObject(i),i);JSONObject pagination=data.optJSONObject("pagination");hasMore=pagination!=null&&pagination.optBoolean("has_more");page=hasMore?pagination.optInt("page",requestPage)+1:requestPage;if(list.getChildCount()==0)addEmpty();}}
        /**
         * handleApiError gets the first chance to deal with the failure. Otherwise a first-page
         * failure replaces the list with a retry view that calls load(false), while a failed
         * append keeps the existing rows and shows a toast. hasMore is not changed, so scrolling
         * again retries the same page.
         */
        private class PageErrorHandler implements Runnable { private final Exception e; private final boolean append; PageErrorHandler(Exception e,boolean append){this.e=e;this.append=append;} @Override public void run(){loading=false;progress.setVisibility(View.GONE);if(!UiUtil.handleApiError(SoftwareCenterActivity.this,session,e)){if(!append)UiStateViews.replace(list,R.drawable.img_holder_empty_style2,"资源暂不可用","软件资源为空、返回格式不正确或暂时无法加载。","重新加载",vv->load(false));else Toast.makeText(SoftwareCenterActivity.this,"加载更多失败",Toast.LENGTH_SHORT).show();}}} }

}
