/*
 * Shows one getting-started page: an image, a title and a body text, each given as a resource ID.
 * newInstance stores the three IDs in the argument bundle and onCreateView reads them back, so the
 * fragment must be created through newInstance for its arguments to exist.
 */
package dk.daldelia.android.videomeeting;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.fragment.app.Fragment;

import dk.daldelia.android.messagethread.R;
import dk.daldelia.android.videomeeting.model.GettingStartedPage;

public class GettingStartedPageFragment extends Fragment {
	private static final String ARGUMENTS_TITLE = GettingStartedPageFragment.class.getSimpleName() + ".ARGUMENTS_TITLE";
	private static final String ARGUMENTS_TEXT = GettingStartedPageFragment.class.getSimpleName() + ".ARGUMENTS_TEXT";
	private static final String ARGUMENTS_IMAGE = GettingStartedPageFragment.class.getSimpleName() + ".ARGUMENTS_IMAGE";

	public interface Callback {
		void gettingStartedPagesDismissed();
	}

	public static GettingStartedPageFragment newInstance(GettingStartedPage gettingStartedPage) {
		GettingStartedPageFragment gettingStartedPageFragment = new GettingStartedPageFragment();

		Bundle arguments = new Bundle();
		// The IDs are boxed Integers stored as Serializable values, which is why onCreateView
		// casts each one back to Integer.
		arguments.putSerializable(ARGUMENTS_TITLE, gettingStartedPage.getTitle());
		arguments.putSerializable(ARGUMENTS_TEXT, gettingStartedPage.getText());
		arguments.putSerializable(ARGUMENTS_IMAGE, gettingStartedPage.getImage());
		gettingStartedPageFragment.setArguments(arguments);

		return gettingStartedPageFragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The attach flag is false because the fragment machinery adds the returned view to the
		// container itself.
		View view = inflater.inflate(R.layout.gettingstarted_page_layout, container, false);

		((AppCompatImageView) view.findViewById(R.id.gettingstarted_image_view)).setImageResource((Integer) getArguments().getSerializable(ARGUMENTS_IMAGE));
		((TextView) view.findViewById(R.id.gettingstarted_page_title)).setText((Integer) getArguments().getSerializable(ARGUMENTS_TITLE));
		((TextView) view.findViewById(R.id.gettingstarted_page_text)).setText((Integer) getArguments().getSerializable(ARGUMENTS_TEXT));

		return view;
	}
}
