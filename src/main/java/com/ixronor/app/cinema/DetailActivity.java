/*
 * Shows one Movie passed in the intent and keeps two indexes into its per-line arrays: line picks
 * a source, and episode picks an entry in that source's name and URL arrays. build() creates the
 * views once. render() refills them from movie, line and episode and runs again after every
 * change, so it is where the episode index is made to fit the chosen line. A placeholder item
 * starts resolve(), which swaps in the first matched Movie and resets line to 0; until it answers,
 * the resolving flag blocks play and download. Play and download both read
 * sourceEpisodeUrls[line][episode].
 */
package com.ixronor.app.cinema;

import android.app.DownloadManager;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixronor.app.BaseActivity;
import com.ixronor.app.R;
import com.ixronor.app.UiUtil;
import com.ixronor.app.VideoPlayerActivity;

import java.util.List;

/**
 * Detail screen for the "movie" extra: poster and texts, a line picker, the episodes of the chosen
 * line, play, favourite and download. A home feed item carries no lines yet, so it is matched
 * against the sources first. The episode saved with the history is selected on open, so play
 * resumes there.
 */
public class DetailActivity extends BaseActivity {
    /**
     * line indexes sourceNames, sourceEpisodeNames and sourceEpisodeUrls together, and episode
     * indexes the inner arrays of that line. resolving is true only between the start of resolve()
     * and its callback.
     */
    private Movie movie; private int line=0, episode=0; private boolean resolving;
    private ImageView poster; private TextView title, meta, actors, summary, status, play, favorite; private ProgressBar progress; private LinearLayout lines, episodes;
    /**
     * The saved episode is loaded before render(), which clamps it, so an out-of-range value from
     * history never reaches the arrays. build() has to run first because render() and resolve()
     * write into its views. Without a movie extra the screen closes at once.
     */
    @Override public void onCreate(Bundle b){super.onCreate(b);movie=(Movie)getIntent().getSerializableExtra("movie");if(movie==null){finish();return;}getWindow().setStatusBarColor(Ui.BG);getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);episode=Prefs.savedEpisode(this,movie.id);build();render();if("正在匹配播放线路".equals(movie.sourceName))resolve();}
    private void build(){LinearLayout root=new LinearLayout(this);root.setOrientation(LinearLayout.VERTICAL);root.setBackgroundColor(Ui.BG);
        LinearLayout header=new LinearLayout(this);header.setGravity(Gravity.CENTER_VERTICAL);header.setPadding(Ui.dp(this,5),Ui.dp(this,5),Ui.dp(this,8),Ui.dp(this,5));ImageView back=Ui.icon(this,R.drawable.ic_back);back.setOnClickListener(new View.OnClickListener(){public void onClick(View v){finish();}});header.addView(back,new LinearLayout.LayoutParams(Ui.dp(this,50),Ui.dp(this,50)));header.addView(Ui.text(this,"影片详情",18,Ui.INK,true));root.addView(header,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,Ui.dp(this,62)));
        // The scroll view has height 0 and weight 1, so it fills everything below the 62dp header
        // and only the body scrolls.
        ScrollView scroll=new ScrollView(this);LinearLayout body=new LinearLayout(this);body.setOrientation(LinearLayout.VERTICAL);body.setPadding(Ui.dp(this,17),Ui.dp(this,5),Ui.dp(this,17),Ui.dp(this,24));scroll.addView(body);root.addView(scroll,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,0,1));
        LinearLayout top=new LinearLayout(this);poster=Ui.crop(new ImageView(this));top.addView(poster,new LinearLayout.LayoutParams(Ui.dp(this,112),Ui.dp(this,158)));LinearLayout info=new LinearLayout(this);info.setOrientation(LinearLayout.VERTICAL);info.setPadding(Ui.dp(this,14),0,0,0);title=Ui.text(this,"",20,Ui.INK,true);info.addView(title);meta=Ui.text(this,"",13,Ui.MUTED,false);meta.setPadding(0,Ui.dp(this,8),0,0);info.addView(meta);actors=Ui.text(this,"",13,Ui.MUTED,false);actors.setPadding(0,Ui.dp(this,6),0,0);actors.setMaxLines(3);actors.setEllipsize(TextUtils.TruncateAt.END);info.addView(actors);top.addView(info,new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.WRAP_CONTENT,1));body.addView(top);
        // Play has weight 2 and favourite and download have weight 1 each. Play therefore takes
        // about half the row, less the 9dp left margins that gap() adds to the other two.
        LinearLayout actions=new LinearLayout(this);actions.setPadding(0,Ui.dp(this,16),0,0);play=button(true);play.setOnClickListener(new View.OnClickListener(){public void onClick(View v){play();}});actions.addView(play,new LinearLayout.LayoutParams(0,Ui.dp(this,44),2));favorite=button(false);favorite.setOnClickListener(new View.OnClickListener(){public void onClick(View v){favorite();}});actions.addView(favorite,gap(1));TextView download=button(false);download.setText("下载");download.setOnClickListener(new View.OnClickListener(){public void onClick(View v){download();}});actions.addView(download,gap(1));body.addView(actions);
        // status and progress sit on this bar and are only changed by resolve(). The spinner
        // starts hidden.
        LinearLayout bar=new LinearLayout(this);bar.setGravity(Gravity.CENTER_VERTICAL);status=Ui.text(this,"",12,Ui.MUTED,false);bar.addView(status,new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.WRAP_CONTENT,1));progress=new ProgressBar(this,null,android.R.attr.progressBarStyleSmall);progress.setVisibility(View.GONE);bar.addView(progress,new LinearLayout.LayoutParams(Ui.dp(this,28),Ui.dp(this,28)));body.addView(bar,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,Ui.dp(this,40)));
        // render() fills the line chips into this horizontally scrolling strip, so many lines do
        // not widen the page.
        body.addView(Ui.text(this,"播放线路",16,Ui.INK,true));HorizontalScrollView strip=new HorizontalScrollView(this);strip.setHorizontalScrollBarEnabled(false);lines=new LinearLayout(this);lines.setPadding(0,Ui.dp(this,8),0,Ui.dp(this,14));strip.addView(lines);body.addView(strip);
        // render() adds the episode chips here in rows of four.
        body.addView(Ui.text(this,"选集",16,Ui.INK,true));episodes=new LinearLayout(this);episodes.setOrientation(LinearLayout.VERTICAL);episodes.setPadding(0,Ui.dp(this,4),0,Ui.dp(this,14));body.addView(episodes);
        body.addView(Ui.text(this,"简介",16,Ui.INK,true));summary=Ui.text(this,"",14,Ui.MUTED,false);summary.setPadding(0,Ui.dp(this,8),0,0);summary.setLineSpacing(0,1.2f);body.addView(summary);setContentView(root);}
    /**
     * A filled button has white text on a rounded ink background. Any other button has ink text on
     * a white outlined background. Both use a corner radius of 22.
     */
    private TextView button(boolean filled){TextView t=Ui.text(this,"",15,filled?Color.WHITE:Ui.INK,true);t.setGravity(Gravity.CENTER);t.setBackground(filled?Ui.rounded(Ui.INK,22,this):Ui.outline(Color.WHITE,Ui.LINE,22,this));return t;}
    private LinearLayout.LayoutParams gap(int weight){LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(0,Ui.dp(this,44),weight);lp.setMargins(Ui.dp(this,9),0,0,0);return lp;}
    /**
     * on marks the selected chip, which is drawn bold in white on ink. The others are outlined,
     * and long names are cut to one line with an ellipsis.
     */
    private TextView chip(String text,boolean on){TextView t=Ui.text(this,text,13,on?Color.WHITE:Ui.INK,on);t.setGravity(Gravity.CENTER);t.setSingleLine(true);t.setEllipsize(TextUtils.TruncateAt.END);t.setPadding(Ui.dp(this,12),0,Ui.dp(this,12),0);t.setBackground(on?Ui.rounded(Ui.INK,10,this):Ui.outline(Color.WHITE,Ui.LINE,10,this));return t;}
    /** A home item keeps its id through the match, so its favourite, history and saved episode stay its own. */
    private void resolve(){resolving=true;progress.setVisibility(View.VISIBLE);status.setText("正在从影视接口匹配播放线路…");SourceApi.resolve(this,movie,new SourceApi.Callback(){public void done(List<Movie> result,String message){resolving=false;progress.setVisibility(View.GONE);if(result.size()==0){status.setText(message);return;}movie=result.get(0);line=0;render();status.setText("已匹配 "+movie.sourceNames.length+" 条播放线路");}});}
    // An episode saved on a longer line falls back to the last one of the current line.
    private void render(){if(movie.posterUrl!=null&&movie.posterUrl.length()>0)ImageLoader.load(poster,movie.posterUrl);else poster.setImageResource(movie.posterRes);title.setText(movie.title);meta.setText(join(new String[]{movie.category,movie.year,movie.area,movie.remark}));actors.setText(movie.actors==null||movie.actors.length()==0?"":"主演："+movie.actors);summary.setText(movie.summary);favorite.setText(Prefs.isFavorite(this,movie.id)?"已收藏":"收藏");
        // Example: a saved episode of 12 on a line with 8 names becomes 7. The clamp also runs
        // when a line chip is tapped, since that path calls render() too.
        String[] names=movie.sourceEpisodeNames[line];episode=Math.max(0,Math.min(episode,names.length-1));play.setText("播放 · "+names[episode]);
        // The line chips are rebuilt on every render so the highlight follows line. Each listener
        // captures its own index in a final copy of the loop variable.
        lines.removeAllViews();for(int i=0;i<movie.sourceNames.length;i++){final int index=i;TextView c=chip(movie.sourceNames[i],i==line);c.setOnClickListener(new View.OnClickListener(){public void onClick(View v){line=index;render();}});LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,Ui.dp(this,36));lp.setMargins(0,0,Ui.dp(this,8),0);lines.addView(c,lp);}
        // A new row starts whenever i is a multiple of 4. The fourth chip of each row has no right
        // margin. Tapping a chip plays it right away, and play() records the history and
        // re-renders with the new selection.
        episodes.removeAllViews();LinearLayout row=null;for(int i=0;i<names.length;i++){if(i%4==0){row=new LinearLayout(this);row.setPadding(0,Ui.dp(this,4),0,Ui.dp(this,4));episodes.addView(row);}final int index=i;TextView c=chip(names[i],i==episode);c.setOnClickListener(new View.OnClickListener(){public void onClick(View v){episode=index;play();}});LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(0,Ui.dp(this,38),1);lp.setMargins(0,0,i%4==3?0:Ui.dp(this,8),0);row.addView(c,lp);}
        // Pads the last row with empty weighted views so its chips keep a quarter of the width.
        // With 6 names the loop starts at 2 and adds two spacers. With 8 names it starts at 0,
        // fails i>0 and adds nothing.
        for(int i=names.length%4;i>0&&i<4;i++)row.addView(new View(this),new LinearLayout.LayoutParams(0,0,1));}
    /**
     * Null and empty parts are skipped, and the separator goes only between kept parts. Example:
     * {"Drama", "", "2020", null} gives "Drama · 2020".
     */
    private String join(String[] parts){StringBuilder out=new StringBuilder();for(int i=0;i<parts.length;i++)if(parts[i]!=null&&parts[i].length()>0)out.append(out.length()>0?" · ":"").append(parts[i]);return out.toString();}
    /** Nothing plays while the lines are still being matched, since the feed item only has placeholders. */
    private void play(){if(resolving){Toast.makeText(this,"正在匹配播放线路，请稍候",Toast.LENGTH_SHORT).show();return;}Prefs.addHistory(this,movie,episode);render();startActivity(new Intent(this,VideoPlayerActivity.class).putExtra("video_url",movie.sourceEpisodeUrls[line][episode]));}
    /**
     * Prefs.toggleFavorite returns the new state, so only the label is updated instead of a full
     * render().
     */
    private void favorite(){boolean on=Prefs.toggleFavorite(this,movie);favorite.setText(on?"已收藏":"收藏");Toast.makeText(this,on?"已加入收藏":"已取消收藏",Toast.LENGTH_SHORT).show();}
    /** The system download manager fetches the episode into the app's movie folder; Prefs keeps the address for the downloads list. */
    private void download(){if(resolving){Toast.makeText(this,"正在匹配播放线路，请稍候",Toast.LENGTH_SHORT).show();return;}String url=movie.sourceEpisodeUrls[line][episode];String name=movie.title+" "+movie.sourceEpisodeNames[line][episode];
        // Each run of characters not allowed in file names, and each run of whitespace, becomes
        // one underscore. Example: "Movie Ep 1" is saved as Movie_Ep_1.mp4 in the app's external
        // Movies folder. Prefs records the address only after enqueue succeeds; a failure while
        // building or queueing the request is shown as a toast and nothing is recorded.
        try{DownloadManager.Request request=new DownloadManager.Request(Uri.parse(url));request.setTitle(name);request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);request.setDestinationInExternalFilesDir(this,Environment.DIRECTORY_MOVIES,name.replaceAll("[\\\\/:*?\"<>|\\s]+","_")+".mp4");((DownloadManager)getSystemService(DOWNLOAD_SERVICE)).enqueue(request);Prefs.addDownload(this,url);Toast.makeText(this,"已加入下载："+name,Toast.LENGTH_SHORT).show();}
        catch(Exception e){Toast.makeText(this,"无法下载："+UiUtil.safe(e),Toast.LENGTH_SHORT).show();}}
}
