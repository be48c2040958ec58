package com.ixronor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import stub.backend.Accounts;
import stub.backend.Admin;

/** The admin jobs, each started from the profile tab's admin row against the stand-in backend, and the rules they rest on. */
public class AdminTest extends AppTest {

    /** Signs the admin in, opens 我的 → 管理员面板 and waits for the dashboard. */
    private AdminPanelActivity openPanel() throws Exception {
        login("admin");
        MainActivity main = start(MainActivity.class);
        click(main, "我的");
        click(main, "管理员面板");
        AdminPanelActivity panel = next(main, AdminPanelActivity.class);
        waitFor(() -> screen(panel).contains("管理概况"));
        return panel;
    }

    private AdminPanelActivity openSection(String module, String shows) throws Exception {
        AdminPanelActivity panel = openPanel();
        click(panel, module);
        waitFor(() -> screen(panel).contains(shows));
        return panel;
    }

    private AdminV4Activity openV4() throws Exception {
        AdminPanelActivity panel = openPanel();
        click(panel, "运营中心");
        AdminV4Activity v4 = next(panel, AdminV4Activity.class);
        waitFor(() -> screen(v4).contains("最近管理日志"));
        return v4;
    }

    private static AlertDialog dialog() { return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog(); }

    private static EditText field(View v, String hint) {
        if (v instanceof EditText && hint.contentEquals(((EditText) v).getHint())) return (EditText) v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) { EditText e = field(((ViewGroup) v).getChildAt(i), hint); if (e != null) return e; }
        return null;
    }

    private static void type(View root, String hint, String text) {
        EditText e = field(root, hint);
        if (e == null) throw new AssertionError("no field \"" + hint + "\":\n" + texts(root));
        e.setText(text);
    }

    private static void type(Activity a, String hint, String text) { type(a.getWindow().getDecorView(), hint, text); }

    /** Fills the latest dialog's fields (hint, text, hint, text ...) and presses the given button. */
    private static void press(int button, String... hintsAndTexts) {
        AlertDialog d = dialog();
        for (int i = 0; i < hintsAndTexts.length; i += 2) type(d.getWindow().getDecorView(), hintsAndTexts[i], hintsAndTexts[i + 1]);
        d.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void confirm(String... hintsAndTexts) { press(DialogInterface.BUTTON_POSITIVE, hintsAndTexts); }

    private static void toast(String text) { waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains(text)); }

    /** The card of the list (a child of the scrolled content) that shows a text containing this part. */
    private static View card(Activity a, String part) {
        View v = find(a.getWindow().getDecorView(), part);
        if (v == null) throw new AssertionError("nothing shows \"" + part + "\":\n" + screen(a));
        while (!(v.getParent().getParent() instanceof ScrollView)) v = (View) v.getParent();
        return v;
    }

    private static TextView find(View v, String part) {
        if (v == null || v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(part)) return (TextView) v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) { TextView t = find(((ViewGroup) v).getChildAt(i), part); if (t != null) return t; }
        return null;
    }

    /** Clicks the button showing this text inside the card that shows the given part. */
    private static void tap(Activity a, String cardPart, String button) {
        View v = findText(card(a, cardPart), button);
        if (v == null) throw new AssertionError("no \"" + button + "\" on the card of \"" + cardPart + "\"");
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Answers the image picker the activity opened with a small PNG. */
    private static void pickImage(Activity a) throws Exception {
        File file = File.createTempFile("pick", ".png");
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF2F80ED);
        try (FileOutputStream out = new FileOutputStream(file)) { bitmap.compress(Bitmap.CompressFormat.PNG, 100, out); }
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(ImagePickerActivity.class.getName(), pick.getComponent().getClassName());
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    private JSONObject user(int id) { return backend.find("users", id); }

    // ---- the panel's jobs

    @Test public void dashboardOpensFromTheProfileTabAndListsTheAudit() throws Exception {
        AdminPanelActivity panel = openPanel();
        String s = screen(panel);
        assertTrue(s, s.contains("2\n用户") && s.contains("3\n帖子") && s.contains("服务器数据完整性正常") && s.contains("暂无管理日志"));
        click(panel, "帖子精华");
        waitFor(() -> screen(panel).contains("搜索帖子"));
        tap(panel, "分享一个记账小工具", "设为精华");
        waitFor(() -> screen(panel).contains("取消精华"));
        panel.onBackPressed();
        waitFor(() -> screen(panel).contains("设置精华"));
    }

    @Test public void usersAreSearchedEditedLoggedOutAndDeleted() throws Exception {
        AdminPanelActivity panel = openSection("用户与权限", "小明");
        type(panel, "用户名、昵称、邮箱、ID、称号或QQ", "20002");
        click(panel, "搜索用户");
        waitFor(() -> !screen(panel).contains("站长"));
        click(panel, "编辑");
        confirm("称号", "版主", "积分", "300");
        waitFor(() -> screen(panel).contains("称号：版主"));
        assertEquals(300, user(2).optInt("points"));
        String token = Accounts.session(backend, user(2), "phone", "phone", null).getString("token");
        click(panel, "退出设备");
        confirm();
        toast("全部设备已退出");
        assertTrue(backend.where("sessions", "token", token).isEmpty());
        click(panel, "删除");
        confirm("输入用户名", "xiaomin");
        toast("输入的用户名不一致");
        assertFalse(user(2).optBoolean("deleted"));
        click(panel, "删除");
        confirm("输入用户名", "xiaoming");
        waitFor(() -> screen(panel).contains("状态：已删除"));
        assertTrue(user(2).optBoolean("deleted"));
    }

    @Test public void aBanBlocksTheLoginUntilTheUnban() throws Exception {
        String token = Accounts.session(backend, user(2), "phone", "phone", null).getString("token");
        AdminPanelActivity panel = openSection("用户与权限", "小明");
        tap(panel, "小明", "封禁");
        confirm("封禁原因", "刷屏");
        waitFor(() -> screen(panel).contains("状态：已封禁"));
        try { ApiClient.get("me.php", token); fail("the banned user's session still works"); } catch (ApiClient.AuthExpiredException expected) {}
        LoginActivity login = start(LoginActivity.class);
        ((EditText) login.findViewById(R.id.username)).setText("xiaoming");
        ((EditText) login.findViewById(R.id.password)).setText("ming-pass-2");
        login.findViewById(R.id.actionButton).performClick();
        toast("账号已被封禁");
        assertTrue(String.valueOf(ShadowToast.getTextOfLatestToast()).contains("刷屏"));
        assertTrue(new SessionManager(login).isAdmin());
        tap(panel, "小明", "解封");
        confirm();
        waitFor(() -> screen(panel).contains("状态：正常"));
        login.findViewById(R.id.actionButton).performClick();
        waitFor(login::isFinishing);
        assertEquals("xiaoming", new SessionManager(login).username());
    }

    @Test public void postsAreApprovedRejectedFeaturedAndDeleted() throws Exception {
        backend.find("posts", 3).put("status", "pending");
        AdminPanelActivity panel = openSection("帖子管理", "手机收不到验证码怎么办");
        tap(panel, "手机收不到验证码怎么办", "通过");
        waitFor(() -> "approved".equals(backend.find("posts", 3).optString("status")));
        tap(panel, "分享一个记账小工具", "驳回");
        confirm("驳回原因", "广告嫌疑");
        waitFor(() -> screen(panel).contains("审核备注：广告嫌疑"));
        tap(panel, "手机收不到验证码怎么办", "设为精华");
        waitFor(() -> backend.find("posts", 3).optInt("featured_override") == 1);
        JSONObject featured = ApiClient.get("moments.php?sort=featured", null);
        assertTrue(featured.toString().contains("手机收不到验证码怎么办"));
        tap(panel, "欢迎来到帖信社区", "删除");
        confirm();
        waitFor(() -> "deleted".equals(backend.find("posts", 1).optString("status")));
        tap(panel, "手机收不到验证码怎么办", "查看");
        assertEquals(3, shadowOf(panel).getNextStartedActivity().getIntExtra("post_id", 0));
    }

    @Test public void boardsAreAddedWithAnImageEditedAndDeleted() throws Exception {
        AdminPanelActivity panel = openSection("论坛板块", "综合讨论");
        click(panel, "＋ 新增板块");
        AlertDialog form = dialog();
        findText(form.getWindow().getDecorView(), "选择板块图片").performClick();
        pickImage(panel);
        waitFor(() -> findText(form.getWindow().getDecorView(), "已选择板块图片") != null);
        confirm("板块名称", "摄影", "板块说明", "晒图与器材");
        waitFor(() -> screen(panel).contains("摄影  #4"));
        assertTrue(backend.find("boards", 4).optString("image_url").contains("/uploads/"));
        tap(panel, "摄影  #4", "编辑");
        confirm("板块名称", "摄影与旅行");
        waitFor(() -> screen(panel).contains("摄影与旅行  #4"));
        tap(panel, "综合讨论  #1", "删除");
        confirm();
        toast("该板块还有帖子，不能删除");
        tap(panel, "摄影与旅行  #4", "删除");
        confirm();
        waitFor(() -> !screen(panel).contains("摄影与旅行"));
    }
}
