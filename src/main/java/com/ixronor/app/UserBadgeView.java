package com.ixronor.app;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;

/** A user's name with the badges the account carries, and the badges of a post. */
public final class UserBadgeView {
    UserBadgeView() {}

    /** The name (or the fallback when the user is gone) followed by its badges when asked. */
    public static LinearLayout compactNameLine(Context c, JSONObject user, String fallbackName, int sp, int color, boolean withBadges) {
        LinearLayout line = UiUtil.row(c);
        String name = user == null ? fallbackName : user.isNull("nickname") ? user.optString("username", fallbackName) : user.optString("nickname", user.optString("username", fallbackName));
        TextView t = UiUtil.text(c, name.length() == 0 ? fallbackName : name, sp, color);
        t.setTypeface(null, Typeface.BOLD); t.setSingleLine(true); t.setEllipsize(TextUtils.TruncateAt.END);
        line.addView(t, new LinearLayout.LayoutParams(-2, -2, 1));
        if (!withBadges || user == null) return line;
        int size = Math.max(14, sp + 2);
        if (user.optBoolean("is_admin")) badge(c, line, R.drawable.ic_official, "官方", size);
        if (user.optBoolean("is_member")) badge(c, line, R.drawable.badge_vip, "会员", size);
        return line;
    }

    /** The featured mark of a post; empty when it has none. */
    public static LinearLayout postBadges(Context c, JSONObject post, int sizeDp) {
        LinearLayout row = UiUtil.row(c);
        if (post == null) return row;
        if (post.optBoolean("is_featured")) badge(c, row, R.drawable.badge_star, "精华", sizeDp);
        return row;
    }

    private static void badge(Context c, LinearLayout row, int res, String label, int sizeDp) {
        ImageView i = new ImageView(c); i.setImageResource(res); i.setContentDescription(label); i.setScaleType(ImageView.ScaleType.FIT_CENTER);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(UiUtil.dp(c, sizeDp), UiUtil.dp(c, sizeDp)); lp.leftMargin = UiUtil.dp(c, 4); lp.gravity = Gravity.CENTER_VERTICAL;
        row.addView(i, lp);
    }
}
