/*
 * Decides whether a tool may be opened and returns true only when it may. The user must first pass
 * UiUtil.requireLogin. Then, if the given config key is non-empty and enabled (the default is
 * off), the user must also be a member. Otherwise a dialog explains the restriction and offers a
 * button that opens MyAccountActivity.
 */
package com.ixronor.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

public final class ToolGate {
    ToolGate() {}

    public static boolean require(Activity activity, SessionManager session, String memberOnlyConfig, String toolName) {
        if (activity == null) return false;
        // A null session is replaced with one built from the activity, so callers may pass null.
        if (session == null) session = new SessionManager(activity);
        if (!UiUtil.requireLogin(activity, session, "登录后才能使用“" + toolName + "”")) return false;
        // the config flag marks the tool as members-only
        if (memberOnlyConfig != null && memberOnlyConfig.length() > 0
                && AppConfig.enabled(activity, memberOnlyConfig, false)
                && !session.isMember()) {
            // The dialog is shown and false is returned at once; the tool stays blocked even if
            // the user goes on to view membership.
            new AlertDialog.Builder(activity)
                    .setTitle("会员专享工具")
                    .setMessage("后台已将“" + toolName + "”设为会员功能，开通会员后即可使用。")
                    .setNegativeButton("暂不开通", null)
                    .setPositiveButton("查看会员", new ToolGateMembershipListener(activity))
                    .show();
            return false;
        }
        return true;
    }

    static class ToolGateMembershipListener implements DialogInterface.OnClickListener {
        private final Activity host;

        ToolGateMembershipListener(Activity activity) {
            host = activity;
        }

        @Override public void onClick(DialogInterface dialog, int which) {
            // Leaves this activity in place underneath, so the user can come back to it after the
            // account screen.
            host.startActivity(new Intent(host, MyAccountActivity.class));
        }

    }

}
