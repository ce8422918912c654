/*
 * Compound header view that inflates a text line and a counter into itself. Both start from the
 * HeaderOneLine styleable's text attribute, and plain setters and getters change or read them
 * later as strings.
 */
package dk.daldelia.android.sharedpayment;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * One line of text at top of screen. Scrolls if too long
 *
 */
public class HeaderOneLineWithCounter extends RelativeLayout {

    private TextView textView;
    private TextView counter;


    public HeaderOneLineWithCounter(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Passing this as the root with attach set to true puts the inflated children directly
        // inside this RelativeLayout.
        layoutInflater.inflate(R.layout.header_oneline_with_counter, this, true);

        // Refer to inner view components
        textView = (TextView) findViewById(R.id.header_oneline_text);
        counter = (TextView) findViewById(R.id.header_oneline_counter);


        // Pick up layout xml attributes
        TypedArray a = context.obtainStyledAttributes(attrs,
                dk.daldelia.android.R.styleable.HeaderOneLine);

        // The finally block releases the TypedArray even if setting the text throws.
        try {
            textView.setText(a.getString(dk.daldelia.android.R.styleable.HeaderOneLine_text));
            counter.setText(a.getString(dk.daldelia.android.R.styleable.HeaderOneLine_text));
        } finally {
            a.recycle();
        }

        // Selecting the text view lets a marquee ellipsize scroll; an unselected view does not
        // scroll its marquee.
        textView.setSelected(true);
    }

    public String getText() {
        return this.textView.getText().toString();
    }

    public void setTextFirst(String text) {
        this.textView.setText(text);
    }

    public void setTextFirst(int resid) {
        this.textView.setText(resid);
    }

    public String getCounter() {
        return this.counter.getText().toString();
    }

    public void setCounter(String counter) {
        this.counter.setText(counter);
    }


}
