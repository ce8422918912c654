package dk.daldelia.android.investment.helper;

import android.content.Context;
import android.graphics.Color;
import android.widget.TextSwitcher;
import android.widget.TextView;

import dk.daldelia.android.investment.R;
import dk.daldelia.android.investment.model.Factor;

import org.springframework.util.StringUtils;

public class ColorHelper {

	/**
	 * Get the color associated with a Factor object, depending on its character.
	 */
	public static int getFactorColor(Context context, Factor factor) {
		// A null factor is shown in the same color as a zero factor.
		if (factor == null) {
			// factor == null
			return context.getResources().getColor(R.color.color_number_zero);
		}
		double factorValue = factor.getFactor();
		if (factorValue < 0) {
			// Negative
			return context.getResources().getColor(R.color.color_number_negative);
		} else if (factorValue > 0) {
			// Positive
			return context.getResources().getColor(R.color.color_number_positive);
		} else {
			// factor == 0
			return context.getResources().getColor(R.color.color_number_zero);
		}
	}

	/**
	 * Color all TextViews of a TextSwitcher with a given Color.
	 *
	 * @param view the TextSwitcher whose TextViews are colored.
	 * @param color the color to color the TextViews with.
	 */
	public static void setTextColorDirect(TextSwitcher view, final int color) {
		// Expects exactly two TextView children at index 0 and 1, as added by
		// TextSwitcherHelper.setupChangeView; other children make the cast fail.
		TextView nextTextView = (TextView) view.getChildAt(0);
		TextView previousTextView = (TextView) view.getChildAt(1);
		ColorHelper.setTextColorDirect(nextTextView, color);
		ColorHelper.setTextColorDirect(previousTextView, color);
	}

	/**
	 * Depending on the value passed as the third parameter. The text color of the text in the two
	 * TextViews of the TextSwitcher will be resolved and updated.
	 *
	 * @param view - The TextSwitcher whose TextViews have their color updated.
	 * @param value - determines which resolved color will applied.
	 */
	public static void setTextColor(Context context, TextSwitcher view, final double value) {
		TextView nextTextView = (TextView) view.getChildAt(0);
		TextView previousTextView = (TextView) view.getChildAt(1);
		ColorHelper.setTextColor(context, nextTextView, value);
		ColorHelper.setTextColor(context, previousTextView, value);
	}

	/**
	 * Color a TextViews with a given Color.
	 *
	 * @param view the TextView to be colored.
	 * @param color the color to color the TextView with.
	 */
	public static void setTextColorDirect(TextView view, final int color) {
		view.setTextColor(color);
	}

	/**
	 * Depending on the value passed as the third parameter. The text color of the text in in the passed TextView
	 * will be resolved and updated.
	 *
	 * @param view - The TextView to have its color updated.
	 * @param value - determines which resolved color will applied.
	 */
	public static void setTextColor(Context context, TextView view, final double value) {
		int textColor;
		// NaN fails both comparisons and falls through to the zero color.
		if (value < 0) {
			textColor = R.color.color_number_negative;
		} else if (value > 0) {
			// Positive
			textColor = R.color.color_number_positive;
		} else {
			// value == 0
			textColor = R.color.color_number_zero;
		}
		view.setTextColor(context.getResources().getColor(textColor));
	}

	public static int getPositiveAmountColor(Context context) {
		return context.getResources().getColor(R.color.color_number_positive);
	}

	public static int getNegativeAmountColor(Context context) {
		return context.getResources().getColor(R.color.color_number_negative);
	}

	public static int getNeutralAmountColor(Context context) {
		return context.getResources().getColor(R.color.color_number_zero);
	}

	public static int getTradeIconTintColor(Context context, String side) {
		// A null side throws NullPointerException in the string switch. Any value other than
		// "SELL", including "BUY", gets the positive color.
		switch (side) {
			case "SELL":
				return context.getResources().getColor(R.color.color_number_negative);
			case "BUY":
			default:
				return context.getResources().getColor(R.color.color_number_positive);
		}
	}

	public static int getTransactionIconTintColor(Context context, String side) {
		// Same rule as the trade icon: only "SELL" is negative, everything else positive, and a
		// null side throws.
		switch (side) {
			case "SELL":
				return context.getResources().getColor(R.color.color_number_negative);
			case "BUY":
			default:
				return context.getResources().getColor(R.color.color_number_positive);
		}
	}

	/**
	 * Convert a risk color String representation into a color (int), falling back to gray when empty.
	 *
	 * @param riskColor the risk color string representation to convert into a color
	 * @return the color representation of the given riskColor.
	 */
	public static int convertRiskColorToColor(String riskColor) {
		// hasText treats null, empty and whitespace-only strings alike, so they all give gray.
		if (StringUtils.hasText(riskColor)) {
			if (!riskColor.startsWith("#")) {
				// Accepts both "FF0000" and "#FF0000". A string that is still not a valid color
				// makes parseColor throw IllegalArgumentException.
				riskColor = "#".concat(riskColor);
			}
			return Color.parseColor(riskColor);
		} else {
			return Color.GRAY;
		}
	}

}
