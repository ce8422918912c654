/*
 * Builds its whole view in code from one HTML string in its arguments. newInstance stores the
 * string, and onCreateView parses it into a padded TextView with tappable links, wrapped in a
 * ScrollView so long text can scroll.
 */
package dk.daldelia.android.investment;

import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import dk.daldelia.android.AbstractTaskFragment;

/**
 * Shows a help text written in HTML, scrollable, with working links.
 */
public class HelpFragment extends AbstractTaskFragment {

    private static final String ARG_HELP_TEXT_HTML = HelpFragment.class.getName() + "ARG_HELP_TEXT_HTML";

    public static HelpFragment newInstance(String html) {
        HelpFragment fragment = new HelpFragment();
        Bundle args = new Bundle();
        args.putString(ARG_HELP_TEXT_HTML, html);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        int padding = getResources().getDimensionPixelSize(R.dimen.padding);
        TextView textView = new TextView(getActivity());
        textView.setPadding(padding, padding, padding, padding);
        // Missing arguments or a null string fall back to empty text rather than passing null to
        // Html.fromHtml.
        String html = getArguments() != null ? getArguments().getString(ARG_HELP_TEXT_HTML) : null;
        textView.setText(Html.fromHtml(html != null ? html : ""));
        // LinkMovementMethod makes the parsed links respond to taps; without it they are shown but
        // do nothing.
        textView.setMovementMethod(LinkMovementMethod.getInstance());

        ScrollView scrollView = new ScrollView(getActivity());
        scrollView.addView(textView);
        return scrollView;
    }
}
