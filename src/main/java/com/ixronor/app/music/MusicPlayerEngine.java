/*
 * Plays a shared queue of songs through one MediaPlayer, fetching each song's stream address and
 * lyric on background threads and then preparing playback on the main looper. playAt bumps a token
 * and releases the old player. PlayUrlFetcher and LyricFetcher carry that token, so results for an
 * earlier selection are dropped. PlayUrlFetcher posts PreparePlayerTask, which calls prepare to
 * build and asynchronously prepare the new player. Playback fields are read and written under the
 * engine's own monitor, listener callbacks always run on the main thread, and most state changes
 * also send a refresh action to MusicService.
 */
package com.ixronor.app.music;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;

public class MusicPlayerEngine {
    public interface Listener {
        void onPlayerChanged();
    }

    /**
     * Created lazily by get and reused afterwards, so all callers share one queue and one player.
     */
    private static MusicPlayerEngine instance;

    private final Context context;
    private final AudioManager audioManager;
    private MediaPlayer player;
    /**
     * Bound to the main looper; listener callbacks and player preparation are posted here from
     * background fetch threads.
     */
    private Handler main = new Handler(Looper.getMainLooper());
    private final ArrayList<Listener> listeners = new ArrayList<Listener>();
    private final ArrayList<Song> queue = new ArrayList<Song>();
    /**
     * Stays -1 until the first playAt with a valid index; playAt only ever stores an index inside
     * the queue's bounds.
     */
    private int currentIndex = -1;
    private Song current;
    private boolean preparing = false;
    private boolean lyricLoading = false;
    private String lyricError = "";
    private boolean repeatOne = false;
    /**
     * Set only on a transient focus loss while playing; cleared on permanent loss, on explicit
     * pause and after each focus gain.
     */
    private boolean resumeOnAudioFocusGain = false;
    // Bumped on every playAt; async results carrying an older value are discarded.
    private int token = 0;

