/*
 * Tests the store, orders, sponsors, lotteries, the software centre, the ecosystem screens,
 * decorations and the avatar gallery against the backend fixture. They mix UI steps with direct
 * ApiClient.postJson calls; failure() returns the server's error message, so rules the UI hides,
 * such as a second lottery entry or deleting another user's software, are still checked. Most
 * screens are reached through fromProfile and followed with next(). Results are checked in backend
 * tables after each action. The tests rely on seeded data, for example user 2 (xiaoming) starting
 * with 120 points, products 1 and 2, and software 1 and 2.
 */
package com.ixronor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;

import com.ixronor.app.avatar.AvatarGalleryActivity;

import org.json.JSONObject;
import org.junit.Test;


import stub.backend.Accounts;

/** Store, orders, sponsors, lotteries, the software centre, the ecosystem screens, decorations and the avatar gallery. */
public class StoreTest extends AppTest {

    // ---- store

    @Test public void pointsBuyTakesTheBalanceOnTheServerAndNeverBelowZero() throws Exception {
        // Worked numbers: user 2 starts with 120 points, so one 100-point exchange leaves 20, both
        // on the server and in the session. A second exchange is then refused.
        login("xiaoming");
        StoreActivity store = fromProfile("商店", StoreActivity.class);
        waitFor(() -> screen(store).contains("月度会员兑换码"));
        // The store list must not show this product at all, as its absence here checks.
        assertFalse(screen(store).contains("旧版徽章"));
        click(store, "月度会员兑换码");
        StoreProductActivity product = next(store, StoreProductActivity.class);
        waitFor(() -> screen(product).contains("积分兑换 · 100 积分"));
        click(product, "积分兑换 · 100 积分");
        confirm();
        started(product);
        StoreOrdersActivity orders = next(product, StoreOrdersActivity.class);
        waitFor(() -> screen(orders).contains("VIP-7Q2K-41AA"));
        assertEquals(20, points(2));
        assertEquals(20, new SessionManager(orders).points());
        // The product screen reloads after the purchase and shows the lowered stock.
        waitFor(() -> screen(product).contains("库存 1"));
        click(product, "积分兑换 · 100 积分");
        confirm();
        toast("积分不足");
        // The refused second purchase leaves the balance at 20 and adds no order row, so the table
        // still holds only the first order.
        assertEquals(20, points(2));
        assertEquals(1, backend.table("store_orders").size());
        // A category tapped while another loads: its own products show.
        findText(store.getWindow().getDecorView(), "会员").performClick();
        // The wait needs both conditions together: if the earlier category's reply arrived late
        // and replaced the list, the exchange-code product would still show and the wait would not
        // pass.
        findText(store.getWindow().getDecorView(), "周边").performClick();
        waitFor(() -> screen(store).contains("社区定制贴纸包") && !screen(store).contains("月度会员兑换码"));
    }

    @Test public void pointsBuyAsksForThePaymentPasswordWhereTheAccountHasOne() throws Exception {
        // Accounts.setPassword fills password_salt and password_hash on a scratch object. Copying
        // them into the payment fields gives user 2 the payment password "135790", hashed the same
        // way as a login password.
        JSONObject pw = new JSONObject(); Accounts.setPassword(pw, "135790");
        backend.find("users", 2).put("payment_salt", pw.get("password_salt")).put("payment_hash", pw.get("password_hash"));
        login("xiaoming");
        StoreProductActivity product = start(StoreProductActivity.class, new Intent().putExtra("product_id", 1));
        waitFor(() -> screen(product).contains("积分兑换 · 100 积分"));
        click(product, "积分兑换 · 100 积分");
        confirm("6位支付密码", "246810");
        toast("支付密码错误");
        // A wrong payment password takes no points, so the balance is still the starting 120. The
        // right password then takes 100, leaving 20.
        assertEquals(120, points(2));
        click(product, "积分兑换 · 100 积分");
        confirm("6位支付密码", "135790");
        toast("兑换成功");
        assertEquals(20, points(2));
    }

