/*
 * Binds a Playlist to RecyclerView rows and turns taps and long presses into callbacks that the
 * hosting screen handles. The adapter reads the playlist live on every bind, so a change to its
 * current index or playback state shows only after the caller asks for a rebind. Menu items carry
 * the adapter position as their item id, which lets the screen's handler find the track again.
 */
package com.belletix.ringtonemobilelegend;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The rows of a playlist screen: title and description of each track, with the current track
 * marked by the playlist's playback state. A tap reports the row to the ItemClickListener; a long
 * press builds the row's context menu through the ContextMenuListener and then appends the
 * track's playback and download actions (groups 11-19), each only where its handler can act.
 * The row layout needs the ids row_title, row_description and row_state.
 */
public class AudioListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    private final int rowLayoutResId;
    /**
     * Not final, because setPlaylist replaces it, and it may be null. Readers check it, and the
     * menu builder returns early when getItem yields null.
     */
    private Playlist playlist;

    public AudioListAdapter(Context ctx, ItemClickListener click, ContextMenuListener menu, Playlist playlist,
                            int rowLayoutResId) {
        this.inflater = LayoutInflater.from(ctx);
        this.clickListener = click;
        this.menuListener = menu;
        this.playlist = playlist;
        this.rowLayoutResId = rowLayoutResId;
    }

    /**
     * Swaps the list; the caller calls notifyDataSetChanged() itself.
     */
    public void setPlaylist(Playlist p) {
        playlist = p;
    }

    /**
     * The track at the position, or null when it is out of range or there is no list.
     */
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Listeners are attached once per holder, not on every bind, so when they fire they read
        // the position from the holder instead of keeping the one first bound.
        final RowHolder holder = new RowHolder(inflater.inflate(rowLayoutResId, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (clickListener != null) {
                    // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while the list is
                    // being updated, and the listener receives it unchanged.
                    clickListener.onItemClick(holder.getAdapterPosition());
                }
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
                int position = holder.getAdapterPosition();
                if (menuListener != null) {
                    menuListener.onCreateTrackContextMenu(menu, position);
                }
                // The screen's own entries go in first, so the track actions always follow them in
                // the menu.
                addTrackActions(menu, position);
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        RowHolder holder = (RowHolder) viewHolder;
        AudioItem item = getItem(position);
        // Only the row at the playlist's current index is bold and may show a state icon. Every
        // other row is drawn normal, with the icon hidden.
        boolean current = playlist != null && position == playlist.getCurrentIndex();
        if (holder.title != null) {
            holder.title.setText(item != null ? item.title : null);
            holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        }
        if (holder.description != null) {
            String description = item != null ? item.description : null;
            holder.description.setText(description);
            // An empty or null description collapses its line with GONE so the row shrinks. The
            // state icon uses INVISIBLE and keeps its space.
            holder.description.setVisibility(description != null && description.length() > 0 ? View.VISIBLE : View.GONE);
        }
        if (holder.state != null) {
            // Preparing shares the play icon. Stopped, or any row that is not current, hides it.
            AudioService.PlaybackState state = current ? playlist.playbackState : null;
            if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
                holder.state.setImageResource(R.drawable.ic_play);
                holder.state.setVisibility(View.VISIBLE);
            } else if (state == AudioService.PlaybackState.Paused) {
                holder.state.setImageResource(R.drawable.ic_pause);
                holder.state.setVisibility(View.VISIBLE);
            } else {
                holder.state.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Appends the groups 11-19 that the screens handle, with the position as item id: download
     * and play, download, cancel and delete for a remote track that is not a live stream; play
     * (14, one entry, as 15 shares its handler) for every track; pause, stop and rewind for the
     * current track while it plays (pause only while playing).
     */
    private void addTrackActions(ContextMenu menu, int position) {
        AudioItem item = getItem(position);
        if (item == null) {
            return;
        }
        // For example, a REMOTE http track gets 11-13, 14 and 19. A LIVE_STREAM track or an asset
        // gets only 14, plus the playback entries when it is current.
        boolean downloadable = item.isRemote() && !item.source.isLiveStream();
        if (downloadable) {
            menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
            menu.add(12, position, 0, R.string.audio_context_menu_download);
            menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
        }
        menu.add(14, position, 0, R.string.audio_context_menu_play);
        // For any row other than the current one the state is null, so none of 16-18 is added.
        AudioService.PlaybackState state = position == playlist.getCurrentIndex() ? playlist.playbackState : null;
        if (state == AudioService.PlaybackState.Playing) {
            menu.add(16, position, 0, R.string.audio_context_menu_pause);
        }
        if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Paused
                || state == AudioService.PlaybackState.Preparing) {
            menu.add(17, position, 0, R.string.audio_context_menu_stop);
        }
        if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Paused) {
            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
        }
        if (downloadable) {
            menu.add(19, position, 0, R.string.audio_context_menu_delete_cached_file);
        }
    }

    /**
     * findViewById yields null for an id the layout lacks. onBindViewHolder checks each field, so
     * a row layout may leave out any of the three.
     */
    static class RowHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;
        final ImageView state;

        RowHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.row_title);
            description = (TextView) view.findViewById(R.id.row_description);
            state = (ImageView) view.findViewById(R.id.row_state);
        }
    }
}
