/*
 * Backs a ListView of securities, each row showing name, ISIN, value, intraday change, a favorite
 * mark and a timeliness icon. The constructor copies the given list into its own ArrayList, which
 * addItems appends to before notifying the list. getView reuses convertView when given and fills
 * every child view on each call, so nothing from a previous item carries over. The change text
 * color comes from the sign of the change factor.
 */
package dk.daldelia.android.investment.market;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import dk.daldelia.android.ViewHolder;
import dk.daldelia.android.investment.R;
import dk.daldelia.android.investment.helper.ColorHelper;
import dk.daldelia.android.investment.helper.TimelinessHelper;
import dk.daldelia.android.investment.integration.FavoritesArchive;
import dk.daldelia.android.investment.model.Factor;
import dk.daldelia.android.investment.model.SecurityModel;

import java.util.ArrayList;
import java.util.List;

public class MarketOverviewAdapter extends BaseAdapter {
	private Context context;
	private ArrayList<SecurityModel> data = null;

	public MarketOverviewAdapter(Context context, List<SecurityModel> data) {
		this.context = context;
		// Copying lets the caller pass a fixed-size list such as one from Arrays.asList, which
		// would throw on addAll in addItems.
		this.data = new ArrayList<>();
		this.data.addAll(data);
	}

	public ArrayList<SecurityModel> getData() {
		return this.data;
	}

	@Override
	public int getCount() {
		return data == null? 0 : data.size();
	}

	public void addItems(ArrayList<SecurityModel> items) {
		// Null items are ignored silently; duplicates are appended as they come.
		if(data == null || items == null) {
			return;
		}
		//TODO Avoid duplicates if possible.
		data.addAll(items);
		notifyDataSetChanged();
	}

	@Override
	public SecurityModel getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// inflate the resource
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.security_search_list_item,
				parent, false);
		}

		// The layout's progress indicator is hidden on each bind, since these rows never show it.
		ViewHolder.get(convertView, R.id.searchItemProgressIndicator).setVisibility(View.GONE);

		SecurityModel security = this.getItem(position);

		ImageView imv = (ImageView) ViewHolder.get(convertView, R.id.investment_favorite_icon);
		// The favorite mark is shown only when the favorites archive holds the security's id, and
		// hidden otherwise so a recycled row drops an earlier mark.
		if(imv != null && FavoritesArchive.getInstance().isFavorite(security.getId()))
			imv.setVisibility(View.VISIBLE);
		else
			imv.setVisibility(View.GONE);

		ViewHolder.getTextView(convertView, R.id.investment_search_list_item_name).setText(security.getName());
		ViewHolder.getTextView(convertView, R.id.investment_search_list_item_isin).setText(security.getIsin());

		TextView tv = ViewHolder.getTextView(convertView, R.id.investment_search_list_item_value);
		if(security.getValue() != null) {
			tv.setText(security.getValue().getLocalizedValueWithCurrency());
		}
		else {
			tv.setText("");
		}
		Integer timelinessColor;
		// The timeliness color defaults to the zero-number color and is replaced by ColorHelper's
		// factor color whenever an intraday change exists, even if its factor is null, in which
		// case ColorHelper receives null.
		timelinessColor = context.getResources().getColor(R.color.color_number_zero);

		tv = ViewHolder.getTextView(convertView, R.id.investment_search_list_item_change);

		if(security.getIntradayChange() != null) {
			Factor fact = security.getIntradayChange().getFactor();
			timelinessColor = ColorHelper.getFactorColor(this.context, fact);
		}

		ImageView timelinessIndicator = convertView.findViewById(R.id.timelinessIndicator);
		timelinessIndicator.setImageDrawable(TimelinessHelper.
				getTimelinessDrawable(this.context, security.getDelay(),
						timelinessColor));

		// The change text and color are set only when a factor exists; otherwise the view is
		// hidden below.
		if(security.getIntradayChange() != null && security.getIntradayChange().getFactor() != null) {
			double change = security.getIntradayChange().getFactor().getFactor();
			// Same sign rule as the market rows: a factor of 0 or below prints as localized, above
			// 0 with a leading "+".
			if(change <= 0.0) {
				tv.setText(security.getIntradayChange().getFactor().getLocalizedWithPercent());
			}
			else {
				tv.setText("+" + security.getIntradayChange().getFactor().getLocalizedWithPercent());
			}
			setTextColor(tv, change);
		}
		// Visibility depends on the intraday change and its factor being present.
		if(security.getIntradayChange() == null || security.getIntradayChange().getFactor() == null) {
			tv.setVisibility(View.GONE);
		}
		else {
			tv.setVisibility(View.VISIBLE);
		}


        return convertView;
	}

	/**
	 * Maps the sign to a color resource: -0.5 gives the negative color, 0.0 the zero color, 0.3
	 * the positive color.
	 */
	private void setTextColor(TextView view, double number) {
		int colorId = R.color.color_number_zero;
		if(number < 0.0) colorId = R.color.color_number_negative;
		else if(number > 0.0) colorId = R.color.color_number_positive;
		view.setTextColor(context.getResources().getColor(colorId));
	}
}