    @Test public void moneyBuyLeavesAnUnpaidOrderAndHandsOverToTheBrowser() throws Exception {
        login("xiaoming");
        StoreProductActivity product = start(StoreProductActivity.class, new Intent().putExtra("product_id", 2));
        // Product 2 is sold only for money, so no points-exchange button is shown.
        waitFor(() -> screen(product).contains("立即购买 · ¥25.00"));
        assertFalse(screen(product).contains("积分兑换"));
        click(product, "立即购买 · ¥25.00");
        // The first item of the payment dialog picks a payment method. The product screen then
        // starts both the in-app browser, whose URL points at the backend, and the order list.
        shadowOf(dialog()).clickOnItem(0);
        started(product);
        InAppBrowserActivity pay = next(product, InAppBrowserActivity.class);
        StoreOrdersActivity orders = next(product, StoreOrdersActivity.class);
        String url = pay.getIntent().getStringExtra("url");
        assertTrue(url.startsWith(backend.url()));
        waitFor(() -> screen(orders).contains("尚未确认付款"));
        assertTrue(screen(orders).contains("待支付"));
        // Paying by money leaves the points untouched and records the order as "pending" until
        // payment is confirmed.
        assertEquals(120, points(2));
        assertEquals("pending", backend.table("store_orders").get(0).getString("status"));
    }

    @Test public void ordersShowDeliveryOnlyWhenPaidAndClearOnlyPendingOnes() throws Exception {
        // Seeds four orders: pending, paid and fulfilled ones for user 2, and a pending one for
        // user 1. order_no is "N" + status + user id, so user 1's order is "Npending1".
        for (String[] o : new String[][]{{"2", "pending", "KEY-UNPAID"}, {"2", "paid", "KEY-PAID"}, {"2", "fulfilled", "KEY-SENT"}, {"1", "pending", ""}})
            backend.insert("store_orders", new JSONObject().put("user_id", Integer.parseInt(o[0])).put("status", o[1]).put("delivery_content", o[2])
                    .put("order_no", "N" + o[1] + o[0]).put("product_title", "商品" + o[1]).put("pay_type", "alipay").put("amount", "1.00"));
        login("xiaoming");
        StoreActivity store = fromProfile("商店", StoreActivity.class);
        click(store, "我的订单");
        StoreOrdersActivity orders = next(store, StoreOrdersActivity.class);
        waitFor(() -> screen(orders).contains("KEY-SENT"));
        assertTrue(screen(orders).contains("KEY-PAID"));
        // Delivery content shows only for paid or fulfilled orders, and user 1's order is never
        // listed for user 2.
        assertFalse(screen(orders).contains("KEY-UNPAID"));
        assertFalse(screen(orders).contains("Npending1"));
        click(orders, "清除待支付");
        confirm();
        toast("已清除 1 个待支付订单");
        waitFor(() -> !screen(orders).contains("商品pending"));
        assertTrue(screen(orders).contains("商品paid") && screen(orders).contains("商品fulfilled"));
        // Clearing removes only user 2's single pending order, so the table goes from four rows to
        // three and user 1's pending order remains.
        assertEquals(3, backend.table("store_orders").size());
    }

    // ---- sponsor and lottery

