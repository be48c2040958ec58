package com.ixronor.app.music;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixronor.app.R;

import java.util.ArrayList;

/** Song rows (music_row_song) over the caller's own list; position is the list index. */
public class SongAdapter extends BaseAdapter {
    public interface DownloadClickListener {
        void onDownloadClick(Song song);
    }

    private final Context context;
    private final ArrayList<Song> songs;
    private final ImageLoader imageLoader;
    private final DownloadClickListener downloadListener;

    public SongAdapter(Context context, ArrayList<Song> songs, ImageLoader imageLoader, DownloadClickListener downloadListener) {
        this.context = context;
        this.songs = songs;
        this.imageLoader = imageLoader;
        this.downloadListener = downloadListener;
    }

    @Override public int getCount() { return songs.size(); }
    @Override public Object getItem(int position) { return songs.get(position); }
    @Override public long getItemId(int position) { return position; }

    @Override public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView : LayoutInflater.from(context).inflate(R.layout.music_row_song, parent, false);
        Song song = songs.get(position);
        ((TextView) row.findViewById(R.id.tvTitle)).setText(song.name);
        String album = song.album == null || song.album.length() == 0 ? "" : " · " + song.album;
        ((TextView) row.findViewById(R.id.tvSub)).setText((song.artist == null ? "" : song.artist) + album);
        imageLoader.loadSmall(song.coverUrl, (ImageView) row.findViewById(R.id.ivCover));
        row.findViewById(R.id.btnRowDownload).setOnClickListener(new RowDownloadClickListener(song));
        return row;
    }

    private class RowDownloadClickListener implements View.OnClickListener {
        private final Song song;
        RowDownloadClickListener(Song song) { this.song = song; }
        @Override public void onClick(View v) { MotionUtil.pop(v); if (downloadListener != null) downloadListener.onDownloadClick(song); }
    }
}
