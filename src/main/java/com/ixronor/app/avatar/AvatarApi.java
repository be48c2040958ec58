package com.ixronor.app.avatar;

import com.ixronor.app.ApiClient;

import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The avatar gallery on the app's own server (ApiClient, so ApiConfig's host). Rows are
 * {_id, name, thumb_url, url}; a failure throws and an answer without items counts as a failure,
 * so the gallery never gets a null array.
 */
public final class AvatarApi {
    AvatarApi() {}

    public static JSONArray categories() throws Exception { return items(ApiClient.get("avatar_gallery.php?action=categories", null)); }

    /** An empty category id lists the latest images of every category. */
    public static JSONArray avatars(String categoryId, int skip, int limit) throws Exception {
        return items(ApiClient.get("avatar_gallery.php?action=list&category_id=" + URLEncoder.encode(categoryId == null ? "" : categoryId, "UTF-8") + "&skip=" + Math.max(0, skip) + "&limit=" + limit, null));
    }

    public static String thumbnailUrl(JSONObject row) { if (row == null) return ""; String thumb = row.optString("thumb_url", ""); return thumb.length() > 0 ? thumb : originalUrl(row); }

    public static String originalUrl(JSONObject row) { return row == null ? "" : row.optString("url", ""); }

    private static JSONArray items(JSONObject data) throws Exception { JSONArray items = data == null ? null : data.optJSONArray("items"); if (items == null) throw new Exception("头像数据格式不正确"); return items; }
}