    @Test public void sponsorSubmissionWithProofStaysPendingUntilAnAdminApproves() throws Exception {
        login("xiaoming");
        SponsorActivity sponsor = fromProfile("赞助开发者", SponsorActivity.class);
        waitFor(() -> screen(sponsor).contains("微信收款码"));
        assertTrue(screen(sponsor).contains("支付宝收款码") && screen(sponsor).contains("站长") && screen(sponsor).contains("¥50.00"));
        // Worked number: the amount 18.8 typed here is shown as ¥18.80 once the entry is approved.
        type(sponsor, "赞助金额（元）", "18.8");
        type(sponsor, "留言（可选，最多100字）", "加油");
        click(sponsor, "选择付款截图（可选）");
        Intent pick = shadowOf(sponsor).getNextStartedActivity();
        // The file-picker intent is answered with a PNG file URI, as a chosen screenshot would be.
        // The uploaded proof then gets a URL on the backend.
        shadowOf(sponsor).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(pngFile()));
        click(sponsor, "提交等待确认");
        waitFor(() -> screen(sponsor).contains("你有 1 条赞助记录正在等待管理员确认"));
        // The new entry is read at index 1 of the sponsors table.
        JSONObject row = backend.table("sponsors").get(1);
        assertEquals("pending", row.getString("status"));
        assertTrue(row.getString("proof_url").startsWith(backend.url()));
        // The message stays hidden while the entry is pending. It appears only after the row is
        // marked approved and the list is refreshed.
        assertFalse(screen(sponsor).contains("加油"));
        row.put("status", "approved");
        sponsor.findViewById(R.id.refresh).performClick();
        waitFor(() -> screen(sponsor).contains("加油"));
        assertTrue(screen(sponsor).contains("¥18.80"));
    }

    @Test public void lotteryIsJoinedOnceWhileActive() throws Exception {
        SessionManager session = login("xiaoming");
        LotteryActivity lottery = fromProfile("抽奖中心", LotteryActivity.class);
        waitFor(() -> screen(lottery).contains("四月社区抽奖"));
        assertTrue(screen(lottery).contains("中奖用户：小明"));
        click(lottery, "立即参与");
        toast("参与成功");
        waitFor(() -> screen(lottery).contains("已参与"));
        // put() changes this same object, so each later call sends the lottery_id set just before
        // it.
        JSONObject again = new JSONObject().put("action", "join").put("lottery_id", 1);
        assertEquals("你已经参与过这个抽奖", failure(() -> ApiClient.postJson("lottery.php", again, session.token())));
        // Lottery 2 is refused as already ended.
        assertEquals("抽奖活动已结束", failure(() -> ApiClient.postJson("lottery.php", again.put("lottery_id", 2), session.token())));
        backend.find("lotteries", 1).put("ends_at", "2020-01-01 00:00:00");
        // Moving the end time of lottery 1 into the past makes it refuse even admin's first entry,
        // so the entries table ends with two rows.
        assertEquals("抽奖活动已结束", failure(() -> ApiClient.postJson("lottery.php", again.put("lottery_id", 1), login("admin").token())));
        assertEquals(2, backend.table("lottery_entries").size());
    }

    // ---- software centre

    @Test public void softwareCentreSearchesAndDownloadsFromTheDetail() throws Exception {
        // Opened without a login. Software that has not been reviewed is left out of the list.
        SoftwareCenterActivity centre = fromProfile("软件中心", SoftwareCenterActivity.class);
        waitFor(() -> screen(centre).contains("轻记账"));
        assertFalse(screen(centre).contains("未审核的插件"));
        assertTrue(screen(centre).contains("★ 5.0 (1) · ♡ 0 · 工具"));
        assertTrue(screen(centre).contains("· 其他"));
        // Searching for the developer name keeps the writing assistant and drops the bookkeeping
        // app from the list.
        type(centre, "搜索软件、开发者或分类", "站长");
        click(centre, "搜索");
        waitFor(() -> screen(centre).contains("AI 写作助手") && !screen(centre).contains("轻记账"));
        click(centre, "AI 写作助手");
        SoftwareDetailActivity detail = next(centre, SoftwareDetailActivity.class);
        waitFor(() -> screen(detail).contains("88 下载"));
        assertFalse(screen(detail).contains("编辑"));
        click(detail, "下载");
        started(detail);
        assertTrue(next(detail, InAppBrowserActivity.class).getIntent().getStringExtra("url").endsWith("writer.apk"));
        // Opening the download raises the stored download count from 88 to 89.
        assertEquals(89, backend.find("software", 2).optInt("downloads"));
    }

    @Test public void ratingIsOnePerUserAndFavouritesAreListed() throws Exception {
        login("xiaoming");
        SoftwareDetailActivity detail = start(SoftwareDetailActivity.class, new Intent().putExtra("software_id", 2));
        waitFor(() -> screen(detail).contains("点按星星为软件评分"));
        // Each click hits the first remaining ☆, so the first click gives 1 star and the second
        // gives 2.
        click(detail, "☆");
        waitFor(() -> screen(detail).contains("我的评分：1 星"));
        click(detail, "☆");
        waitFor(() -> screen(detail).contains("我的评分：2 星"));
        // An average of 2.0 from a single rating shows the second rating replaced the first
        // instead of adding another.
        assertTrue(screen(detail).contains("★ 2.0 (1)"));
        click(detail, "收藏");
        waitFor(() -> screen(detail).contains("已收藏"));
        SoftwareCenterActivity centre = start(SoftwareCenterActivity.class);
        click(centre, "收藏");
        SoftwareFavoritesActivity favourites = next(centre, SoftwareFavoritesActivity.class);
        waitFor(() -> screen(favourites).contains("AI 写作助手"));
        assertFalse(screen(favourites).contains("轻记账"));
    }

    /**
     * New software is stored as "pending". It is missing from the public list and shows only in
     * the "mine" list, with the unreviewed label.
     */
    @Test public void publishingGoesIntoReviewAndShowsOnlyUnderMine() throws Exception {
        login("xiaoming");
        SoftwarePublishActivity publish = start(SoftwarePublishActivity.class);
        View form = publish.getWindow().getDecorView();
        type(form, "软件名称", "番茄钟");
        type(form, "版本号，例如 1.0.2", "1.0");
        type(form, "下载链接（http 或 https）", "https://downloads.invalid/tomato.apk");
        click(publish, "提交审核");
        waitFor(publish::isFinishing);
        assertEquals("pending", backend.first("software", "name", "番茄钟").optString("status"));
        SoftwareCenterActivity browse = start(SoftwareCenterActivity.class);
        waitFor(() -> screen(browse).contains("轻记账"));
        assertFalse(screen(browse).contains("番茄钟"));
        SoftwareCenterActivity mine = start(SoftwareCenterActivity.class, new Intent().putExtra("mine", true));
        waitFor(() -> screen(mine).contains("番茄钟"));
        assertTrue(screen(mine).contains("未审核的插件"));
    }

    /**
     * Saving an edit stores the new version and sends the software back to "pending" review.
     */
    @Test public void onlyThePublisherEditsAndDeletes() throws Exception {
        SessionManager session = login("xiaoming");
        SoftwareDetailActivity detail = start(SoftwareDetailActivity.class, new Intent().putExtra("software_id", 1));
        waitFor(() -> screen(detail).contains("编辑"));
        click(detail, "编辑");
        SoftwarePublishActivity edit = next(detail, SoftwarePublishActivity.class);
        type(edit, "版本号，例如 1.0.2", "2.2.0");
        click(edit, "保存并重新提交审核");
        waitFor(edit::isFinishing);
        assertEquals("2.2.0", backend.find("software", 1).optString("version_name"));
        assertEquals("pending", backend.find("software", 1).optString("status"));
        JSONObject delete = new JSONObject().put("action", "delete").put("software_id", 2);
        // Deleting software 2 through the API is refused for xiaoming, while software 1 is his
        // own.
        assertEquals("只能删除自己发布的软件", failure(() -> ApiClient.postJson("software_v53.php", delete, session.token())));
        SoftwareDetailActivity own = start(SoftwareDetailActivity.class, new Intent().putExtra("software_id", 1));
        waitFor(() -> screen(own).contains("审核中"));
        click(own, "删除");
        confirm();
        waitFor(own::isFinishing);
        assertNull(backend.find("software", 1));
        // Deleting the software also removes its ratings.
        assertTrue(backend.where("software_ratings", "software_id", 1).isEmpty());
    }

    // ---- ecosystem

    @Test public void ecosystemHubShowsTrustHighlightsAndCuratedAndGuestsNeedLogin() throws Exception {
        // A guest sees the hub without the reputation section. The follow-feed entry sends a guest
        // to LoginActivity, while resource trust opens without a login.
        EcosystemActivity guest = fromProfile("社区增强", EcosystemActivity.class);
        waitFor(() -> screen(guest).contains("社区精选"));
        assertFalse(screen(guest).contains("社区信誉"));
        click(guest, "我的关注流");
        next(guest, LoginActivity.class);
        click(guest, "资源实测与订阅");
        next(guest, ResourceTrustActivity.class);
        login("xiaoming");
        EcosystemActivity eco = start(EcosystemActivity.class);
        waitFor(() -> screen(eco).contains("社区信誉"));
        assertTrue(screen(eco).contains("分享一个记账小工具") && screen(eco).contains("F-Droid"));
        // After logging in, the reputation section shows, but the admin entry stays hidden from a
        // non-admin.
        assertFalse(screen(eco).contains("生态管理"));
        click(eco, "分享一个记账小工具");
        // Clicking the highlighted post opens its detail with post_id 2.
        assertEquals(2, next(eco, PostDetailActivity.class).getIntent().getIntExtra("post_id", 0));
    }

    @Test public void resourceTrustTakesTestsSubscriptionsAndTakeoverRequests() throws Exception {
        login("xiaoming");
        ResourceTrustActivity trust = start(ResourceTrustActivity.class);
        // The seeded names "轻 记账" and "轻记账" differ only by a space, and the screen flags them as a
        // likely duplicate.
        waitFor(() -> screen(trust).contains("疑似重复：轻 记账"));
        type(trust, "搜索软件名称", "AI");
        click(trust, "搜索");
        waitFor(() -> !screen(trust).contains("轻记账"));
        assertTrue(screen(trust).contains("站长 · 暂无实测"));
        click(trust, "实测反馈");
        confirm("机型与系统版本，例如 Android 14", "Pixel 8 / Android 15");
        // A single positive report gives one test and a 100% success rate.
        waitFor(() -> screen(trust).contains("实测可用 · 实测 1 次 · 可用率 100%"));
        click(trust, "订阅更新");
        waitFor(() -> screen(trust).contains("已订阅"));
        click(trust, "申请接管");
        confirm("说明原发布者停止维护的情况和你的维护计划", "原作者已不再更新");
        toast("接管申请已提交");
        // The second takeover request for the same software is refused, so only one row is ever
        // stored.
        settled(trust);
        click(trust, "申请接管");
        confirm("说明原发布者停止维护的情况和你的维护计划", "再申请一次");
        toast("你已提交过接管申请");
        assertEquals(1, backend.table("takeovers").size());
    }

    @Test public void followFeedShowsOnlyFollowedAuthors() throws Exception {
        // Admin (user 1) follows user 2, so the feed lists user 2's posts and leaves out the
        // welcome post.
        backend.insert("follows", new JSONObject().put("follower_id", 1).put("followee_id", 2));
        login("admin");
        EcosystemActivity eco = start(EcosystemActivity.class);
        waitFor(() -> screen(eco).contains("社区信誉"));
        click(eco, "我的关注流");
        FollowFeedActivity feed = next(eco, FollowFeedActivity.class);
        waitFor(() -> screen(feed).contains("手机收不到验证码怎么办"));
        assertTrue(screen(feed).contains("分享一个记账小工具"));
        assertFalse(screen(feed).contains("欢迎来到帖信社区"));
    }

    @Test public void inviteTreeShowsValidRelationsTwoLevelsDown() throws Exception {
        // Builds a two-level chain: admin invited xiaoming, and xiaoming invited an unverified
        // newbie.
        JSONObject fresh = backend.insert("users", new JSONObject().put("username", "newbie").put("nickname", "新人").put("email_verified", false));
        backend.insert("referrals", new JSONObject().put("inviter_id", 1).put("invitee_id", 2).put("created_at", "2026-02-01 09:00:00"));
        backend.insert("referrals", new JSONObject().put("inviter_id", 2).put("invitee_id", fresh.getInt("id")).put("created_at", "2026-03-01 09:00:00"));
        login("admin");
        EcosystemActivity eco = start(EcosystemActivity.class);
        waitFor(() -> screen(eco).contains("社区信誉"));
        click(eco, "邀请关系");
        InviteTreeActivity tree = next(eco, InviteTreeActivity.class);
        waitFor(() -> screen(tree).contains("我的邀请码：ADMIN001"));
        String s = screen(tree);
        // The counts cover only admin's direct invite. The second level is shown nested under
        // xiaoming with its unverified mark.
        assertTrue(s.contains("已邀请 1 人 · 有效 1 人") && s.contains("小明") && s.contains("└ 新人") && s.contains("未验证"));
    }

    @Test public void decorationsAreSavedOnTheProfile() throws Exception {
        login("xiaoming");
        DecorationCenterActivity deco = fromProfile("装扮中心", DecorationCenterActivity.class);
        waitFor(() -> screen(deco).contains("默认背景 · "));
        settled(deco);
        // The preset and the frame are picked here, then saved to the user row as cover_preset_id
        // 2 and avatar_frame_id 3, and to the session.
        click(deco, "海盐波纹");
        click(deco, "3");
        assertTrue(screen(deco).contains("海盐波纹 · "));
        click(deco, "保存");
        toast("装扮已保存");
        JSONObject u = backend.find("users", 2);
        assertEquals(2, u.optInt("cover_preset_id"));
        assertEquals(3, u.optInt("avatar_frame_id"));
        assertEquals(3, new SessionManager(deco).avatarFrameId());
        AvatarFrameCatalog.remember(deco, new JSONObject().put("id", 1).put("user_id", 2).put("author", new JSONObject().put("avatar_frame_id", 3)));
        assertEquals(0, AvatarFrameCatalog.selected(deco, new JSONObject().put("id", 1)));
        // A fresh decoration screen loads the saved preset again from the server.
        DecorationCenterActivity again = start(DecorationCenterActivity.class);
        waitFor(() -> screen(again).contains("海盐波纹 · "));
    }

    @Test public void ecosystemAdminSetsHighlightsTemplatesAndReviewsTakeovers() throws Exception {
        // Seeds a pending takeover request by user 2 for software 2. Approving it below moves
        // ownership of the software to user 2.
        backend.insert("takeovers", new JSONObject().put("software_id", 2).put("user_id", 2).put("reason", "原作者失联").put("status", "pending"));
        SessionManager ming = login("xiaoming");
        JSONObject set = new JSONObject().put("action", "highlight_set").put("post_id", 3).put("active", true).put("sort", 0);
        // The API refuses highlight_set for a non-admin, and the admin screen finishes at once
        // when xiaoming opens it.
        assertEquals("需要管理员权限", failure(() -> ApiClient.postJson("ecosystem_v54.php", set, ming.token())));
        assertTrue(start(EcosystemAdminActivity.class).isFinishing());
        login("admin");
        EcosystemActivity eco = start(EcosystemActivity.class);
        waitFor(() -> screen(eco).contains("生态管理"));
        click(eco, "生态管理");
        EcosystemAdminActivity admin = next(eco, EcosystemAdminActivity.class);
        click(admin, "设置社区精选帖子");
        type(dialog().getWindow().getDecorView(), "帖子 ID", "3");
        // The first dialog button sets post 3 as a highlight. It is stored as the second row of
        // the highlights table.
        shadowOf(dialog()).clickOnItem(0);
        toast("已加入社区精选");
        assertEquals(3, backend.table("highlights").get(1).optInt("post_id"));
        click(admin, "设置板块发帖模板");
        confirm("板块 ID", "3", "发帖模板正文", "问题描述：\n已尝试：");
        toast("板块模板已保存");
        assertEquals("问题描述：\n已尝试：", backend.first("board_templates", "board_id", 3).optString("template"));
        click(admin, "审核资源维护接管");
        // The takeover list loads asynchronously, so the test waits until the dialog has its items
        // before picking the first one.
        waitFor(() -> dialog() != null && dialog().isShowing() && shadowOf(dialog()).getItems() != null);
        shadowOf(dialog()).clickOnItem(0);
        confirm();
        toast("已批准");
        assertEquals(2, backend.find("software", 2).optInt("user_id"));
    }

    // ---- avatar gallery

    @Test public void avatarGalleryOpensACategoryAndAnImage() throws Exception {
        login("xiaoming");
        AvatarGalleryActivity gallery = fromProfile("头像大全", AvatarGalleryActivity.class);
        GridView grid = first(gallery.getWindow().getDecorView(), GridView.class);
        // The top level lists two categories. Clicking one opens another AvatarGalleryActivity for
        // that category, whose two images load the same way.
        waitFor(() -> grid.getAdapter().getCount() == 2);
        assertEquals("动漫", ((JSONObject) grid.getAdapter().getItem(0)).optString("name"));
        click(gallery, "风景");
        AvatarGalleryActivity category = next(gallery, AvatarGalleryActivity.class);
        GridView images = first(category.getWindow().getDecorView(), GridView.class);
        waitFor(() -> images.getAdapter().getCount() == 2);
        // The click goes through the adapter's view for the first image, which opens
        // ImageViewerActivity with a backend URL.
        images.getAdapter().getView(0, null, images).performClick();
        ImageViewerActivity viewer = next(category, ImageViewerActivity.class);
        assertTrue(viewer.getIntent().getStringExtra("url").startsWith(backend.url()));
    }
}
