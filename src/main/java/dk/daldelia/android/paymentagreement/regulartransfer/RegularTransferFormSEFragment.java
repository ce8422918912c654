/*
 * Regular transfer form variant that adds only its own layout to
 * AbstractRegularTransferFormFragment, which supplies the fields and validation. One factory
 * builds an empty form and the other fills it from an existing transfer. Both pass false for the
 * regularTransferTo3rdParty flag that the NO variant takes from its caller.
 */
package dk.daldelia.android.paymentagreement.regulartransfer;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import dk.daldelia.android.paymentagreement.R;
import dk.daldelia.android.paymentagreement.model.ValueObjectRegularTransfer;

public class RegularTransferFormSEFragment extends AbstractRegularTransferFormFragment {
	static RegularTransferFormSEFragment newInstance() {
		RegularTransferFormSEFragment f = new RegularTransferFormSEFragment();

		Bundle args = fillWithArguments(false);
		f.setArguments(args);

		return f;
	}

	static RegularTransferFormSEFragment newInstance(final ValueObjectRegularTransfer regularTransfer) {
		RegularTransferFormSEFragment f = new RegularTransferFormSEFragment();

		Bundle args = fillWithArguments(regularTransfer, false);
		f.setArguments(args);

		return f;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.payment_agreement_regulartransfer_form_se_fragment, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// Only delegates to the superclass; there is no extra setup.
		super.onActivityCreated(savedInstanceState);
	}
}
