/*
 * Shows a scrollable list of lottery events fetched from the server and lets the user join active
 * ones. onCreate builds the view tree, then load starts a LoadTask thread that calls ApiClient.get
 * and posts the outcome back with runOnUiThread, where render rebuilds every card. The loading
 * flag is set in load and cleared only by the load result or error runnables; it stops a second
 * load from overlapping and also makes join refuse. Joining posts a JSON body on another thread:
 * success shows a toast and reloads, while failure restores the button.
 */
package com.ixronor.app;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

public class LotteryActivity extends BaseActivity {
  private SessionManager session;
  private LinearLayout list;
  private ProgressBar progress;
  /**
   * Only touched on the UI thread: load runs from lifecycle callbacks, clicks or posted runnables,
   * and the background tasks reset it through runOnUiThread.
   */
  private boolean loading;

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    session = new SessionManager(this);
    // build must run before load, because load shows progress and the later render fills list, and
    // both fields are created in build.
    build();
    load();
  }

  private void build() {
    LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(getResources().getColor(R.color.bg));
    LinearLayout header = new LinearLayout(this);
    header.setGravity(Gravity.CENTER_VERTICAL); header.setPadding(UiUtil.dp(this,8),UiUtil.dp(this,6),UiUtil.dp(this,8),UiUtil.dp(this,6)); header.setBackgroundColor(getResources().getColor(R.color.panel));
    TextView back = UiUtil.text(this, "‹ 返回", 16, getResources().getColor(R.color.accent)); back.setGravity(Gravity.CENTER); header.addView(back, new LinearLayout.LayoutParams(UiUtil.dp(this,76),UiUtil.dp(this,52)));
    TextView title = UiUtil.text(this, "抽奖中心", 21, getResources().getColor(R.color.text)); title.setGravity(Gravity.CENTER); title.setTypeface(null, Typeface.BOLD); header.addView(title, new LinearLayout.LayoutParams(0,UiUtil.dp(this,52),1));
    TextView refresh = UiUtil.text(this, "刷新", 15, getResources().getColor(R.color.accent)); refresh.setGravity(Gravity.CENTER); header.addView(refresh, new LinearLayout.LayoutParams(UiUtil.dp(this,76),UiUtil.dp(this,52))); root.addView(header, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,UiUtil.dp(this,64)));
    // A 3dp indeterminate strip kept GONE until load makes it visible; the load runnables hide it
    // again.
    progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal); progress.setIndeterminate(true); progress.setVisibility(View.GONE); root.addView(progress, new LinearLayout.LayoutParams(-1,UiUtil.dp(this,3)));
    ScrollView scroll = new ScrollView(this); scroll.setFillViewport(true); scroll.setOverScrollMode(View.OVER_SCROLL_NEVER);
    list = new LinearLayout(this); list.setOrientation(LinearLayout.VERTICAL); list.setPadding(UiUtil.dp(this,14),UiUtil.dp(this,10),UiUtil.dp(this,14),UiUtil.dp(this,28));
    // The scroll view gets height 0 with weight 1, so it takes all vertical space left under the
    // 64dp header and the progress strip.
    scroll.addView(list, new FrameLayout.LayoutParams(-1,-2)); root.addView(scroll, new LinearLayout.LayoutParams(-1,0,1)); setContentView(root);
    back.setOnClickListener(new FinishClickListener()); refresh.setOnClickListener(new RefreshClickListener()); UiUtil.liquidPress(back); UiUtil.liquidPress(refresh);
  }

  /**
   * onResume also runs right after onCreate, when list is still empty; the child-count check skips
   * that first call so only one request starts. Once render has run, list holds at least its title
   * and note, so returning to the screen reloads.
   */
  @Override protected void onResume() { super.onResume(); if (list != null && list.getChildCount() > 0) load(); }
  private void load() {
    // A load already in flight makes repeated refresh taps and resumes do nothing instead of
    // starting parallel requests.
    if (loading) return; loading = true; progress.setVisibility(View.VISIBLE);
    LoadTask task = new LoadTask();
    new Thread(task).start();
  }

  /**
   * Clears and rebuilds the whole list, so the header title and rule note are always the first two
   * children.
   */
  private void render(JSONArray items) { list.removeAllViews(); TextView title = UiUtil.text(this, "社区抽奖", 22, getResources().getColor(R.color.text)); title.setTypeface(null, Typeface.BOLD); list.addView(title); TextView note = UiUtil.text(this, "每个活动每人只能参与一次，开奖结果由服务器随机产生。", 13, getResources().getColor(R.color.muted)); note.setPadding(0,UiUtil.dp(this,5),0,UiUtil.dp(this,12)); list.addView(note);
    // A null or empty array shows a single centred placeholder; otherwise each element is passed
    // to addLottery with its array position.
    if (items == null || items.length() == 0) { TextView empty = UiUtil.text(this, "暂时没有抽奖活动", 14, getResources().getColor(R.color.muted)); empty.setGravity(Gravity.CENTER); empty.setPadding(0,UiUtil.dp(this,60),0,UiUtil.dp(this,60)); list.addView(empty); return; } for (int i=0;i<items.length();i++) addLottery(items.optJSONObject(i), i); }
  /**
   * Non-object elements are skipped, but the caller's index still advances, so animation order
   * follows array position rather than card count.
   */
  private void addLottery(final JSONObject item, int index) { if (item == null) return; LinearLayout card = UiUtil.card(this); card.setPadding(UiUtil.dp(this,16),UiUtil.dp(this,15),UiUtil.dp(this,16),UiUtil.dp(this,15)); LinearLayout top = new LinearLayout(this); top.setGravity(Gravity.CENTER_VERTICAL); TextView titleView = UiUtil.text(this, item.optString("title","社区抽奖"), 18, getResources().getColor(R.color.text)); titleView.setTypeface(null, Typeface.BOLD); top.addView(titleView, new LinearLayout.LayoutParams(0,-2,1)); TextView status = UiUtil.text(this, statusText(item.optString("status")), 12, statusColor(item.optString("status"))); status.setPadding(UiUtil.dp(this,10),UiUtil.dp(this,5),UiUtil.dp(this,10),UiUtil.dp(this,5)); status.setBackgroundResource(R.drawable.bg_chip); top.addView(status); card.addView(top);
    TextView prize = UiUtil.text(this, "奖品：" + item.optString("prize","神秘奖品"), 16, getResources().getColor(R.color.accent)); prize.setTypeface(null, Typeface.BOLD); prize.setPadding(0,UiUtil.dp(this,10),0,0); card.addView(prize); String desc = item.optString("description"); if (desc.length() > 0) { TextView d = UiUtil.text(this, desc, 14, getResources().getColor(R.color.text)); d.setPadding(0,UiUtil.dp(this,8),0,0); card.addView(d); } String end = item.optString("ends_at");
    // optInt gives 0 when a count is missing. The deadline line is appended only when ends_at is
    // non-empty, e.g. "参与人数：12 · 中奖名额：3".
    String meta = "参与人数：" + item.optInt("entry_count") + " · 中奖名额：" + item.optInt("winner_count") + (end.length() > 0 ? "\n截止时间：" + end : ""); card.addView(UiUtil.text(this, meta, 12, getResources().getColor(R.color.muted)));
    // Winner nicknames are joined with "、"; non-object entries are skipped and a missing nickname
    // becomes "用户". The line is added only when at least one winner entry exists.
    JSONArray winners = item.optJSONArray("winners"); if (winners != null && winners.length() > 0) { StringBuilder names = new StringBuilder(); for (int i=0;i<winners.length();i++) { JSONObject w = winners.optJSONObject(i); if (w == null) continue; if (names.length()>0) names.append("、"); names.append(w.optString("nickname","用户")); } TextView winnerText = UiUtil.text(this, "中奖用户：" + names, 14, getResources().getColor(R.color.success)); winnerText.setPadding(0,UiUtil.dp(this,10),0,0); card.addView(winnerText); }
    String lotteryStatus = item.optString("status");
    final TextView action = UiUtil.text(this, actionText(item), 14, 0xFFFFFFFF); action.setGravity(Gravity.CENTER); action.setTypeface(null, Typeface.BOLD); action.setBackgroundResource(R.drawable.bg_button); LinearLayout.LayoutParams actionParams = new LinearLayout.LayoutParams(-1, UiUtil.dp(this,48)); actionParams.setMargins(0,UiUtil.dp(this,13),0,0); card.addView(action, actionParams);
    // Only an "active" lottery the user has not joined gets a listener. Every other card keeps the
    // button disabled with muted text and the chip background.
    boolean canJoin = "active".equals(lotteryStatus) && !item.optBoolean("joined"); action.setEnabled(canJoin); if (!canJoin) { action.setTextColor(getResources().getColor(R.color.muted)); action.setBackgroundResource(R.drawable.bg_chip); } else { action.setOnClickListener(new JoinClickListener(item, action)); }
    // Only the first six positions (index 0 to 5) get the reveal animation.
    list.addView(card); if (index < 6) Motion.reveal(card, index); }
  /**
   * Refused while a load runs. The button stays disabled with the "参与中…" label until the reload
   * rebuilds the cards or JoinErrorRunnable restores it.
   */
  private void join(int id, final TextView button) { if (loading) return; button.setEnabled(false); button.setText("参与中…"); JoinTask task = new JoinTask(id, button); new Thread(task).start(); }
  /**
   * Any status other than drawn, closed or ended, including a missing one, is shown as "进行中".
   */
  private String statusText(String s) { return "drawn".equals(s) ? "已开奖" : "closed".equals(s) ? "已关闭" : "ended".equals(s) ? "待开奖" : "进行中"; }
  /**
   * Green for active, accent for drawn, muted for every other value.
   */
  private int statusColor(String s) { return "active".equals(s) ? getResources().getColor(R.color.success) : "drawn".equals(s) ? getResources().getColor(R.color.accent) : getResources().getColor(R.color.muted); }
  /**
   * Status wins over the joined flag: a drawn lottery with joined true shows "已公布结果". joined is
   * only consulted for other statuses, giving "已参与" or "立即参与".
   */
  private String actionText(JSONObject item) { String s = item.optString("status"); return "drawn".equals(s) ? "已公布结果" : "ended".equals(s) ? "等待开奖" : "closed".equals(s) ? "活动已关闭" : item.optBoolean("joined") ? "已参与" : "立即参与"; }

  class FinishClickListener implements View.OnClickListener {
    private final LotteryActivity activity;
    FinishClickListener() { this.activity = LotteryActivity.this; }
    @Override
    public void onClick(View v) { activity.finish(); }
  }

  class RefreshClickListener implements View.OnClickListener {
    private final LotteryActivity activity;
    RefreshClickListener() { this.activity = LotteryActivity.this; }
    @Override
    public void onClick(View v) { activity.load(); }
  }

  /**
   * Captures the item and its button when the card is built; the id is read at click time and
   * defaults to 0 if missing.
   */
  class JoinClickListener implements View.OnClickListener {
    private final LotteryActivity activity;
    private final JSONObject item;
    private final TextView action;
    JoinClickListener(JSONObject item, TextView action) { this.activity = LotteryActivity.this; this.item = item; this.action = action; }
    @Override
    public void onClick(View v) { activity.join(item.optInt("id"), action); }
  }

  class LoadTask implements Runnable {
    private final LotteryActivity activity;
    LoadTask() { this.activity = LotteryActivity.this; }
    @Override
    public void run() {
      // Runs off the UI thread. Any exception from the token lookup or the request is routed to
      // LoadErrorRunnable, so loading is always reset.
      try { final JSONObject data = ApiClient.get("lottery.php", activity.session.token()); activity.runOnUiThread(new LoadResultRunnable(data));
      } catch (Exception exception) { activity.runOnUiThread(new LoadErrorRunnable(exception)); }
    }

    class LoadResultRunnable implements Runnable {
      private final LoadTask task;
      private final JSONObject data;
      LoadResultRunnable(JSONObject data) { this.task = LoadTask.this; this.data = data; }
      /**
       * loading is cleared before render; a response without an "items" array yields null and
       * renders the empty placeholder.
       */
      @Override
      public void run() { task.activity.loading = false; task.activity.progress.setVisibility(View.GONE); task.activity.render(data.optJSONArray("items")); }
    }

    class LoadErrorRunnable implements Runnable {
      private final LoadTask task;
      private final Exception exception;
      LoadErrorRunnable(Exception exception) { this.task = LoadTask.this; this.exception = exception; }
      @Override
      public void run() {
        task.activity.loading = false;
        task.activity.progress.setVisibility(View.GONE);
        // The exception text is shown as a long toast only when handleApiError returns false.
        if (!UiUtil.handleApiError(task.activity, task.activity.session, exception)) {
          Toast.makeText(task.activity, UiUtil.safe(exception), Toast.LENGTH_LONG).show();
        }
      }
    }
  }

  class JoinTask implements Runnable {
    private final LotteryActivity activity;
    private final int id;
    private final TextView button;
    JoinTask(int id, TextView button) { this.activity = LotteryActivity.this; this.id = id; this.button = button; }
    @Override
    public void run() {
      // Sends {"action":"join","lottery_id":id} with the session token; the response is handed to
      // JoinSuccessRunnable unchanged.
      try { JSONObject body = new JSONObject(); body.put("action", "join"); body.put("lottery_id", id); JSONObject data = ApiClient.postJson("lottery.php", body, activity.session.token()); activity.runOnUiThread(new JoinSuccessRunnable(data));
      } catch (Exception exception) { activity.runOnUiThread(new JoinErrorRunnable(button, exception)); }
    }

    /**
     * Shows the server message or the "参与成功" default, then calls load. The disabled button is not
     * re-enabled here; the reload's render replaces it with a fresh card.
     */
    class JoinSuccessRunnable implements Runnable {
      private final JoinTask task;
      private final JSONObject data;
      JoinSuccessRunnable(JSONObject data) { this.task = JoinTask.this; this.data = data; }
      @Override
      public void run() { Toast.makeText(task.activity, data.optString("message","参与成功"), Toast.LENGTH_SHORT).show(); task.activity.load(); }
    }

    class JoinErrorRunnable implements Runnable {
      private final JoinTask task;
      private final TextView button;
      private final Exception exception;
      JoinErrorRunnable(TextView button, Exception exception) { this.task = JoinTask.this; this.button = button; this.exception = exception; }
      @Override
      public void run() {
        // Restores the "立即参与" label, since only an enabled join button can start a JoinTask.
        button.setEnabled(true);
        button.setText("立即参与");
        if (!UiUtil.handleApiError(task.activity, task.activity.session, exception)) {
          Toast.makeText(task.activity, UiUtil.safe(exception), Toast.LENGTH_LONG).show();
        }
      }
    }
  }
}
