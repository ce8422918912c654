/*
 * Ties one instance to each RecyclerView through a view tag, so addTo returns the same object on
 * later calls. A shared click listener is set on every row as the row attaches to the window. On a
 * tap it turns the row into its adapter position and passes that to the registered
 * OnItemClickListener.
 */
package dk.daldelia.android.investment.helper;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import dk.daldelia.android.investment.R;

/**
 * Gives the rows of a RecyclerView a click listener that is told the position of the tapped row.
 */
public class ItemClickSupport {

	public interface OnItemClickListener {
		void onItemClicked(RecyclerView recyclerView, int position, View v);
	}

	private final RecyclerView mRecyclerView;
	private OnItemClickListener mOnItemClickListener;

	private final View.OnClickListener mOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Taps are ignored while no listener is set, including after setting null.
			if (mOnItemClickListener != null) {
				RecyclerView.ViewHolder holder = mRecyclerView.getChildViewHolder(v);
				int position = holder.getAdapterPosition();
				// NO_POSITION is returned when the row's adapter position is not known, for
				// example for a row being removed, and such taps are dropped.
				if (position != RecyclerView.NO_POSITION) {
					mOnItemClickListener.onItemClicked(mRecyclerView, position, v);
				}
			}
		}
	};

	private final RecyclerView.OnChildAttachStateChangeListener mAttachListener = new RecyclerView.OnChildAttachStateChangeListener() {
		@Override
		public void onChildViewAttachedToWindow(View view) {
			// This replaces any click listener the adapter set on the row's root view.
			view.setOnClickListener(mOnClickListener);
		}

		@Override
		public void onChildViewDetachedFromWindow(View view) {
		}
	};

	private ItemClickSupport(RecyclerView recyclerView) {
		mRecyclerView = recyclerView;
		mRecyclerView.setTag(R.id.item_click_support, this);
		mRecyclerView.addOnChildAttachStateChangeListener(mAttachListener);
	}

	/**
	 * @return the support already attached to the list, or a new one attached to it
	 */
	public static ItemClickSupport addTo(RecyclerView view) {
		ItemClickSupport support = (ItemClickSupport) view.getTag(R.id.item_click_support);
		if (support == null) {
			support = new ItemClickSupport(view);
		}
		return support;
	}

	public ItemClickSupport setOnItemClickListener(OnItemClickListener listener) {
		// Returns this so the call can be chained onto addTo.
		mOnItemClickListener = listener;
		return this;
	}
}
