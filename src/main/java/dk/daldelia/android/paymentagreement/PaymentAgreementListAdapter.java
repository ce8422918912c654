/*
 * RecyclerView adapter for payment agreement rows. setItems swaps the whole list and redraws it.
 * Each bind looks up the icon and content description for the agreement type and hides the
 * description when it is null. It also sets a click listener that passes the bound item to the
 * listener given at construction.
 */
package dk.daldelia.android.paymentagreement;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of the agreement lists: an icon for the agreement type, a title and a description. A tap
 * hands the row's view model to the listener.
 */
class PaymentAgreementListAdapter extends RecyclerView.Adapter<PaymentAgreementListAdapter.ViewHolderItem> {

    interface OnItemClickListener {
        void onItemClick(PaymentAgreementItemViewModel item);
    }

    private final OnItemClickListener mListener;
    /**
     * Starts empty so the list can be drawn before setItems; after setItems the caller's list is
     * held, not copied.
     */
    private List<PaymentAgreementItemViewModel> mItems = new ArrayList<>();

    PaymentAgreementListAdapter(OnItemClickListener listener) {
        mListener = listener;
    }

    void setItems(List<PaymentAgreementItemViewModel> items) {
        mItems = items;
        notifyDataSetChanged();
    }

    /**
     * The view type is passed on, but onCreateViewHolder inflates the same layout for every type.
     */
    @Override
    public int getItemViewType(int position) {
        return mItems.get(position).getViewType();
    }

    @Override
    public ViewHolderItem onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolderItem(LayoutInflater.from(parent.getContext()).inflate(R.layout.payment_agreement_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolderItem holder, int position) {
        final PaymentAgreementItemViewModel item = mItems.get(position);
        // A row without an agreement type, or a type with image 0, gets an INVISIBLE icon that
        // keeps its space. Resource 0 clears the image.
        int icon = item.getAgreementType() != null ? PaymentAgreementHelper.getImageResource(item.getAgreementType()) : 0;
        holder.icon.setImageResource(icon);
        holder.icon.setVisibility(icon == 0 ? View.INVISIBLE : View.VISIBLE);
        holder.icon.setContentDescription(item.getAgreementType() != null ?
                PaymentAgreementHelper.getImageResourceContentDescription(holder.itemView.getContext(), item.getAgreementType()) : null);
        holder.text.setText(item.getText());
        holder.description.setText(item.getDescription());
        // GONE rather than INVISIBLE, so a row without a description shrinks to its title.
        holder.description.setVisibility(item.getDescription() == null ? View.GONE : View.VISIBLE);
        // A new listener on each bind captures this row's item, so a recycled view reports the row
        // it now shows.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onItemClick(item);
            }
        });
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    static class ViewHolderItem extends RecyclerView.ViewHolder {
        final ImageView icon;
        final TextView text;
        final TextView description;

        ViewHolderItem(View v) {
            super(v);
            icon = (ImageView) v.findViewById(R.id.icon);
            text = (TextView) v.findViewById(android.R.id.text1);
            description = (TextView) v.findViewById(android.R.id.text2);
        }
    }
}
