/*
 * Inflates its own layout into itself, takes the starting text from the HeaderOneLine_text XML
 * attribute and gives read and write access to that single TextView.
 */
package dk.daldelia.android;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * One line of text at top of screen. Scrolls if too long
 */
public class HeaderOneLine extends RelativeLayout {

    private TextView textView;

    public HeaderOneLine(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.header_oneline, this, true);
        textView = (TextView) findViewById(R.id.header_oneline_text);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.HeaderOneLine);
        try {
            textView.setText(a.getString(R.styleable.HeaderOneLine_text));
        } finally {
            a.recycle();
        }
        // A marquee TextView only scrolls while selected, so this keeps a long text moving when
        // the layout sets marquee ellipsizing.
        textView.setSelected(true);
    }

    public CharSequence getTextFirst() {
        return textView.getText();
    }

    public void setTextFirst(CharSequence text) {
        textView.setText(text);
    }

    public void setTextFirst(int resid) {
        textView.setText(resid);
    }
}
