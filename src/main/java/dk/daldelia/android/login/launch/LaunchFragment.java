/*
 * Shows one launch page, with its title and its description rendered from HTML. newInstance places
 * the page in the fragment arguments, onCreateView inflates the page layout, and onActivityCreated
 * reads the page back and fills both text views once the view exists.
 */
package dk.daldelia.android.login.launch;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import dk.daldelia.android.AbstractTaskFragment;
import dk.daldelia.android.login.R;
import dk.daldelia.android.login.launch.model.LaunchPage;

/**
 * First launch fragment
 */
public class LaunchFragment extends AbstractTaskFragment {


    private static final String DATA_OBJECT = LaunchFragment.class.getName() + "DATA_OBJECT";

    /**
     * The page travels serialized in the arguments so that a fragment recreated by the system gets
     * the same page back.
     */
    public static LaunchFragment newInstance(LaunchPage pageData) {
        LaunchFragment aLaunchFragment = new LaunchFragment();
        Bundle args = new Bundle();
        args.putSerializable(DATA_OBJECT, pageData);
        aLaunchFragment.setArguments(args);
        return aLaunchFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Passing false lets the pager's fragment machinery attach the view rather than the
        // inflater.
        return inflater.inflate(R.layout.launch_fragment, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);
        // The arguments are read here rather than in onCreateView because the text views are
        // looked up through findViewById, which needs the inflated view.
        LaunchPage launchPage = (LaunchPage) getArguments().getSerializable(DATA_OBJECT);
        TextView title = (TextView) findViewById(R.id.firstlaunch_fragment_title);
        TextView description = (TextView) findViewById(R.id.firstlaunch_fragment_description);

        title.setText(launchPage.getTitle());
        // The description is treated as HTML, so markup in the page text is rendered instead of
        // shown literally.
        description.setText(Html.fromHtml(launchPage.getDescription()));
    }
}
