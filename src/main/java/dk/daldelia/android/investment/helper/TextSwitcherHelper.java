package dk.daldelia.android.investment.helper;

import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import dk.daldelia.android.investment.R;

public class TextSwitcherHelper {

	public enum TextDirection {
		LEFT,
		RIGHT;
	};

	/**
	 * Adds the two child TextViews that ColorHelper reads back at index 0 and 1. It should be
	 * called once per switcher, because a TextSwitcher takes at most two children and throws on a
	 * third.
	 */
	public static void setupChangeView(View view, int textSize) {
		if (view == null) {
			return;
		}

		final Context context = view.getContext();
		// The cast throws ClassCastException if the view is not a TextSwitcher.
		final TextSwitcher textSwitcher = (TextSwitcher) view;

		TextView nextTextView = new TextView(context);
		nextTextView.setLayoutParams((new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)));
		// A size of 0 or less keeps the TextView's default size.
		if (textSize > 0) nextTextView.setTextSize(textSize);
		nextTextView.setGravity(Gravity.CENTER_HORIZONTAL);
		nextTextView.setTypeface(null, Typeface.BOLD);

		textSwitcher.addView(nextTextView);

		TextView previousTextView = new TextView(context);
		previousTextView.setLayoutParams((new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)));
		if (textSize > 0) previousTextView.setTextSize(textSize);
		previousTextView.setGravity(Gravity.CENTER_HORIZONTAL);
		previousTextView.setTypeface(null, Typeface.BOLD);

		textSwitcher.addView(previousTextView);

		textSwitcher.setInAnimation(context,
				R.anim.value_wobble);
	}

	/**
	 * Setup a TextSwitcher view for displaying direct text values aligned to the start,
	 * but specific styled. This is done by setting a ViewFactory that returns TextViews with the
	 * specific style.
	 * @param view the TextSwitcher view to be configured direct
	 * @param textStyle the style to apply to the generated TextViews
	 * @param textSize the text size to apply to the generated TextViews
	 */
	public static void configureSubViews(View view, final int textStyle, final int textSize) {
		TextSwitcherHelper.configureSubViews(view, textStyle, textSize, TextSwitcherHelper.TextDirection.LEFT);
	}

	/**
	 * Setup a TextSwitcher view for displaying direct text values,
	 * but specific styled. This is done by setting a ViewFactory that returns TextViews with the
	 * specific style.
	 * @param view the TextSwitcher view to be configured direct
	 * @param textStyle the style to apply to the generated TextViews
	 * @param textSize the text size to apply to the generated TextViews
	 * @param textDirection specify if the generated TextViews align their text to the start or the end
	 */
	public static void configureSubViews(View view, final int textStyle, final int textSize, final TextDirection textDirection) {
		if (view == null) {
			return;
		}

		final Context context = view.getContext();
		final TextSwitcher textSwitcher = (TextSwitcher) view;
		
		// The factory creates the two child views when it is set, so the switcher must have no
		// children yet; do not combine this with setupChangeView.
		textSwitcher.setFactory(new ViewSwitcher.ViewFactory() {
			@Override
			public View makeView() {
				TextView newTextView = new TextView(context);
				// Copies the switcher's own layout params, so the switcher must already have them
				// (be inflated or attached), or the constructor fails.
				newTextView.setLayoutParams(new FrameLayout.LayoutParams(textSwitcher.getLayoutParams()));
				// Unlike setupChangeView, the size is applied even when it is 0.
				newTextView.setTextSize(textSize);
				// A style of 0 means no text appearance is applied. The appearance is set after
				// setTextSize, so a size it defines overrides textSize.
				if (textStyle != 0) {
					newTextView.setTextAppearance(context, textStyle);
				}
				if (textDirection == TextDirection.LEFT) {
					newTextView.setGravity(Gravity.START);
				} else if (textDirection == TextDirection.RIGHT) {
					newTextView.setGravity(Gravity.END);
				}
				return newTextView;
			}
		});

		textSwitcher.setInAnimation(context,
				R.anim.value_wobble);
	}

}
