/*
 * Robolectric tests that drive the app's discovery and community screens against the stub backend
 * and check both what the screens show and what the backend rows hold afterwards. The private
 * helpers at the top seed today's activity, open screens, and wait for the statics that the home
 * screen's background jobs clear when they finish. Point assertions build on one seeded state:
 * user 2 starts at 120 points and user 1 at 500, so every later figure is that base plus or minus
 * a reward or a bounty. Several server-side tests call ApiClient.postJson directly and reuse one
 * mutable JSONObject, so each put carries over into the next call.
 */
package com.ixronor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;

import stub.backend.Admin;
import stub.backend.Backend;

/** Search, announcements, series and wiki, the content and creator centres, bounties, the V4 hub and lists, ads and growth tasks. */
public class DiscoverTest extends AppTest {

    /**
     * Goes through the profile's ecosystem screen, waits until the named card appears on it, then
     * opens that card and expects the given activity type.
     */
    private <T extends Activity> T fromEcosystem(String card, Class<T> type) {
        EcosystemActivity eco = fromProfile("社区增强", EcosystemActivity.class);
        waitFor(() -> screen(eco).contains(card));
        return open(eco, card, type);
    }

    /** Opens 我的 → 社区中心 on this home screen and waits for the hub. */
    private V4HubActivity hub(MainActivity main) {
        // Switches to the profile tab first, because the hub entry is reached from there.
        click(main, "我的");
        V4HubActivity hub = open(main, "社区中心", V4HubActivity.class);
        // The hub loads asynchronously, so the test waits for the daily-task section before any
        // caller reads the screen.
        waitFor(() -> screen(hub).contains("每日任务"));
        return hub;
    }

    /**
     * Returns the first Button whose text matches and whose enabled state equals the flag. It
     * throws when there is none, so calling it and ignoring the result asserts that such a button
     * exists, for example a disabled sign-up button.
     */
    private static Button button(Activity a, String text, boolean enabled) {
        for (Button b : all(a.getWindow().getDecorView(), Button.class, new ArrayList<>())) if (text.contentEquals(b.getText()) && b.isEnabled() == enabled) return b;
        throw new AssertionError("no button " + text);
    }

    /**
     * Reads a static field through reflection; f.get(null) works only because the field is static,
     * and setAccessible lets the test read a private flag.
     */
    private static Object field(Class<?> type, String name) throws Exception { java.lang.reflect.Field f = type.getDeclaredField(name); f.setAccessible(true); return f.get(null); }

    /** Starts the home screen and waits until its daily auto-claim has answered. */
    private MainActivity home() {
        MainActivity main = start(MainActivity.class);
        // Polls TaskAutoClaimer's private static "running" flag until it is false, so the
        // auto-claim has finished before the test seeds today's activity. Reflection failures are
        // rethrown as AssertionError so the wait fails loudly instead of spinning.
        waitFor(() -> { try { return !(Boolean) field(TaskAutoClaimer.class, "running"); } catch (Exception e) { throw new AssertionError(e); } });
        return main;
    }

    /** Something the user did today: a comment on post 1, or a post. */
    private void didToday(String what) throws Exception {
        // Both rows belong to user 2 and are stamped with Backend.now(), so they count toward
        // today's comment or post task; any value other than "comment" inserts an approved post.
        if ("comment".equals(what)) backend.insert("comments", new JSONObject().put("post_id", 1).put("user_id", 2).put("parent_id", 0).put("body", "好帖").put("created_at", Backend.now()));
        else backend.insert("posts", new JSONObject().put("board_id", 1).put("user_id", 2).put("title", "今天的新帖").put("text", "正文").put("status", "approved").put("created_at", Backend.now()));
    }

    // ---- search

