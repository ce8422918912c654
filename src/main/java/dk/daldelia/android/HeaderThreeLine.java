/*
 * Inflates header_threeline into this layout and keeps its four TextViews: the first two form the
 * label/value line that is always shown, the third and fourth the optional one. Setting third or
 * fourth text also makes that view visible, while showThirdAndFourth sets both visibilities at
 * once.
 */
package dk.daldelia.android;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * Header with two label/value lines, e.g. balance and available amount; the second line can be
 * hidden.
 */
public class HeaderThreeLine extends RelativeLayout {

    private TextView textFirst;
    private TextView textSecond;
    private TextView textThird;
    private TextView textFourth;

    public HeaderThreeLine(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.header_threeline, this, true);
        textFirst = (TextView) findViewById(R.id.header_threeline_textFirst);
        textSecond = (TextView) findViewById(R.id.header_threeline_textSecond);
        textThird = (TextView) findViewById(R.id.header_threeline_textThird);
        textFourth = (TextView) findViewById(R.id.header_threeline_textFourth);
    }

    public void setTextFirst(int resid) {
        textFirst.setText(resid);
    }

    public void setTextSecond(CharSequence text) {
        textSecond.setText(text);
    }

    /**
     * The color is a resolved color value, not a resource id, since it goes straight to
     * setTextColor.
     */
    public void setTextSecond(CharSequence text, int color) {
        textSecond.setText(text);
        textSecond.setTextColor(color);
    }

    public void setTextThird(int resid) {
        textThird.setText(resid);
        textThird.setVisibility(View.VISIBLE);
    }

    public void setTextFourth(CharSequence text) {
        textFourth.setText(text);
        textFourth.setVisibility(View.VISIBLE);
    }

    /**
     * Delegates to setTextFourth(text), so the view is made visible before the color is applied.
     */
    public void setTextFourth(CharSequence text, int color) {
        setTextFourth(text);
        textFourth.setTextColor(color);
    }

    /**
     * @param visibility a View visibility, e.g. View.GONE
     */
    public void showThirdAndFourth(int visibility) {
        // Order matters: setTextThird and setTextFourth show their view again, so calling one
        // after passing View.GONE here undoes the hiding for that view.
        textThird.setVisibility(visibility);
        textFourth.setVisibility(visibility);
    }
}
