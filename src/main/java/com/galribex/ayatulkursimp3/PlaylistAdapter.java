/*
 * Shows a Playlist as RecyclerView rows and turns taps and long presses on those rows into calls
 * on the screen. setPlaylist swaps the shared playlist field and rebinds every row.
 * onBindViewHolder fills the title and the state icon from that field, and the holders read the
 * same field when they are clicked or asked for a menu. A long press first lets the context
 * listener add its items, then adds playback and download items built from the player state and
 * the kind of track.
 */
package com.galribex.ayatulkursimp3;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * One row per track with its title. The current track's row shows the player's state for the
 * playlist. A tap selects the track; a long press opens the row's context menu, whose item ids
 * are the row's position and whose group ids are the actions the screen handles.
 */
class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackViewHolder> {

    /**
     * Receives the adapter position of the tapped row, read when the tap happens.
     */
    interface OnTrackSelectedListener {
        void onTrackSelected(int position);
    }

    /**
     * Called before the adapter adds its own items, so the listener's items come first in the
     * menu.
     */
    interface OnTrackContextListener {
        void populateTrackContextMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final OnTrackSelectedListener selectedListener;
    private final OnTrackContextListener contextListener;
    /**
     * Not final: setPlaylist replaces it and the holders read it at click or menu time. It may be
     * null, which getItemCount treats as an empty list.
     */
    Playlist playlist;

    PlaylistAdapter(Context context, OnTrackSelectedListener selectedListener,
                    OnTrackContextListener contextListener, Playlist playlist) {
        this.context = context;
        this.selectedListener = selectedListener;
        this.contextListener = contextListener;
        this.playlist = playlist;
    }

    /**
     * A new playlist may differ in row count and in its current track, so every row is rebound.
     */
    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // With a null playlist there are no rows, so onBindViewHolder, which does not check for
        // null, is never reached.
        return playlist == null ? 0 : playlist.getCount();
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches each row itself.
        return new TrackViewHolder(LayoutInflater.from(context).inflate(R.layout.playlist_item, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);

        // Only the current track's row takes the player state. Any other row gets null and falls
        // through to a hidden icon.
        AudioService.PlayerState state = playlist.isCurrentIndex(position) ? playlist.playerState : null;
        // Preparing shows the play arrow too, so a track that is still starting already looks like
        // it is playing.
        if (state == AudioService.PlayerState.Playing || state == AudioService.PlayerState.Preparing) {
            holder.state.setImageResource(R.drawable.ic_play_arrow_black_24dp);
            holder.state.setVisibility(View.VISIBLE);
        } else if (state == AudioService.PlayerState.Paused) {
            holder.state.setImageResource(R.drawable.ic_pause_black_24dp);
            holder.state.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the icon's space, so titles line up whether or not
            // a row shows an icon.
            holder.state.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Inner class, so it reads the adapter's current playlist and listeners rather than copies
     * taken when the row was bound.
     */
    class TrackViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            View.OnCreateContextMenuListener {
        final ImageView state;
        final TextView title;

        TrackViewHolder(View row) {
            super(row);
            state = (ImageView) row.findViewById(R.id.state);
            title = (TextView) row.findViewById(R.id.title);
            // Registered once per holder. Positions are read through getAdapterPosition at each
            // event, so recycled rows report their new position.
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            selectedListener.onTrackSelected(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            int position = getAdapterPosition();
            // If the row's position is not valid in the current playlist, no menu items are added,
            // not even the listener's.
            if (playlist == null || !playlist.isValidIndex(position)) {
                return;
            }
            contextListener.populateTrackContextMenu(menu, position);

            // A row that is not the current track counts as Stopped, so it offers Play and no
            // Stop.
            AudioService.PlayerState playerState = playlist.isCurrentIndex(position) ?
                    playlist.playerState : AudioService.PlayerState.Stopped;
            // For the current track, Paused gives Resume (15) and Stop (17), while Playing or
            // Preparing gives Pause (16) and Stop. A track that is not current gets Play (14)
            // only. Every row ends with Restart (18).
            if (playerState == AudioService.PlayerState.Paused) {
                menu.add(15, position, 0, R.string.audio_context_menu_resume);
            } else if (playerState == AudioService.PlayerState.Stopped) {
                menu.add(14, position, 0, R.string.audio_context_menu_play);
            } else {
                menu.add(16, position, 0, R.string.audio_context_menu_pause);
            }
            if (playerState != AudioService.PlayerState.Stopped) {
                menu.add(17, position, 0, R.string.audio_context_menu_stop);
            }
            menu.add(18, position, 0, R.string.audio_context_menu_restart);

            AudioItem item = playlist.getItem(position);
            // The four download items are added only for remote tracks that are not live streams.
            // They are added whatever the track's cache state is, and handling them is left to the
            // screen.
            if (item.isRemote() && !item.trackType.isLiveStream()) {
                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, position, 0, R.string.audio_context_menu_download);
                menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
            }
        }
    }
}
