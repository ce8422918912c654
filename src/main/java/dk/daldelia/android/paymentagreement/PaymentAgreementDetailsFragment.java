/*
 * Full-screen variant of the sheet details fragment: it turns off the sheet effect, turns on the
 * logout menu item and ignores clicks. Both the system back key and the toolbar's navigation icon
 * go to the host's onBackPressed callback, so the host decides what happens next. The host must
 * implement Callback. newInstance puts the agreement in the arguments under the superclass's
 * DATA_PAYMENT_AGREEMENT key.
 */
package dk.daldelia.android.paymentagreement;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import dk.daldelia.android.paymentagreement.model.PaymentAgreement;

public class PaymentAgreementDetailsFragment extends PaymentAgreementSheetDetailsFragment {
    interface Callback extends PaymentAgreementSheetDetailsFragment.Callback {
        void onBackPressed();
    }

    private Callback mListener;

    public static PaymentAgreementDetailsFragment newInstance(PaymentAgreement paymentAgreement) {
        PaymentAgreementDetailsFragment fragment = new PaymentAgreementDetailsFragment();
        Bundle data = new Bundle();
        data.putSerializable(DATA_PAYMENT_AGREEMENT, paymentAgreement);
        fragment.setArguments(data);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws ClassCastException if the host does not implement this fragment's Callback.
        mListener = (Callback) context;
    }

    @Override
    protected Dialog createSheetDialog() {
        return new BottomSheetDialog(getActivity(), getTheme()) {
            @Override
            public void onBackPressed() {
                mListener.onBackPressed();
            }
        };
    }

    @Override
    public void onStart() {
        super.onStart();

        // The inherited view must contain topToolbar, or findViewById returns null and the next
        // line throws. The icon and listener are set again on every start.
        Toolbar toolbar = (Toolbar) mView.findViewById(R.id.topToolbar);
        toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mListener.onBackPressed();
            }
        });
    }

    @Override
    protected boolean isSheetEffectEnabled() {
        return false;
    }

    @Override
    protected boolean enableLogoutMenuItem() {
        return true;
    }

    @Override
    public void onClick(View v) {
        // do nothing
    }

}
