/*
 * Shows the signed-in user's pending group invitations as cards in a scrolling list, loaded page
 * by page from group_invites.php on background threads with results posted back to the UI thread.
 * onResume restarts from page one through refresh. Scrolling near the bottom, or a list shorter
 * than the screen, pulls the next page through loadPage and render, which advance page and hasMore
 * from the server's pagination object. Accept and reject post to group_invite_action.php through
 * act; an accept may show the group announcement before opening ChatActivity, and both outcomes
 * reload the list. A single loading flag, read and written on the UI thread, keeps list loads and
 * actions from overlapping.
 */
package com.ixronor.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

public class GroupInvitesActivity extends BaseActivity {
    private SessionManager session;
    private LinearLayout inviteList;
    private ProgressBar progress;
    private ScrollView scroll;
    /**
     * Page number the next request will ask for; render moves it past the last loaded page while
     * more pages remain.
     */
    private int page = 1;
    /**
     * Guard shared by loadPage and act: set before a request thread starts and cleared on the UI
     * thread when it succeeds or fails, so only one request runs at a time.
     */
    private boolean loading = false;
    /**
     * Turns false once the server reports no further pages, after which append loads are refused.
     */
    private boolean hasMore = true;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_group_invites);

        session = new SessionManager(this);
        inviteList = (LinearLayout) findViewById(R.id.inviteList);
        progress = (ProgressBar) findViewById(R.id.progress);
        scroll = (ScrollView) findViewById(R.id.inviteScroll);

        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                finish();
            }
        });

        scroll.setOnScrollChangeListener(new View.OnScrollChangeListener() {
            @Override public void onScrollChange(View v, int x, int y, int oldX, int oldY) {
                // Only downward scrolls can trigger a load. The distance is the content's bottom
                // minus the viewport's bottom: with content bottom 2000, height 800 and y 1100,
                // 100 px remain, so the next page loads if UiUtil.dp(…, 180) returns at least 100.
                boolean scrollingDown = y > oldY;
                if (scrollingDown && !loading && hasMore) {
                    if (scroll.getChildCount() > 0) {
                        int distanceToBottom = scroll.getChildAt(0).getBottom() - (scroll.getHeight() + y);
                        if (distanceToBottom <= UiUtil.dp(GroupInvitesActivity.this, 180)) {
                            loadPage(true);
                        }
                    }
                }
            }
        });
    }

    @Override protected void onResume() {
        super.onResume();
        // A missing session is routed through the same handler as an expired-auth API error, and
        // no list load starts.
        if (!session.isLoggedIn()) {
            UiUtil.handleApiError(this, session, new ApiClient.AuthExpiredException("登录已失效"));
        } else {
            refresh();
        }
    }

    private void setLoading(boolean v) {
        progress.setVisibility(v ? View.VISIBLE : View.GONE);
    }

    private void refresh() {
        // A refresh that arrives while a request is in flight is dropped rather than queued.
        if (loading) {
            return;
        }
        page = 1;
        hasMore = true;
        inviteList.removeAllViews();
        // Returning to the top makes the scroll listener measure against the new content from the
        // start.
        scroll.scrollTo(0, 0);
        loadPage(false);
    }

    private void loadPage(final boolean append) {
        // Append loads stop once hasMore is false; a first-page load is blocked only by a request
        // already running.
        if (loading || (append && !hasMore)) {
            return;
        }
        loading = true;
        setLoading(true);
        // The page number is copied before the thread starts, so the request uses the value
        // current at launch.
        final int requestPage = page;

        new Thread(new Runnable() {
            @Override public void run() {
                try {
                    final JSONObject r = ApiClient.get("group_invites.php?page=" + requestPage + "&per_page=20", session.token());
                    runOnUiThread(new Runnable() {
                        @Override public void run() {
                            // loading is cleared before render, so the autoFillIfNeeded check
                            // inside render can start another page.
                            loading = false;
                            setLoading(false);
                            render(r.optJSONArray("items"), r.optJSONObject("pagination"), append);
                        }
                    });
                } catch (final Exception e) {
                    runOnUiThread(new Runnable() {
                        @Override public void run() {
                            loading = false;
                            setLoading(false);
                            // The message is toasted only when handleApiError returns false.
                            if (!UiUtil.handleApiError(GroupInvitesActivity.this, session, e)) {
                                Toast.makeText(GroupInvitesActivity.this, UiUtil.safe(e), Toast.LENGTH_LONG).show();
                            }
                        }
                    });
                }
            }
        }).start();
    }

    private void render(JSONArray items, JSONObject pagination, boolean append) {
        // A first-page load replaces whatever the list holds; appended pages add below existing
        // cards.
        if (!append) {
            inviteList.removeAllViews();
        }
        // The placeholder appears only for an empty first page; an empty appended page adds
        // nothing.
        if (items == null || items.length() == 0) {
            if (!append) {
                TextView empty = UiUtil.text(this, "暂无待处理的群聊邀请", 15, getResources().getColor(R.color.muted));
                empty.setGravity(Gravity.CENTER);
                empty.setPadding(20, UiUtil.dp(this, 70), 20, UiUtil.dp(this, 70));
                inviteList.addView(empty);
            }
        } else {
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.optJSONObject(i);
                if (item != null) addInvite(item);
            }
        }
        // Example: pagination {page: 2, has_more: true} sets page to 3; with has_more false page
        // stays 2. A missing pagination object ends paging and leaves page unchanged.
        hasMore = pagination != null && pagination.optBoolean("has_more");
        int currentPage = pagination == null ? page : pagination.optInt("page", page);
        page = hasMore ? currentPage + 1 : currentPage;
        autoFillIfNeeded();
    }

    private void addInvite(final JSONObject item) {
        final JSONObject group = item.optJSONObject("group");
        final JSONObject inviter = item.optJSONObject("inviter");
        // Invites without a group object produce no card.
        if (group == null) {
            return;
        }
        // optInt gives 0 when the id is absent, and that 0 is what act then sends.
        final int inviteId = item.optInt("id");

        LinearLayout card = UiUtil.card(this);
        card.setOrientation(LinearLayout.VERTICAL);
        TextView name = UiUtil.text(this, group.optString("name", "群聊"), 19, getResources().getColor(R.color.text));
        name.setTypeface(null, Typeface.BOLD);
        card.addView(name);

        String inviterName = inviter == null ? "好友" : inviter.optString("nickname", "好友");
        TextView inviterText = UiUtil.text(this, inviterName + " 邀请你加入 · " + item.optString("created_at"), 13, getResources().getColor(R.color.muted));
        final JSONObject inviterUser = inviter;
        // The inviter line opens the inviter's profile only when an inviter object was sent.
        if (inviterUser != null) {
            inviterText.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    UserProfileActivity.open(GroupInvitesActivity.this, inviterUser.optInt("id"));
                }
            });
        }
        card.addView(inviterText);

        TextView hint = UiUtil.text(this, "只有点击同意后，你才会成为群成员。", 13, getResources().getColor(R.color.accent));
        hint.setPadding(0, UiUtil.dp(this, 9), 0, UiUtil.dp(this, 9));
        card.addView(hint);

        LinearLayout actions = new LinearLayout(this);
        actions.setOrientation(LinearLayout.HORIZONTAL);
        TextView reject = UiUtil.text(this, "拒绝", 14, getResources().getColor(R.color.muted));
        reject.setGravity(Gravity.CENTER);
        reject.setBackgroundResource(R.drawable.bg_chip);
        TextView accept = UiUtil.text(this, "同意加入", 14, getResources().getColor(R.color.on_accent));
        accept.setGravity(Gravity.CENTER);
        accept.setBackgroundResource(R.drawable.bg_button);
        // Both buttons use zero width with weight 1, so they split the row equally; accept adds a
        // 9 dp gap on its left.
        actions.addView(reject, new LinearLayout.LayoutParams(0, UiUtil.dp(this, 46), 1));
        LinearLayout.LayoutParams acceptLp = new LinearLayout.LayoutParams(0, UiUtil.dp(this, 46), 1);
        acceptLp.setMargins(UiUtil.dp(this, 9), 0, 0, 0);
        actions.addView(accept, acceptLp);
        card.addView(actions);

        // Both buttons send the same invite id through act and differ only in the action string.
        reject.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                act(inviteId, "reject", group);
            }
        });
        accept.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                act(inviteId, "accept", group);
            }
        });
        UiUtil.liquidPress(reject);
        UiUtil.liquidPress(accept);

        inviteList.addView(card);
    }

    private void autoFillIfNeeded() {
        // Posting defers the check until after layout, so the measured heights include the cards
        // just added.
        scroll.post(new Runnable() {
            @Override public void run() {
                if (loading || !hasMore || scroll.getChildCount() == 0) {
                    return;
                }
                int contentHeight = scroll.getChildAt(0).getMeasuredHeight();
                // Example: content 500 px tall in an 800 px view is under 800 plus the 80 dp
                // margin, so another page loads. The check repeats after each render until the
                // list can scroll or hasMore is false.
                if (contentHeight <= scroll.getHeight() + UiUtil.dp(GroupInvitesActivity.this, 80)) {
                    loadPage(true);
                }
            }
        });
    }

    private void act(final int inviteId, final String action, final JSONObject originalGroup) {
        // A tap on accept or reject while a page load or another action runs is ignored.
        if (loading) {
            return;
        }
        loading = true;
        setLoading(true);
        new Thread(new Runnable() {
            @Override public void run() {
                try {
                    JSONObject body = new JSONObject();
                    body.put("invite_id", inviteId);
                    body.put("action", action);
                    final JSONObject r = ApiClient.postJson("group_invite_action.php", body, session.token());
                    runOnUiThread(new Runnable() {
                        @Override public void run() {
                            loading = false;
                            setLoading(false);
                            Toast.makeText(GroupInvitesActivity.this, r.optString("message", "处理成功"), Toast.LENGTH_SHORT).show();
                            if ("accept".equals(action)) {
                                // The group returned by the action is preferred; otherwise the
                                // group from the invite listing is used.
                                JSONObject openGroup = r.optJSONObject("group");
                                showJoinAnnouncementThenOpen(openGroup == null ? originalGroup : openGroup);
                            } else {
                                refresh();
                            }
                        }
                    });
                } catch (final Exception e) {
                    runOnUiThread(new Runnable() {
                        @Override public void run() {
                            loading = false;
                            setLoading(false);
                            if (!UiUtil.handleApiError(GroupInvitesActivity.this, session, e)) {
                                Toast.makeText(GroupInvitesActivity.this, UiUtil.safe(e), Toast.LENGTH_LONG).show();
                            }
                        }
                    });
                }
            }
        }).start();
    }

    private void showJoinAnnouncementThenOpen(final JSONObject group) {
        final Runnable open = new Runnable() {
            @Override public void run() {
                Intent it = new Intent(GroupInvitesActivity.this, ChatActivity.class);
                // The chat opens with the group id and name, and the list reloads behind it so the
                // handled invite disappears.
                it.putExtra("group_id", group.optInt("id"));
                it.putExtra("group_name", group.optString("name", "群聊"));
                startActivity(it);
                refresh();
            }
        };

        // optString without a default yields an empty string when the key is absent, so trim runs
        // on a non-null value.
        String announcement = group.optString("announcement").trim();
        // The dialog appears only when the announcement is enabled, set to pop up on join, and
        // non-blank.
        if (group.optBoolean("announcement_enabled") && group.optBoolean("announcement_popup_on_join") && announcement.length() > 0) {
            // The dialog is not cancelable, so it closes only through its button, which then opens
            // the chat.
            new AlertDialog.Builder(this)
                    .setTitle("群公告")
                    .setMessage(announcement)
                    .setCancelable(false)
                    .setPositiveButton("我知道了", new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface d, int which) {
                            open.run();
                        }
                    })
                    .show();
        } else {
            open.run();
        }
    }
}
