/*
 * Turns an integer timeliness level into a status icon and a label. A negative level means closing
 * price and 0 means realtime, while 900 and 1800 map to the 15 and 30 minute delay resources. The
 * icon is tinted with the caller's factor color.
 */
package dk.daldelia.android.investment.helper;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;

import androidx.core.graphics.drawable.DrawableCompat;

import dk.daldelia.android.investment.R;

public class TimelinessHelper {

	public static Drawable getTimelinessDrawable(Context context, int timelinessLevel, Integer factorColor) {
		int drawableId;
		if (timelinessLevel < 0) {
			drawableId = R.drawable.timeliness_none;
		} else if (timelinessLevel == 0) {
			drawableId = R.drawable.timeliness_realtime;
		} else if (timelinessLevel == 900) {
			drawableId = R.drawable.timeliness_delayed_900;
		} else if (timelinessLevel == 1800) {
			drawableId = R.drawable.timeliness_delayed_1800;
		} else {
			// Any other positive level, such as 600, gets the "none" icon, while getTimelinessText
			// gives it the generic delay label.
			drawableId = R.drawable.timeliness_none;
		}

		Drawable wrappedDrawable = context.getResources().getDrawable(drawableId);

		// Enable tint for the drawable, according to current factorColor.
		Drawable mutableDrawable = DrawableCompat.wrap(wrappedDrawable);
		// factorColor is unboxed here, so it must not be null.
		DrawableCompat.setTint(mutableDrawable, factorColor);
		// SRC_IN keeps the drawable's shape and alpha but replaces its colors with the tint.
		DrawableCompat.setTintMode(mutableDrawable, PorterDuff.Mode.SRC_IN);
		return mutableDrawable;
	}

	public static String getTimelinessText(Context context, int timelinessLevel) {
		if (timelinessLevel < 0) {
			return context.getString(R.string.investment_timestamp_closing_label);
		} else if (timelinessLevel == 0) {
			return context.getString(R.string.investment_timestamp_realtime_label);
		} else if (timelinessLevel == 900) {
			return context.getString(R.string.investment_timestamp_15mindelay_label);
		} else if (timelinessLevel == 1800) {
			return context.getString(R.string.investment_timestamp_30mindelay_label);
		} else {
			// Levels other than 0, 900 and 1800 that are not negative fall through to this generic
			// delay label.
			return context.getString(R.string.investment_timestamp_delay_label);
		}
	}

}
