/*
 * Shows a rotating ad banner inside a given LinearLayout, fed by ad lists that are cached per user
 * and placement or fetched from the ads.php endpoint. addBanner appends a holder view and draws
 * any cached items at once. It refreshes from the network on a worker thread only when the cache
 * is missing or stale. startCarousel builds the swipe host, the dot indicators and the
 * auto-rotation timer, and every slide change goes through showSlide, which animates in a card
 * from buildCard, updates the dots and reports a first impression. Impressions and clicks are
 * posted by track on their own threads, and all state of one carousel lives in its closures, tied
 * to the holder through a tag token.
 */
package com.ixronor.app;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AdHelper {

    /**
     * Package-private and empty; every member of the class is static.
     */
    AdHelper() {}

    // 缓存新鲜时不访问网络。
    private static final long ROTATE_DELAY_MS = 4500L;
    /**
     * Cached ads count as fresh for 30 * 60 * 1000 = 1,800,000 ms, while ROTATE_DELAY_MS is the
     * 4500 ms pause between automatic slide advances.
     */
    private static final long AD_CACHE_FRESH_MS = 30L * 60L * 1000L;

    /**
     * Returns without adding anything when ads are switched off or an argument is null; otherwise
     * it always appends a holder to parent, which later code removes again when no ads can be
     * shown.
     */
    public static void addBanner(final Activity activity, final LinearLayout parent, final String placement, final SessionManager session) {
        if (!AppConfig.enabled(activity, "ads_enabled", true) || activity == null || parent == null || session == null) return;

        final LinearLayout holder = new LinearLayout(activity);
        holder.setOrientation(LinearLayout.VERTICAL);
        parent.addView(holder);

        // Cache entries are keyed by the user id and "ads_" + placement, so placement "home" reads
        // "ads_home" for that user only.
        final String cacheKey = "ads_" + placement;
        JSONObject cached = MainDataCache.load(activity, session.userId(), cacheKey);
        JSONArray cachedItems = cached == null ? null : cached.optJSONArray("items");
        boolean hasCache = cachedItems != null && cachedItems.length() > 0;
        // Cached items are shown before any network call so the banner appears without waiting; a
        // later successful response redraws the carousel in the same holder.
        if (hasCache) startCarousel(activity, holder, cachedItems, session);

        // 数据不存在或已超过30分钟才刷新。
        if (hasCache && MainDataCache.isFresh(activity, session.userId(), cacheKey, AD_CACHE_FRESH_MS)) return;

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Network and cache work run on this worker thread; only view changes are
                    // posted back to the UI thread.
                    JSONObject data = ApiClient.get("ads.php?placement=" + placement, session.token());
                    final JSONArray items = data.optJSONArray("items");
                    MainDataCache.save(activity.getApplicationContext(), session.userId(), cacheKey, data);
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // If the holder left parent in the meantime, the result is dropped,
                            // though the response was still cached above.
                            if (holder.getParent() != parent) return;
                            if (items != null && items.length() > 0) {
                                // Calling startCarousel again swaps the holder's tag token, which
                                // stops the rotation timer of a carousel drawn earlier from the
                                // cache.
                                startCarousel(activity, holder, items, session);
                            } else {
                                // 广告不存在时移除闲置容器，避免空白间距与空滑动区域。
                                parent.removeView(holder);
                            }
                        }
                    });
                } catch (Exception ignored) {
                    // On failure a carousel already drawn from the cache stays in place; only an
                    // empty holder is removed.
                    if (!hasCache) activity.runOnUiThread(new Runnable() { @Override public void run(){ if (holder.getParent()==parent) parent.removeView(holder); }});
                }
            }
        }).start();
    }

    private static void startCarousel(final Activity activity,
                                      final LinearLayout holder,
                                      final JSONArray items,
                                      final SessionManager session) {
        // A new token marks this carousel as the holder's current one; the rotation runnable stops
        // as soon as the tag holds another token.
        final Object token = new Object();
        holder.setTag(token);
        holder.removeAllViews();

        // AdCarouselView reports drags and swipes, and slideHost inside it is the view that is
        // moved and faded; it holds one card at a time.
        final AdCarouselView swipeHost = new AdCarouselView(activity);
        final LinearLayout slideHost = new LinearLayout(activity);
        slideHost.setOrientation(LinearLayout.VERTICAL);
        swipeHost.addView(slideHost, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        holder.addView(swipeHost, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        final LinearLayout indicators = new LinearLayout(activity);
        indicators.setOrientation(LinearLayout.HORIZONTAL);
        indicators.setGravity(Gravity.CENTER);
        indicators.setPadding(0, UiUtil.dp(activity, 4), 0, UiUtil.dp(activity, 2));
        // Dots appear only for two or more items; with one item there is no indicator row and no
        // timer, and swipes just spring back.
        if (items.length() > 1) {
            holder.addView(indicators, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    UiUtil.dp(activity, 14)));
        }

        // One-element arrays let the anonymous listeners share and change the current index and
        // reach the rotation runnable, which is created after the dot listener; impressed belongs
        // to this carousel, so each startCarousel call starts an empty set.
        final int[] current = new int[]{0};
        final Handler handler = new Handler(Looper.getMainLooper());
        final HashSet<Integer> impressed = new HashSet<Integer>();
        final Runnable[] rotateRef = new Runnable[1];

        if (items.length() > 1) {
            View.OnClickListener pick = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Object tag = v.getTag();
                    if (!(tag instanceof Integer)) return;
                    int next = ((Integer) tag).intValue();
                    // Picking a dot at or after the current index slides forward, the current dot
                    // included, and an earlier dot slides backward; the timer is then restarted so
                    // the next automatic advance is a full 4500 ms away.
                    int dir = next >= current[0] ? 1 : -1;
                    current[0] = next;
                    showSlide(activity, slideHost, indicators, items, current[0], dir, session, impressed);
                    handler.removeCallbacks(rotateRef[0]);
                    if (items.length() > 1) handler.postDelayed(rotateRef[0], ROTATE_DELAY_MS);
                }
            };
            for (int i = 0; i < items.length(); i++) {
                View dot = new View(activity);
                dot.setTag(Integer.valueOf(i));
                dot.setOnClickListener(pick);
                // The first dot starts 17 dp wide to match the initial slide 0; after that,
                // updateIndicators sets every dot's width and color.
                LinearLayout.LayoutParams dp = new LinearLayout.LayoutParams(UiUtil.dp(activity, i == 0 ? 17 : 7), UiUtil.dp(activity, 7));
                dp.setMargins(UiUtil.dp(activity, 3), 0, UiUtil.dp(activity, 3), 0);
                indicators.addView(dot, dp);
            }
        }

        rotateRef[0] = new Runnable() {
            @Override
            public void run() {
                // Stops without reposting when the holder has a newer carousel, the activity is
                // finishing or destroyed (checked from API 17), or the holder is detached.
                if (holder.getTag() != token || activity.isFinishing() || (Build.VERSION.SDK_INT >= 17 && activity.isDestroyed()) || holder.getParent() == null) return;
                // Wraps around: with 3 items, index 2 advances to 0.
                current[0] = (current[0] + 1) % items.length();
                showSlide(activity, slideHost, indicators, items, current[0], 1, session, impressed);
                handler.postDelayed(this, ROTATE_DELAY_MS);
            }
        };

        AdCarouselView.SwipeListener swipe = new AdCarouselView.SwipeListener() {
            @Override public void onDrag(float distance) {
                slideHost.animate().cancel();
                slideHost.setTranslationX(distance);
                // Width is at least 1 so a host not yet laid out cannot divide by zero. Alpha
                // drops by 0.7 times the dragged fraction, with a floor of 0.45: on a 1000 px host
                // a 300 px drag gives 1 - 0.3 * 0.7 = 0.79.
                float width = Math.max(1f, swipeHost.getWidth());
                slideHost.setAlpha(Math.max(0.45f, 1f - Math.min(1f, Math.abs(distance) / width) * 0.7f));
            }
            @Override public void onCancel() {
                slideHost.animate().translationX(0).alpha(1f).setDuration(150).start();
            }
            @Override public void onSwipeLeft() {
                if (items.length() < 2) { onCancel(); return; }
                current[0] = (current[0] + 1) % items.length();
                showSlide(activity, slideHost, indicators, items, current[0], 1, session, impressed);
                handler.removeCallbacks(rotateRef[0]);
                // After a manual swipe the next automatic advance waits 4500 + 1800 = 6300 ms.
                handler.postDelayed(rotateRef[0], ROTATE_DELAY_MS + 1800L);
            }
            @Override public void onSwipeRight() {
                if (items.length() < 2) { onCancel(); return; }
                // Adding the length keeps the index non-negative: with 3 items, index 0 goes back
                // to 2.
                current[0] = (current[0] - 1 + items.length()) % items.length();
                showSlide(activity, slideHost, indicators, items, current[0], -1, session, impressed);
                handler.removeCallbacks(rotateRef[0]);
                handler.postDelayed(rotateRef[0], ROTATE_DELAY_MS + 1800L);
            }
        };
        swipeHost.setSwipeListener(swipe);
        // Slide 0 uses direction 0, so it appears at once without animation; the timer starts only
        // for two or more items.
        showSlide(activity, slideHost, indicators, items, 0, 0, session, impressed);
        if (items.length() > 1) handler.postDelayed(rotateRef[0], ROTATE_DELAY_MS);
    }

    private static void showSlide(final Activity activity, final LinearLayout slideHost, final LinearLayout indicators,
                                  final JSONArray items, int position, final int direction,
                                  final SessionManager session, final HashSet<Integer> impressed) {
        final JSONObject ad = items.optJSONObject(position);
        // A position that holds no JSON object leaves the slide, the dots and the impressions
        // unchanged.
        if (ad == null) return;
        // Cancels any running animation so the next one starts from the current offset and alpha.
        slideHost.animate().cancel();
        Runnable add = new Runnable() {
            @Override public void run() {
                slideHost.removeAllViews();
                slideHost.addView(buildCard(activity, ad, session), new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                // Moving forward, the new card enters from 70 dp to the right at alpha 0 (from the
                // left when moving backward) and glides into place in 190 ms; direction 0 places
                // it directly.
                float start = direction == 0 ? 0 : UiUtil.dp(activity, direction > 0 ? 70 : -70);
                slideHost.setTranslationX(start); slideHost.setAlpha(direction == 0 ? 1f : 0f);
                if (direction != 0) slideHost.animate().translationX(0).alpha(1f).setDuration(190).start();
            }
        };
        // With no card yet there is nothing to slide out; otherwise the old card moves 70 dp the
        // other way and fades over 120 ms, and add runs as the end action.
        if (direction == 0 || slideHost.getChildCount() == 0) add.run();
        else slideHost.animate().translationX(UiUtil.dp(activity, direction > 0 ? -70 : 70)).alpha(0f).setDuration(120).withEndAction(add).start();
        // The dots change at once rather than after the animation.
        updateIndicators(activity, indicators, position);
        // 每条广告在本次轮播中只上报一次曝光。
        int id = ad.optInt("id");
        // Ads without a positive id are never tracked.
        if (id > 0 && !impressed.contains(id)) { impressed.add(id); track(session, id, false); }
    }

    private static void updateIndicators(Activity activity, LinearLayout indicators, int selected) {
        if (indicators == null) return;
        // Each dot gets a new drawable with 4 dp corners on every call: 17 dp wide in the accent
        // color when selected, 7 dp in the subtle color otherwise. With a single item no dots
        // exist, so the loop does nothing.
        for (int i=0;i<indicators.getChildCount();i++) {
            View dot = indicators.getChildAt(i);
            boolean active = i == selected;
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) dot.getLayoutParams();
            lp.width = UiUtil.dp(activity, active ? 17 : 7); dot.setLayoutParams(lp);
            GradientDrawable shape = new GradientDrawable(); shape.setShape(GradientDrawable.RECTANGLE);
            shape.setCornerRadius(UiUtil.dp(activity, 4)); shape.setColor(activity.getResources().getColor(active ? R.color.accent : R.color.subtle));
            dot.setBackground(shape);
        }
    }

    /**
     * Builds one card from the ad JSON, where missing fields fall back to empty text or to the
     * fixed default title and button strings.
     */
    private static LinearLayout buildCard(final Activity activity, final JSONObject ad, final SessionManager session) {
        LinearLayout box = new LinearLayout(activity);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(UiUtil.dp(activity, 12), UiUtil.dp(activity, 6), UiUtil.dp(activity, 12), UiUtil.dp(activity, 7));
        box.setBackgroundColor(activity.getResources().getColor(R.color.panel));

        String image = ad.optString("image_url");
        // The 118 dp image is added only for a non-empty image_url; from API 21 it is clipped to
        // the outline of its bg_card background.
        if (image.length() > 0) {
            ImageView banner = new ImageView(activity); banner.setScaleType(ImageView.ScaleType.CENTER_CROP);
            banner.setBackgroundResource(R.drawable.bg_card);
            if (Build.VERSION.SDK_INT >= 21) banner.setClipToOutline(true);
            box.addView(banner, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, UiUtil.dp(activity, 118)));
            UiUtil.loadImage(banner, image);
        }

        LinearLayout info = new LinearLayout(activity); info.setGravity(Gravity.CENTER_VERTICAL);
        info.setPadding(0, UiUtil.dp(activity, 6), 0, 0); box.addView(info, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        TextView badge = UiUtil.text(activity, "广告", 10, Color.WHITE); badge.setGravity(Gravity.CENTER); badge.setPadding(UiUtil.dp(activity,7),UiUtil.dp(activity,3),UiUtil.dp(activity,7),UiUtil.dp(activity,3)); badge.setBackgroundResource(R.drawable.bg_top_action); info.addView(badge);
        // Width 0 with weight 1 gives the text column all the row space left between the badge and
        // the optional button.
        LinearLayout text = new LinearLayout(activity); text.setOrientation(LinearLayout.VERTICAL); text.setPadding(UiUtil.dp(activity,9),0,0,0); info.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        TextView title = UiUtil.text(activity, ad.optString("title", "推广内容"), 14, activity.getResources().getColor(R.color.text)); title.setTypeface(null, Typeface.BOLD); title.setSingleLine(true); text.addView(title);
        TextView desc = UiUtil.text(activity, ad.optString("description"), 11, activity.getResources().getColor(R.color.muted)); desc.setSingleLine(true); text.addView(desc);
        final String url = ad.optString("link_url");
        // Without link_url the card has no button and is not clickable. A tap reports the click
        // first and then opens the link.
        if (url.length() > 0) {
            TextView go = UiUtil.text(activity, ad.optString("button_text", "了解详情") + " ›", 12, activity.getResources().getColor(R.color.accent)); go.setTypeface(null, Typeface.BOLD); info.addView(go);
            box.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v){ track(session, ad.optInt("id"), true); UiUtil.openInAppBrowser(activity, url); } });
            UiUtil.liquidPress(box);
        }
        return box;
    }

    private static void track(final SessionManager session, final int id, final boolean click) {
        // A null session or a non-positive id sends nothing. Each call posts {ad_id, click} to
        // ads.php on a new thread, with click false for impressions and true for taps, and any
        // error is swallowed without a retry.
        if (session == null || id <= 0) return;
        new Thread(new Runnable() { @Override public void run(){ try { JSONObject data=new JSONObject(); data.put("ad_id",id); data.put("click",click); ApiClient.postJson("ads.php", data, session.token()); } catch (Exception ignored) {} }}).start();
    }
}
