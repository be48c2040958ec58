/*
 * Runs the cinema home screen as a header, a row of five tabs, a status bar and one shared grid.
 * The grid adapter gets the list for whichever tab is showing. load() fetches the feed once and
 * keeps it in feed and feedError, so returning to the home tab redraws without a new request
 * unless the feed came back empty. The progress bar's visibility doubles as the "feed loading"
 * flag that select() and show() check. The downloads and source tabs open dialogs and never change
 * tab or the grid.
 */
package com.ixronor.app.cinema;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ixronor.app.BaseActivity;
import com.ixronor.app.R;
import com.ixronor.app.VideoPlayerActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Cinema home: HomeApi's feed in a three-column grid, tabs for favourites and history, the
 * downloads list, the custom source setting kept in Prefs, and the search screen behind the icon.
 */
public class HomeActivity extends BaseActivity {
    /**
     * The index order is relied on: select() and show() hard-code 0 as the feed, 1 as favourites,
     * 2 as history, 3 as downloads and 4 as the source dialog.
     */
    private static final String[] TABS = new String[]{"首页","收藏","历史","下载","接口"};
    private TextView status, clear; private ProgressBar progress; private MovieGridAdapter adapter; private TextView[] tabs=new TextView[TABS.length];
    /**
     * feed is replaced wholesale by each HomeApi answer. An empty feedError means the last load
     * reported no error. tab is the grid tab shown now and only ever holds 0, 1 or 2.
     */
    private List<Movie> feed=new ArrayList<Movie>(); private String feedError=""; private int tab=0;
    /**
     * build() must come before load(), since load() shows the spinner and calls show(0), which
     * both use the built views.
     */
    @Override public void onCreate(Bundle b){super.onCreate(b);getWindow().setStatusBarColor(Ui.BG);getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);build();load();}
    /** Favourites and history change on the detail screen, so their tab is read again on return. */
    @Override protected void onResume(){super.onResume();if(tab>0)show(tab);}
    private void build(){LinearLayout root=new LinearLayout(this);root.setOrientation(LinearLayout.VERTICAL);root.setBackgroundColor(Ui.BG);
        LinearLayout header=new LinearLayout(this);header.setGravity(Gravity.CENTER_VERTICAL);header.setPadding(Ui.dp(this,5),Ui.dp(this,5),Ui.dp(this,8),Ui.dp(this,5));
        ImageView back=Ui.icon(this,R.drawable.ic_back);back.setOnClickListener(new View.OnClickListener(){public void onClick(View v){finish();}});header.addView(back,new LinearLayout.LayoutParams(Ui.dp(this,50),Ui.dp(this,50)));
        header.addView(Ui.text(this,"影视",22,Ui.INK,true),new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.WRAP_CONTENT,1));
        ImageView search=Ui.icon(this,R.drawable.ic_search);search.setOnClickListener(new View.OnClickListener(){public void onClick(View v){startActivity(new Intent(HomeActivity.this,SearchActivity.class));}});header.addView(search,new LinearLayout.LayoutParams(Ui.dp(this,50),Ui.dp(this,50)));root.addView(header,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,Ui.dp(this,62)));
        // All tabs get equal weight, so they share the row width evenly. Each listener captures
        // its own index.
        LinearLayout row=new LinearLayout(this);row.setPadding(Ui.dp(this,13),0,Ui.dp(this,13),0);for(int i=0;i<TABS.length;i++){final int index=i;tabs[i]=Ui.text(this,TABS[i],15,Ui.INK,false);tabs[i].setGravity(Gravity.CENTER);tabs[i].setOnClickListener(new View.OnClickListener(){public void onClick(View v){select(index);}});LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(0,Ui.dp(this,36),1);lp.setMargins(Ui.dp(this,3),0,Ui.dp(this,3),0);row.addView(tabs[i],lp);}root.addView(row,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,Ui.dp(this,42)));
        // The clear button clears the history and redraws tab 2. show() makes it visible only on
        // the history tab when there are entries.
        LinearLayout bar=new LinearLayout(this);bar.setGravity(Gravity.CENTER_VERTICAL);bar.setPadding(Ui.dp(this,17),0,Ui.dp(this,17),0);status=Ui.text(this,"",12,Ui.MUTED,false);bar.addView(status,new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.MATCH_PARENT,1));clear=Ui.text(this,"清空",13,Ui.INK,true);clear.setGravity(Gravity.CENTER);clear.setOnClickListener(new View.OnClickListener(){public void onClick(View v){Prefs.clearHistory(HomeActivity.this);show(2);}});bar.addView(clear,new LinearLayout.LayoutParams(Ui.dp(this,48),LinearLayout.LayoutParams.MATCH_PARENT));progress=new ProgressBar(this,null,android.R.attr.progressBarStyleSmall);progress.setVisibility(View.GONE);bar.addView(progress,new LinearLayout.LayoutParams(Ui.dp(this,28),Ui.dp(this,28)));root.addView(bar,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,Ui.dp(this,42)));
        // The adapter starts on the initial feed list. Later lists, including a new feed, reach
        // the grid only through show() calling setItems.
        GridView grid=new GridView(this);grid.setNumColumns(3);grid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);grid.setHorizontalSpacing(Ui.dp(this,9));grid.setVerticalSpacing(Ui.dp(this,10));grid.setPadding(Ui.dp(this,13),Ui.dp(this,5),Ui.dp(this,13),Ui.dp(this,20));grid.setClipToPadding(false);grid.setSelector(android.R.color.transparent);adapter=new MovieGridAdapter(this,feed);grid.setAdapter(adapter);root.addView(grid,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,0,1));setContentView(root);}
    /**
     * The spinner is made visible before show(0), so the status reads as loading. The callback
     * stores the result even when another tab is open, but only redraws when the home tab is still
     * showing.
     */
    private void load(){progress.setVisibility(View.VISIBLE);show(0);HomeApi.load(new HomeApi.Callback(){public void done(List<Movie> movies,String error){progress.setVisibility(View.GONE);feed=movies;feedError=error;if(tab==0)show(0);}});}
    /** Downloads and the source setting open dialogs; the other tabs fill the grid. */
    private void select(int index){if(index==3){downloads();return;}if(index==4){source();return;}if(index==0&&feed.isEmpty()&&progress.getVisibility()!=View.VISIBLE){load();return;}show(index);}
    /**
     * Every tab is restyled on each call, so exactly one tab looks selected: white on ink for the
     * chosen one and outlined for the rest.
     */
    private void show(int index){tab=index;for(int i=0;i<tabs.length;i++){boolean on=i==index;tabs[i].setTextColor(on?Color.WHITE:Ui.INK);tabs[i].setBackground(on?Ui.rounded(Ui.INK,18,this):Ui.outline(Color.WHITE,Ui.LINE,18,this));}
        // Favourites and history are read fresh from Prefs on each call. Any other index shows the
        // cached feed.
        List<Movie> items=index==1?Prefs.favorites(this):(index==2?Prefs.history(this):feed);adapter.setItems(items);clear.setVisibility(index==2&&items.size()>0?View.VISIBLE:View.GONE);
        // On the home tab the loading text wins, then an error from the last load, then the empty
        // message, then the count. Example: 24 feed items with no error give "最新更新 · 24 部".
        if(index==1)status.setText(items.isEmpty()?"还没有收藏的影片":"我的收藏 · "+items.size()+" 部");else if(index==2)status.setText(items.isEmpty()?"还没有观看记录":"最近观看 · "+items.size()+" 部");else status.setText(progress.getVisibility()==View.VISIBLE?"正在加载首页…":(feedError.length()>0?feedError:(items.isEmpty()?"首页暂无影片":"最新更新 · "+items.size()+" 部")));}
    /** Newest first, as Prefs keeps them; a tap plays the address. */
    private void downloads(){String raw=Prefs.downloads(this).trim();if(raw.length()==0){Toast.makeText(this,"还没有下载记录",Toast.LENGTH_SHORT).show();return;}final String[] urls=raw.split("\n");new AlertDialog.Builder(this).setTitle("下载记录").setItems(urls,new DialogInterface.OnClickListener(){public void onClick(DialogInterface d,int which){startActivity(new Intent(HomeActivity.this,VideoPlayerActivity.class).putExtra("video_url",urls[which]));}}).setNegativeButton("关闭",null).show();}
    /** A saved address replaces the seven default sources in every search; a blank one brings them back. */
    private void source(){final EditText input=new EditText(this);input.setSingleLine(true);input.setHint("https://…/api.php/provide/vod/");input.setText(Prefs.sourceUrl(this));
        // Both save and restore default go through saveSource. Restore saves an empty string,
        // which is the value that brings back the default sources.
        new AlertDialog.Builder(this).setTitle("自定义影视接口").setMessage("填写 MacCMS 接口地址后，搜索只使用这一个接口；留空则使用 7 个默认接口。").setView(input)
            .setPositiveButton("保存",new DialogInterface.OnClickListener(){public void onClick(DialogInterface d,int which){saveSource(input.getText().toString());}})
            .setNeutralButton("恢复默认",new DialogInterface.OnClickListener(){public void onClick(DialogInterface d,int which){saveSource("");}}).setNegativeButton("取消",null).show();}
    /**
     * The toast reads the address back from Prefs rather than using the argument, so the message
     * follows whatever value was actually stored.
     */
    private void saveSource(String url){Prefs.setSourceUrl(this,url);Toast.makeText(this,Prefs.sourceUrl(this).length()>0?"已改用自定义接口":"已恢复 7 个默认接口",Toast.LENGTH_SHORT).show();}
}
