/*
 * Applies short property animations to views for screen entry, staggered reveals, chat-style
 * bubbles, page switches, tab selection, press feedback and loading indicators. Each animation
 * path first checks enabled, which treats an animator duration scale of 0 as reduced motion. When
 * motion is off, some methods just return and others snap the view to its final visibility, alpha,
 * translation and scale. The small Runnable classes either start an animation after a post or
 * restore properties once a fade-out ends.
 */
package com.ixronor.app;

import android.content.Context;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;

/** Small, restrained motion layer that respects the device reduced-motion setting. */
public final class Motion {
  Motion() {}

  public static boolean enabled(Context context) {
    try {
      // A null context counts as disabled, an exception reading the setting counts as enabled, and
      // a missing setting defaults to 1.
      if (context == null) return false;
      return !(Settings.Global.getFloat(
        context.getContentResolver(), Settings.Global.ANIMATOR_DURATION_SCALE, 1f) <= 0f);
    } catch (Exception ignored) {
      return true;
    }
  }

  public static void enterScreen(View root) {
    if (root == null || !enabled(root.getContext())) return;
    root.animate().cancel();
    root.setAlpha(0f);
    root.setTranslationY(UiUtil.dp(root.getContext(), 8));
    // The start state is applied now, and the animation is posted so it runs from that state on a
    // later pass of the UI thread's queue.
    root.post(new EnterScreenRunnable(root));
  }

  public static void reveal(View view) {
    reveal(view, 0);
  }

  public static void reveal(View view, int order) {
    if (view == null || !enabled(view.getContext())) return;
    view.animate().cancel();
    view.setAlpha(0f);
    view.setTranslationY(UiUtil.dp(view.getContext(), 10));
    view.post(new RevealRunnable(order, view));
  }

  public static void bubble(View view, boolean outgoing, int order) {
    if (view == null || !enabled(view.getContext())) return;
    view.animate().cancel();
    view.setAlpha(0f);
    // Outgoing bubbles slide in from 16dp to the right, incoming ones from 16dp to the left.
    view.setTranslationX(UiUtil.dp(view.getContext(), outgoing ? 16 : -16));
    view.setScaleX(0.96f);
    view.setScaleY(0.96f);
    view.animate().alpha(1f).translationX(0f).scaleX(1f).scaleY(1f)
      .setStartDelay(Math.min(90, order * 12L))
      .setDuration(260)
      .setInterpolator(new OvershootInterpolator(0.55f))
      .start();
  }

  public static void showPage(View page, boolean incoming, int direction) {
    if (page == null) return;
    // Cancelling also skips the end action of a running fade-out, so a page shown again mid-hide
    // is not later set to GONE.
    page.animate().cancel();
    if (!enabled(page.getContext())) {
      page.setVisibility(incoming ? View.VISIBLE : View.GONE);
      page.setAlpha(1f);
      page.setTranslationX(0f);
      return;
    }
    if (incoming) {
      page.setVisibility(View.VISIBLE);
      page.setAlpha(0.55f);
      // With a direction of 0 or more, the page starts 22dp to the right at 55% opacity and slides
      // in; a negative direction starts it from the left.
      page.setTranslationX(UiUtil.dp(page.getContext(), direction >= 0 ? 22 : -22));
      page.animate().alpha(1f).translationX(0f).setDuration(230)
        .setInterpolator(new DecelerateInterpolator(1.9f)).start();
    } else if (page.getVisibility() == View.VISIBLE) {
      // The outgoing page fades and moves 16dp the opposite way, then HideAfterFadeRunnable hides
      // it and resets alpha and translation for the next show.
      page.animate().alpha(0f).translationX(UiUtil.dp(page.getContext(), direction >= 0 ? -16 : 16))
        .setDuration(125).withEndAction(new HideAfterFadeRunnable(page)).start();
    } else {
      // A page that is already hidden is just set to GONE, with no animation.
      page.setVisibility(View.GONE);
    }
  }

