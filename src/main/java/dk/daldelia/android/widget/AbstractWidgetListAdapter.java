/*
 * Holds a list of items and builds one view per position on request, inflating a fresh layout each
 * time, binding it through the subclass and attaching the selection listener for clicks. Replacing
 * the items with setItems tells every registered dataset listener, so views built earlier can be
 * rebuilt by the owner.
 */
package dk.daldelia.android.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public abstract class AbstractWidgetListAdapter<T> {
	private final int mItemLayoutResource;
	protected List<T> mItems;
	private final Context mContext;
	OnItemSelectedListener<T> mOnItemSelectedListener;
	/**
	 * A set, so adding the same listener twice still notifies it once per change, in no set order.
	 */
	private Set<OnDatasetChangedListener> mDatasetChangedListeners;
	
	public AbstractWidgetListAdapter(int itemLayoutResource, Context context) {
		this(new ArrayList<T>(), itemLayoutResource, context);
	}

	public AbstractWidgetListAdapter(T[] items, int itemLayoutResource, Context context) {
		// The array is copied into an ArrayList because Arrays.asList is fixed-size; a null array
		// gives an empty list.
		this(items != null ? new ArrayList<T>(Arrays.asList(items)) : new ArrayList<T>(), itemLayoutResource, context);
	}

	/**
	 * The given list is stored as is, so later changes to it by the caller show through.
	 */
	public AbstractWidgetListAdapter(List<T> items, int itemLayoutResource, Context context) {
		mItems = items;
		mItemLayoutResource = itemLayoutResource;
		mContext = context;
		mDatasetChangedListeners = new HashSet<OnDatasetChangedListener>();
	}
	
	public void setOnItemSelectedListener(OnItemSelectedListener<T> listener) {
		mOnItemSelectedListener = listener;
	}

	public void addOnDatasetChangedListener(OnDatasetChangedListener listener) {
		mDatasetChangedListeners.add(listener);
	}
	
	public void removeOnDatasetChangedListener(OnDatasetChangedListener listener) {
		mDatasetChangedListeners.remove(listener);
	}
	
	public void setItems(T[] items) {
		mItems = (items != null ? new ArrayList<T>(Arrays.asList(items)) : new ArrayList<T>());
		notifyDatasetChanged();
	}
	
	/**
	 * Only setItems calls this; code that changes mItems directly must call it itself.
	 */
	public void notifyDatasetChanged() {
		for(OnDatasetChangedListener listener: mDatasetChangedListeners) {
			listener.onDatasetChanged();
		}
	}

	public int getCount() {
		return mItems != null ? mItems.size() : 0;
	}
	
	/**
	 * No bounds check: an index outside 0 to getCount()-1 throws from the list.
	 */
	public T getItem(int position) {
		return mItems.get(position);
	}

	public abstract void onBindView(View v, T item, int position);
	
	public Context getContext() {
		return mContext;
	}

	/**
	 * The click listener is attached only if a selection listener is set when the view is built,
	 * and is read again at click time, so clearing it later disables clicks on existing views.
	 */
	public final View getView(ViewGroup parent, int position) {
		View view = LayoutInflater.from(getContext()).inflate(getLayoutResource(position), parent, false);
		final T item = getItem(position); 
		onBindView(view, item, position);

		if (mOnItemSelectedListener != null) {
			view.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (mOnItemSelectedListener != null) {
						mOnItemSelectedListener.onItemSelected(v, item);
					}
				}
			});
		}

		return view;
	}
	
	/**
	 * Subclasses can override this to use a different layout per position.
	 */
	protected int getLayoutResource(int position) {
		return mItemLayoutResource;
	}
	
	public static interface OnItemSelectedListener<T> {
		void onItemSelected(View view, T item);
	}
	
	public static interface OnDatasetChangedListener {
		void onDatasetChanged();
	}

}
