/*
 * Inflates its own layout into this RelativeLayout and keeps the two TextViews from it, so callers
 * change the header only through the setters.
 */
package dk.daldelia.android;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * Header with a text to the left and a second text (e.g. an amount) to the right.
 */
public class HeaderTwoLine extends RelativeLayout {

    private TextView textFirst;
    private TextView textSecond;

    public HeaderTwoLine(Context context, AttributeSet attrs) {
        super(context, attrs);
        // With attachToRoot true, the inflated views become children of this view, which is why
        // the lookups below must come after this call to find them.
        LayoutInflater.from(context).inflate(R.layout.header_twoline, this, true);
        textFirst = (TextView) findViewById(R.id.header_twoline_textFirst);
        textSecond = (TextView) findViewById(R.id.header_twoline_textSecond);
    }

    public void setTextFirst(CharSequence text) {
        textFirst.setText(text);
    }

    /**
     * resid is a string resource id, which TextView resolves into the text to show.
     */
    public void setTextFirst(int resid) {
        textFirst.setText(resid);
    }

    public void setTextSecond(CharSequence text) {
        textSecond.setText(text);
    }
}