    private final AudioManager.OnAudioFocusChangeListener audioFocusListener =
            new AudioManager.OnAudioFocusChangeListener() {
                @Override
                public void onAudioFocusChange(int focusChange) {
                    synchronized (MusicPlayerEngine.this) {
                        try {
                            // Focus changes are ignored with no player or during preparation;
                            // onPrepared requests focus itself before starting.
                            if (player == null || preparing) return;
                            if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
                                // Ducking lowers both channels to 0.18 of full volume; a later
                                // focus gain or toggle restores 1.
                                player.setVolume(0.18f, 0.18f);
                            } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                                // For example, a phone call arriving mid-song records true here
                                // and pauses, so the matching AUDIOFOCUS_GAIN restarts the song;
                                // if it was already paused, the gain leaves it paused.
                                resumeOnAudioFocusGain = player.isPlaying();
                                if (player.isPlaying()) player.pause();
                            } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                                resumeOnAudioFocusGain = false;
                                if (player.isPlaying()) player.pause();
                            } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                                player.setVolume(1f, 1f);
                                if (resumeOnAudioFocusGain) {
                                    player.start();
                                }
                                resumeOnAudioFocusGain = false;
                            }
                        } catch (Exception ignored) {
                        }
                    }
                    // Listeners and the service are told outside the lock so their callbacks
                    // cannot block focus handling.
                    notifyChanged();
                    refreshService();
                }
            };

    MusicPlayerEngine(Context context) {
        // Keeps the application context so the long-lived singleton does not hold an activity.
        this.context = context.getApplicationContext();
        audioManager = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);
        try {
            // The repeat flag survives restarts via the "player_state" preferences; any read
            // failure leaves it false.
            repeatOne = this.context.getSharedPreferences("player_state", Context.MODE_PRIVATE)
                    .getBoolean("repeat_one", false);
        } catch (Exception ignored) {
        }
    }

    /**
     * The static lock ensures two threads calling at once cannot create two engines.
     */
    public static synchronized MusicPlayerEngine get(Context context) {
        if (instance == null) {
            instance = new MusicPlayerEngine(context);
        }
        return instance;
    }

    public void addListener(Listener listener) {
        synchronized (MusicPlayerEngine.this) {
            // Null and duplicate listeners are ignored, so each registered listener hears a change
            // once.
            if (listener != null && !listeners.contains(listener)) listeners.add(listener);
        }
    }

    public void removeListener(Listener listener) {
        synchronized (MusicPlayerEngine.this) {
            listeners.remove(listener);
        }
    }

    public Song getCurrentSong() { synchronized (MusicPlayerEngine.this) { return current; } }
    public int getCurrentIndex() { synchronized (MusicPlayerEngine.this) { return currentIndex; } }
    public boolean isPreparing() { synchronized (MusicPlayerEngine.this) { return preparing; } }
    public boolean isLyricLoading() { synchronized (MusicPlayerEngine.this) { return lyricLoading; } }
    public String getLyricError() { synchronized (MusicPlayerEngine.this) { return lyricError; } }
    public boolean isRepeatOne() { synchronized (MusicPlayerEngine.this) { return repeatOne; } }

    public void toggleRepeatOne() {
        synchronized (MusicPlayerEngine.this) {
            repeatOne = !repeatOne;
            try {
                // commit writes synchronously while the engine lock is held.
                context.getSharedPreferences("player_state", Context.MODE_PRIVATE)
                        .edit().putBoolean("repeat_one", repeatOne).commit();
            } catch (Exception ignored) {
            }
        }
        notifyChanged();
        refreshService();
    }

    /**
     * Returns a copy so callers cannot change the queue outside the lock; the Song objects inside
     * are still shared.
     */
    public ArrayList<Song> getQueue() { synchronized (MusicPlayerEngine.this) { return new ArrayList<Song>(queue); } }

    public boolean isPlaying() {
        synchronized (MusicPlayerEngine.this) {
            try { return player != null && player.isPlaying(); } catch (Exception ignored) { return false; }
        }
    }

    public int getDuration() {
        synchronized (MusicPlayerEngine.this) {
            // Reports 0 while preparing because the duration is only valid once the player is
            // prepared.
            try { return player == null || preparing ? 0 : player.getDuration(); } catch (Exception ignored) { return 0; }
        }
    }

    public int getPosition() {
        synchronized (MusicPlayerEngine.this) {
            try { return player == null || preparing ? 0 : player.getCurrentPosition(); } catch (Exception ignored) { return 0; }
        }
    }

    public void setQueue(ArrayList<Song> songs, int index) {
        synchronized (MusicPlayerEngine.this) {
            queue.clear();
            if (songs != null) queue.addAll(songs);
        }
        // Runs outside the lock; an out-of-range index makes playAt return early, leaving the new
        // queue in place but current and currentIndex unchanged.
        playAt(index);
    }

    public void playSong(Song song) {
        if (song == null) return;
        ArrayList<Song> one = new ArrayList<Song>();
        one.add(song);
        setQueue(one, 0);
    }

    public void playAt(int index) {
        Song song;
        int playToken;
        synchronized (MusicPlayerEngine.this) {
            // Out-of-range indexes, including any index on an empty queue, change nothing.
            if (index < 0 || index >= queue.size()) return;
            currentIndex = index;
            current = queue.get(currentIndex);
            song = current;
            // Each call gets a fresh token; e.g. selecting song 0 then song 1 quickly gives tokens
            // 1 and 2, so song 0's late URL or lyric fails the token check and is discarded.
            token++;
            playToken = token;
            preparing = true;
            lyricLoading = true;
            lyricError = "";
            // The previous player is stopped before fetching so two songs never sound at once.
            releasePlayerLocked();
            // Clears the cached address and lyric on the very Song object held in the queue, so
            // stale values are never shown for the new attempt.
            song.playUrl = "";
            song.lyric = "";
        }
        // Recording the song in recents happens outside the lock; any failure is ignored and does
        // not stop playback.
        try { new MusicStore(context).addRecent(song); } catch (Exception ignored) {}
        notifyChanged();
        // The address and lyric threads run independently, so the lyric may finish before or after
        // playback starts.
        new Thread(new PlayUrlFetcher(song, playToken)).start();
        new Thread(new LyricFetcher(song, playToken)).start();
    }

    /**
     * Runs on the main thread via PreparePlayerTask; the player is published only if playToken is
     * still current.
     */
    private void prepare(Song song, final String url, final int playToken) {
        if (url == null || url.length() == 0) {
            failPrepare(playToken, "没有可用播放地址");
            return;
        }
        MediaPlayer mp = null;
        try {
            mp = new MediaPlayer();
            mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
            HashMap<String, String> headers = new HashMap<String, String>();
            headers.put("User-Agent", "okhttp/3.10.0");
            headers.put("Accept", "*/*");
            // The stream is opened with explicit User-Agent and Accept request headers.
            mp.setDataSource(context, Uri.parse(url), headers);
            mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                public void onPrepared(MediaPlayer mediaPlayer) {
                    synchronized (MusicPlayerEngine.this) {
                        // A newer selection or a replaced player means this prepared instance is
                        // orphaned, so it is released instead of started.
                        if (playToken != token || player != mediaPlayer) {
                            try { mediaPlayer.release(); } catch (Exception ignored) {}
                            return;
                        }
                        preparing = false;
                    }
                    try {
                        // Focus is asked for only after preparation; a refusal tears the player
                        // down through failPrepare.
                        if (!requestAudioFocus()) {
                            failPrepare(playToken, "暂时无法获取音频焦点");
                            return;
                        }
                        mediaPlayer.start();
                    } catch (Exception e) {
                        failPrepare(playToken, "播放器启动失败：" + safeMessage(e));
                        return;
                    }
                    notifyChanged();
                    refreshService();
                }
            });
            mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                public void onCompletion(MediaPlayer mediaPlayer) {
                    // Repeat-one restarts the same player; otherwise hasNext is true for two or
                    // more songs and next wraps at the end, so the queue loops, while a single
                    // song ends and gives up focus.
                    if (isRepeatOne()) {
                        try { mediaPlayer.seekTo(0); mediaPlayer.start(); } catch (Exception ignored) {}
                        notifyChanged();
                        refreshService();
                    } else if (hasNext()) next();
                    else {
                        abandonAudioFocus();
                        notifyChanged();
                        refreshService();
                    }
                }
            });
            mp.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                // Returning true marks the error handled, so MediaPlayer does not also call the
                // completion listener; the player is cleared only if it is still the current one.
                public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                    synchronized (MusicPlayerEngine.this) {
                        if (player == mediaPlayer) {
                            preparing = false;
                            try { mediaPlayer.reset(); } catch (Exception ignored) {}
                            try { mediaPlayer.release(); } catch (Exception ignored) {}
                            player = null;
                        }
                    }
                    // The toast includes the what and extra codes reported by MediaPlayer.
                    Toast.makeText(context, "音频播放失败 (" + what + "/" + extra + ")", Toast.LENGTH_LONG).show();
                    notifyChanged();
                    return true;
                }
            });
            // If playAt ran again meanwhile, the new instance is released and never becomes the
            // current player.
            synchronized (MusicPlayerEngine.this) {
                if (playToken != token) {
                    try { mp.release(); } catch (Exception ignored) {}
                    return;
                }
                player = mp;
            }
            // prepareAsync is started after player is set, so the onPrepared check player ==
            // mediaPlayer passes.
            mp.prepareAsync();
        } catch (Exception e) {
            synchronized (MusicPlayerEngine.this) {
                // An instance already published as player is left for failPrepare's
                // releasePlayerLocked, so it is not released twice.
                if (mp != null && player != mp) {
                    try { mp.release(); } catch (Exception ignored) {}
                }
            }
            failPrepare(playToken, "播放器初始化失败：" + safeMessage(e));
        }
    }

    /**
     * A stale token returns immediately, so a late failure cannot tear down a newer song's player
     * or show its message.
     */
    private void failPrepare(int playToken, String message) {
        synchronized (MusicPlayerEngine.this) {
            if (playToken != token) return;
            preparing = false;
            releasePlayerLocked();
        }
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
        notifyChanged();
    }

    public void toggle() {
        synchronized (MusicPlayerEngine.this) {
            // Ignored while a song is being prepared or when nothing has been selected.
            if (preparing || current == null) return;
            try {
                // A null player, e.g. after a playback error or failed preparation, restarts the
                // current song with a fresh fetch; the lock is reentrant so playAt can be called
                // here.
                if (player == null) { playAt(currentIndex); return; }
                if (player.isPlaying()) {
                    player.pause();
                    // Focus is given up on pause and requested again on resume; refusal leaves the
                    // song paused.
                    abandonAudioFocus();
                } else {
                    if (!requestAudioFocus()) return;
                    player.setVolume(1f, 1f);
                    player.start();
                }
            } catch (Exception e) {
                Toast.makeText(context, "播放控制失败：" + safeMessage(e), Toast.LENGTH_SHORT).show();
            }
            notifyChanged();
            refreshService();
        }
    }

    public void pause() {
        synchronized (MusicPlayerEngine.this) {
            try { if (player != null && player.isPlaying()) player.pause(); } catch (Exception ignored) {}
            // An explicit pause cancels any pending resume from a transient focus loss.
            resumeOnAudioFocusGain = false;
            abandonAudioFocus();
            notifyChanged();
            refreshService();
        }
    }


    public void next() {
        int nextIndex;
        synchronized (MusicPlayerEngine.this) {
            if (queue.size() == 0) return;
            nextIndex = currentIndex + 1;
            // Wraps to the start; in a 3-song queue, index 2 moves to index 0.
            if (nextIndex >= queue.size()) nextIndex = 0;
        }
        playAt(nextIndex);
    }

    public void previous() {
        int prevIndex;
        synchronized (MusicPlayerEngine.this) {
            if (queue.size() == 0) return;
            try {
                // Past 5 seconds the song restarts instead; e.g. at 7000 ms it seeks to 0, while
                // at 3000 ms on index 0 of a 4-song queue it goes to index 3.
                if (player != null && !preparing && player.getCurrentPosition() > 5000) {
                    player.seekTo(0);
                    notifyChanged();
                    refreshService();
                    return;
                }
            } catch (Exception ignored) {}
            prevIndex = currentIndex - 1;
            if (prevIndex < 0) prevIndex = queue.size() - 1;
        }
        playAt(prevIndex);
    }

    public boolean hasNext() {
        synchronized (MusicPlayerEngine.this) {
            return queue.size() > 1;
        }
    }

    public void seekTo(int millis) {
        synchronized (MusicPlayerEngine.this) {
            // Ignored with no player or while preparing, but listeners and the service are still
            // refreshed.
            try { if (player != null && !preparing) player.seekTo(millis); } catch (Exception ignored) {}
        }
        notifyChanged();
        refreshService();
    }

    private void releasePlayerLocked() {
        // Takes the monitor itself; the lock is reentrant, so callers already holding it can call
        // this.
        synchronized (MusicPlayerEngine.this) {
            if (player != null) {
                try { player.stop(); } catch (Exception ignored) {}
                try { player.reset(); } catch (Exception ignored) {}
                try { player.release(); } catch (Exception ignored) {}
                player = null;
            }
        }
    }

    private boolean requestAudioFocus() {
        // With no audio manager or a failing request, focus counts as granted so playback can
        // still start.
        if (audioManager == null) return true;
        try {
            int result = audioManager.requestAudioFocus(audioFocusListener,
                    AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
            return result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        } catch (Exception ignored) {
            return true;
        }
    }

    private void abandonAudioFocus() {
        if (audioManager == null) return;
        try {
            audioManager.abandonAudioFocus(audioFocusListener);
        } catch (Exception ignored) {
        }
    }

    private void notifyChanged() {
        final ArrayList<Listener> copy;
        // The list is copied under the lock and iterated later on the main thread; each listener's
        // exception is swallowed so one failure does not stop the others.
        synchronized (MusicPlayerEngine.this) { copy = new ArrayList<Listener>(listeners); }
        main.post(new Runnable() {
            public void run() {
                for (int i = 0; i < copy.size(); i++) {
                    try { copy.get(i).onPlayerChanged(); } catch (Exception ignored) {}
                }
            }
        });
    }

    private void refreshService() {
        try {
            Intent intent = new Intent(context, MusicService.class);
            intent.setAction(MusicService.ACTION_REFRESH);
            // From Android O the refresh is sent with startForegroundService, placed in its own
            // method annotated for that API level.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) startForegroundService26(intent);
            else context.startService(intent);
        } catch (Throwable ignored) {}
    }

    @TargetApi(Build.VERSION_CODES.O)
    private void startForegroundService26(Intent intent) {
        context.startForegroundService(intent);
    }

    /**
     * Resolves the stream address off the main thread, then hands preparation to the main looper
     * or reports the failure there.
     */
    private class PlayUrlFetcher implements Runnable {
        private final Song song;
        private final int myToken;
        PlayUrlFetcher(Song song, int myToken) {
            this.song = song;
            this.myToken = myToken;
        }
        public void run() {
            try {
                String url;
                // If the first lookup throws, a 128kmp3 download link is tried; an exception from
                // that reaches the outer catch.
                try { url = KuwoApi.getPlayUrl(song.id); }
                catch (Exception first) { url = KuwoApi.getDownloadLink(song.id, "128kmp3").url; }
                final String finalUrl = url;
                synchronized (MusicPlayerEngine.this) {
                    // A stale token means another song was chosen, so the address is not stored on
                    // the Song.
                    if (myToken != token) return;
                    song.playUrl = finalUrl;
                }
                main.post(new PreparePlayerTask(myToken, song, finalUrl));
            } catch (final Exception e) {
                main.post(new PlayUrlErrorNotifier(myToken, e));
            }
        }

        private class PreparePlayerTask implements Runnable {
            private final int myToken;
            private final Song song;
            private final String url;

            PreparePlayerTask(int myToken, Song song, String url) {
                this.myToken = myToken;
                this.song = song;
                this.url = url;
            }

            @Override
            public void run() {
                synchronized (MusicPlayerEngine.this) {
                    // Rechecked on the main thread because playAt may run between posting and
                    // running this task.
                    if (myToken != token) return;
                }
                prepare(song, url, myToken);
            }
        }

        private class PlayUrlErrorNotifier implements Runnable {
            private final int myToken;
            private final Exception e;

            PlayUrlErrorNotifier(int myToken, Exception e) {
                this.myToken = myToken;
                this.e = e;
            }

            @Override
            public void run() {
                synchronized (MusicPlayerEngine.this) {
                    if (myToken != token) return;
                    // Only the preparing flag is cleared; no player exists yet at this stage.
                    preparing = false;
                }
                Toast.makeText(context,
                        "播放地址获取失败：" + safeMessage(e),
                        Toast.LENGTH_LONG).show();
                notifyChanged();
            }
        }
    }

    /**
     * Fetches the lyric for one selection and records either the text or the error, provided the
     * token still matches.
     */
    private class LyricFetcher implements Runnable {
        private final Song song;
        private final int myToken;
        LyricFetcher(Song song, int myToken) {
            this.song = song;
            this.myToken = myToken;
        }
        public void run() {
            try {
                String lyric = KuwoApi.getLyric(song.id);
                synchronized (MusicPlayerEngine.this) {
                    if (myToken != token) return;
                    // A null lyric is stored as an empty string, so readers see a non-null value.
                    song.lyric = lyric == null ? "" : lyric;
                    lyricLoading = false;
                    lyricError = "";
                }
                notifyChanged();
            } catch (Exception e) {
                synchronized (MusicPlayerEngine.this) {
                    // Errors for an outdated selection leave the current song's lyric state
                    // untouched.
                    if (myToken == token) {
                        song.lyric = "";
                        lyricLoading = false;
                        lyricError = safeMessage(e);
                    }
                }
                notifyChanged();
            }
        }
    }

    /**
     * Falls back to the exception's simple class name when the message is null or empty.
     */
    private static String safeMessage(Exception e) {
        String msg = e.getMessage();
        return msg == null || msg.length() == 0 ? e.getClass().getSimpleName() : msg;
    }
}
