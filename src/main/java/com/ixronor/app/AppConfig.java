/*
 * Serves feature switches, texts, lists and a page size from one JSON object that lays saved
 * remote values over built-in defaults and caches the result in a static field. get builds that
 * merged object once and reuses it, and enabled, pageSize, text and array read typed values from
 * it. applyRemote and refreshAsync store new JSON with a write time and clear the cache, so the
 * next get merges again. isFresh compares the stored write time against a two-minute window, and
 * invalidate drops that time and the cache.
 */
package com.ixronor.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AppConfig{
    private static final String PREF = "tiexin_remote_config_v53";
    private static final long FRESH_MS = 2 * 60 * 1000L;
    /**
     * Cached merged config; null means the next get rebuilds it from preferences. It is only
     * written under the class lock.
     */
    private static JSONObject memory=null;

    AppConfig(){}

    /**
     * Holds every key the readers fall back on. Saved keys replace default keys of the same name,
     * and defaults the saved JSON lacks stay in place. Any JSONException from put is swallowed.
     */
    private static JSONObject defaults(){
        JSONObject o=new JSONObject();
        try{
            o.put("maintenance",false);
            o.put("maintenance_message","社区正在维护，请稍后再来。");
            o.put("registration_enabled",true);
            o.put("qq_login_enabled",false);
            o.put("ads_enabled",true);
            o.put("home_services_enabled",true);
            o.put("home_topics_enabled",true);
            o.put("home_ranking_enabled",true);
            o.put("home_lottery_enabled",true);
            o.put("home_store_enabled",true);
            o.put("software_center_enabled",true);
            o.put("software_publish_enabled",true);
            o.put("group_chat_enabled",true);
            o.put("moments_enabled",true);
            o.put("voice_message_enabled",true);
            o.put("file_message_enabled",true);
            o.put("follow_enabled",true);
            o.put("points_tasks_enabled",true);
            o.put("share_enabled",true);
            o.put("search_enabled",true);
            o.put("cinema_member_required",false);
            o.put("music_search_member_required",false);
            o.put("page_size",20);
            o.put("home_title_ranking","热门榜");
            o.put("home_title_lottery","抽奖中心");
            o.put("home_title_store","商店");
            o.put("announcement_text","");
            o.put("home_service_order",new JSONArray().put("ranking").put("lottery").put("store"));
            o.put("home_channel_order",new JSONArray().put("hot").put("latest").put("featured").put("software").put("tools"));
        }catch(Exception ignored){}
        return o;
    }

    public static synchronized JSONObject get(Context context){
        // Callers get the cached object itself until something clears the cache.
        if(memory!=null)return memory;
        JSONObject out=defaults();
        try{
            SharedPreferences sp=context.getSharedPreferences(PREF,Context.MODE_PRIVATE);
            String raw=sp.getString("json","");
            // No saved JSON leaves the defaults alone.
            if(raw.length()>0){
                JSONObject saved=new JSONObject(raw);
                Iterator<String> keys=saved.keys();
                while(keys.hasNext()){
                    String k=keys.next();
                    // The merge is shallow: a saved top-level value, such as an array, replaces
                    // the default value whole.
                    out.put(k,saved.opt(k));
                }
            }
        }catch(Exception ignored){}
        // A read or parse failure still caches the defaults plus any keys merged before it, so a
        // bad entry is not read again until the cache is cleared.
        memory=out;
        return memory;
    }

    public static boolean enabled(Context context,String key,boolean def){
        JSONObject o=get(context);
        // An absent key gives def, and a present value that optBoolean cannot read as a boolean
        // also gives def.
        return o.has(key)?o.optBoolean(key,def):def;
    }

    public static int pageSize(Context context){
        int n=get(context).optInt("page_size",20);
        // Clamps to 10..40, so 5 becomes 10, 100 becomes 40 and 20 stays 20.
        return Math.max(10,Math.min(40,n));
    }

    public static String text(Context context,String key,String def){
        String s=get(context).optString(key,def);
        // A value made only of whitespace counts as missing and returns def.
        return(s==null||s.trim().length()==0)?def:s;
    }

    public static JSONArray array(Context context,String key){
        JSONArray a=get(context).optJSONArray(key);
        // A missing key or a non-array value returns a new empty array that is not stored, so
        // callers never get null.
        return a==null?new JSONArray():a;
    }

    public static boolean isFresh(Context context){
        SharedPreferences sp=context.getSharedPreferences(PREF,Context.MODE_PRIVATE);
        // A missing write time reads as 0, so a config that was never saved is always stale.
        return System.currentTimeMillis()-sp.getLong("at",0)<FRESH_MS;
    }

    /**
     * Stores the remote object as given, and it is merged with the defaults on the next get.
     */
    public static synchronized void applyRemote(Context context,JSONObject remote){
        if(context==null||remote==null)return;
        try{
            context.getSharedPreferences(PREF,Context.MODE_PRIVATE).edit()
                .putString("json",remote.toString())
                .putLong("at",System.currentTimeMillis())
                .apply();
        }catch(Exception ignored){}
        memory=null;
    }

    /**
     * Fetches the config on a new background thread, stores it, clears the cache, and then posts
     * done to the main looper.
     */
    public static void refreshAsync(final Context context,final SessionManager session,final Runnable done){
        if(context==null)return;
        Thread t=new Thread(new Runnable(){public void run(){
            try{
                JSONObject r=ApiClient.get("app_config.php",session==null?"":session.token());
                JSONObject cfg=r.optJSONObject("config");
                // A response without a config object leaves the stored JSON and its write time
                // unchanged.
                if(cfg!=null){
                    context.getSharedPreferences(PREF,Context.MODE_PRIVATE).edit()
                        .putString("json",cfg.toString())
                        .putLong("at",System.currentTimeMillis())
                        .apply();
                    // Locks the same class monitor as the synchronized static methods.
                    synchronized(AppConfig.class){memory=null;}
                }
            }catch(Exception ignored){}
            // done runs whether the fetch succeeded or failed.
            if(done!=null){
                try{
                    new Handler(context.getMainLooper()).post(done);
                }catch(Exception ignored){}
            }
        }});
        t.start();
    }

    /**
     * Removes only the write time and keeps the JSON, so get still returns the last saved config
     * while isFresh reports false.
     */
    public static void invalidate(Context context){
        try{
            context.getSharedPreferences(PREF,Context.MODE_PRIVATE).edit().remove("at").apply();
        }catch(Exception ignored){}
        synchronized(AppConfig.class){memory=null;}
    }
}
