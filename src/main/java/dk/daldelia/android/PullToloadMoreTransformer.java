package dk.daldelia.android;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Footer of a list that loads more items when pulled up at its end: a bar fills while the user
 * pulls, and a loading row shows while the next page is fetched.
 */
public class PullToloadMoreTransformer {
    /**
     * Scale of the pull bar; a pull ratio of 0.5 shows as progress 50.
     */
    private static final int PULL_MAX = 100;

    private boolean running;
    private ProgressBar pullBar;
    private View loadingRow;
    private View footer;

    /**
     * Builds the footer views; call again when the list is recreated.
     */
    public void init(Context context, String loadingText) {
        final LinearLayout footerLayout = new LinearLayout(context);
        footerLayout.setOrientation(LinearLayout.VERTICAL);
        footerLayout.setGravity(Gravity.CENTER_HORIZONTAL);

        pullBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        pullBar.setMax(PULL_MAX);
        footerLayout.addView(pullBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        final LinearLayout row = new LinearLayout(context);
        row.setGravity(Gravity.CENTER);
        row.addView(new ProgressBar(context, null, android.R.attr.progressBarStyleSmall));
        final TextView text = new TextView(context);
        text.setText(loadingText);
        text.setPadding(16, 16, 16, 16);
        row.addView(text);
        footerLayout.addView(row);
        loadingRow = row;
        footer = footerLayout;
        // Starts in the idle state, or with the loading row shown if init runs again while a load
        // is still running.
        update();
    }

    public View[] getFooters() {
        return new View[]{footer};
    }

    /**
     * The list end is shown and more can be loaded: the pull bar appears.
     */
    public void prepare() {
        // While a load runs the pull bar stays hidden, so a pull cannot show during a running
        // load.
        if (!running) {
            pullBar.setProgress(0);
            pullBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * @param ratio how far the pull has come towards loading, from 0 to 1
     */
    public void onPulled(float ratio) {
        // The cast truncates, so a ratio of 0.376 gives progress 37.
        pullBar.setProgress((int) (ratio * PULL_MAX));
    }

    /**
     * The pull was released before it was long enough.
     */
    public void cancel() {
        pullBar.setProgress(0);
    }

    public void beginLoadMore() {
        running = true;
        update();
    }

    /**
     * New data arrived: back to the idle footer.
     */
    public void reset() {
        running = false;
        update();
    }

    public boolean isRunning() {
        return running;
    }

    /**
     * Both beginLoadMore and reset end any pull, so the bar always goes back to 0 and is hidden.
     */
    private void update() {
        pullBar.setProgress(0);
        pullBar.setVisibility(View.GONE);
        loadingRow.setVisibility(running ? View.VISIBLE : View.GONE);
    }
}
