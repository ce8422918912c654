package dk.daldelia.android.util;

import android.util.SparseArray;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

/**
 * FragmentStatePagerAdapter that keeps track of the fragments the pager currently holds, so they
 * can be looked up by position.
 *
 * @param <F> Type of fragments managed
 */
public abstract class MobilbankFragmentStatePagerAdapter<F extends Fragment> extends FragmentStatePagerAdapter {

	/**
	 * Not final because clearRegisteredFragments swaps in a new array.
	 */
	private SparseArray<F> registeredFragments = new SparseArray<F>();

	public MobilbankFragmentStatePagerAdapter(FragmentManager fm) {
		super(fm);
	}

	@Override
	@SuppressWarnings("unchecked")
	public Object instantiateItem(ViewGroup container, int position) {
		F fragment = (F) super.instantiateItem(container, position);
		registeredFragments.put(position, fragment);
		return fragment;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		registeredFragments.remove(position);
		super.destroyItem(container, position, object);
	}

	/**
	 * @return the fragment the pager holds at the position; {@code null} if none
	 */
	public F getRegisteredFragment(int position) {
		return registeredFragments.get(position);
	}

	/**
	 * @return the position the pager holds the fragment at; -1 if it is not registered
	 */
	public int getPosition(Fragment fragment) {
		// Compares by identity, not equals, and scans linearly; the array holds only the fragments
		// the pager currently keeps.
		for (int i = 0; i < registeredFragments.size(); i++) {
			if (registeredFragments.valueAt(i) == fragment) {
				return registeredFragments.keyAt(i);
			}
		}
		return -1;
	}

	public void clearRegisteredFragments() {
		// Replaces the array rather than clearing it; later destroyItem calls remove from the
		// empty array, where a missing key is a no-op.
		registeredFragments = new SparseArray<F>();
	}
}
