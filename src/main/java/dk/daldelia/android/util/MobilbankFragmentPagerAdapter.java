package dk.daldelia.android.util;

import android.util.SparseArray;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

/**
 * FragmentPagerAdapter that keeps track of the fragments the pager currently holds, so they
 * can be looked up by position.
 *
 * @param <F> Type of fragments managed
 */
public abstract class MobilbankFragmentPagerAdapter<F extends Fragment> extends FragmentPagerAdapter {

	private final SparseArray<F> registeredFragments = new SparseArray<F>();

	public MobilbankFragmentPagerAdapter(FragmentManager fm) {
		super(fm);
	}

	@Override
	@SuppressWarnings("unchecked")
	public Object instantiateItem(ViewGroup container, int position) {
		F fragment = (F) super.instantiateItem(container, position);
		// FragmentPagerAdapter may hand back a fragment it already holds; putting it again under
		// the same position just overwrites the entry.
		registeredFragments.put(position, fragment);
		return fragment;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// Removed before the superclass lets the fragment go, so getRegisteredFragment returns
		// null for this position from now on.
		registeredFragments.remove(position);
		super.destroyItem(container, position, object);
	}

	/**
	 * @return the fragment the pager holds at the position; {@code null} if none
	 */
	public F getRegisteredFragment(int position) {
		return registeredFragments.get(position);
	}
}
