/*
 * Restyles the header of screens that have a TextView with id back. The back view becomes a 44dp
 * centered arrow with press feedback. If its parent is a LinearLayout, that row gets the panel
 * color, padding and a 56dp height when its height is fixed. Child index 1 becomes a bold 18sp
 * title, and other non-empty text children become 13sp accent buttons. Screens without the back
 * view are left untouched.
 */
package com.ixronor.app;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 统一二级页顶部栏样式：返回键、标题与其余文字按钮在运行期调整。
 */
public final class NovaChrome {
    NovaChrome() {}

    public static void apply(Activity activity) {
        if (activity == null) return;
        try {
            final View backView = activity.findViewById(R.id.back);
            // findViewById returning null also fails this instanceof check, so screens without a
            // back TextView exit here.
            if (!(backView instanceof TextView)) return;
            final TextView back = (TextView) backView;
            back.setText("‹");
            back.setContentDescription("返回");
            back.setTextSize(31);
            back.setTextColor(activity.getResources().getColor(R.color.text));
            back.setGravity(Gravity.CENTER);
            back.setPadding(0, 0, 0, UiUtil.dp(activity, 2));
            back.setBackgroundColor(Color.TRANSPARENT);
            Motion.press(back);
            final ViewGroup.LayoutParams backLp = back.getLayoutParams();
            backLp.width = UiUtil.dp(activity, 44);
            backLp.height = UiUtil.dp(activity, 44);
            back.setLayoutParams(backLp);

            if (!(back.getParent() instanceof LinearLayout)) return;
            final LinearLayout header = (LinearLayout) back.getParent();

            header.setGravity(Gravity.CENTER_VERTICAL);
            header.setPadding(UiUtil.dp(activity, 8), UiUtil.dp(activity, 5), UiUtil.dp(activity, 8), UiUtil.dp(activity, 5));
            header.setBackgroundColor(activity.getResources().getColor(R.color.panel));
            final ViewGroup.LayoutParams headerLp = header.getLayoutParams();
            // Only a fixed positive height is replaced, because match_parent and wrap_content are
            // negative constants and so keep their value.
            if (headerLp != null && headerLp.height > 0) headerLp.height = UiUtil.dp(activity, 56);
            header.setLayoutParams(headerLp);

            for (int i = 0; i < header.getChildCount(); i++) {
                final View child = header.getChildAt(i);
                if (child == back || !(child instanceof TextView)) continue;
                final TextView text = (TextView) child;
                // The index counts positions within the header. If back itself sits at index 1,
                // the back check skips it and no child gets title styling.
                if (i == 1) {
                    // 第二个子视图作为标题。
                    text.setTextSize(18);
                    text.setTextColor(activity.getResources().getColor(R.color.text));
                    text.setGravity(Gravity.CENTER);
                    text.setTypeface(null, Typeface.BOLD);
                } else if (text.getText() != null && text.getText().length() > 0) {
                    text.setTextSize(13);
                    text.setTextColor(activity.getResources().getColor(R.color.accent));
                    text.setGravity(Gravity.CENTER);
                    text.setBackgroundColor(Color.TRANSPARENT);
                    text.setPadding(UiUtil.dp(activity, 10), 0, UiUtil.dp(activity, 10), 0);
                    Motion.press(text);
                }
            }
        } catch (Exception ignored) {}
    }
}
