/*
 * Regular transfer form variant that supplies only its own layout; all fields and validation come
 * from AbstractRegularTransferFormFragment. Its two factories build either an empty form or one
 * filled from an existing transfer. Both pass the caller's regularTransferTo3rdParty flag on to
 * fillWithArguments.
 */
package dk.daldelia.android.paymentagreement.regulartransfer;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import dk.daldelia.android.paymentagreement.R;
import dk.daldelia.android.paymentagreement.model.ValueObjectRegularTransfer;

public class RegularTransferFormNOFragment extends AbstractRegularTransferFormFragment {
	static RegularTransferFormNOFragment newInstance(boolean regularTransferTo3rdParty) {
		RegularTransferFormNOFragment f = new RegularTransferFormNOFragment();

		// Unlike the DK and SE variants, the flag is not fixed to false here.
		Bundle args = fillWithArguments(regularTransferTo3rdParty);
		f.setArguments(args);

		return f;
	}

	static RegularTransferFormNOFragment newInstance(final ValueObjectRegularTransfer regularTransfer, boolean regularTransferTo3rdParty) {
		RegularTransferFormNOFragment f = new RegularTransferFormNOFragment();

		Bundle args = fillWithArguments(regularTransfer, regularTransferTo3rdParty);
		f.setArguments(args);

		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.payment_agreement_regulartransfer_form_no_fragment, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// Only delegates to the superclass; no extra fields are wired up.
		super.onActivityCreated(savedInstanceState);
	}

}
