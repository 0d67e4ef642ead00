/*
 * Binds a Playlist to RecyclerView rows: getItemCount and onBindViewHolder read the public
 * playlist field, and setPlaylist replaces that field before redrawing every row. Each row holder
 * is wired to the two listeners once, when it is created. The listeners receive the row's adapter
 * position at the moment of the event, not the position it was bound at. The row at the playlist's
 * current index is activated and shows the player state name, and every other row clears both.
 */
package com.welnorex.hmidan;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row each (layout playlist_row): title and description; the
 * current track's row is highlighted and shows the player state. A tap selects the track, a long
 * press opens its context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface TrackClickListener {
        /** The row at trackIndex was tapped (-1 when the row has just left the list). */
        void onTrackSelected(int trackIndex);
    }

    public interface TrackContextMenuListener {
        /** Fills the context menu of the row at trackIndex. */
        void onCreateTrackContextMenu(ContextMenu menu, int trackIndex);
    }

    /** The playlist shown, may be null. */
    public Playlist playlist;
    /**
     * Taken once from the constructor's context and reused for every row.
     */
    private final LayoutInflater inflater;
    private final TrackClickListener clickListener;
    private final TrackContextMenuListener contextMenuListener;

    public PlaylistAdapter(Context context, TrackClickListener clickListener,
                           TrackContextMenuListener contextMenuListener, Playlist playlist) {
        inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // notifyDataSetChanged rebinds all rows, because a new playlist may differ in size and in
        // its current track; assigning the public field directly skips this.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // A null playlist shows an empty list, so RecyclerView asks onBindViewHolder for no
        // position while playlist is null.
        return (playlist != null) ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final RowHolder holder = new RowHolder(inflater.inflate(R.layout.playlist_row, parent, false));
        // The position is read at tap time; it is RecyclerView.NO_POSITION (-1) when the row has
        // just left the list, and that value reaches the listener unchanged.
        holder.itemView.setOnClickListener(v -> clickListener.onTrackSelected(holder.getAdapterPosition()));
        holder.itemView.setOnCreateContextMenuListener((menu, v, menuInfo) -> {
            int position = holder.getAdapterPosition();
            // A row with no position leaves the menu unfilled, so the context menu listener never
            // sees -1.
            if (position != RecyclerView.NO_POSITION) {
                contextMenuListener.onCreateTrackContextMenu(menu, position);
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = playlist.itemAt(position);
        // Only the row equal to currentIndex counts as current; with currentIndex 2, rows 0, 1 and
        // 3 are plain.
        boolean current = position == playlist.currentIndex();
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // A null or empty description is set to GONE, so it takes no space under the title.
        holder.description.setVisibility((item.description == null || item.description.isEmpty()) ? View.GONE : View.VISIBLE);
        // Non-current rows get an empty string rather than keeping old text, because holders are
        // reused for other positions.
        holder.state.setText(current ? playlist.playerState.name() : "");
        // The activated flag is set either way for the same reuse reason, so a recycled holder
        // never keeps an old highlight.
        holder.itemView.setActivated(current);
    }

    /**
     * Looks up the three text views once per inflated row, so binding does no view searches.
     */
    static class RowHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;
        final TextView state;

        RowHolder(View row) {
            super(row);
            title = row.findViewById(R.id.playlist_row_title);
            description = row.findViewById(R.id.playlist_row_description);
            state = row.findViewById(R.id.playlist_row_state);
        }
    }
}
