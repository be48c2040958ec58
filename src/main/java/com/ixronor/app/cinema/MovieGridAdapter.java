package com.ixronor.app.cinema;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * Feeds a GridView with MovieCardView cards. The card opens the detail screen itself.
 */
public class MovieGridAdapter extends BaseAdapter {
    private final Context context; private List<Movie> items;
    public MovieGridAdapter(Context context, List<Movie> items) { this.context = context; this.items = items; }
    /**
     * Keeps the list it is given (callers may hand back the list it already holds), so it is never
     * copied or cleared here.
     */
    public void setItems(List<Movie> items) { this.items = items; notifyDataSetChanged(); }
    public int getCount() { return items.size(); }
    public Object getItem(int position) { return items.get(position); }
    public long getItemId(int position) { return items.get(position).id; }
    // The card's poster takes the height left over by its 43dp title, so the card gets a fixed height.
    public View getView(int position, View convertView, ViewGroup parent) { MovieCardView card = convertView instanceof MovieCardView ? (MovieCardView) convertView : new MovieCardView(context); card.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, Ui.dp(context, 196))); card.bind(items.get(position)); return card; }
}
