package dk.daldelia.android.util;

import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * {@link PagerAdapter} for use with {@link android.support.v4.view.ViewPager}s backed by
 * {@link Fragment}s. Fragments that are not registered with the view is not guaranteed to be kept in memory. Previously used
 * fragments are recycled and can be used later on.
 * 
 * @param <P>
 *        Type of the page identifiers
 * @param <F>
 *        Type of fragments managed
 */
public abstract class MobilbankPageFragmentStatePagerAdapter<P extends Serializable, F extends Fragment> extends MobilbankFragmentStatePagerAdapter<F> {
	/**
	 * Bundle key for the page identifier, prefixed with the class name so it cannot clash with
	 * other argument keys the fragment carries.
	 */
	private static final String DATA_PAGE = MobilbankPageFragmentStatePagerAdapter.class.getName() + ".Page";

	/**
	 * Map of all registered fragments
	 */
	private Map<P, F> registeredPages = new HashMap<P, F>();

	/**
	 * @param fm
	 * @see MobilbankFragmentStatePagerAdapter#MobilbankFragmentStatePagerAdapter(FragmentManager)
	 */
	public MobilbankPageFragmentStatePagerAdapter(FragmentManager fm) {
		super(fm);
	}

	@Override
	public void clearRegisteredFragments() {
		super.clearRegisteredFragments();
		// A fresh map replaces the old one, so any reference obtained earlier keeps its stale
		// entries.
		registeredPages = new HashMap<P, F>();
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// The page is read from the fragment's arguments, so addPage must have been called on it
		// before it reaches the pager.
		F fragment = (F) super.instantiateItem(container, position);
		registeredPages.put(getPage(position), fragment);
		return fragment;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// Read before super.destroyItem, because getPage looks the fragment up in the registration
		// that the super call may remove.
		P page = getPage(position);
		if (page == null) {
			throw new IllegalStateException("How can this be null?");
		}
		super.destroyItem(container, position, object);
		registeredPages.remove(page);
	}

	/**
	 * Get the registered fragment for a given page
	 * @param fragmentPage The page associated with the fragment
	 * @return Fragment for the specified page; {@code null} if fragment is not in the registered set
	 */
	public F getRegisteredPage(P fragmentPage) {
		return registeredPages.get(fragmentPage);
	}

	/**
	 * Save with the fragment what page it represents in the view
	 * @param fragment Fragment to save
	 * @param page The page the fragment represents
	 * @return The fragment provided as parameter.
	 */
	public F addPage(F fragment, P page) {
		// Throws if the fragment was created without an arguments bundle; setArguments must have
		// been called first.
		fragment.getArguments().putSerializable(DATA_PAGE, page);
		return fragment;
	}

	/**
	 * Get the page that is represented by the fragment in the specified
	 * position
	 * @param position Position for the fragment/page
	 * @return Page where the fragment is located in the registered
	 *         fragments. If fragment is not registered this method returns
	 *         {@code null}.
	 * @see #getRegisteredFragment(int)
	 */
	@SuppressWarnings("unchecked")
	public P getPage(int position) {
		// Null when nothing is registered at the position, or when the fragment was never given a
		// page through addPage.
		return getRegisteredFragment(position) != null ? (P) getRegisteredFragment(position).getArguments().getSerializable(DATA_PAGE) : null;
	}

	/**
	 * Get the page for a given fragment
	 * @param fragment Fragment to search for
	 * @return Page associated with the fragment. If fragment is not
	 *         registered in the pager, the method returns {@code null}.
	 */
	public P getPage(F fragment) {
		// Linear scan by identity rather than equals, so only the exact registered instance
		// matches.
		for (P page : registeredPages.keySet()) {
			if (registeredPages.get(page) == fragment) {
				return page;
			}
		}
		return null;
	}
}
