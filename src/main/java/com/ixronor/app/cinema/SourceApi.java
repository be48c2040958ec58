/*
 * Searches video catalog APIs by title and merges the answers into Movie objects. search() picks
 * the saved custom source or the built-in list, and aggregate() runs one request per source on a
 * thread pool. Each request parses the first result page, and the results are folded into a shared
 * title-keyed map under a lock. When the last request settles, the merged list and a status
 * message are posted to the main thread.
 */
package com.ixronor.app.cinema;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.ixronor.app.R;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

public final class SourceApi {
    /**
     * hosted() rewrites these once at class initialisation, so the cinema.sources property must be
     * set before SourceApi is first used.
     */
    private static final String[] DEFAULT_SOURCES = hosted(new String[]{
        "https://bfzyapi.com/api.php/provide/vod/", "https://api.ffzyapi.com/api.php/provide/vod/", "https://cj.lziapi.com/api.php/provide/vod/", "https://api.ukuapi88.com/api.php/provide/vod/",
        "https://jisuzy.com/api.php/provide/vod/", "https://www.iqiyizyapi.com/api.php/provide/vod/", "http://caiji.dyttzyapi.com/api.php/provide/vod/"});
    /**
     * Paired with DEFAULT_SOURCES by index; each name prefixes the line labels of that source's
     * results.
     */
    private static final String[] DEFAULT_NAMES = new String[]{"暴风","非凡","量子","U酷","极速","爱奇艺","电影天堂"};
    /**
     * The system property "cinema.sources" points the seven sources at another server (runs use
     * the stand-in on 127.0.0.1): each address, scheme dropped, goes under it, e.g. "http://127.0.0.1:8080/"
     * + "bfzyapi.com/api.php/provide/vod/".
     */
    private static String[] hosted(String[] urls){String site=System.getProperty("cinema.sources","");if(site.length()>0)for(int i=0;i<urls.length;i++)urls[i]=site+urls[i].substring(urls[i].indexOf("//")+2);return urls;}
    /** The custom source, when set, is the only one. */
    static int count(Context context){String custom=Prefs.sourceUrl(context);return custom!=null&&custom.trim().length()>0?1:DEFAULT_SOURCES.length;}
    /**
     * Seven threads let every default source be queried at once; MAIN delivers every Callback on
     * the UI thread.
     */
    private static final ExecutorService NETWORK = Executors.newFixedThreadPool(7); private static final Handler MAIN = new Handler(Looper.getMainLooper());
    SourceApi(){}
    /**
     * message is empty when every source answered, otherwise it reports partial or total failure.
     */
    public interface Callback { void done(List<Movie> result,String message); }
    /**
     * A saved custom URL is trimmed, and its results are labelled as the custom source.
     */
    public static void search(Context context,String query,Callback callback){String custom=Prefs.sourceUrl(context); if(custom!=null&&custom.trim().length()>0)aggregate(new String[]{custom.trim()},new String[]{"自定义"},query,callback); else aggregate(DEFAULT_SOURCES,DEFAULT_NAMES,query,callback);}
    /**
     * Prefers an exact title match and falls back to the first merged hit. The chosen entry gets
     * the seed's id and, if its summary is empty, the seed's summary, and is handed back alone.
     */
    public static void resolve(Context context,final Movie seed,final Callback callback){search(context,seed.title,new Callback(){public void done(List<Movie> result,String message){if(result.size()==0){callback.done(result,message.length()>0?message:"没有找到可播放线路");return;}Movie merged=result.get(0);for(int i=0;i<result.size();i++)if(seed.title.equals(result.get(i).title)){merged=result.get(i);break;}merged.id=seed.id;if(merged.summary.length()==0)merged.summary=seed.summary;callback.done(java.util.Collections.singletonList(merged),message);}});}
    /**
     * A request that throws is swallowed and not counted as a success, but it still decrements
     * remaining, so the callback fires exactly once. The worker that brings remaining to 0 copies
     * the map in first-seen order, which follows which sources answered first and can differ
     * between runs. For example, 7 sources with 5 successes report partial results, and 0
     * successes report the sources as unreachable.
     */
    private static void aggregate(final String[] sources,final String[] names,final String query,final Callback callback){final HashMap<String,Movie> merged=new HashMap<String,Movie>();final ArrayList<String> order=new ArrayList<String>();final AtomicInteger remaining=new AtomicInteger(sources.length);final AtomicInteger success=new AtomicInteger(0);for(int i=0;i<sources.length;i++){final int index=i;NETWORK.execute(new Runnable(){public void run(){try{List<Movie> result=request(sources[index],names[index],query);success.incrementAndGet();synchronized(merged){for(int j=0;j<result.size();j++)merge(merged,order,result.get(j));}}catch(Exception ignored){}if(remaining.decrementAndGet()==0){final ArrayList<Movie> output=new ArrayList<Movie>();synchronized(merged){for(int j=0;j<order.size();j++)output.add(merged.get(order.get(j)));}MAIN.post(new Runnable(){public void run(){String message=success.get()==0?"影视接口暂时无法访问":(success.get()<sources.length?"已返回结果，部分线路暂时不可用":"");callback.done(output,message);}});}}});}}
    /**
     * Titles match after trimming. The first entry for a title keeps its id, poster and details,
     * and only the per-line arrays grow; for example, 2 existing lines plus 1 new line give 3,
     * with the new line appended. Its current sourceName and episode fields stay on its own first
     * line.
     */
    private static void merge(HashMap<String,Movie> merged,ArrayList<String> order,Movie item){String key=item.title.trim();Movie old=merged.get(key);if(old==null){merged.put(key,item);order.add(key);return;}int oldCount=old.sourceNames==null?0:old.sourceNames.length;int newCount=item.sourceNames==null?0:item.sourceNames.length;String[] names=new String[oldCount+newCount];String[][] episodeNames=new String[oldCount+newCount][];String[][] episodeUrls=new String[oldCount+newCount][];for(int i=0;i<oldCount;i++){names[i]=old.sourceNames[i];episodeNames[i]=old.sourceEpisodeNames[i];episodeUrls[i]=old.sourceEpisodeUrls[i];}for(int i=0;i<newCount;i++){names[oldCount+i]=item.sourceNames[i];episodeNames[oldCount+i]=item.sourceEpisodeNames[i];episodeUrls[oldCount+i]=item.sourceEpisodeUrls[i];}old.sourceNames=names;old.sourceEpisodeNames=episodeNames;old.sourceEpisodeUrls=episodeUrls;}
    /**
     * Only page 1 is requested, and a base that already contains '?' is joined with '&'. A body
     * that is not a JSON object throws to aggregate. At most 30 entries are parsed, and each
     * entry's position feeds parse(). The reader and connection are closed even on failure.
     */
    private static List<Movie> request(String base,String sourceName,String query)throws Exception{String joiner=base.indexOf('?')>=0?"&":"?";String address=base+joiner+"ac=detail&wd="+URLEncoder.encode(query,"UTF-8")+"&pg=1";HttpURLConnection connection=(HttpURLConnection)new URL(address).openConnection();connection.setConnectTimeout(6500);connection.setReadTimeout(10000);connection.setRequestProperty("Accept","application/json,text/plain,*/*");connection.setRequestProperty("User-Agent","Mozilla/5.0 (Linux; Android) AuroraCinema/2.0");BufferedReader reader=null;try{reader=new BufferedReader(new InputStreamReader(connection.getInputStream(),"UTF-8"));StringBuilder text=new StringBuilder();String line;while((line=reader.readLine())!=null)text.append(line);JSONObject json=new JSONObject(text.toString().trim());JSONArray array=json.optJSONArray("list");ArrayList<Movie> output=new ArrayList<Movie>();if(array!=null)for(int i=0;i<array.length()&&i<30;i++){JSONObject item=array.optJSONObject(i);if(item!=null)output.add(parse(item,sourceName,i));}return output;}finally{if(reader!=null)try{reader.close();}catch(Exception ignored){}connection.disconnect();}}
    /**
     * Play lines and URL lists split on "$$$" are paired by index, using the shorter count but
     * never fewer than 1. Episodes are "name$url" pairs separated by "#", and a '$' at either end
     * drops the pair, so "ep1$u1#bad$" keeps only ep1. A line with no valid pair gets one demo
     * episode, and an empty line name becomes a label numbered from 1. Posters cycle through 12
     * drawables by position.
     */
    private static Movie parse(JSONObject obj,String label,int index){Movie movie=new Movie();movie.id=10000+Math.abs((label+obj.optString("vod_id",String.valueOf(index))).hashCode());movie.title=obj.optString("vod_name","未命名影片");movie.category=obj.optString("type_name",obj.optString("vod_class","影视"));movie.remark=obj.optString("vod_remarks","在线播放");movie.year=obj.optString("vod_year","");movie.area=obj.optString("vod_area","");movie.actors=obj.optString("vod_actor","");movie.summary=strip(obj.optString("vod_content",obj.optString("vod_blurb","暂无简介")));movie.posterRes=posters()[index%12];movie.posterUrl=normalize(obj.optString("vod_pic",""));String[] from=obj.optString("vod_play_from",label).split("\\$\\$\\$");String[] play=obj.optString("vod_play_url","").split("\\$\\$\\$");int count=Math.max(1,Math.min(from.length,play.length));movie.sourceNames=new String[count];movie.sourceEpisodeNames=new String[count][];movie.sourceEpisodeUrls=new String[count][];for(int i=0;i<count;i++){String line=from[i].length()==0?"线路"+(i+1):from[i];movie.sourceNames[i]=label+" · "+line;ArrayList<String> names=new ArrayList<String>();ArrayList<String> urls=new ArrayList<String>();String[] items=play[i].split("#");for(int j=0;j<items.length;j++){int at=items[j].indexOf('$');if(at>0&&at<items[j].length()-1){names.add(items[j].substring(0,at));urls.add(items[j].substring(at+1));}}if(urls.size()==0){names.add("正片");urls.add(Catalog.DEMO_VIDEO);}movie.sourceEpisodeNames[i]=names.toArray(new String[names.size()]);movie.sourceEpisodeUrls[i]=urls.toArray(new String[urls.size()]);}movie.sourceName=movie.sourceNames[0];movie.episodeNames=movie.sourceEpisodeNames[0];movie.episodeUrls=movie.sourceEpisodeUrls[0];return movie;}
    /**
     * Removes tag-shaped text and turns the plain and double-escaped non-breaking-space entities
     * into spaces.
     */
    private static String strip(String v){return v.replaceAll("<[^>]+>","").replace("&nbsp;"," ").replace("&amp;nbsp;"," ").trim();}
    /**
     * Protocol-relative addresses starting with "//" get the https scheme.
     */
    private static String normalize(String v){return v.startsWith("//")?"https:"+v:v;}
    /**
     * Returns a new array on each call; parse() indexes it modulo 12.
     */
    private static int[] posters(){return new int[]{R.drawable.poster_01,R.drawable.poster_02,R.drawable.poster_03,R.drawable.poster_04,R.drawable.poster_05,R.drawable.poster_06,R.drawable.poster_07,R.drawable.poster_08,R.drawable.poster_09,R.drawable.poster_10,R.drawable.poster_11,R.drawable.poster_12};}
}
