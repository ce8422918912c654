package dk.daldelia.android.ui.dragdrop;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import dk.daldelia.android.R;

/**
 * Adapter of a drop zone list: rows marked with {@link #setDropTarget} carry the data handed to
 * the zone's {@link DropzoneDropListener} when something is dropped on them.
 */
public abstract class DropzoneRecyclerAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

	/**
	 * Implemented by the list, to hear of each drop-target row created.
	 */
	public interface OnDropTargetViewholderCreatedListener {
		void onDropTargetCreated(RecyclerView.ViewHolder viewHolder);
	}

	private OnDropTargetViewholderCreatedListener listener;

	@Override
	public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
		super.onAttachedToRecyclerView(recyclerView);
		// Only a RecyclerView implementing the interface is told about drop-target rows; attaching
		// to another list replaces the listener.
		listener = recyclerView instanceof OnDropTargetViewholderCreatedListener ? (OnDropTargetViewholderCreatedListener) recyclerView : null;
	}

	/**
	 * Makes the row a drop target for the data.
	 */
	protected void setDropTarget(VH viewHolder, Object data) {
		// The tag replaces any data a recycled holder carried from an earlier binding.
		viewHolder.itemView.setTag(R.id.DROP_ZONE_DATA_ID, data);
		// The listener hears of every call, so of each binding when called from onBindViewHolder.
		if (listener != null) {
			listener.onDropTargetCreated(viewHolder);
		}
	}
}
