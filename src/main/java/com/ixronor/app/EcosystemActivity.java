/*
 * Shows a hub screen of community features. On creation it builds a fixed header, an indeterminate
 * progress bar and a scrolling column, then fetches the home payload on a background thread. The
 * payload, or null after a failure, is posted back to the UI thread, where render rebuilds the
 * column: an intro card, an optional trust card, feature cards, an admin card for admin sessions,
 * and short lists of highlights and curated items. Inner listener classes hold the outer activity
 * and carry each row's JSON or target class to the click; feature cards check login state when
 * tapped, not when rendered.
 */
package com.ixronor.app;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

public class EcosystemActivity extends BaseActivity {
    /**
     * Created in onCreate; supplies the token for the home request and the admin and login checks
     * used while rendering and on taps.
     */
    private SessionManager session;
    /**
     * Column inside the scroll view; render clears and refills it on each call, so every card is
     * added here.
     */
    private LinearLayout content;
    /**
     * Thin indeterminate bar; load shows it, and both the success and the error runnable hide it
     * before calling render.
     */
    private ProgressBar progress;

    /**
     * build must run before load, because load and the runnables use progress and content, which
     * build assigns.
     */
    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        session = new SessionManager(this);
        build();
        load();
    }

    private void build() {
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setBackgroundColor(getResources().getColor(R.color.bg));

        LinearLayout top = new LinearLayout(this);
        top.setGravity(Gravity.CENTER_VERTICAL);
        top.setPadding(UiUtil.dp(this, 8), 0, UiUtil.dp(this, 14), 0);
        page.addView(top, new LinearLayout.LayoutParams(-1, UiUtil.dp(this, 60)));
        TextView back = UiUtil.text(this, "‹", 32, getResources().getColor(R.color.text));
        back.setGravity(Gravity.CENTER);
        back.setOnClickListener(new BackButtonListener());
        top.addView(back, new LinearLayout.LayoutParams(UiUtil.dp(this, 48), UiUtil.dp(this, 48)));
        TextView header;
        header = UiUtil.text(this, "社区增强", 22, getResources().getColor(R.color.text));
        header.setTypeface(null, Typeface.BOLD);
        // Width 0 with weight 1 lets the title take the space left after the 48dp back arrow.
        top.addView(header, new LinearLayout.LayoutParams(0, -2, 1));

        progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        progress.setIndeterminate(true);
        page.addView(progress, new LinearLayout.LayoutParams(-1, UiUtil.dp(this, 2)));

        ScrollView scroll = new ScrollView(this);
        content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(UiUtil.dp(this, 14), UiUtil.dp(this, 10), UiUtil.dp(this, 14), UiUtil.dp(this, 30));
        scroll.addView(content, new FrameLayout.LayoutParams(-1, -2));
        // Height 0 with weight 1 gives the scroll view all the height left below the 60dp top bar
        // and the 2dp progress bar.
        page.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        setContentView(page);
    }

    /**
     * The request runs on a new thread so the network call stays off the UI thread.
     */
    private void load() {
        progress.setVisibility(View.VISIBLE);
        HomeLoader loader;
        loader = new HomeLoader();
        new Thread(loader).start();
    }

    /**
     * Runs on the UI thread with the response, or null after an error; with null only the intro
     * and the fixed feature cards appear, since each optional block checks o first.
     */
    private void render(JSONObject o) {
        content.removeAllViews();
        LinearLayout hero;
        hero = UiUtil.card(this);
        hero.addView(title("让小社区先形成内容循环", 20));
        TextView copy = UiUtil.text(this, "资源实测、求助悬赏、关注流、创作者数据、专栏与 Wiki 已集中到这里。当前用户量不大时，重点让已有内容更容易被发现和持续维护。", 13, getResources().getColor(R.color.muted));
        copy.setLineSpacing(0, 1.18f);
        copy.setPadding(0, UiUtil.dp(this, 7), 0, 0);
        hero.addView(copy);
        content.addView(hero);

        // The trust card appears only when the payload has a trust object; for example, score 72
        // gives the level text, a dot, then 72/100, and a missing score gives 0/100.
        JSONObject trust = o == null ? null : o.optJSONObject("trust");
        if (trust != null) {
            String trustText = trust.optString("level", "新用户") + " · " + trust.optInt("score") + "/100";
            Class trustCenter;
            // Each target class is looked up by name, and a ClassNotFoundException is rethrown as
            // NoClassDefFoundError, so a missing screen stops the whole render rather than
            // dropping one card.
            try {
                trustCenter = Class.forName("com.ixronor.app.TrustCenterActivity");
            } catch (ClassNotFoundException error) {
                throw new NoClassDefFoundError(error.getMessage());
            }
            content.addView(featureCard(R.drawable.ic_profile_security, "社区信誉", trustText, trustCenter));
        }

        // These cards are added in a fixed order whatever the login state; access is checked later
        // by FeatureCardListener.
        section("核心功能");
        Class resourceTrust;
        try {
            resourceTrust = Class.forName("com.ixronor.app.ResourceTrustActivity");
        } catch (ClassNotFoundException error) {
            throw new NoClassDefFoundError(error.getMessage());
        }
        content.addView(featureCard(R.drawable.ic_download_line, "资源实测与订阅", "兼容性实测、版本订阅、重复检测、维护接管", resourceTrust));
        Class bountyCenter;
        try {
            bountyCenter = Class.forName("com.ixronor.app.BountyCenterActivity");
        } catch (ClassNotFoundException error) {
            throw new NoClassDefFoundError(error.getMessage());
        }
        content.addView(featureCard(R.drawable.ic_profile_rank, "求助与悬赏", "积分悬赏、最佳答案、已解决状态", bountyCenter));
        Class followFeed;
        try {
            followFeed = Class.forName("com.ixronor.app.FollowFeedActivity");
        } catch (ClassNotFoundException error) {
            throw new NoClassDefFoundError(error.getMessage());
        }
        content.addView(featureCard(R.drawable.ic_nav_home, "我的关注流", "只看已关注板块、话题与作者相关内容", followFeed));
        Class creatorCenter;
        try {
            creatorCenter = Class.forName("com.ixronor.app.CreatorCenterActivity");
        } catch (ClassNotFoundException error) {
            throw new NoClassDefFoundError(error.getMessage());
        }
        content.addView(featureCard(R.drawable.ic_profile_posts, "创作者中心", "浏览、点赞、收藏、下载和粉丝数据", creatorCenter));
        Class seriesWiki;
        try {
            seriesWiki = Class.forName("com.ixronor.app.SeriesWikiActivity");
        } catch (ClassNotFoundException error) {
            throw new NoClassDefFoundError(error.getMessage());
        }
        content.addView(featureCard(R.drawable.ic_profile_history, "专栏与 Wiki", "帖子系列、协作编辑、版本历史", seriesWiki));
        Class advancedSearch;
        try {
            advancedSearch = Class.forName("com.ixronor.app.AdvancedCommunitySearchActivity");
        } catch (ClassNotFoundException error) {
            throw new NoClassDefFoundError(error.getMessage());
        }
        content.addView(featureCard(R.drawable.ic_search_line, "高级搜索", "帖子类型、板块、已实测和有效资源筛选", advancedSearch));
        Class inviteTree;
        try {
            inviteTree = Class.forName("com.ixronor.app.InviteTreeActivity");
        } catch (ClassNotFoundException error) {
            throw new NoClassDefFoundError(error.getMessage());
        }
        content.addView(featureCard(R.drawable.ic_profile_invite, "邀请关系", "查看真实有效邀请关系，而不是只看邀请码", inviteTree));
        Class decorationCenter;
        try {
            decorationCenter = Class.forName("com.ixronor.app.DecorationCenterActivity");
        } catch (ClassNotFoundException error) {
            throw new NoClassDefFoundError(error.getMessage());
        }
        content.addView(featureCard(R.drawable.ic_profile_decor, "装扮中心", "新增主页背景预设和原有头像框", decorationCenter));
        if (session.isAdmin()) {
            Class ecosystemAdmin;
            try {
                ecosystemAdmin = Class.forName("com.ixronor.app.EcosystemAdminActivity");
            } catch (ClassNotFoundException error) {
                throw new NoClassDefFoundError(error.getMessage());
            }
            content.addView(featureCard(R.drawable.ic_profile_admin, "生态管理", "精选帖子、板块模板、资源维护接管审核", ecosystemAdmin));
        }

        // At most four highlights show: with six items, i runs from 0 to 3. Entries that are not
        // objects are skipped without their slot being refilled, so fewer cards may appear.
        JSONArray highlights = o == null ? null : o.optJSONArray("highlights");
        if (highlights != null && highlights.length() > 0) {
            section("社区精选");
            for (int i = 0; i < Math.min(4, highlights.length()); i++) {
                JSONObject it = highlights.optJSONObject(i);
                if (it == null) {
                    continue;
                }
                LinearLayout row = UiUtil.card(this);
                row.addView(title(it.optString("title", "精选帖子"), 16));
                JSONObject author = it.optJSONObject("author");
                // The author falls back to the community label when absent, and missing counts
                // read as 0 through optInt.
                String meta = (author == null ? "社区" : author.optString("nickname", "社区")) + " · 浏览 " + it.optInt("view_count") + " · 评论 " + it.optInt("comment_count");
                row.addView(UiUtil.text(this, meta, 12, getResources().getColor(R.color.muted)));
                // Each row keeps its own JSON object so the click can read the post id later.
                row.setOnClickListener(new PostOpenListener(it));
                content.addView(row);
            }
        }

        // Returning early on an absent or empty curated list is harmless because this is the last
        // block in render.
        JSONArray curated = o == null ? null : o.optJSONArray("curated");
        if (curated == null || curated.length() <= 0) {
            return;
        }
        section("开源精选");
        // Up to five curated entries; description and license are joined with a dot, and optString
        // gives an empty string for a missing key.
        for (int i = 0; i < Math.min(5, curated.length()); i++) {
            JSONObject item = curated.optJSONObject(i);
            if (item == null) {
                continue;
            }
            LinearLayout row = UiUtil.row(this);
            android.widget.ImageView icon = new android.widget.ImageView(this);
            icon.setImageResource(R.drawable.ic_download_line);
            icon.setScaleType(android.widget.ImageView.ScaleType.CENTER_INSIDE);
            row.addView(icon, new LinearLayout.LayoutParams(UiUtil.dp(this, 38), UiUtil.dp(this, 38)));
            LinearLayout mid = new LinearLayout(this);
            mid.setOrientation(LinearLayout.VERTICAL);
            mid.setPadding(UiUtil.dp(this, 10), 0, 0, 0);
            mid.addView(title(item.optString("name"), 15));
            mid.addView(UiUtil.text(this, item.optString("description") + " · " + item.optString("license"), 12, getResources().getColor(R.color.muted)));
            row.addView(mid, new LinearLayout.LayoutParams(0, -2, 1));
            row.setOnClickListener(new BrowserOpenListener(item));
            content.addView(row);
        }
    }

    /**
     * Bold text in the primary text color, shared by cards, rows and section headings.
     */
    private TextView title(String text, int size) {
        TextView value;
        value = UiUtil.text(this, text, size, getResources().getColor(R.color.text));
        value.setTypeface(null, Typeface.BOLD);
        return value;
    }

    /**
     * An 18-point bold heading with 18dp top padding separates each group of cards.
     */
    private void section(String text) {
        TextView value;
        value = title(text, 18);
        value.setPadding(UiUtil.dp(this, 4), UiUtil.dp(this, 18), 0, UiUtil.dp(this, 8));
        content.addView(value);
    }

    /**
     * Builds a tappable row with a chip-backed 48dp icon, a title and detail stacked in the
     * weighted middle, and a chevron at the end; the target is only stored in the listener, not
     * started here.
     */
    private LinearLayout featureCard(int icon, String text, String detail, Class<?> target) {
        LinearLayout row = UiUtil.row(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        android.widget.ImageView image = new android.widget.ImageView(this);
        image.setImageResource(icon);
        image.setScaleType(android.widget.ImageView.ScaleType.CENTER_INSIDE);
        image.setPadding(UiUtil.dp(this, 8), UiUtil.dp(this, 8), UiUtil.dp(this, 8), UiUtil.dp(this, 8));
        image.setBackgroundResource(R.drawable.bg_chip);
        row.addView(image, new LinearLayout.LayoutParams(UiUtil.dp(this, 48), UiUtil.dp(this, 48)));
        LinearLayout mid = new LinearLayout(this);
        mid.setOrientation(LinearLayout.VERTICAL);
        mid.setPadding(UiUtil.dp(this, 12), 0, 0, 0);
        mid.addView(title(text, 16));
        mid.addView(UiUtil.text(this, detail, 12, getResources().getColor(R.color.muted)));
        row.addView(mid, new LinearLayout.LayoutParams(0, -2, 1));
        row.addView(UiUtil.text(this, "›", 24, getResources().getColor(R.color.subtle)));
        row.setOnClickListener(new FeatureCardListener(target));
        UiUtil.liquidPress(row);
        return row;
    }

    /**
     * Finishing the activity returns to the screen that started it.
     */
    class BackButtonListener implements View.OnClickListener {
        private final EcosystemActivity outer = EcosystemActivity.this;

        @Override
        public void onClick(View v) {
            outer.finish();
        }
    }

    /**
     * Runs on the worker thread: a successful GET goes to RenderHomeRunnable, and any Exception
     * goes to ShowErrorRunnable, so the bar is hidden on both paths.
     */
    class HomeLoader implements Runnable {
        private final EcosystemActivity outer = EcosystemActivity.this;

        @Override
        public void run() {
            try {
                JSONObject response = ApiClient.get(
                        "ecosystem_v54.php?action=home",
                        outer.session.token());
                RenderHomeRunnable ui = new RenderHomeRunnable(response);
                // Views may only be touched on the UI thread, so the result is posted there
                // instead of being rendered here.
                outer.runOnUiThread(ui);
            } catch (Exception error) {
                ShowErrorRunnable ui = new ShowErrorRunnable(error);
                outer.runOnUiThread(ui);
            }
        }

        /**
         * Takes the response in its constructor, then hides the bar and renders it on the UI
         * thread.
         */
        class RenderHomeRunnable implements Runnable {
            private final HomeLoader loader = HomeLoader.this;
            private final JSONObject response;

            RenderHomeRunnable(JSONObject response) {
                this.response = response;
            }

            @Override
            public void run() {
                loader.outer.progress.setVisibility(View.GONE);
                loader.outer.render(response);
            }
        }

        class ShowErrorRunnable implements Runnable {
            private final HomeLoader loader = HomeLoader.this;
            private final Exception error;

            ShowErrorRunnable(Exception error) {
                this.error = error;
            }

            @Override
            public void run() {
                loader.outer.progress.setVisibility(View.GONE);
                // handleApiError is given the first chance to deal with the error; the toast
                // appears only when it returns false.
                if (!UiUtil.handleApiError(loader.outer, loader.outer.session, error)) {
                    Toast.makeText(loader.outer, UiUtil.safe(error), Toast.LENGTH_LONG).show();
                }
                // Rendering null still builds the intro and feature cards, so the screen stays
                // usable after a failed load.
                loader.outer.render(null);
            }
        }
    }

    /**
     * Opens the post screen with the post id as an int extra; a missing id becomes 0 through
     * optInt.
     */
    class PostOpenListener implements View.OnClickListener {
        private final EcosystemActivity outer = EcosystemActivity.this;
        private final JSONObject post;

        PostOpenListener(JSONObject post) {
            this.post = post;
        }

        @Override
        public void onClick(View v) {
            Class detail;
            try {
                detail = Class.forName("com.ixronor.app.PostDetailActivity");
            } catch (ClassNotFoundException error) {
                throw new NoClassDefFoundError(error.getMessage());
            }
            outer.startActivity(
                    new Intent(outer, detail)
                            .putExtra("post_id", post.optInt("id")));
        }
    }

    /**
     * Holds one curated entry so its url is read only when the row is tapped.
     */
    class BrowserOpenListener implements View.OnClickListener {
        private final EcosystemActivity outer = EcosystemActivity.this;
        private final JSONObject item;

        BrowserOpenListener(JSONObject item) {
            this.item = item;
        }

        @Override
        public void onClick(View v) {
            UiUtil.openInAppBrowser(outer, item.optString("url"));
        }
    }

    /**
     * Carries the class chosen in render; the login check runs on each tap, so a login after
     * rendering takes effect without a reload.
     */
    class FeatureCardListener implements View.OnClickListener {
        private final EcosystemActivity outer = EcosystemActivity.this;
        private final Class target;

        FeatureCardListener(Class target) {
            this.target = target;
        }

        @Override
        public void onClick(View v) {
            // Guests may open resource trust and advanced search; everything else needs a login.
            if (!outer.session.isLoggedIn()) {
                Class resourceTrust;
                try {
                    resourceTrust = Class.forName("com.ixronor.app.ResourceTrustActivity");
                } catch (ClassNotFoundException error) {
                    throw new NoClassDefFoundError(error.getMessage());
                }
                // Class.forName with the same name and class loader returns the same Class
                // instance, so reference comparison identifies the two screens guests may open.
                if (target != resourceTrust) {
                    Class advancedSearch;
                    try {
                        advancedSearch = Class.forName("com.ixronor.app.AdvancedCommunitySearchActivity");
                    } catch (ClassNotFoundException error) {
                        throw new NoClassDefFoundError(error.getMessage());
                    }
                    if (target != advancedSearch) {
                        // A guest tapping any other card gets the login prompt with a message, and
                        // the return stops the screen from opening.
                        UiUtil.requireLogin(
                                outer,
                                outer.session,
                                "登录后使用该社区功能");
                        return;
                    }
                }
            }
            // Reached by logged-in users for any target, and by guests only for the two allowed
            // screens.
            outer.startActivity(
                    new Intent(outer, target));
        }
    }
}
