/*
 * Renders a caller-supplied, mutable list of AccountListItem with one of three layouts chosen by
 * the item type. Each of the three mutators first strips a trailing loader or error row and then
 * appends, so the list keeps at most one such status row, at the end. Every change is followed by
 * a full notifyDataSetChanged. Account rows forward taps to the Callback and are registered as
 * drop targets through DropzoneRecyclerAdapter.
 */
package dk.daldelia.android.account;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import dk.daldelia.android.account.model.AccountImpl;
import dk.daldelia.android.ui.dragdrop.DropzoneRecyclerAdapter;

import java.util.List;

/**
 * The account picker of the dashboard widgets. Account rows can be tapped and are drop targets
 * carrying their AccountListItem; a loader row stands for shared agreement accounts still loading,
 * and becomes an error row with a retry button when they fail.
 */
public class AccountListRecyclerAdapter extends DropzoneRecyclerAdapter<RecyclerView.ViewHolder> {

    public interface Callback {
        void onRetry();

        void onAccountSelected(AccountImpl account, int position);
    }

    /**
     * The list is not copied here, so the mutators below change the caller's list too.
     */
    private final List<AccountListItem> items;
    private final Callback callback;

    public AccountListRecyclerAdapter(List<AccountListItem> items, Callback callback) {
        this.items = items;
        this.callback = callback;
    }

    /**
     * Replaces the loader or error row at the end with the agreement rows.
     */
    public void addAgreementAccount(List<AccountListItem> agreementItems) {
        // For example, [A, B, loader] plus [C] becomes [A, B, C].
        removeLastStatusRow();
        items.addAll(agreementItems);
        notifyDataSetChanged();
    }

    public void loadAgreementAccounts() {
        removeLastStatusRow();
        items.add(AccountListItem.getLoaderType());
        notifyDataSetChanged();
    }

    public void addAgreementAccountError() {
        removeLastStatusRow();
        items.add(AccountListItem.getErrorType());
        notifyDataSetChanged();
    }

    /**
     * Only the last row is checked, which keeps repeated calls idempotent: calling
     * loadAgreementAccounts twice still leaves a single loader.
     */
    private void removeLastStatusRow() {
        if (!items.isEmpty()) {
            final int lastType = items.get(items.size() - 1).type;
            if (lastType == AccountListItem.TYPE_LOADER || lastType == AccountListItem.TYPE_ERROR) {
                items.remove(items.size() - 1);
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        // The type field doubles as the view type handed to onCreateViewHolder.
        return items.get(position).type;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        switch (viewType) {
            case AccountListItem.TYPE_DIVIDER:
                // An empty anonymous subclass is used because RecyclerView.ViewHolder is abstract.
                return new RecyclerView.ViewHolder(inflater.inflate(R.layout.menuitem_subheader, parent, false)) { };
            case AccountListItem.TYPE_LOADER:
            case AccountListItem.TYPE_ERROR:
                // Loader and error rows share a layout; onBindViewHolder switches between the
                // progress bar and the retry button.
                return new RecyclerView.ViewHolder(inflater.inflate(R.layout.load_more_footer_with_retry, parent, false)) { };
            default:
                return new RecyclerView.ViewHolder(inflater.inflate(R.layout.widget_listitem_two_rows, parent, false)) { };
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        final AccountListItem item = items.get(position);
        final View view = holder.itemView;
        switch (item.type) {
            case AccountListItem.TYPE_DIVIDER:
                ((TextView) view.findViewById(R.id.subheaderLabel)).setText(item.startTop);
                break;
            case AccountListItem.TYPE_LOADER:
            case AccountListItem.TYPE_ERROR:
                final boolean error = item.type == AccountListItem.TYPE_ERROR;
                view.findViewById(R.id.loadMoreProgress).setVisibility(error ? View.GONE : View.VISIBLE);
                view.findViewById(R.id.retryButton).setVisibility(error ? View.VISIBLE : View.GONE);
                // The listener is set for loader rows too, but there the button is GONE and cannot
                // be tapped.
                view.findViewById(R.id.retryButton).setOnClickListener(v -> callback.onRetry());
                break;
            default:
                ((TextView) view.findViewById(R.id.listItemStartTop)).setText(item.startTop);
                ((TextView) view.findViewById(R.id.listItemEndTop)).setText(item.endTop);
                ((TextView) view.findViewById(R.id.listItemStartBottom)).setText(item.startBottom);
                ((TextView) view.findViewById(R.id.listItemEndBottom)).setText(item.endBottom);
                // The position is read when the row is clicked, not captured at bind time, so it
                // stays right after rows are added or removed.
                view.setOnClickListener(v -> callback.onAccountSelected(item.domainModel, holder.getAdapterPosition()));
                // Registers the row as a drop target carrying its item, which is what the
                // selector's drop handler receives.
                setDropTarget(holder, item);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