  public static void selectTab(View tab, boolean selected) {
    if (tab == null) return;
    tab.animate().cancel();
    if (!enabled(tab.getContext())) {
      tab.setScaleX(1f);
      tab.setScaleY(1f);
      return;
    }
    if (selected) {
      // A selected tab pops from 88% scale with a slight overshoot; unselected tabs settle at 97%,
      // so with motion on they stay slightly smaller.
      tab.setScaleX(0.88f);
      tab.setScaleY(0.88f);
      tab.animate().scaleX(1f).scaleY(1f).setDuration(240)
        .setInterpolator(new OvershootInterpolator(0.75f)).start();
    } else {
      tab.animate().scaleX(0.97f).scaleY(0.97f).setDuration(130).start();
    }
  }

  public static void press(View view) {
    if (view == null) return;
    // This replaces any touch listener already set on the view.
    view.setOnTouchListener(new PressFeedbackListener());
  }

  public static void animateLoading(View loading, boolean visible) {
    if (loading == null) return;
    loading.animate().cancel();
    if (!enabled(loading.getContext())) {
      loading.setVisibility(visible ? View.VISIBLE : View.GONE);
      return;
    }
    if (visible) {
      loading.setVisibility(View.VISIBLE);
      loading.setAlpha(0f);
      loading.setScaleX(0.75f);
      loading.setScaleY(0.75f);
      loading.animate().alpha(1f).scaleX(1f).scaleY(1f).setDuration(180).start();
    } else {
      // After hiding, HideLoadingRunnable restores full opacity and scale, so a later show outside
      // this method isn't left faded or shrunk.
      loading.animate().alpha(0f).scaleX(0.8f).scaleY(0.8f).setDuration(140)
        .withEndAction(new HideLoadingRunnable(loading)).start();
    }
  }

  public static int orderInParent(View view) {
    // Gives the view's index in a ViewGroup parent, clamped to 0, for use as the order argument of
    // reveal or bubble; other parents give 0.
    View parent = (View) view.getParent();
    return parent instanceof ViewGroup
      ? Math.max(0, ((ViewGroup) parent).indexOfChild(view)) : 0;
  }

  static final class EnterScreenRunnable implements Runnable {
    private final View view;

    EnterScreenRunnable(View view) {
      this.view = view;
    }

    @Override
    public void run() {
      view.animate().alpha(1f).translationY(0f).setDuration(260)
        .setInterpolator(new DecelerateInterpolator(1.8f)).start();
    }
  }

  static final class RevealRunnable implements Runnable {
    private final int order;
    private final View view;

    RevealRunnable(int order, View view) {
      this.order = order;
      this.view = view;
    }

    @Override
    public void run() {
      // Example: order 3 waits 60 ms, order 8 would wait 160 ms and is capped at 120 ms, and
      // negative orders start at once.
      long delay = Math.min(120, Math.max(0, order) * 20L);
      view.animate().alpha(1f).translationY(0f).setStartDelay(delay)
        .setDuration(245).setInterpolator(new DecelerateInterpolator(1.9f)).start();
    }
  }

  static final class HideAfterFadeRunnable implements Runnable {
    private final View view;

    HideAfterFadeRunnable(View view) {
      this.view = view;
    }

    @Override
    public void run() {
      view.setVisibility(View.GONE);
      view.setAlpha(1f);
      view.setTranslationX(0f);
    }
  }

  static final class PressFeedbackListener implements View.OnTouchListener {
    @Override
    public boolean onTouch(View view, MotionEvent event) {
      if (!Motion.enabled(view.getContext())) return false;
      int action = event.getActionMasked();
      view.animate().cancel();
      if (action == MotionEvent.ACTION_DOWN) {
        view.animate().scaleX(0.955f).scaleY(0.955f)
          .alpha(0.82f).setDuration(75).start();
      } else if (action == MotionEvent.ACTION_UP
        || action == MotionEvent.ACTION_CANCEL) {
        view.animate().scaleX(1f).scaleY(1f).alpha(1f)
          .setDuration(210).setInterpolator(new OvershootInterpolator(0.55f)).start();
      }
      // Returning false leaves the event unconsumed, so the view's normal click and pressed
      // handling still run.
      return false;
    }
  }

  static final class HideLoadingRunnable implements Runnable {
    private final View view;

    HideLoadingRunnable(View view) {
      this.view = view;
    }

    @Override
    public void run() {
      view.setVisibility(View.GONE);
      view.setAlpha(1f);
      view.setScaleX(1f);
      view.setScaleY(1f);
    }
  }
}
