/*
 * Holds two anti-aliased fill Paints, dark and light, which differ only in colour. The getters
 * return the same instances every time, so a caller's change affects all users.
 */
package dk.daldelia.android.ui.charts;

import android.graphics.Paint;

public class PaintSet {
    private final Paint darkPaint;
    private final Paint lightPaint;

    /**
     * Argument order is dark then light, the reverse of PieColor's constructor.
     */
    public PaintSet(int dark, int light) {
        darkPaint = new Paint();
        lightPaint  = new Paint();
        initPaint(dark, darkPaint);
        initPaint(light, lightPaint);
    }

    private void initPaint(int color, Paint p) {
        p.setColor(color);
        p.setAntiAlias(true);
        p.setStrokeWidth(1f);
        p.setStyle(Paint.Style.FILL);
    }

    public Paint getDarkPaint() {
        return darkPaint;
    }

    public Paint getLightPaint() {
        return lightPaint;
    }
}
