/*
 * Claims all of a logged-in user's daily task rewards in the background when check is called. A
 * static running flag, set under the class lock in check and cleared under the same lock in a
 * finally block, keeps at most one claim request in flight across all callers. On success, a
 * UI-thread runnable stores the returned user, refreshes the points display when the caller is
 * MainActivity, and, for a positive reward, drops cached profile and leaderboard data and shows a
 * toast. Failures are swallowed, so nothing is shown.
 */
package com.ixronor.app;

import android.app.Activity;
import android.widget.Toast;

import org.json.JSONObject;

public final class TaskAutoClaimer {
    /**
     * Shared by every caller; while it is true, check returns without starting a thread.
     */
    private static boolean running;

    TaskAutoClaimer() {}

    public static synchronized void check(Activity activity, SessionManager session) {
        // A null activity or session, a logged-out session, or a claim already in flight all make
        // this call a no-op.
        if (activity == null || session == null || !session.isLoggedIn() || running) return;
        running = true;
        new Thread(new TaskAutoClaimRunnable(session, activity)).start();
    }

    static class TaskAutoClaimRunnable implements Runnable {
        private final SessionManager session;
        private final Activity activity;

        TaskAutoClaimRunnable(SessionManager session, Activity activity) {
            this.session = session;
            this.activity = activity;
        }

        @Override public void run() {
            try {
                JSONObject body = new JSONObject();
                body.put("action", "task_claim_all");
                JSONObject response = ApiClient.postJson("community_v4.php", body, session.token());
                // The user object may be absent, in which case the session is left unchanged.
                JSONObject user = response.optJSONObject("user");
                // Defaults to 0 when missing, and then no toast is shown and no cache entries are
                // removed.
                int reward = response.optInt("reward", 0);

                // The flag is released in the finally block, which can run before this runnable
                // executes on the UI thread.
                activity.runOnUiThread(new TaskClaimRewardRunnable(user, session, reward, activity));
            } catch (Exception ignored) {
            } finally {
                // allow the next check() to start a new claim
                synchronized (TaskAutoClaimer.class) { running = false; }
            }
        }

        class TaskClaimRewardRunnable implements Runnable {
            private final JSONObject user;
            private final SessionManager session;
            private final int reward;
            private final Activity activity;

            TaskClaimRewardRunnable(JSONObject user, SessionManager session,int reward, Activity activity) {
                this.user = user;
                this.session = session;
                this.reward = reward;
                this.activity = activity;
            }

            @Override public void run() {
                if (user != null) session.updateUser(user);
                // Only MainActivity has its points display refreshed; other activities just get
                // the session update and the toast.
                if (activity instanceof MainActivity) ((MainActivity) activity).showPoints();
                if (reward > 0) {
                    // userId is read after updateUser, so the entries removed belong to the user
                    // the response returned, if any.
                    MainDataCache.remove(activity.getApplicationContext(),
                            session.userId(), "profile");
                    MainDataCache.remove(activity.getApplicationContext(),
                            session.userId(), "points_leaderboard");
                    Toast.makeText(activity,
                            "每日任务奖励已自动领取：+"
                            + reward
                            + " 积分",
                            Toast.LENGTH_LONG).show();
                }
            }
        }

    }

}