    @Test public void unifiedSearchFindsEveryKindKeepsHistoryAndSuggests() throws Exception {
        login("xiaoming");
        JSONObject group = backend.insert("groups", new JSONObject().put("name", "记账交流群"));
        // Makes user 2 the group's only member, which the group result later shows as one member
        // who has already joined.
        backend.insert("group_members", new JSONObject().put("group_id", group.getInt("id")).put("user_id", 2));
        MainActivity main = start(MainActivity.class);
        main.findViewById(R.id.searchAction).performClick();
        UnifiedSearchActivity search = next(main, UnifiedSearchActivity.class);
        EditText query = first(search.getWindow().getDecorView(), EditText.class);
        query.setText("记账");
        // Each tab click below runs the current query, and each distinct query joins the search
        // history.
        click(search, "搜索");
        click(search, "群聊");
        waitFor(() -> screen(search).contains("1 位成员 · 已加入"));
        assertFalse(screen(search).contains("分享一个记账小工具"));
        click(search, "软件");
        waitFor(() -> screen(search).contains("轻 记账"));
        click(search, "帖子");
        waitFor(() -> screen(search).contains("分享一个记账小工具"));
        query.setText("分享");
        click(search, "板块");
        waitFor(() -> screen(search).contains("好用的应用与工具"));
        query.setText("小");
        click(search, "用户");
        waitFor(() -> screen(search).contains("@xiaoming · 0 粉丝"));
        click(search, "小明");
        assertEquals(2, started(search).getIntExtra("user_id", 0));
        query.setText("验证");
        // Advances the main looper by 300 ms so work posted with a delay can run; no search button
        // is pressed, so this query only produces a suggestion.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        waitFor(() -> screen(search).contains("⌕  手机收不到验证码怎么办"));
        query.setText("");
        waitFor(() -> screen(search).contains("热门搜索"));
        // History lists newest first, so it shows the three submitted queries in reverse order;
        // the suggestion-only query is absent.
        assertTrue(screen(search).contains("最近搜索  小 · 分享 · 记账"));
    }

    @Test public void advancedSearchFiltersByKindAndCommunityTests() throws Exception {
        // One working community test for software 1 by user 2, which the filtered result reports
        // as 100%.
        backend.insert("resource_tests", new JSONObject().put("software_id", 1).put("user_id", 2).put("works", true));
        AdvancedCommunitySearchActivity adv = fromEcosystem("高级搜索", AdvancedCommunitySearchActivity.class);
        type(adv, "搜索关键词，可留空", "记账");
        click(adv, "开始搜索");
        waitFor(() -> screen(adv).contains("轻 记账"));
        assertTrue(screen(adv).contains("分享一个记账小工具"));
        // With the tested-only box checked, the result without a community test drops out and only
        // the tested software remains.
        findText(adv.getWindow().getDecorView(), "只看有社区实测的资源").performClick();
        click(adv, "开始搜索");
        waitFor(() -> screen(adv).contains("v2.1.0 · 实测可用 100%"));
        assertFalse(screen(adv).contains("轻 记账"));
        click(adv, "轻记账");
        assertEquals(1, started(adv).getIntExtra("software_id", 0));
    }

    // ---- announcement

