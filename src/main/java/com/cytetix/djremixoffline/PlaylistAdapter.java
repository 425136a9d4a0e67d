/*
 * Shows a playlist's tracks in a RecyclerView, one row per track. onCreateViewHolder inflates the
 * row layout the screen gave, and a RowHolder finds its two text views once and listens for taps
 * and context menus. onBindViewHolder fills the title and description and marks the current
 * track's row as activated. setPlaylist swaps the data and redraws every row. Taps and context
 * menus go back to the screen's listeners with the row's adapter position.
 */
package com.cytetix.djremixoffline;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows the tracks of a {@link Playlist}, one row (the layout the screen passes) per track with its title and
 * description; the playlist's current track is the activated row. A tap and a row's context menu go to the screen
 * with the row's position.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {
  public interface ItemClickListener {
    void onItemClick(int position);
  }

  public interface ContextMenuListener {
    void onCreateContextMenu(ContextMenu menu, int position);
  }

  private final LayoutInflater inflater;
  private final ItemClickListener itemClickListener;
  private final ContextMenuListener contextMenuListener;
  private final int rowLayoutResId;
  /**
   * Replaced by setPlaylist. It may be null: the list then has no rows and getItem returns null.
   */
  private Playlist playlist;

  public PlaylistAdapter(Context context, ItemClickListener itemClickListener,
                         ContextMenuListener contextMenuListener, Playlist playlist, int rowLayoutResId) {
    this.inflater = LayoutInflater.from(context);
    this.itemClickListener = itemClickListener;
    this.contextMenuListener = contextMenuListener;
    this.playlist = playlist;
    this.rowLayoutResId = rowLayoutResId;
  }

  public void setPlaylist(Playlist playlist) {
    this.playlist = playlist;
    // Redraws all rows, so titles and the activated row follow the new playlist's tracks and
    // current index.
    notifyDataSetChanged();
  }

  /**
   * Returns the track (an {@link AudioItem}) at {@code position}, or null when there is none.
   */
  public Object getItem(int position) {
    return playlist != null ? playlist.getItem(position) : null;
  }

  @Override
  public int getItemCount() {
    return playlist != null ? playlist.size() : 0;
  }

  @Override
  public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    // Passing parent with attachToRoot false applies the layout's root parameters; RecyclerView
    // attaches the row itself.
    return new RowHolder(inflater.inflate(rowLayoutResId, parent, false));
  }

  @Override
  public void onBindViewHolder(RowHolder holder, int position) {
    AudioItem item = (AudioItem) getItem(position);
    holder.title.setText(item.title);
    String description = item.description;
    holder.description.setText(description);
    // An empty or null description hides its line; GONE means the line takes no space, so the
    // title alone fills the row.
    holder.description.setVisibility(description != null && description.length() > 0 ? View.VISIBLE : View.GONE);
    // Rows are recycled, so this sets both true and false. A reused row that was the current track
    // is cleared here.
    holder.itemView.setActivated(position == playlist.getCurrentIndex());
  }

  class RowHolder extends RecyclerView.ViewHolder
      implements View.OnClickListener, View.OnCreateContextMenuListener {
    final TextView title;
    final TextView description;

    RowHolder(View row) {
      super(row);
      title = row.findViewById(R.id.row_title);
      description = row.findViewById(R.id.row_description);
      row.setOnClickListener(this);
      row.setOnCreateContextMenuListener(this);
    }

    @Override
    public void onClick(View view) {
      // Reports the position the holder has in the adapter's data at the time of the tap, not the
      // position it was bound at.
      itemClickListener.onItemClick(getAdapterPosition());
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
      // The screen fills the menu itself and gets the row's adapter position to know which track
      // it is for.
      contextMenuListener.onCreateContextMenu(menu, getAdapterPosition());
    }
  }
}
