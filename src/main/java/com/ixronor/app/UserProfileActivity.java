/*
 * Shows a profile screen from a layout file and fills its content column from profile_v53.php:
 * page 1 brings the user card and the first posts, later pages only add posts. start() resets all
 * paging state and bumps generation, and each request remembers the generation it began under, so
 * replies for a previous user after onNewIntent are dropped. Further pages are asked for from two
 * places, the scroll listener near the bottom and a post-layout check when the list is too short
 * to scroll; both go through loadPage, whose loading flag allows one request at a time. Follow and
 * friend actions post to the server and update the cached user JSON and the buttons in place.
 */
package com.ixronor.app;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One user's page: the card (cover, avatar with its frame, name, badges, bio, counts), follow, add
 * friend or message a friend, and the user's posts 20 per page. Extra "user_id" int; 0 or missing
 * shows that the user does not exist.
 */
public class UserProfileActivity extends BaseActivity {
    /**
     * endHint is the end-of-list line, kept so the next render can remove it before appending and
     * keep it last.
     */
    private SessionManager session; private int userId; private LinearLayout content; private ScrollView scroll; private ProgressBar progress; private TextView title, endHint;
    /**
     * page is the last page rendered, posts counts post cards shown, and generation changes on
     * every start().
     */
    private JSONObject user; private int page = 1, posts; private boolean loading, hasMore = true; private int generation;

