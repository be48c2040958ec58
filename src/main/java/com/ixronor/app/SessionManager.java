/*
 * Keeps the current login's token and profile in one private preference store, and a list of saved
 * accounts in another so the app can switch logins. save and updateUser flatten a user JSON object
 * into separate keys through putUser. The stored user is then rebuilt by currentUserObject and
 * passed to rememberAccount, which moves that account to the front of the list. The token and the
 * account list go through SecureStorage when written, and stored values not yet in that form are
 * rewritten when read. Every change to the account list runs under the instance lock.
 */
package com.ixronor.app;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONObject;

public class SessionManager {
    private final SharedPreferences prefs;
    private final SharedPreferences accountPrefs;
    private final Context context;
    public SessionManager(Context context){
        // The application context is kept and later handed to AvatarFrameCatalog.selected.
        this.context=context.getApplicationContext();prefs=this.context.getSharedPreferences("novachat_session",Context.MODE_PRIVATE);
        accountPrefs=this.context.getSharedPreferences("novachat_saved_accounts",Context.MODE_PRIVATE);
    }
    public void save(String token,JSONObject user){
        // The background choice is read before the store is cleared so it survives a login or
        // account switch; a failed read falls back to true.
        boolean background=true;try{background=prefs.getBoolean("background_enabled",true);}catch(Throwable ignored){}
        // clear() drops every key of the previous session, and last_event_id restarts at 0; a null
        // token is encrypted as an empty string.
        SharedPreferences.Editor editor=prefs.edit().clear()
                .putString("token",SecureStorage.encrypt(token==null?"":token))
                .putBoolean("background_enabled",background)
                .putLong("last_event_id",0);
        putUser(editor,user);
        // putUser's cover fallback reads the store before this clear is committed, so it would
        // carry over the previous user's cover; this overwrite turns a missing field into an empty
        // string instead.
        if(user!=null)editor.putString("profile_cover_url",user.optString("profile_cover_url",""));
        // The account entry below is built from the values just stored, so omitted fields arrive
        // with the getters' defaults.
        editor.commit();
        rememberAccount(token,currentUserObject());
    }
    /**
     * Nothing is cleared here, but fields missing from user are reset to putUser's defaults,
     * except the cover URL, which keeps its stored value; the saved-account entry is refreshed
     * only while a token exists.
     */
    public void updateUser(JSONObject user){if(user==null)return;SharedPreferences.Editor editor=prefs.edit();putUser(editor,user);editor.apply();String current=token();if(current.length()>0)rememberAccount(current,currentUserObject());}
    private void putUser(SharedPreferences.Editor editor,JSONObject user){if(editor==null||user==null)return;
        // has_login_password is written only when present, and avatar_frame_id only when
        // AvatarFrameCatalog.hasFrameField accepts the object, so other updates leave both as
        // stored.
        editor.putInt("user_id",user.optInt("id",0)).putString("username",user.optString("username","")).putString("nickname",user.optString("nickname",user.optString("username",""))).putString("bio",user.optString("bio","")).putString("avatar_color",user.optString("avatar_color","#0A84FF")).putString("avatar_url",user.optString("avatar_url","")).putString("profile_cover_url",user.optString("profile_cover_url",prefs.getString("profile_cover_url",""))).putString("custom_status",user.optString("custom_status","")).putString("title",user.optString("title","")).putString("badge_text",user.optString("badge_text","")).putInt("points",user.optInt("points",0)).putBoolean("is_member",user.optBoolean("is_member",false)).putString("member_until",user.optString("member_until","")).putBoolean("has_payment_password",user.optBoolean("has_payment_password",false)).putBoolean("qq_bound",user.optBoolean("qq_bound",false)).putBoolean("email_bound",user.optBoolean("email_bound",false)).putBoolean("email_verified",user.optBoolean("email_verified",false)).putString("email",user.optString("email","")).putString("qq_number",user.optString("qq_number","")).putBoolean("can_review_posts",user.optBoolean("can_review_posts",false)).putBoolean("is_admin",user.optBoolean("is_admin",false));if(user.has("has_login_password"))editor.putBoolean("has_login_password",user.optBoolean("has_login_password",true));if(AvatarFrameCatalog.hasFrameField(user))editor.putInt("avatar_frame_id",AvatarFrameCatalog.selected(context,user));}
    /**
     * A JSON error stops the filling and returns the fields put so far.
     */
    private JSONObject currentUserObject(){JSONObject user=new JSONObject();try{user.put("id",userId());user.put("username",username());user.put("nickname",nickname());user.put("bio",bio());user.put("avatar_color",avatarColor());user.put("avatar_url",avatarUrl());user.put("profile_cover_url",profileCoverUrl());user.put("avatar_frame_id",avatarFrameId());user.put("custom_status",customStatus());user.put("title",title());user.put("badge_text",badgeText());user.put("points",points());user.put("is_member",isMember());user.put("member_until",memberUntil());user.put("has_payment_password",hasPaymentPassword());user.put("has_login_password",hasLoginPassword());user.put("qq_bound",qqBound());user.put("email_bound",emailBound());user.put("email_verified",emailVerified());user.put("email",email());user.put("qq_number",qqNumber());user.put("can_review_posts",canReviewPosts());user.put("is_admin",isAdmin());}catch(Exception ignored){}return user;}
    public JSONObject currentUser(){return currentUserObject();}
    /**
     * A missing key reads as "[]" and any decrypt or parse failure gives an empty array; a stored
     * value that SecureStorage.encrypted rejects is re-saved in encrypted form.
     */
    private JSONArray readAccounts(){try{String raw=accountPrefs.getString("accounts","[]");String clear=SecureStorage.decrypt(raw);JSONArray array=new JSONArray(clear.length()==0?"[]":clear);if(!SecureStorage.encrypted(raw))writeAccounts(array);return array;}catch(Exception e){return new JSONArray();}}
    private void writeAccounts(JSONArray array){accountPrefs.edit().putString("accounts",SecureStorage.encrypt(array==null?"[]":array.toString())).commit();}
    /**
     * Needs a token plus a positive id or a username. The new entry goes first with last_used set,
     * then older entries follow unless they match its positive id or non-empty username, stopping
     * at eight; with eight stored and a new user, the last stored entry is dropped. The user is
     * copied through toString.
     */
    private void rememberAccount(String token,JSONObject user){synchronized(this){if(token==null||token.length()==0||user==null)return;int id=user.optInt("id",0);String name=user.optString("username","");if(id<=0&&name.length()==0)return;JSONArray old=readAccounts();JSONArray result=new JSONArray();JSONObject account=new JSONObject();try{account.put("user_id",id);account.put("username",name);account.put("token",token);account.put("user",new JSONObject(user.toString()));account.put("last_used",System.currentTimeMillis());result.put(account);for(int i=0;i<old.length();i++){JSONObject item=old.optJSONObject(i);if(item==null)continue;int itemId=item.optInt("user_id",0);String itemName=item.optString("username","");if((id>0&&itemId==id)||(name.length()>0&&name.equals(itemName)))continue;result.put(item);if(result.length()>=8)break;}}catch(Exception ignored){}writeAccounts(result);}}
    public JSONArray savedAccounts(){synchronized(this){if(isLoggedIn())rememberAccount(token(),currentUserObject());return readAccounts();}}
    /**
     * Matches by user_id only; the first match decides, and if it has no token or user object the
     * result is false without checking later entries.
     */
    public boolean switchAccount(int userId){synchronized(this){JSONArray accounts=readAccounts();for(int i=0;i<accounts.length();i++){JSONObject account=accounts.optJSONObject(i);if(account==null||account.optInt("user_id",0)!=userId)continue;String token=account.optString("token","");JSONObject user=account.optJSONObject("user");if(token.length()==0||user==null)return false;save(token,user);return true;}return false;}}
    /**
     * Entries that are not JSON objects are dropped as well.
     */
    public void removeSavedAccount(int userId){synchronized(this){JSONArray accounts=readAccounts();JSONArray result=new JSONArray();for(int i=0;i<accounts.length();i++){JSONObject account=accounts.optJSONObject(i);if(account!=null&&account.optInt("user_id",0)!=userId)result.put(account);}writeAccounts(result);}}
    /**
     * A value that is not yet encrypted is re-encrypted in place; any failure removes the token
     * and returns an empty string, which reads as logged out.
     */
    public String token(){try{String raw=prefs.getString("token","");String clear=SecureStorage.decrypt(raw);if(clear.length()>0&&!SecureStorage.encrypted(raw)){String encrypted=SecureStorage.encrypt(clear);if(encrypted.length()>0)prefs.edit().putString("token",encrypted).commit();}return clear;}catch(Throwable ignored){try{prefs.edit().remove("token").commit();}catch(Throwable removed){}return "";}}
    /**
     * Defaults match putUser: nickname falls back to username, avatar color to #0A84FF,
     * has_login_password to true.
     */
    public int userId(){return prefs.getInt("user_id",0);}public String username(){return prefs.getString("username","");}public String nickname(){return prefs.getString("nickname",username());}public String bio(){return prefs.getString("bio","");}public String avatarColor(){return prefs.getString("avatar_color","#0A84FF");}public String avatarUrl(){return prefs.getString("avatar_url","");}public String customStatus(){return prefs.getString("custom_status","");}public String title(){return prefs.getString("title","");}public String badgeText(){return prefs.getString("badge_text","");}public int points(){return prefs.getInt("points",0);}public boolean isMember(){return prefs.getBoolean("is_member",false);}public String memberUntil(){return prefs.getString("member_until","");}public String profileCoverUrl(){return prefs.getString("profile_cover_url","");}public int avatarFrameId(){return prefs.getInt("avatar_frame_id",0);}public boolean hasPaymentPassword(){return prefs.getBoolean("has_payment_password",false);}public boolean hasLoginPassword(){return prefs.getBoolean("has_login_password",true);}public boolean qqBound(){return prefs.getBoolean("qq_bound",false);}public boolean emailBound(){return prefs.getBoolean("email_bound",false);}public boolean emailVerified(){return prefs.getBoolean("email_verified",false);}public String email(){return prefs.getString("email","");}public String qqNumber(){return prefs.getString("qq_number","");}public boolean canReviewPosts(){return prefs.getBoolean("can_review_posts",false);}public boolean isAdmin(){return prefs.getBoolean("is_admin",false);}
    public boolean isLoggedIn(){return token().length()>0;}
    /**
     * Negative ids are stored as 0.
     */
    public long lastEventId(){return prefs.getLong("last_event_id",0);}public void setLastEventId(long id){prefs.edit().putLong("last_event_id",Math.max(0,id)).apply();}
    public long lastNotificationPollAt(){return prefs.getLong("last_notification_poll_at",0);}public long lastNotificationSuccessAt(){return prefs.getLong("last_notification_success_at",0);}public String lastNotificationError(){return prefs.getString("last_notification_error","");}public long lastShownNotificationAt(){return prefs.getLong("last_shown_notification_at",0);}
    public void markNotificationPollSuccess(){long now=System.currentTimeMillis();prefs.edit().putLong("last_notification_poll_at",now).putLong("last_notification_success_at",now).putString("last_notification_error","").apply();}public void markNotificationPollError(String error){prefs.edit().putLong("last_notification_poll_at",System.currentTimeMillis()).putString("last_notification_error",error==null?"":error).apply();}public void markNotificationShown(){prefs.edit().putLong("last_shown_notification_at",System.currentTimeMillis()).apply();}
    /**
     * True once more than 12 hours (43,200,000 ms) have passed since the last warning, and always
     * true before any warning has been recorded.
     */
    public boolean shouldWarnNotificationDisabled(){return System.currentTimeMillis()-prefs.getLong("notification_warning_at",0)>12L*3600000L;}public void markNotificationWarningShown(){prefs.edit().putLong("notification_warning_at",System.currentTimeMillis()).apply();}
    public boolean backgroundEnabled(){return prefs.getBoolean("background_enabled",true);}public void setBackgroundEnabled(boolean enabled){prefs.edit().putBoolean("background_enabled",enabled).apply();}
    /**
     * The id is read and its saved account removed before the wipe, which would erase it; only
     * background_enabled survives, and captcha errors are ignored.
     */
    public void clear(){int id=userId();boolean bg=true;try{bg=prefs.getBoolean("background_enabled",true);}catch(Throwable ignored){}if(id>0)removeSavedAccount(id);prefs.edit().clear().putBoolean("background_enabled",bg).commit();try{CaptchaCoordinator.invalidatePass();}catch(Throwable ignored){}}
}
