/*
 * A button that carries a chart period number read from XML and shows a selected or unselected
 * look by tinting its background and text. init reads the period and tint attributes, derives a
 * half-transparent default color and starts the button unselected; setStateSelected then switches
 * between the two colors.
 */
package dk.daldelia.android.investment.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;
import androidx.core.graphics.drawable.DrawableCompat;

import dk.daldelia.android.investment.R;

public class ChartPeriodButton extends AppCompatButton {

    /**
     * Stays 0 when the chartPeriod attribute is absent.
     */
    private int period = 0;
    private int COLOR_STATE_SELECTED;
    private int COLOR_STATE_DEFAULT;

    public ChartPeriodButton(Context context) {
        super(context);
        init(context, null, 0);
    }

    public ChartPeriodButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public ChartPeriodButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    // Init all our resources in the constructor.
    private void init(Context context, AttributeSet attrs, int defStyle) {
        // Load attributes
        final TypedArray set = context.obtainStyledAttributes(
                attrs, R.styleable.ChartPeriodButton, 0 /*defStyleAttr*/, 0 /*defStyleRes*/);

        this.period = set.getInteger(R.styleable.ChartPeriodButton_chartPeriod, 0);
        int tintColor = set.getInteger(R.styleable.ChartPeriodButton_chartButtonTint, 0);
        set.recycle();
        // Keeps the tint's red, green and blue but sets alpha to 125 of 255; a tint of 0xFF2060A0
        // gives 0x7D2060A0.
        COLOR_STATE_DEFAULT = Color.argb(125, Color.red(tintColor), Color.green(tintColor), Color.blue(tintColor));
        COLOR_STATE_SELECTED = tintColor;
        // Replaced right away by the tinted background that setStateSelected(false) installs.
        setBackground(getResources().getDrawable(R.drawable.chart_period_button_background));
        setStateSelected(false);
    }

    public void setStateSelected(boolean selected) {
        if (selected) {
            setColor(COLOR_STATE_SELECTED);
        }
        else {
            setColor(COLOR_STATE_DEFAULT);
        }
    }

    private void setColor(int tintColor) {
        // A fresh drawable is loaded each time. The tint is applied through the wrapper, and the
        // wrapper is what gets set as the background.
        Drawable drawable = getResources().getDrawable(R.drawable.chart_period_button_background).mutate();
        Drawable newDrawable = DrawableCompat.wrap(drawable);
        DrawableCompat.setTint(newDrawable, tintColor);
        // SRC_IN keeps the drawable's shape and replaces its color with the tint.
        DrawableCompat.setTintMode(newDrawable, PorterDuff.Mode.SRC_IN);
        setBackground(newDrawable);
        this.setTextColor(tintColor);
    }

    public int getPeriod() {
        return period;
    }
}