    /**
     * A non-Activity context needs NEW_TASK to start the screen.
     */
    public static void open(Context context, int userId) { Intent i = new Intent(context, UserProfileActivity.class).putExtra("user_id", userId); if (!(context instanceof android.app.Activity)) i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); context.startActivity(i); }

    @Override protected void onCreate(Bundle b) {
        // The layout must provide content, profileScroll, progress, title and back.
        super.onCreate(b); setContentView(R.layout.activity_user_profile); session = new SessionManager(this);
        content = findViewById(R.id.content); scroll = findViewById(R.id.profileScroll); progress = findViewById(R.id.progress); title = findViewById(R.id.title);
        findViewById(R.id.back).setOnClickListener(v -> finish());
        // Pages further only on downward scrolls within 180dp of the bottom, as the other lists do.
        scroll.setOnScrollChangeListener((v, x, y, ox, oy) -> { if (y > oy && !loading && hasMore && user != null && scroll.getChildCount() != 0 && scroll.getChildAt(0).getBottom() - (scroll.getHeight() + y) <= UiUtil.dp(this, 180)) loadPage(page + 1); });
        // The launching intent goes through the same reset path as a later one.
        start(getIntent());
    }

    /** A notification for another user reaches an open page here (SINGLE_TOP). */
    @Override protected void onNewIntent(Intent intent) { super.onNewIntent(intent); setIntent(intent); start(intent); }

    private void start(Intent intent) {
        // All state of the previous user is reset here, loading included, so a request still
        // running for the old user cannot block the new one; its reply is then dropped by the
        // generation check.
        userId = intent.getIntExtra("user_id", 0); user = null; page = 1; posts = 0; hasMore = true; loading = false; generation++; endHint = null; content.removeAllViews(); scroll.scrollTo(0, 0); title.setText("用户主页");
        // An id of 0 or less shows the not-found state without any request.
        if (userId <= 0) { progress.setVisibility(View.GONE); UiStateViews.replace(content, R.drawable.img_holder_empty_style2, "用户不存在", "这个用户不存在或已经注销。", null, null); return; }
        loadPage(1);
    }

    /** One request at a time; a reply of an earlier start (other user) is dropped by generation. */
    private void loadPage(final int requestPage) {
        // Page 1 bypasses the hasMore check, so retry always works; later pages stop once hasMore
        // is false. gen and uid are captured before the thread, so a start() in between cannot
        // change what this request belongs to.
        if (loading || (requestPage > 1 && !hasMore)) return; loading = true; progress.setVisibility(View.VISIBLE); final int gen = generation, uid = userId;
        new Thread(() -> { try {
            // Always 20 per page.
            JSONObject r = ApiClient.get("profile_v53.php?action=profile&user_id=" + uid + "&page=" + requestPage + "&per_page=20", session.token());
            // On page 1 a missing user or an id of 0 or less becomes an exception, so it ends in
            // the error state instead of an empty card.
            JSONObject u = r.optJSONObject("user"); if (requestPage == 1 && (u == null || u.optInt("id") <= 0)) throw new Exception("用户资料不完整");
            // A stale reply returns before touching loading, which now belongs to the newer start.
            runOnUiThread(() -> { if (gen != generation) return; loading = false; progress.setVisibility(View.GONE); render(u, r.optJSONArray("items"), r.optJSONObject("pagination"), requestPage); });
        } catch (Exception e) { runOnUiThread(() -> { if (gen != generation) return; loading = false; progress.setVisibility(View.GONE); if (UiUtil.handleApiError(this, session, e)) return;
            // A page 1 failure replaces all content with a retry state. A later page only shows a
            // toast and keeps its rows, and hasMore is unchanged, so scrolling tries again.
            if (requestPage == 1) UiStateViews.replace(content, R.drawable.img_holder_empty_style2, "主页暂不可用", UiUtil.safe(e), "重新加载", v -> loadPage(1)); else Toast.makeText(this, "加载更多失败", Toast.LENGTH_SHORT).show(); }); } }).start();
    }

    private void render(JSONObject u, JSONArray items, JSONObject pagination, int requestPage) {
        // Page 1 sets user and rebuilds the card and the posts heading from scratch.
        if (requestPage == 1) { user = u; content.removeAllViews(); addCard(u); TextView h = UiUtil.text(this, "TA 的帖子", 16, getResources().getColor(R.color.text)); h.setTypeface(null, Typeface.BOLD); h.setPadding(UiUtil.dp(this, 4), UiUtil.dp(this, 6), 0, UiUtil.dp(this, 10)); content.addView(h); }
        // The old end line is removed first, so new posts are never placed after it.
        if (endHint != null && endHint.getParent() == content) content.removeView(endHint); endHint = null;
        // The no-posts text appears only on page 1; an empty later page adds nothing.
        if (items == null || items.length() == 0) { if (requestPage == 1) { TextView empty = UiUtil.text(this, "还没有发布帖子", 14, getResources().getColor(R.color.muted)); empty.setGravity(Gravity.CENTER); empty.setPadding(0, UiUtil.dp(this, 30), 0, UiUtil.dp(this, 30)); content.addView(empty); } }
        else for (int i = 0; i < items.length(); i++) { JSONObject p = items.optJSONObject(i); if (p != null) { addPost(p); posts++; } }
        // The server's page is trusted; a missing pagination object ends paging.
        hasMore = pagination != null && pagination.optBoolean("has_more"); page = pagination == null ? requestPage : pagination.optInt("page", requestPage);
        // The end line appears only when no pages remain and at least one post was shown.
        if (!hasMore && posts > 0) { endHint = UiUtil.text(this, "已经到底了", 12, getResources().getColor(R.color.muted)); endHint.setGravity(Gravity.CENTER); endHint.setPadding(0, UiUtil.dp(this, 12), 0, UiUtil.dp(this, 24)); content.addView(endHint); }
        // Too few rows to scroll: the next page is pulled in directly.
        scroll.post(() -> { if (!loading && hasMore && user != null && scroll.getChildCount() != 0 && scroll.getChildAt(0).getMeasuredHeight() <= scroll.getHeight() + UiUtil.dp(this, 80)) loadPage(page + 1); });
    }

    private void addCard(JSONObject u) {
        // The top title becomes the nickname, else the username, else the default title.
        String name = u.optString("nickname", u.optString("username", "")); title.setText(name.length() > 0 ? name : "用户主页");
        LinearLayout card = UiUtil.card(this); card.setPadding(0, 0, 0, UiUtil.dp(this, 16));
        // Cover: the user's image (else the preset chosen in the decoration centre) over a plain panel; frame: drawn by UiUtil.avatar from the user's frame id.
        ImageView cover = new ImageView(this); cover.setScaleType(ImageView.ScaleType.CENTER_CROP); cover.setBackgroundColor(getResources().getColor(R.color.accent_soft)); card.addView(cover, new LinearLayout.LayoutParams(-1, UiUtil.dp(this, 140)));
        // A cover URL takes precedence and is tappable to view full size; a preset is used only
        // when there is no URL and normalize returns a positive id; otherwise the plain panel
        // colour shows.
        String coverUrl = u.optString("profile_cover_url", ""); if (coverUrl.length() > 0) { UiUtil.loadImage(cover, coverUrl); cover.setOnClickListener(v -> UiUtil.openImage(this, ApiConfig.secureSiteUrl(coverUrl))); } else if (CoverPresetCatalog.normalize(u.optInt("cover_preset_id")) > 0) cover.setImageResource(CoverPresetCatalog.resource(u.optInt("cover_preset_id")));
        LinearLayout head = UiUtil.row(this); head.setPadding(UiUtil.dp(this, 16), UiUtil.dp(this, 14), UiUtil.dp(this, 16), 0); card.addView(head);
        // The avatar opens the full image only when the user has a photo.
        View avatar = UiUtil.avatar(this, u, 72); String avatarUrl = u.optString("avatar_url", ""); if (avatarUrl.length() > 0) avatar.setOnClickListener(v -> UiUtil.openImage(this, ApiConfig.secureSiteUrl(avatarUrl))); head.addView(avatar);
        LinearLayout info = new LinearLayout(this); info.setOrientation(LinearLayout.VERTICAL); info.setPadding(UiUtil.dp(this, 12), 0, 0, 0); head.addView(info, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        info.addView(UserBadgeView.compactNameLine(this, u, "已注销用户", 20, getResources().getColor(R.color.text), true));
        // The line is "@" plus the username, with " · " and the identity text added unless it is
        // the default label.
        String ident = UiUtil.identityText(u); info.addView(UiUtil.text(this, "@" + u.optString("username") + ("普通用户".equals(ident) ? "" : " · " + ident), 13, getResources().getColor(R.color.muted)));
        // Colour and symbol follow online; a non-empty custom_status is appended after " · ".
        boolean online = u.optBoolean("online"); String status = (online ? "● 在线" : "○ 离线") + (u.optString("custom_status").length() > 0 ? " · " + u.optString("custom_status") : "");
        info.addView(UiUtil.text(this, status, 12, getResources().getColor(online ? R.color.success : R.color.muted)));
        // A blank bio shows placeholder text in a lighter colour; long-press copying is enabled
        // only for a real bio.
        String bio = u.optString("bio", "").trim(); TextView bioView = UiUtil.text(this, bio.length() > 0 ? bio : "这个人很懒，还没有写简介", 14, getResources().getColor(bio.length() > 0 ? R.color.ink_soft : R.color.subtle)); bioView.setPadding(UiUtil.dp(this, 16), UiUtil.dp(this, 12), UiUtil.dp(this, 16), 0); if (bio.length() > 0) UiUtil.enableCopy(bioView, "简介", bio); card.addView(bioView);
        // counts is kept final so toggleFollow can rewrite it after a follow change.
        JSONObject social = u.optJSONObject("social"); final TextView counts = UiUtil.text(this, countsText(social), 13, getResources().getColor(R.color.muted)); counts.setPadding(UiUtil.dp(this, 16), UiUtil.dp(this, 10), UiUtil.dp(this, 16), 0); card.addView(counts);
        // No actions on one's own page.
        if (u.optInt("id") != session.userId()) {
            // The actions row is added only for another user's page.
            LinearLayout actions = UiUtil.row(this); actions.setPadding(UiUtil.dp(this, 16), UiUtil.dp(this, 14), UiUtil.dp(this, 16), 0); card.addView(actions);
            // Follow shows only when the follow_enabled setting is on, true by default. Its state
            // comes from following, else followed_by_me.
            if (AppConfig.enabled(this, "follow_enabled", true)) { TextView follow = actionButton(u.optBoolean("following", u.optBoolean("followed_by_me", false)) ? "已关注" : "关注", true); follow.setOnClickListener(v -> toggleFollow(follow, counts)); actions.addView(follow, actionParams()); }
            // friend shows message, outgoing requested, incoming pending, anything else add
            // friend. Only friend and none are enabled, so outgoing, incoming and unknown values
            // give a dimmed, disabled button.
            String st = u.optString("friend_status", "none"); TextView friend = actionButton("friend".equals(st) ? "发消息" : "outgoing".equals(st) ? "已申请" : "incoming".equals(st) ? "待处理" : "加好友", "friend".equals(st) || "none".equals(st));
            // The click reads friend_status from user at click time rather than st, so changes
            // written into user after rendering are used.
            friend.setOnClickListener(v -> { if ("friend".equals(user.optString("friend_status"))) openChat(); else sendFriendRequest(friend); }); actions.addView(friend, actionParams());
        }
        content.addView(card);
    }

    /**
     * A null social object gives an empty line.
     */
    private String countsText(JSONObject social) { return social == null ? "" : social.optInt("followers") + " 粉丝 · " + social.optInt("following") + " 关注 · " + social.optInt("posts") + " 帖子"; }
    /**
     * Disabled buttons are dimmed to 0.55 alpha.
     */
    private TextView actionButton(String label, boolean enabled) { TextView b = UiUtil.text(this, label, 15, getResources().getColor(R.color.on_accent)); b.setGravity(Gravity.CENTER); b.setTypeface(null, Typeface.BOLD); b.setBackgroundResource(R.drawable.bg_button); b.setEnabled(enabled); b.setAlpha(enabled ? 1f : 0.55f); UiUtil.liquidPress(b); return b; }
    /**
     * Equal weights split the row evenly between the buttons.
     */
    private LinearLayout.LayoutParams actionParams() { LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, UiUtil.dp(this, 42), 1); lp.setMargins(UiUtil.dp(this, 4), 0, UiUtil.dp(this, 4), 0); return lp; }

    /** profile_v53.php toggles the follow; the reply's "following" is the new state. */
    private void toggleFollow(final TextView btn, final TextView counts) {
        // The user object and generation are captured before the request; the button stays
        // disabled until the reply.
        if (!UiUtil.requireLogin(this, session, "登录后才能关注用户")) return; btn.setEnabled(false); final JSONObject u = user; final int gen = generation;
        new Thread(() -> { try { JSONObject body = new JSONObject(); body.put("action", "follow"); body.put("user_id", u.optInt("id")); JSONObject data = ApiClient.postJson("profile_v53.php", body, session.token());
            // The button is re-enabled before the generation check. was is read from the cached
            // JSON before it is updated.
            runOnUiThread(() -> { btn.setEnabled(true); if (gen != generation) return; boolean following = data.optBoolean("following"); boolean was = u.optBoolean("following", u.optBoolean("followed_by_me", false));
                // Followers change only when the state really flipped and never drop below 0, so 0
                // followers and an unfollow stays 0. Both keys are written so either lookup sees
                // the new state.
                try { u.put("following", following); u.put("followed_by_me", following); JSONObject social = u.optJSONObject("social"); if (social != null && was != following) { social.put("followers", Math.max(0, social.optInt("followers") + (following ? 1 : -1))); counts.setText(countsText(social)); } } catch (Exception ignored) {}
                btn.setText(following ? "已关注" : "关注"); });
        } catch (Exception e) { runOnUiThread(() -> { btn.setEnabled(true); if (!UiUtil.handleApiError(this, session, e)) Toast.makeText(this, UiUtil.safe(e), Toast.LENGTH_LONG).show(); }); } }).start();
    }

    /** Disabled before sending so it cannot go twice; enabled again only on failure. */
    private void sendFriendRequest(final TextView btn) {
        // A logged-out tap stops here with the login screen.
        if (!UiUtil.requireLogin(this, session, "登录后才能添加好友")) return; btn.setEnabled(false); final JSONObject u = user;
        new Thread(() -> { try { JSONObject body = new JSONObject(); body.put("user_id", u.optInt("id")); JSONObject data = ApiClient.postJson("friend_request_send.php", body, session.token());
            // The cached user is set to outgoing, and the button keeps its disabled state and
            // dimmed look after success.
            runOnUiThread(() -> { try { u.put("friend_status", "outgoing"); } catch (Exception ignored) {} btn.setText("已申请"); btn.setAlpha(0.55f); Toast.makeText(this, data.optString("message", "好友申请已发送"), Toast.LENGTH_SHORT).show(); });
        } catch (Exception e) { runOnUiThread(() -> { btn.setEnabled(true); if (!UiUtil.handleApiError(this, session, e)) Toast.makeText(this, UiUtil.safe(e), Toast.LENGTH_LONG).show(); }); } }).start();
    }

    /**
     * Uses the currently loaded user's id and nickname, else username.
     */
    private void openChat() { startActivity(new Intent(this, ChatActivity.class).putExtra("friend_id", user.optInt("id")).putExtra("friend_name", user.optString("nickname", user.optString("username")))); }

    private void addPost(final JSONObject p) {
        // The card turns horizontal: a text column that takes the free width, then an optional
        // thumbnail.
        LinearLayout card = UiUtil.card(this); card.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout col = new LinearLayout(this); col.setOrientation(LinearLayout.VERTICAL); card.addView(col, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        // The badge row is added only when the post has a badge.
        LinearLayout badges = UserBadgeView.postBadges(this, p, 16); if (badges.getChildCount() > 0) col.addView(badges);
        TextView t = UiUtil.text(this, p.optString("title", "未命名帖子"), 17, getResources().getColor(R.color.text)); t.setTypeface(null, Typeface.BOLD); t.setMaxLines(2); t.setEllipsize(TextUtils.TruncateAt.END); col.addView(t);
        // Excerpt, else full text, trimmed; an empty result adds no line.
        String excerpt = p.optString("excerpt", p.optString("text", "")).trim(); if (excerpt.length() > 0) { TextView ex = UiUtil.text(this, excerpt, 14, getResources().getColor(R.color.muted)); ex.setMaxLines(3); ex.setEllipsize(TextUtils.TruncateAt.END); ex.setPadding(0, UiUtil.dp(this, 6), 0, 0); col.addView(ex); }
        // created_at, plus the board name when present.
        JSONObject board = p.optJSONObject("board"); TextView meta = UiUtil.text(this, p.optString("created_at") + (board != null && board.optString("name").length() > 0 ? " · " + board.optString("name") : ""), 12, getResources().getColor(R.color.subtle)); meta.setPadding(0, UiUtil.dp(this, 6), 0, 0); col.addView(meta);
        LinearLayout stats = UiUtil.postStatsRow(this, p); stats.setPadding(0, UiUtil.dp(this, 6), 0, 0); col.addView(stats);
        String image = UiUtil.firstPostImageUrl(p);
        // Only the first image is shown, as an 86dp square right of the text.
        if (image.length() > 0) { ImageView img = new ImageView(this); img.setScaleType(ImageView.ScaleType.CENTER_CROP); img.setBackgroundColor(getResources().getColor(R.color.panel2)); LinearLayout.LayoutParams ip = new LinearLayout.LayoutParams(UiUtil.dp(this, 86), UiUtil.dp(this, 86)); ip.setMargins(UiUtil.dp(this, 12), 0, 0, 0); card.addView(img, ip); UiUtil.loadImage(img, image); }
        // A tap opens the post by id; a long press copies its title and text.
        card.setOnClickListener(v -> startActivity(new Intent(this, PostDetailActivity.class).putExtra("post_id", p.optInt("id")))); UiUtil.liquidPress(card); UiUtil.enablePostCopy(card, p);
        content.addView(card);
    }
}
