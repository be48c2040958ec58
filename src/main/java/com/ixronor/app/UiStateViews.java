/*
 * Builds full-page placeholder views for empty, error and maintenance states. imageState assembles
 * a centred column holding an image with an optional title, subtitle and action button. replace
 * puts that column into an existing container, and showServerError wraps it in a new root that
 * becomes the activity's whole content view. showMaintenance builds its own layout in the same
 * style, with the app icon, a default message and an optional retry button. Every padding, margin
 * and fixed height goes through UiUtil.dp, so all sizes are in density-independent pixels.
 */
package com.ixronor.app;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Reusable full-page states.
 */
public final class UiStateViews {
    UiStateViews() {}

    /**
     * Returns a new vertical column and adds each part only when it has content, so callers can
     * pass null or blank text to drop a line. The image always comes first, at full width and a
     * fixed 220dp height, and is scaled to fit inside that box.
     */
    public static LinearLayout imageState(Context context, int imageResourceId, String title,
                                          String subtitle, String buttonText, View.OnClickListener action) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER_HORIZONTAL);
        layout.setPadding(UiUtil.dp(context, 24), UiUtil.dp(context, 34), UiUtil.dp(context, 24), UiUtil.dp(context, 42));

        ImageView image = new ImageView(context);
        image.setImageResource(imageResourceId);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        image.setAdjustViewBounds(true);
        layout.addView(image, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, UiUtil.dp(context, 220)));

        // Blank means empty after trim, so a title made only of spaces adds no heading.
        if (title != null && title.trim().length() > 0) {
            TextView heading = UiUtil.text(context, title, 20, context.getResources().getColor(R.color.text));
            heading.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            heading.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams headingLayout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            headingLayout.setMargins(0, UiUtil.dp(context, 14), 0, 0);
            layout.addView(heading, headingLayout);
        }

        if (subtitle != null && subtitle.trim().length() > 0) {
            TextView message = UiUtil.text(context, subtitle, 13, context.getResources().getColor(R.color.muted));
            message.setGravity(Gravity.CENTER);
            message.setLineSpacing(UiUtil.dp(context, 3), 1f);
            LinearLayout.LayoutParams messageLayout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            messageLayout.setMargins(0, UiUtil.dp(context, 8), 0, 0);
            layout.addView(message, messageLayout);
        }

        // The button needs both non-blank text and a listener. Text without an action, or an
        // action without text, leaves the page without a button.
        if (buttonText != null && buttonText.trim().length() > 0 && action != null) {
            TextView button = UiUtil.text(context, buttonText, 14, context.getResources().getColor(R.color.on_accent));
            button.setGravity(Gravity.CENTER);
            button.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            button.setBackgroundResource(R.drawable.bg_button);
            button.setOnClickListener(action);
            LinearLayout.LayoutParams buttonLayout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, UiUtil.dp(context, 48));
            buttonLayout.setMargins(0, UiUtil.dp(context, 20), 0, 0);
            layout.addView(button, buttonLayout);
            // Gives the button UiUtil's shared press handling, the same as the maintenance retry
            // button.
            UiUtil.liquidPress(button);
        }
        return layout;
    }

    public static void replace(LinearLayout parent, int imageResourceId, String title, String subtitle,
                               String buttonText, View.OnClickListener action) {
        // A null container is ignored instead of causing an error, so callers can use this before
        // their layout exists.
        if (parent == null) {
            return;
        }
        // Removes everything already in the container, so the state page becomes its only child.
        parent.removeAllViews();
        parent.addView(imageState(parent.getContext(), imageResourceId, title, subtitle, buttonText, action),
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Replaces the activity's entire content view with a centred connection-failure page and drops
     * whatever it showed before. A null retry listener gives the page with no button, because
     * imageState skips the button when there is no action.
     */
    public static void showServerError(Activity activity, View.OnClickListener retry) {
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        root.setBackgroundColor(activity.getResources().getColor(R.color.bg));
        root.addView(imageState(activity, R.drawable.img_holder_error_style1,
                        "无法连接到服务器", "请检查网络连接后重试。", "重新连接", retry),
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        activity.setContentView(root);
    }

    /**
     * Shows the maintenance page, with a retry button when a listener is given.
     */
    public static void showMaintenance(Activity activity, String maintenanceMessage,
                                       View.OnClickListener retry) {
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        root.setPadding(UiUtil.dp(activity, 30), UiUtil.dp(activity, 40), UiUtil.dp(activity, 30), UiUtil.dp(activity, 40));
        root.setBackgroundColor(activity.getResources().getColor(R.color.bg));

        ImageView image = new ImageView(activity);
        // Uses the launcher icon as a fixed 92dp square, where imageState pages use a full-width
        // illustration.
        image.setImageResource(R.mipmap.ic_launcher);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        root.addView(image, new LinearLayout.LayoutParams(UiUtil.dp(activity, 92), UiUtil.dp(activity, 92)));

        TextView title = UiUtil.text(activity, "维护模式", 26, activity.getResources().getColor(R.color.text));
        title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        title.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams titleLayout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        titleLayout.setMargins(0, UiUtil.dp(activity, 24), 0, 0);
        root.addView(title, titleLayout);

        // A null or blank message falls back to the built-in text. Otherwise surrounding spaces
        // are trimmed, so "  back soon " shows as "back soon".
        String message = (maintenanceMessage == null || maintenanceMessage.trim().length() == 0)
                ? "社区正在维护，请稍后再来。" : maintenanceMessage.trim();
        TextView detail = UiUtil.text(activity, message, 14, activity.getResources().getColor(R.color.muted));
        detail.setGravity(Gravity.CENTER);
        detail.setLineSpacing(UiUtil.dp(activity, 4), 1f);
        LinearLayout.LayoutParams detailLayout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        detailLayout.setMargins(0, UiUtil.dp(activity, 10), 0, 0);
        root.addView(detail, detailLayout);

        if (retry != null) {
            TextView button = UiUtil.text(activity, "重新检测", 14, activity.getResources().getColor(R.color.on_accent));
            button.setGravity(Gravity.CENTER);
            button.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            button.setBackgroundResource(R.drawable.bg_button);
            button.setOnClickListener(retry);
            LinearLayout.LayoutParams buttonLayout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, UiUtil.dp(activity, 50));
            buttonLayout.setMargins(0, UiUtil.dp(activity, 28), 0, 0);
            root.addView(button, buttonLayout);
            UiUtil.liquidPress(button);
        }
        // setContentView discards the current layout, so views the activity showed before no
        // longer appear after this call.
        activity.setContentView(root);
    }
}
