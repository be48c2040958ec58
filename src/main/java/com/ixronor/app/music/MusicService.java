/*
 * Runs music playback as a foreground service. Commands arrive either as intents from the
 * notification buttons, through onStartCommand, or as MediaSession transport callbacks. Both paths
 * forward the command to the shared MusicPlayerEngine and then rebuild the notification.
 * updateNotification reads the engine's current song, pushes metadata and playback state into the
 * session, and posts a media-style notification; with no current song the service stops itself.
 * Cover art loads asynchronously, is cached per song id, and a finished load triggers another
 * rebuild.
 */
package com.ixronor.app.music;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.SystemClock;

import com.ixronor.app.R;

public class MusicService extends Service {
 private static final String CHANNEL = "music_playback";
 private static final int NOTIFY_ID = 1701;
 public static final String ACTION_TOGGLE = "com.ixronor.app.music.TOGGLE";
 public static final String ACTION_PREV = "com.ixronor.app.music.PREV";
 public static final String ACTION_NEXT = "com.ixronor.app.music.NEXT";
 public static final String ACTION_REPEAT = "com.ixronor.app.music.REPEAT_ONE";
 public static final String ACTION_REFRESH = "com.ixronor.app.music.REFRESH";
 private MusicPlayerEngine engine;
 private MediaSession mediaSession;
 private ImageLoader artworkLoader;
 private Bitmap mediaArtwork;
 /**
  * mediaArtworkSongId ties the cached bitmap to one song; artworkRequestKey holds the id|url of
  * the load in flight, so duplicate requests are skipped and late results for other songs are
  * dropped.
  */
 private String mediaArtworkSongId = "", artworkRequestKey = "";
 public void onCreate() {
  super.onCreate(); engine = MusicPlayerEngine.get(this); artworkLoader = new ImageLoader(this);
  // If session creation fails, mediaSession stays null and later code skips session updates and
  // the media style.
  if (Build.VERSION.SDK_INT >= 21) { try { createMediaSession(); } catch (Throwable ignored) {} }
  if (Build.VERSION.SDK_INT >= 26) { try { createChannel(); } catch (Throwable ignored) {} }
 }
 public int onStartCommand(Intent intent,int flags,int id) {
  // A null intent or an unknown action calls no engine method and only rebuilds the notification.
  try { String action = intent == null ? ACTION_REFRESH : intent.getAction();
   if (ACTION_TOGGLE.equals(action)) engine.toggle(); else if (ACTION_PREV.equals(action)) engine.previous(); else if (ACTION_NEXT.equals(action)) engine.next(); else if (ACTION_REPEAT.equals(action)) engine.toggleRepeatOne();
   updateNotification();
  } catch (Throwable ignored) { try { stopForeground(true); } catch (Throwable ignoredStop) {} stopSelf(); }
  // The system does not recreate the service after killing it unless start intents are still
  // pending.
  return START_NOT_STICKY;
 }
 @TargetApi(21) private void createMediaSession() {
  mediaSession = new MediaSession(this, "SimpleMusicPlayback");
  mediaSession.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS | MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);
  mediaSession.setCallback(new MediaSessionCallback());
  mediaSession.setActive(true);
 }
 class MediaSessionCallback extends MediaSession.Callback {
  /**
   * Toggling only when not playing keeps a repeated play request from pausing.
   */
  public void onPlay() { if (!engine.isPlaying()) engine.toggle(); updateNotificationSafely(); }
  public void onPause() { if (engine.isPlaying()) engine.pause(); updateNotificationSafely(); }
  public void onSkipToPrevious() { engine.previous(); updateNotificationSafely(); }
  public void onSkipToNext() { engine.next(); updateNotificationSafely(); }
  public void onSeekTo(long pos) {
   // Position is clamped, e.g. -500 becomes 0, and with duration 180000 a request of 200000
   // becomes 180000; an unknown duration (<= 0) only applies the lower bound, and the min before
   // the cast keeps the int from overflowing.
   if (pos < 0L) pos = 0L; int duration = engine.getDuration(); if (duration > 0 && pos > duration) pos = duration;
   engine.seekTo((int) Math.min(Integer.MAX_VALUE, pos)); updateNotificationSafely();
  }
  public void onStop() { engine.pause(); updateNotificationSafely(); }
  /**
   * Only the repeat action is handled; other custom actions do nothing, not even a rebuild.
   */
  public void onCustomAction(String action, Bundle extras) { if (ACTION_REPEAT.equals(action)) { engine.toggleRepeatOne(); updateNotificationSafely(); } }
 }
 private void updateNotificationSafely() { try { updateNotification(); } catch (Throwable ignored) {} }
 private void updateNotification() {
  Song song = engine.getCurrentSong();
  // With nothing to show, the session is deactivated and the service stops instead of posting an
  // empty notification.
  if (song == null) { if (Build.VERSION.SDK_INT >= 21 && mediaSession != null) { try { mediaSession.setActive(false); } catch (Throwable ignored) {} } try { stopForeground(true); } catch (Throwable ignored) {} stopSelf(); return; }
  Intent open = new Intent(this, PlayerActivity.class).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
  PendingIntent content = PendingIntent.getActivity(this, 10, open, pendingFlags());
  // Runs before the session and the builder read mediaArtwork, so cached art for this song is used
  // at once; a new load lands later through its callback.
  requestArtwork(song);
  if (Build.VERSION.SDK_INT >= 21 && mediaSession != null) updateMediaSession(song, content);
  Notification.Builder b = makeBuilder();
  // Ongoing only while playing, so a paused notification can be swiped away.
  b.setSmallIcon(android.R.drawable.ic_media_play).setContentTitle(song.name).setContentText(song.artist).setContentIntent(content).setOngoing(engine.isPlaying()).setOnlyAlertOnce(true).setCategory(Notification.CATEGORY_TRANSPORT).setVisibility(Notification.VISIBILITY_PUBLIC);
  // The cached bitmap is shown only when it was made for this song.
  if (mediaArtwork != null && song.id != null && song.id.equals(mediaArtworkSongId)) {
   try { b.setLargeIcon(mediaArtwork); } catch (Throwable ignored) {}
  }
  if (Build.VERSION.SDK_INT >= 20) addActions(b);
  if (Build.VERSION.SDK_INT >= 21 && mediaSession != null) applyMediaStyle(b);
  // Calling startForeground again with the same id replaces the posted notification.
  startForeground(NOTIFY_ID, b.build());
 }
 @TargetApi(21) private void updateMediaSession(Song song, PendingIntent content) {
  try {
   mediaSession.setActive(true); mediaSession.setSessionActivity(content);
   // Falls back to the song's own duration scaled by 1000, e.g. 215 becomes 215000, when the
   // engine reports none.
   long duration = engine.getDuration(); if (duration <= 0 && song.duration > 0) duration = song.duration * 1000L;
   MediaMetadata.Builder md = new MediaMetadata.Builder();
   md.putString(MediaMetadata.METADATA_KEY_TITLE, safe(song.name)); md.putString(MediaMetadata.METADATA_KEY_DISPLAY_TITLE, safe(song.name)); md.putString(MediaMetadata.METADATA_KEY_ARTIST, safe(song.artist)); md.putString(MediaMetadata.METADATA_KEY_ALBUM, safe(song.album));
   if (song.coverUrl != null && song.coverUrl.length() > 0) { md.putString(MediaMetadata.METADATA_KEY_ART_URI, song.coverUrl); md.putString(MediaMetadata.METADATA_KEY_ALBUM_ART_URI, song.coverUrl); }
   if (mediaArtwork != null && song.id != null && song.id.equals(mediaArtworkSongId)) { md.putBitmap(MediaMetadata.METADATA_KEY_ART, mediaArtwork); md.putBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART, mediaArtwork); md.putBitmap(MediaMetadata.METADATA_KEY_DISPLAY_ICON, mediaArtwork); }
   if (duration > 0) md.putLong(MediaMetadata.METADATA_KEY_DURATION, duration); mediaSession.setMetadata(md.build());
   int state; float speed;
   // Preparing takes priority over playing; speed 0 in non-playing states stops controllers from
   // advancing the shown position.
   if (engine.isPreparing()) { state = PlaybackState.STATE_BUFFERING; speed = 0f; } else if (engine.isPlaying()) { state = PlaybackState.STATE_PLAYING; speed = 1f; } else { state = PlaybackState.STATE_PAUSED; speed = 0f; }
   PlaybackState.Builder state2 = new PlaybackState.Builder(); state2.setActions(PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PAUSE | PlaybackState.ACTION_PLAY_PAUSE | PlaybackState.ACTION_SKIP_TO_PREVIOUS | PlaybackState.ACTION_SKIP_TO_NEXT | PlaybackState.ACTION_SEEK_TO | PlaybackState.ACTION_STOP);
   // The position plus the elapsedRealtime timestamp lets controllers extrapolate progress at the
   // given speed.
   state2.setState(state, engine.getPosition(), speed, SystemClock.elapsedRealtime());
   // The custom action's label and icon reflect the current repeat-one state.
   state2.addCustomAction(ACTION_REPEAT, engine.isRepeatOne() ? "单曲循环：已开启" : "单曲循环：关闭", engine.isRepeatOne() ? R.drawable.music_fl_now_repeat_one : R.drawable.music_fl_now_repeat);
   mediaSession.setPlaybackState(state2.build());
  } catch (Throwable ignored) {}
 }
 private void requestArtwork(Song song) {
  if (song == null || artworkLoader == null) return; String id = safe(song.id); String url = safe(song.coverUrl);
  // Without a cover URL the cache and the pending key are cleared, so a previous song's art cannot
  // linger.
  if (url.length() == 0) { mediaArtwork = null; mediaArtworkSongId = ""; artworkRequestKey = ""; return; }
  // The key is recorded before loading, so a rebuild while the load runs does not start a second
  // request for the same id and URL.
  if (mediaArtwork != null && id.equals(mediaArtworkSongId)) return; String key = id + "|" + url; if (key.equals(artworkRequestKey)) return; artworkRequestKey = key;
  // Only apply the loaded bitmap if the song and request are still current
  artworkLoader.loadBitmap(url, new ImageLoader.Callback() { public void onLoaded(Bitmap bitmap) { Song current = engine == null ? null : engine.getCurrentSong(); if (current == null || !id.equals(safe(current.id)) || !key.equals(artworkRequestKey)) return; Bitmap art = makeMediaArtwork(bitmap); artworkRequestKey = ""; if (art != null) { mediaArtwork = art; mediaArtworkSongId = id; updateNotificationSafely(); } } });
 }
 /**
  * Center-crops to a square and downscales to 320 px when larger, e.g. 1280x720 gives side 720, x
  * 280, y 0, then 320x320; any failure yields null.
  */
 private Bitmap makeMediaArtwork(Bitmap source) {
  if (source == null || source.isRecycled()) return null;
  try {
   int w = source.getWidth(), h = source.getHeight(); if (w <= 0 || h <= 0) return null;
   int side = Math.min(w, h), x = (w - side) / 2, y = (h - side) / 2; Bitmap square = Bitmap.createBitmap(source, x, y, side, side);
   if (side <= 320) return square; Bitmap scaled = Bitmap.createScaledBitmap(square, 320, 320, true);
   // The intermediate crop is recycled only when it is a separate object, since createBitmap can
   // return the source itself when the crop covers the whole image.
   if (square != source && square != scaled) { try { square.recycle(); } catch (Throwable ignored) {} }
   return scaled;
  } catch (Throwable ignored) { return null; }
 }
 /**
  * From API 26 a notification must name a channel; the channel is created in onCreate.
  */
 private Notification.Builder makeBuilder() { return Build.VERSION.SDK_INT >= 26 ? makeOreoBuilder() : new Notification.Builder(this); }
 @TargetApi(26) private Notification.Builder makeOreoBuilder() { return new Notification.Builder(this, CHANNEL); }
 @TargetApi(20) private void addActions(Notification.Builder b) {
  // Distinct request codes keep the four service PendingIntents separate, and FLAG_UPDATE_CURRENT
  // refreshes their extras.
  PendingIntent prev = PendingIntent.getService(this, 11, actionIntent(ACTION_PREV), pendingFlags());
  PendingIntent toggle = PendingIntent.getService(this, 12, actionIntent(ACTION_TOGGLE), pendingFlags());
  PendingIntent next = PendingIntent.getService(this, 13, actionIntent(ACTION_NEXT), pendingFlags());
  PendingIntent repeat = PendingIntent.getService(this, 14, actionIntent(ACTION_REPEAT), pendingFlags());
  b.addAction(new Notification.Action.Builder(android.R.drawable.ic_media_previous, "上一首", prev).build());
  b.addAction(new Notification.Action.Builder(engine.isPlaying() ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play, engine.isPlaying() ? "暂停" : "播放", toggle).build());
  b.addAction(new Notification.Action.Builder(android.R.drawable.ic_media_next, "下一首", next).build());
  b.addAction(new Notification.Action.Builder(engine.isRepeatOne() ? R.drawable.music_fl_now_repeat_one : R.drawable.music_fl_now_repeat, engine.isRepeatOne() ? "单曲循环已开启" : "单曲循环", repeat).build());
 }
 /**
  * Compact view shows the first three actions in addActions order: previous, toggle and next;
  * repeat appears only when expanded.
  */
 @TargetApi(21) private void applyMediaStyle(Notification.Builder b) { Notification.MediaStyle style = new Notification.MediaStyle(); style.setMediaSession(mediaSession.getSessionToken()); style.setShowActionsInCompactView(0,1,2); b.setStyle(style); }
 private Intent actionIntent(String action) { return new Intent(this, MusicService.class).setAction(action); }
 /**
  * FLAG_IMMUTABLE is only available from API 23, so older versions use FLAG_UPDATE_CURRENT alone.
  */
 private int pendingFlags() { return (Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0) | PendingIntent.FLAG_UPDATE_CURRENT; }
 /**
  * Low importance and no sound keep frequent rebuilds silent.
  */
 @TargetApi(26) private void createChannel() { NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE); if (manager != null) { NotificationChannel channel = new NotificationChannel(CHANNEL, "音乐播放", NotificationManager.IMPORTANCE_LOW); channel.setDescription("后台音乐播放、进度和播放控制"); channel.setSound(null, null); manager.createNotificationChannel(channel); } }
 public IBinder onBind(Intent intent) { return null; }
 /**
  * Releases the session and shuts down the loader, nulling each so repeated cleanup is skipped.
  */
 public void onDestroy() { if (Build.VERSION.SDK_INT >= 21 && mediaSession != null) { try { mediaSession.setActive(false); } catch (Throwable ignored) {} try { mediaSession.release(); } catch (Throwable ignored) {} mediaSession = null; } if (artworkLoader != null) { try { artworkLoader.shutdown(); } catch (Throwable ignored) {} artworkLoader = null; } mediaArtwork = null; super.onDestroy(); }
 /**
  * Maps null to an empty string so equals checks and metadata values never see null.
  */
 private static String safe(String value) { return value == null ? "" : value; }
}
