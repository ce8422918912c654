package dk.daldelia.android.paymentagreement.einvoice;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import dk.daldelia.android.paymentagreement.R;
import dk.daldelia.android.paymentagreement.model.Provider;

import java.util.ArrayList;
import java.util.Arrays;

/***************************************************************************************************
 * CreateEfakturaSEAdapter
 *==================================================================================================
 * RecyclerView Adapter that populates the list in CreateEfakturaSEFragment
 * It is also used for filtering the list, based on user input
 *
 */
public class CreateEfakturaSEAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements Filterable {

    private Provider[] mProviders;

    private Provider[] mFilteredProviders;

    private Callback callback;

    /**
     * Instantiates a new SE efaktura adapter.
     *
     * @param callback the callback
     */
    public CreateEfakturaSEAdapter(final Callback callback) {
        this.callback = callback;
    }

    /**
     * Sets the providers.
     *
     * @param providers the new providers
     */
    public void setProviders(final Provider[] providers) {
        mProviders = providers;
        setFilteredProviders(providers);
    }

    /**
     * Notifies the UI that a new filtered list of providers is available.
     *
     * @param providers the providers
     */
    public void setFilteredProviders(final Provider[] providers) {
        // An empty result only triggers the callback and keeps the previous filtered array, so
        // item count and click positions still refer to the old list while it is hidden.
        if (providers.length == 0) {
            callback.filterResultNoProviders();
            return;
        }
        callback.filterResultWithProviders();
        mFilteredProviders = providers;
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        View listItemView = layoutInflater.inflate(R.layout.payment_agreement_item_provider, parent, false);
        return new ProviderViewHolder(listItemView);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        ProviderViewHolder providerHolder = (ProviderViewHolder) holder;
        providerHolder.providerName.setText(mFilteredProviders[position].getName());
    }

    @Override
    public int getItemCount() {
        // Before the first setProviders the list is null and shows no rows.
        return mFilteredProviders == null ? 0 : mFilteredProviders.length;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(final CharSequence filterText) {
                final ArrayList<Provider> filtered;
                // An empty query restores the full list; matching is a case-insensitive substring
                // test, e.g. "ban" matches "Bank AB".
                if (TextUtils.isEmpty(filterText)) {
                    filtered = new ArrayList<Provider>(Arrays.asList(mProviders));
                } else {
                    filtered = new ArrayList<Provider>();
                    String filterString = filterText.toString().toLowerCase();
                    for (Provider provider : mProviders) {
                        if (provider.getName().toLowerCase().contains(filterString)) {
                            filtered.add(provider);
                        }
                    }
                }
                FilterResults results = new FilterResults();
                results.values = filtered;
                return results;
            }

            @Override
            protected void publishResults(final CharSequence charSequence, final FilterResults results) {
                if (results.values == null) {
                    return;
                }
                ArrayList<Provider> values = (ArrayList<Provider>) results.values;
                // Filtering runs on a worker thread; results are turned back into an array and
                // applied here on the UI thread.
                Provider[] providers = values.toArray(new Provider[values.size()]);
                setFilteredProviders(providers);
            }
        };
    }

    /**
     * The Callback interface that will be implemented by the CreateEfakturaSEFragment.
     *
     * The interface needs to be implemented as the filtering can result in the list being emptied.
     * In that case the list needs to be hidden and information that the list is now empty needs to be shown.
     */
    public interface Callback {

        /**
         * Called when the filter is used and the result is no providers.
         * Show the "No providers" text view.
         */
        void filterResultNoProviders();

        /**
         * Called when the filter is used but there is more than zero providers
         * in the result.
         * Show the list of providers.
         */
        void filterResultWithProviders();

        /**
         * Called when user clicks on a provider in the result list.
         * @param provider - the selected provider
         */
        void providerSelected(Provider provider);
    }

    private class ProviderViewHolder extends RecyclerView.ViewHolder {

        private TextView providerName;

        public ProviderViewHolder(final View row) {
            super(row);
            providerName = (TextView) row.findViewById(R.id.name);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    // The adapter position indexes the filtered array, not the full provider list.
                    callback.providerSelected(mFilteredProviders[getAdapterPosition()]);
                }
            });
        }
    }
}
