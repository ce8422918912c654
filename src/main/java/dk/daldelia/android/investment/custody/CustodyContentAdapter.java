/*
 * Builds each row of a grouped list of custody holdings, binding one asset's name, quantity,
 * market value in the default currency, security price and intraday change into a row view that
 * may be recycled. Rows come from AbstractGroupListAdapter through getItem, and getDataView fills
 * only data rows, of which one type is declared. Market value and price are set or cleared on
 * every bind. The intraday change is shown through a TextSwitcher so a new value animates in, and
 * the same sign-based colour tints both the change text and the timeliness icon.
 */
package dk.daldelia.android.investment.custody;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextSwitcher;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import dk.daldelia.android.ViewHolder;
import dk.daldelia.android.investment.R;
import dk.daldelia.android.investment.helper.ColorHelper;
import dk.daldelia.android.investment.helper.TextSwitcherHelper;
import dk.daldelia.android.investment.helper.TimelinessHelper;
import dk.daldelia.android.investment.model.CustodyAsset;
import dk.daldelia.android.investment.ui.AbstractGroupListAdapter;

/**
 * Adapter for showing securities held on the users custody
 */
public class CustodyContentAdapter extends AbstractGroupListAdapter<CustodyAssetListItem, CustodyAssetGroupItem>
{
  private static final String TAG = CustodyContentAdapter.class.getSimpleName();
  
  /**
   * Reports a single data row type, matching the one layout inflated in getDataView.
   */
  @Override
  protected int getSubViewTypeCount()
  {
    return 1;
  }
  
  @Override
  public View getDataView(int position, View convertView, ViewGroup parent)
  {
    final Context context = parent.getContext();
    
    Log.d(TAG, String.format("getView position: %s, convertView null?: %s", position, convertView == null));
    
    // Inflation and TextSwitcher setup run only for a new row, so the two child text views are not
    // configured again when a row is reused.
    if (convertView == null)
    {
      LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      convertView = inflater.inflate(R.layout.custody_content_list_item, parent, false);
      
      // Configure text stacks to animate text changes, by using two text views when changing the text value
      TextSwitcherHelper.configureSubViews(convertView.findViewById(R.id.investment_custodies_list_item_change), R.style.ListText_MultiLine_Secondary, 16);
    }
    
    CustodyAssetListItem item = getItem(position);
    CustodyAsset custodyAsset = item.getCustodyAsset();
    // A missing security leaves the name empty instead of failing.
    ViewHolder.getTextView(convertView, R.id.investment_custodies_list_item_name).setText(custodyAsset.getSecurity() != null ? custodyAsset.getSecurity().getName() : null);
    // Shown as "<number label>: <localized quantity>"; getQuantity is dereferenced without a
    // check, so every asset bound here must carry a quantity.
    ViewHolder.getTextView(convertView, R.id.investment_custodies_list_item_quantity).setText(context.getString(R.string.investment_number_label) + ": " + custodyAsset.getQuantity().getLocalizedQuantity());
    TextView marketValueView = ViewHolder.get(convertView, R.id.investment_custodies_list_item_value);
    // Fields are cleared when no value exists, so a recycled row does not keep the market value or
    // price of the asset it showed before.
    if (custodyAsset.getValueDefaultCurrency() != null)
    {
      marketValueView.setText(custodyAsset.getValueDefaultCurrency().getLocalizedValueWithCurrency());
    }
    else
    {
      marketValueView.setText(null);
    }
  
    TextView priceView = ViewHolder.get(convertView, R.id.investment_custodies_list_item_price);
    if (custodyAsset.getSecurity() != null && custodyAsset.getSecurity().getValue() != null)
    {
      priceView.setText(custodyAsset.getSecurity().getValue().getLocalizedValueWithCurrency());
    }
    else
    {
      priceView.setText(null);
    }
    
    // Colour, timeliness icon and change text are only touched for assets with a security; the
    // colour starts as the neutral zero colour and is replaced by the factor colour when an
    // intraday change exists.
    if (custodyAsset.getSecurity() != null) {

      Integer color = ContextCompat.getColor(context, R.color.color_number_zero);
      if(custodyAsset.getSecurity().getIntradayChange() != null){
        color = ColorHelper.getFactorColor(context, custodyAsset.getSecurity().getIntradayChange().getFactor());
      }
      
      ImageView imageView = convertView.findViewById(R.id.timelinessIndicator);
      // The icon reflects the security's delay and is tinted with the same colour as the change
      // text.
      imageView.setImageDrawable(TimelinessHelper.getTimelinessDrawable(context, custodyAsset.getSecurity().getDelay(), color));
  
      TextSwitcher changeView = ViewHolder.get(convertView, R.id.investment_custodies_list_item_change);
      // Closing-price assets and assets without an intraday change hide the change, but the colour
      // below is still applied.
      if (!custodyAsset.isClosingPrice() && custodyAsset.getSecurity().getIntradayChange() != null)
      {
        // Only a factor above zero gets an explicit "+", e.g. 0.012 becomes "+" followed by its
        // localized percent; a factor of 0 or below is shown with its localized text as is.
        changeView.setText(custodyAsset.getSecurity().getIntradayChange().getFactor().getFactor() <= 0 ?
                                 custodyAsset.getSecurity().getIntradayChange().getFactor().getLocalizedWithPercent() :
                                 "+" + custodyAsset.getSecurity().getIntradayChange().getFactor().getLocalizedWithPercent());
        changeView.setVisibility(View.VISIBLE);
      }
      else
      {
        changeView.setVisibility(View.GONE);
      }
      
      // Update text color
      ColorHelper.setTextColorDirect(changeView, color);
    }
    
    return convertView;
  }
}
