/*
 * Binds each track of a Playlist to a row showing its title, falling back to the url, in bold for
 * the current track. The status line comes from the player state, the live-stream type or the
 * audio cache's record. A tap passes the adapter position to the click listener. A long press
 * first lets the screen add its own entries, then appends track actions as menu groups 11 to 19,
 * with the position as item id, so the screen's selection handler can tell both the action and the
 * track. Cache state is looked up afresh on every bind and every menu.
 */
package quasatix.five.books.of.moses.part2;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * A row per track of a playlist: its title, and for the current track or a saved copy, its play
 * and offline state. A tap plays the track; a long press opens its context menu, which the screen
 * fills and this adapter completes with the play and offline actions that apply to the track.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    public interface OnItemContextListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final OnItemClickListener clickListener;
    private final OnItemContextListener contextListener;
    private final int rowLayout;
    /**
     * May be null; the item count and getItem then treat the list as empty. setPlaylist redraws
     * every row.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, OnItemClickListener clickListener,
                           OnItemContextListener contextListener, Playlist playlist, int rowLayout) {
        this.context = context;
        this.clickListener = clickListener;
        this.contextListener = contextListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /**
     * The track at position, or null for a position outside the playlist.
     */
    public Object getItem(int position) {
        // Returns Object, so callers cast it to AudioItem.
        return (playlist != null && playlist.isValidIndex(position)) ? playlist.itemAt(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Relies on a non-null playlist: rows are bound only for positions below getItemCount,
        // which is 0 when playlist is null.
        AudioItem item = playlist.itemAt(position);
        boolean current = playlist.isCurrentIndex(position);
        holder.title.setText(item.title != null && item.title.length() > 0 ? item.title : item.url);
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);

        String status = "";
        // The current track's non-stopped player state takes priority over the live and cache
        // labels. For example, a paused current track that is also downloading shows the paused
        // text.
        if (current && playlist.playerState != AudioService.PlayerState.Stopped) {
            status = context.getString(stateText(playlist.playerState));
        } else if (item.source.isLiveStream()) {
            status = context.getString(R.string.row_live_stream);
        } else {
            CacheItem cacheItem = cacheItem(item);
            if (cacheItem != null && cacheItem.downloaded) {
                status = context.getString(R.string.row_saved_offline);
            } else if (cacheItem != null && isDownloading(cacheItem)) {
                status = context.getString(R.string.row_downloading);
            }
        }
        holder.status.setText(status);
        // GONE rather than INVISIBLE, so a row without a status takes no space for it.
        holder.status.setVisibility(status.length() > 0 ? View.VISIBLE : View.GONE);
    }

    private static int stateText(AudioService.PlayerState state) {
        switch (state) {
            case Playing: return R.string.row_playing;
            case Paused: return R.string.row_paused;
            // Called only for a state other than Stopped, so any state other than Playing or
            // Paused shows the preparing text.
            default: return R.string.row_preparing;
        }
    }

    private static boolean isDownloading(CacheItem cacheItem) {
        return cacheItem.status == CacheItem.ItemStatus.QUEUED || cacheItem.status == CacheItem.ItemStatus.DOWNLOADING;
    }

    private static CacheItem cacheItem(AudioItem item) {
        // Looked up by the cache file name on every call. With no cache, or no entry for the url,
        // the track counts as neither saved nor downloading.
        AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
        return (cache != null && cache.contains(item.url)) ? cache.getItem(item.url) : null;
    }

    /**
     * Adds the groups 11 to 19 that the screens handle, each where it applies to the track.
     */
    private void addTrackActions(ContextMenu menu, int position) {
        AudioItem item = playlist.itemAt(position);
        boolean current = playlist.isCurrentIndex(position);
        AudioService.PlayerState state = playlist.playerState;
        CacheItem cacheItem = cacheItem(item);
        boolean downloaded = cacheItem != null && cacheItem.downloaded;
        boolean downloading = cacheItem != null && isDownloading(cacheItem);

        // Download offers appear only for streamable, non-live tracks that have no saved copy and
        // no queued or running download. A downloaded track gets group 19 instead.
        if (item.isStreamable() && !item.source.isLiveStream() && !downloaded && !downloading) {
            menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
            menu.add(12, position, 0, R.string.audio_context_menu_save_offline);
        }
        if (downloading) {
            menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
        }
        // A track that is not current, or a current track that is stopped, gets play (14); a
        // current paused track gets resume (15). A current track that is playing or preparing gets
        // neither.
        if (!current || state == AudioService.PlayerState.Stopped) {
            menu.add(14, position, 0, R.string.audio_context_menu_play);
        } else if (state == AudioService.PlayerState.Paused) {
            menu.add(15, position, 0, R.string.audio_context_menu_resume);
        }
        if (current && state == AudioService.PlayerState.Playing) {
            menu.add(16, position, 0, R.string.audio_context_menu_pause);
        }
        // Stop and restart need a current track that is not stopped, so a paused track gets them
        // too.
        if (current && state != AudioService.PlayerState.Stopped) {
            menu.add(17, position, 0, R.string.audio_context_menu_stop);
            menu.add(18, position, 0, R.string.audio_context_menu_restart);
        }
        if (downloaded) {
            menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
        }
    }

    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            View.OnCreateContextMenuListener {
        final TextView title;
        final TextView status;

        ViewHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.audio_title);
            status = (TextView) view.findViewById(R.id.audio_status);
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition can be RecyclerView.NO_POSITION (-1) during a layout change; the
            // listener receives that value as is.
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            int position = getAdapterPosition();
            // The screen's entries come first, even for an invalid position; track actions are
            // added only for a valid index.
            contextListener.onCreateItemContextMenu(menu, position);
            if (playlist != null && playlist.isValidIndex(position)) {
                addTrackActions(menu, position);
            }
        }
    }
}
