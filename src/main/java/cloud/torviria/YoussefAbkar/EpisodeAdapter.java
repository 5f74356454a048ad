/*
 * Adapts a Playlist to a RecyclerView. Each row shows an item's title and a status chosen from the
 * playlist's own playback state or from the cache provider's record for the item's URI. Row clicks
 * and context-menu requests pass the row's adapter position to the two callbacks given at
 * construction. Replacing the playlist or the cache provider redraws every row.
 */
package cloud.torviria.YoussefAbkar;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The episode list's rows: each episode's title and its playback or download status.
 */
public class EpisodeAdapter extends RecyclerView.Adapter<EpisodeAdapter.ViewHolder> {
	public interface OnEpisodeClickListener {
		void onEpisodeClick(int position);
	}

	public interface ContextMenuProvider {
		void populateContextMenu(ContextMenu menu, int itemId);
	}

	public static class ViewHolder extends RecyclerView.ViewHolder {
		final TextView title;
		final TextView status;

		ViewHolder(View itemView) {
			super(itemView);
			title = itemView.findViewById(R.id.episode_title);
			status = itemView.findViewById(R.id.episode_status);
		}
	}

	private final Context context;
	private final OnEpisodeClickListener clickListener;
	private final ContextMenuProvider contextMenuProvider;
	private Playlist playlist;
	private AudioCacheProvider cacheProvider;

	public EpisodeAdapter(Context context, OnEpisodeClickListener clickListener, ContextMenuProvider contextMenuProvider,
			Playlist playlist, AudioCacheProvider cacheProvider) {
		this.context = context;
		this.clickListener = clickListener;
		this.contextMenuProvider = contextMenuProvider;
		this.playlist = playlist;
		this.cacheProvider = cacheProvider;
	}

	/**
	 * Any new list, including null, redraws all rows; with null the adapter reports zero rows.
	 */
	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	public void setCacheController(AudioCacheProvider cacheProvider) {
		this.cacheProvider = cacheProvider;
		notifyDataSetChanged();
	}

	/**
	 * Null when there is no playlist or when the position is outside it.
	 */
	public AudioItem getItem(int position) {
		return playlist != null ? playlist.getItem(position) : null;
	}

	@Override
	public int getItemCount() {
		return playlist != null ? playlist.getSize() : 0;
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// The listeners read holder.getAdapterPosition() when they fire rather than capturing a
		// position now. One holder is rebound to different rows as the list scrolls.
		final ViewHolder holder = new ViewHolder(LayoutInflater.from(context).inflate(R.layout.episode_row, parent, false));
		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				clickListener.onEpisodeClick(holder.getAdapterPosition());
			}
		});
		holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			@Override
			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo info) {
				contextMenuProvider.populateContextMenu(menu, holder.getAdapterPosition());
			}
		});
		// Lets a long press on the row raise the context menu set up just above.
		holder.itemView.setLongClickable(true);
		return holder;
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {
		AudioItem item = getItem(position);
		holder.title.setText(item != null ? item.title : "");
		String status = "";
		// The current row shows Playing or Paused from the playlist's own state. Any other row,
		// and a current row whose state is neither, shows the cache record's label for its URI,
		// such as Downloaded. With no cache provider or no item the status stays empty.
		AudioService.PlaybackState state = playlist.playbackState;
		if (playlist.isCurrent(position) && state == AudioService.PlaybackState.Playing) {
			status = context.getString(R.string.status_playing);
		} else if (playlist.isCurrent(position) && state == AudioService.PlaybackState.Paused) {
			status = context.getString(R.string.status_paused);
		} else if (cacheProvider != null && item != null) {
			status = cacheProvider.getStatus(item.uri).getLabel(context);
		}
		holder.status.setText(status);
	}
}
