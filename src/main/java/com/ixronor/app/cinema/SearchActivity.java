/*
 * Builds a search screen in code and shows merged title search results from SourceApi in a
 * three-column grid. The search icon and the keyboard's search action both call search(), which
 * clears the shared item list, shows the spinner and asks SourceApi to query every configured
 * source. Its callback refills the same list the adapter draws from, and a search counter keeps
 * only the newest callback.
 */
package com.ixronor.app.cinema;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ixronor.app.BaseActivity;
import com.ixronor.app.R;

import java.util.ArrayList;
import java.util.List;

public class SearchActivity extends BaseActivity {
    /**
     * items is the one list given to MovieGridAdapter and read on item click, so it is cleared and
     * refilled in place, never replaced; searchSeq counts the searches started.
     */
    private EditText input; private TextView status; private ProgressBar progress; private GridView results; private ArrayList<Movie> items=new ArrayList<Movie>(); private MovieGridAdapter adapter; private int searchSeq;
    /**
     * build() must run first because it creates input; a "query" extra only fills in the field and
     * does not start a search.
     */
    @Override public void onCreate(Bundle b){super.onCreate(b);getWindow().setStatusBarColor(Ui.BG); getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR); build(); String q=getIntent().getStringExtra("query"); if(q!=null)input.setText(q); input.requestFocus();}
    private void build(){LinearLayout root=new LinearLayout(this);root.setOrientation(LinearLayout.VERTICAL);root.setBackgroundColor(Ui.BG);
        LinearLayout header=new LinearLayout(this);header.setGravity(Gravity.CENTER_VERTICAL);header.setPadding(Ui.dp(this,5),Ui.dp(this,5),Ui.dp(this,8),Ui.dp(this,5));
        ImageView back=Ui.icon(this,R.drawable.ic_back);back.setOnClickListener(new View.OnClickListener(){public void onClick(View v){finish();}});header.addView(back,new LinearLayout.LayoutParams(Ui.dp(this,50),Ui.dp(this,50)));
        // The IME search action set here is the action the editor listener at the end of build()
        // checks for.
        LinearLayout box=new LinearLayout(this);box.setGravity(Gravity.CENTER_VERTICAL);box.setBackground(Ui.outline(0xFFFFFFFF,Ui.LINE,15,this));input=new EditText(this);input.setSingleLine(true);input.setHint("输入片名搜索全部接口");input.setTextSize(TypedValue.COMPLEX_UNIT_DIP,17);input.setTextColor(Ui.INK);input.setHintTextColor(Color.rgb(145,158,164));input.setBackgroundColor(Color.TRANSPARENT);input.setPadding(Ui.dp(this,13),0,Ui.dp(this,5),0);input.setImeOptions(EditorInfo.IME_ACTION_SEARCH);box.addView(input,new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.MATCH_PARENT,1));
        ImageView go=Ui.icon(this,R.drawable.ic_search);go.setOnClickListener(new View.OnClickListener(){public void onClick(View v){search();}});box.addView(go,new LinearLayout.LayoutParams(Ui.dp(this,48),LinearLayout.LayoutParams.MATCH_PARENT));header.addView(box,new LinearLayout.LayoutParams(0,Ui.dp(this,50),1));root.addView(header,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,Ui.dp(this,62)));
        // The count is 1 when a custom source URL is saved, otherwise the number of built-in
        // sources.
        LinearLayout bar=new LinearLayout(this);bar.setGravity(Gravity.CENTER_VERTICAL);bar.setPadding(Ui.dp(this,17),0,Ui.dp(this,17),0);status=Ui.text(this,SourceApi.count(this)+" 个影视接口 · 自动合并线路",12,Ui.MUTED,false);bar.addView(status,new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.MATCH_PARENT,1));progress=new ProgressBar(this,null,android.R.attr.progressBarStyleSmall);progress.setVisibility(View.GONE);bar.addView(progress,new LinearLayout.LayoutParams(Ui.dp(this,28),Ui.dp(this,28)));root.addView(bar,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,Ui.dp(this,42)));
        // Item clicks index items by grid position, which lines up because the adapter holds this
        // same list.
        results=new GridView(this);results.setNumColumns(3);results.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);results.setHorizontalSpacing(Ui.dp(this,9));results.setVerticalSpacing(Ui.dp(this,10));results.setPadding(Ui.dp(this,13),Ui.dp(this,5),Ui.dp(this,13),Ui.dp(this,20));results.setClipToPadding(false);results.setSelector(android.R.color.transparent);adapter=new MovieGridAdapter(this,items);results.setAdapter(adapter);results.setOnItemClickListener(new GridView.OnItemClickListener(){public void onItemClick(AdapterView<?> parent,View view,int position,long id){startActivity(new Intent(SearchActivity.this,DetailActivity.class).putExtra("movie",items.get(position)));}});root.addView(results,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,0,1));setContentView(root);input.setOnEditorActionListener(new TextView.OnEditorActionListener(){public boolean onEditorAction(TextView v,int actionId,KeyEvent event){if(actionId==EditorInfo.IME_ACTION_SEARCH){search();return true;}return false;}});}
    /**
     * A blank query only shows a toast. Each accepted search takes a new number, e.g. 3. If the
     * user searches again first, searchSeq becomes 4 and callback 3 returns without touching the
     * views, so a slower old answer cannot overwrite a newer one.
     */
    private void search(){final String q=input.getText().toString().trim(); if(q.length()==0){Toast.makeText(this,"请输入片名",Toast.LENGTH_SHORT).show();return;} final int seq=++searchSeq; items.clear(); adapter.setItems(items); progress.setVisibility(View.VISIBLE); status.setText("正在并发搜索 "+SourceApi.count(this)+" 个影视接口…"); SourceApi.search(this,q,new SourceApi.Callback(){public void done(List<Movie> result,String message){if(seq!=searchSeq)return; progress.setVisibility(View.GONE); items.clear(); items.addAll(result); adapter.setItems(items); status.setText(result.size()==0?"没有找到相关影片":"找到 "+result.size()+" 部影片，已合并同名线路");}});}
}