    /** Starts the home screen as a new process would and waits for its announcement check. */
    private MainActivity launch() throws Exception {
        // Resets both static flags so the next start behaves as a fresh process that has neither
        // shown nor is checking the announcement.
        for (String flag : new String[]{"shownThisProcess", "checking"}) setStatic(AnnouncementManager.class, flag, false);
        MainActivity main = start(MainActivity.class);
        // Waits until the announcement check clears "checking", then idles the looper so any
        // dialog it posts is actually shown.
        waitFor(() -> { try { return !(Boolean) field(AnnouncementManager.class, "checking"); } catch (Exception e) { throw new AssertionError(e); } });
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    @Test public void theSiteAnnouncementShowsUntilReadAndAgainWhenItChanges() throws Exception {
        // The test keeps the settings object it got from Admin.settings and edits it later,
        // expecting the next launch to read the changed text. The close action goes on the button
        // the test presses to mark the notice read.
        JSONObject a = Admin.settings(backend, "announcement").put("title", "停服公告").put("text", "本周六凌晨维护").put("remind_interval_hours", 24)
                .put("positive_button", new JSONObject().put("text", "知道了").put("action", "close"));
        launch();
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(texts(sheet.getWindow().getDecorView()).contains("本周六凌晨维护"));
        click(sheet.getWindow().getDecorView(), "知道了");
        launch();
        // After the notice was acknowledged, a relaunch must show no new dialog, so the latest
        // dialog is still the first one.
        assertSame(sheet, ShadowDialog.getLatestDialog());
        a.put("text", "改到周日凌晨维护");
        MainActivity main = launch();
        Dialog changed = ShadowDialog.getLatestDialog();
        assertTrue(texts(changed.getWindow().getDecorView()).contains("改到周日凌晨维护"));
        // Tapping the title inside the dialog opens the full announcement, which also shows the
        // configured button text.
        click(changed.getWindow().getDecorView(), "停服公告");
        AnnouncementDetailActivity detail = next(main, AnnouncementDetailActivity.class);
        assertTrue(screen(detail).contains("改到周日凌晨维护"));
        assertTrue(screen(detail).contains("知道了"));
    }

    // ---- series, wiki, creator, bounties

    @Test public void seriesTakeOwnPostsAndOnlyWikiPostsTakeEdits() throws Exception {
        login("xiaoming");
        // Only post 2 is flagged as a wiki post; post 1 belongs to another user and post 3 is user
        // 2's own but not a wiki.
        backend.find("posts", 2).put("ecosystem_meta", new JSONObject().put("wiki", true));
        SeriesWikiActivity wiki = fromEcosystem("专栏与 Wiki", SeriesWikiActivity.class);
        waitFor(() -> screen(wiki).contains("还没有专栏"));
        click(wiki, "新建");
        confirm("专栏名称", "记账入门", "专栏介绍", "从零开始");
        waitFor(() -> screen(wiki).contains("记账入门"));
        click(wiki, "加入帖子");
        // Post 1 is refused because it is not user 2's post; post 2 then succeeds and the series
        // counts one post.
        confirm("自己的帖子 ID", "1");
        toast("只能操作自己的帖子");
        click(wiki, "加入帖子");
        confirm("自己的帖子 ID", "2");
        waitFor(() -> screen(wiki).contains("1 篇帖子"));
        click(wiki, "编辑一个 Wiki 帖");
        confirm("Wiki 帖子 ID", "3", "新的 Wiki 正文", "新正文");
        toast("这个帖子不是 Wiki 帖");
        click(wiki, "编辑一个 Wiki 帖");
        // The edit must both replace the post text and write a history row whose summary is the
        // change note, which the two asserts below check.
        confirm("Wiki 帖子 ID", "2", "新的 Wiki 正文", "先备份再记账", "本次修改说明", "补充备份步骤");
        toast("Wiki 已更新");
        assertEquals("先备份再记账", backend.find("posts", 2).optString("text"));
        assertEquals("补充备份步骤", backend.first("post_history", "post_id", 2).optString("summary"));
    }

    @Test public void creatorCentreShowsOwnAndAnotherUsersFigures() throws Exception {
        login("xiaoming");
        CreatorCenterActivity own = fromEcosystem("创作者中心", CreatorCenterActivity.class);
        waitFor(() -> screen(own).contains("小明"));
        // These figures are user 2's seeded totals, posts 2 and 3; views and likes come from the
        // seed data.
        assertTrue(screen(own).contains("帖子\n2\n帖子浏览\n133\n获赞\n11"));
        assertTrue(screen(own).contains("软件资源\n1\n累计下载\n340"));
        // Passing user_id 1 shows another user's figures instead of the signed-in user's.
        CreatorCenterActivity other = start(CreatorCenterActivity.class, new Intent().putExtra("user_id", 1));
        waitFor(() -> screen(other).contains("站长"));
        assertTrue(screen(other).contains("帖子\n1\n帖子浏览\n320"));
    }

    @Test public void bountyPointsGoIntoThePoolAndToTheAcceptedAnswer() throws Exception {
        login("xiaoming");
        // The answer is written by user 1, so user 2 as the post's author may accept it.
        JSONObject answer = backend.insert("comments", new JSONObject().put("post_id", 3).put("user_id", 1).put("parent_id", 0).put("body", "看看垃圾邮件箱").put("created_at", "2026-03-04 09:00:00"));
        BountyCenterActivity bounty = fromEcosystem("求助与悬赏", BountyCenterActivity.class);
        waitFor(() -> screen(bounty).contains("暂时没有悬赏"));
        click(bounty, "创建");
        confirm("你的求助帖 ID", "3", "悬赏积分，最低10", "30");
        waitFor(() -> screen(bounty).contains("进行中 · 悬赏 30 积分"));
        // Creating a 30-point bounty takes it from user 2 at once: 120 − 30 = 90.
        assertEquals(90, points(2));
        click(bounty, "采纳评论");
        confirm("要采纳的评论 ID", String.valueOf(answer.getInt("id")));
        waitFor(() -> screen(bounty).contains("已解决 · 悬赏 30 积分"));
        // Accepting pays the pool to the answer's author, 500 + 30 = 530, and user 2 stays at 90
        // because the cost was already taken.
        assertEquals(530, points(1));
        assertEquals(90, points(2));
    }

    @Test public void bountiesKeepTheirRulesOnTheServer() throws Exception {
        String ming = login("xiaoming").token();
        JSONObject create = new JSONObject().put("action", "bounty_create").put("post_id", 1).put("points", 20);
        // Post 1 is not user 2's, so creation fails before the points are checked.
        assertEquals("只能操作自己的帖子", failure(() -> ApiClient.postJson("ecosystem_v54.php", create, ming)));
        // The put mutates create, so post_id 3 stays for the later calls; 5 is below the minimum
        // of 10.
        assertEquals("悬赏积分最低10", failure(() -> ApiClient.postJson("ecosystem_v54.php", create.put("post_id", 3).put("points", 5), ming)));
        // 121 is one point over user 2's balance of 120, so the error reports that balance.
        assertEquals("积分不足，当前积分 120", failure(() -> ApiClient.postJson("ecosystem_v54.php", create.put("points", 121), ming)));
        ApiClient.postJson("ecosystem_v54.php", create.put("points", 20), ming);
        // A comment by user 2 on their own post, used to check that the author cannot accept their
        // own answer.
        JSONObject own = backend.insert("comments", new JSONObject().put("post_id", 3).put("user_id", 2).put("parent_id", 0).put("body", "自问自答"));
        JSONObject accept = new JSONObject().put("action", "bounty_accept").put("post_id", 3).put("comment_id", own.getInt("id"));
        assertEquals("不能采纳自己的评论", failure(() -> ApiClient.postJson("ecosystem_v54.php", accept, ming)));
        // The admin is not the post's author, so acceptance is refused before the comment's owner
        // is checked.
        assertEquals("只有楼主可以采纳", failure(() -> ApiClient.postJson("ecosystem_v54.php", accept, login("admin").token())));
        // Only the 20-point creation succeeded: 120 − 20 = 100, and both failed accepts leave user
        // 1 at 500.
        assertEquals(100, points(2));
        assertEquals(500, points(1));
    }

    // ---- V4 hub and lists

    @Test public void hubShowsLevelTopicsHotPostsAndJoinsEventsAndClaimsTasks() throws Exception {
        login("xiaoming");
        // With these thresholds, 120 points reaches the fifth value (index 4) and the next value
        // is 200, so the hub shows Lv.4 and 200 − 120 = 80 points to go.
        Admin.settings(backend, "site").put("level_thresholds_text", "0,30,60,90,120,200,300,400,500,600");
        MainActivity main = home();
        // The comment is added after home() has waited out the auto-claim, so the comment task
        // stays unclaimed for the manual claim below.
        didToday("comment");
        V4HubActivity hub = hub(main);
        String s = screen(hub);
        assertTrue(s, s.contains("社区等级 Lv.4\n120 积分 · 距离下一级 80 积分"));
        // A regular user sees the hot list and blacklist entries but not the admin panel.
        assertTrue(s.contains("热门榜") && s.contains("黑名单") && !s.contains("管理员面板"));
        assertTrue(s.contains("# 公告  1篇"));
        assertTrue(s.contains("1  欢迎来到帖信社区"));
        button(hub, "立即报名", false);
        // One sign-up button is disabled and another enabled; only the enabled one is pressed.
        button(hub, "立即报名", true).performClick();
        toast("报名成功");
        waitFor(() -> screen(hub).contains("已报名 1"));
        assertTrue(screen(hub).contains("1 / 1 · 奖励 5 积分"));
        // Claiming the comment task adds its 5-point reward: 120 + 5 = 125.
        button(hub, "领取", true).performClick();
        waitFor(() -> screen(hub).contains("125 积分"));
        assertEquals(125, points(2));
        button(hub, "已领取", false);
        click(hub, "# 公告  1篇");
        V4ListActivity topic = next(hub, V4ListActivity.class);
        waitFor(() -> screen(topic).contains("欢迎来到帖信社区"));
        assertFalse(screen(topic).contains("分享一个记账小工具"));
    }

    @Test public void hubListsHotPostsHistoryDraftsAndBlockedUsers() throws Exception {
        login("xiaoming");
        // User 2 blocks user 1, which the blacklist shows by user 1's display name.
        backend.insert("blocks", new JSONObject().put("user_id", 2).put("blocked_user_id", 1));
        backend.insert("post_views", new JSONObject().put("user_id", 2).put("post_id", 3).put("viewed_at", "2026-03-05 10:00:00"));
        backend.insert("drafts", new JSONObject().put("user_id", 2).put("title", "草稿：记账心得").put("body", "还没写完").put("board_id", 2).put("tags", new JSONArray()).put("updated_at", "2026-03-06 10:00:00"));
        V4HubActivity hub = hub(start(MainActivity.class));
        click(hub, "热门榜");
        V4ListActivity hot = next(hub, V4ListActivity.class);
        waitFor(() -> screen(hot).contains("手机收不到验证码怎么办"));
        // The hot list must place the welcome post above the bookkeeping post.
        assertTrue(screen(hot).indexOf("欢迎来到帖信社区") < screen(hot).indexOf("分享一个记账小工具"));
        click(hub, "浏览记录");
        V4ListActivity history = next(hub, V4ListActivity.class);
        waitFor(() -> screen(history).contains("浏览于 2026-03-05 10:00:00"));
        // Clearing history asks for confirmation, and all of user 2's post_views rows must then be
        // gone.
        click(history, "清空");
        confirm();
        waitFor(() -> screen(history).contains("这里暂时没有内容"));
        assertTrue(backend.where("post_views", "user_id", 2).isEmpty());
        click(hub, "草稿中心");
        V4ListActivity drafts = next(hub, V4ListActivity.class);
        waitFor(() -> screen(drafts).contains("草稿：记账心得"));
        click(drafts, "草稿：记账心得");
        assertTrue(started(drafts).getStringExtra("draft_json").contains("还没写完"));
        // The long press is done on the title's parent view, which carries the delete action;
        // confirming it empties the drafts table.
        View card = (View) findText(drafts.getWindow().getDecorView(), "草稿：记账心得").getParent();
        card.performLongClick();
        confirm();
        waitFor(() -> screen(drafts).contains("这里暂时没有内容"));
        assertTrue(backend.table("drafts").isEmpty());
        click(hub, "黑名单");
        V4ListActivity blocked = next(hub, V4ListActivity.class);
        waitFor(() -> screen(blocked).contains("站长\n已屏蔽 · 点按移出黑名单"));
        // Tapping a blocked user removes the block row, leaving the blacklist empty.
        click(blocked, "站长");
        waitFor(() -> screen(blocked).contains("这里暂时没有内容"));
        assertTrue(backend.table("blocks").isEmpty());
    }

    @Test public void contentCentreOpensTheTrashWhichRestoresAPost() throws Exception {
        login("xiaoming");
        // Marks post 2 deleted and stores its earlier status, which restoring puts back as
        // "approved".
        backend.find("posts", 2).put("status", "deleted").put("status_before_delete", "approved").put("deleted_at", "2026-03-06 08:00:00");
        ContentCenterActivity centre = fromProfile("内容中心", ContentCenterActivity.class);
        click(centre, "帖子回收站");
        V4ListActivity trash = next(centre, V4ListActivity.class);
        waitFor(() -> screen(trash).contains("删除于 2026-03-06 08:00:00"));
        assertTrue(screen(trash).contains("分享一个记账小工具"));
        click(trash, "恢复帖子");
        waitFor(() -> screen(trash).contains("这里暂时没有内容"));
        assertEquals("approved", backend.find("posts", 2).optString("status"));
    }

    @Test public void tasksAreClaimedOnceWhenDoneAndEndedEventsTakeNoEntries() throws Exception {
        String ming = login("xiaoming").token();
        JSONObject claim = new JSONObject().put("action", "task_claim").put("task", "comment");
        // With no comment today, the claim is refused as not done.
        assertEquals("任务还没有完成", failure(() -> ApiClient.postJson("community_v4.php", claim, ming)));
        didToday("comment");
        ApiClient.postJson("community_v4.php", claim, ming);
        // A second claim of the same task on the same day is refused.
        assertEquals("今天已经领取过这个任务的奖励", failure(() -> ApiClient.postJson("community_v4.php", claim, ming)));
        // claim_all finds nothing left to claim, so it reports a reward of 0 and the balance stays
        // at 120 + 5 = 125.
        assertEquals(0, ApiClient.postJson("community_v4.php", new JSONObject().put("action", "task_claim_all"), ming).optInt("reward"));
        assertEquals(125, points(2));
        JSONObject join = new JSONObject().put("action", "event_join").put("event_id", 2);
        // Event 2 has ended and rejects sign-ups; event 1 accepts one, and a repeat sign-up is
        // refused.
        assertEquals("活动已结束", failure(() -> ApiClient.postJson("community_v4.php", join, ming)));
        ApiClient.postJson("community_v4.php", join.put("event_id", 1), ming);
        assertEquals("你已经报名过这个活动", failure(() -> ApiClient.postJson("community_v4.php", join, ming)));
    }

    // ---- ads and growth

    @Test public void hubCarouselRotatesThePlacementsAdsAndReportsViewsAndClicks() throws Exception {
        login("xiaoming");
        // Of the four ads, only the enabled ones placed on "discover" or "all" should reach the
        // hub; the "home" one and the disabled one must never appear.
        JSONObject first = backend.insert("ads", new JSONObject().put("title", "记账工具限时免费").put("link_url", "https://ads.example/a").put("button_text", "去看看").put("placement", "discover").put("enabled", true));
        JSONObject second = backend.insert("ads", new JSONObject().put("title", "社区周边上新").put("placement", "all").put("enabled", true));
        backend.insert("ads", new JSONObject().put("title", "首页横幅").put("placement", "home").put("enabled", true));
        backend.insert("ads", new JSONObject().put("title", "已停用广告").put("placement", "discover").put("enabled", false));
        V4HubActivity hub = start(V4HubActivity.class); // not through the home screen, whose tabs show the "all" ads too
        waitFor(() -> screen(hub).contains("记账工具限时免费") && first.optInt("impressions") == 1);
        // Advancing 5000 ms rotates the carousel to the second ad, which also records one
        // impression.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
        waitFor(() -> screen(hub).contains("社区周边上新") && second.optInt("impressions") == 1);
        // A second 5000 ms rotates back to the first ad, whose button text then shows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
        waitFor(() -> screen(hub).contains("去看看 ›"));
        assertFalse(screen(hub).contains("首页横幅") || screen(hub).contains("已停用广告"));
        click(hub, "记账工具限时免费");
        assertEquals("https://ads.example/a", started(hub).getStringExtra("url"));
        waitFor(() -> first.optInt("clicks") == 1);
        // The first ad was on screen twice but still counts one impression, while the tap adds
        // exactly one click.
        assertEquals(1, first.optInt("impressions"));
    }

    @Test public void homeBoardsAndProfileShowTheirPlacementsAds() throws Exception {
        login("xiaoming");
        // One enabled ad for each of four placements, each expected only on its own screen.
        for (String[] ad : new String[][] {{"首页横幅", "home"}, {"板块横幅", "boards"}, {"我的横幅", "profile"}, {"帖子横幅", "post"}}) backend.insert("ads", new JSONObject().put("title", ad[0]).put("placement", ad[1]).put("enabled", true));
        MainActivity main = start(MainActivity.class);
        waitFor(() -> screen(main).contains("首页横幅") && screen(main).contains("分享一个记账小工具"));
        PostDetailActivity post = open(main, "分享一个记账小工具", PostDetailActivity.class);
        waitFor(() -> screen(post).contains("帖子横幅"));
        // The board and profile checks run on the home activity, whose tabs swap content in place.
        click(main, "板块");
        waitFor(() -> screen(main).contains("板块横幅"));
        click(main, "我的");
        waitFor(() -> screen(main).contains("我的横幅"));
    }

    @Test public void growthCentreFromThePointsButtonClaimsADoneTask() throws Exception {
        login("xiaoming");
        MainActivity main = home();
        // The post is added after home() waits out the auto-claim, so the post task is still
        // unclaimed in the growth centre.
        didToday("post");
        main.findViewById(R.id.pointsButton).performClick();
        GrowthCenterActivity growth = next(main, GrowthCenterActivity.class);
        waitFor(() -> screen(growth).contains("发布 1 篇帖子\n1 / 1 · 奖励 10 积分"));
        button(growth, "领取", true).performClick();
        waitFor(() -> screen(growth).contains("已领取"));
        // The post task pays 10: 120 + 10 = 130, both on the server and in the locally stored
        // session.
        assertEquals(130, points(2));
        assertEquals(130, new SessionManager(growth).points());
    }

    @Test public void theStartClaimsTodaysDoneTasks() throws Exception {
        login("xiaoming");
        // Both tasks are done before the start, so the auto-claim collects 5 + 10 = 15 points.
        didToday("comment");
        didToday("post");
        MainActivity main = home();
        toast("每日任务奖励已自动领取：+15 积分");
        assertEquals(135, points(2));
        assertEquals(135, new SessionManager(main).points());
        // The points button reflects the updated session total after the auto-claim.
        assertEquals("135 积分", ((TextView) main.findViewById(R.id.pointsButton)).getText().toString());
    }
}
