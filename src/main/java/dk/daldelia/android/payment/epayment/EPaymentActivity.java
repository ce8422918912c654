/*
 * Shows the e-payment list and hands per-market behaviour to a State strategy. onCreate takes the
 * State from the payment configuration and adds the list fragment on first creation only. A tap in
 * the list returns through onEditClicked, which asks the State for the intent of the matching
 * details activity. Each State also fills the list: SE and DK fetch EPayment arrays with
 * getEPayments, while Eika, Storebrand and NO fetch EFakturaModel arrays with getEFakturaList.
 * Every loader swaps a null result for an empty array and calls serviceDone from done.
 */
package dk.daldelia.android.payment.epayment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import dk.daldelia.android.AbstractResponseListener;
import dk.daldelia.android.AbstractTaskActivity;
import dk.daldelia.android.model.login.ServiceConfiguration;
import dk.daldelia.android.payment.PaymentConfigurationProvider;
import dk.daldelia.android.payment.R;
import dk.daldelia.android.payment.epayment.model.EFakturaModel;
import dk.daldelia.android.payment.epayment.model.EPayment;
import dk.daldelia.android.payment.epayment.service.EPaymentService;
import dk.daldelia.android.sharedpayment.model.EPaymentViewModel;

/**
 * Activity responsible to show the {@link EPaymentListFragment} and to open the details of a clicked e-payment.
 */
public class EPaymentActivity extends AbstractTaskActivity implements EPaymentListFragment.Callback {

    /**
     * Assigned in onCreate and read in onEditClicked, so clicks are handled only after onCreate
     * has run; the list fragment fetches its own State from the provider rather than using this
     * field.
     */
    private State state;

    public static Intent getLauncherIntent(Context context) {
        return new Intent(context, EPaymentActivity.class);
    }

    @Override
    protected int getTitleId() {
        return R.string.epayment_title;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The configuration picks the concrete State, so a single activity class serves every
        // market variant below.
        state = PaymentConfigurationProvider.getPaymentConfiguration().getEPaymentState();
        // A null bundle means a fresh start; on recreation the FragmentManager restores the
        // existing list fragment, and adding it again would stack a second list on top.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(getMainContentFrameResourceId(), EPaymentListFragment.newInstance()).commit();
        }
    }

    @Override
    protected PagerType getPagerType() {
        return PagerType.None;
    }

    @Override
    protected boolean isServiceAvailable(ServiceConfiguration serviceConfiguration) {
        // The screen is offered only when the service configuration's e-payment flag is set.
        return serviceConfiguration.isEpayment();
    }

    @Override
    public void onEditClicked(EPaymentViewModel epayment, EPaymentViewModel[] epayments) {
        // The clicked item is identified by its e-card number, and the whole array goes along so
        // the details screen receives every listed e-payment, not only the clicked one.
        startActivity(state.getLauncherIntent(this, epayment.getEcardNumber(), epayments));
    }

    @Override
    protected boolean isSecure() {
        return true;
    }

    @Override
    protected boolean showActionbarUp() {
        return true;
    }

    /**
     * Strategy for one market: which details activity opens from the list, which edit activity
     * opens from details, and which service call fills the list.
     */
    public interface State {
        Intent getLauncherIntent(Context context, String ecardNumber, EPaymentViewModel[] epayments);

        Intent getEditLauncherIntent(Context context, DefaultEPaymentEditDetailsActivity.Page page,
                EPaymentViewModel details);

        /**
         * An implementation must call setEpayments with the results and serviceDone when finished,
         * because serviceDone clears the running flag; without it every later getEpayments call on
         * the fragment returns early and the list never reloads.
         */
        void loadEPaymentsToList(final EPaymentListFragment ePaymentListFragment);
    }

    /**
     * SE variant: SE details screen, shared default edit screen, list loaded with getEPayments.
     */
    public static class SEState implements State {

        @Override
        public Intent getLauncherIntent(Context context, String ecardNumber, EPaymentViewModel[] epayments) {
            return SEEPaymentDetailsActivity.getLauncherIntent(context, ecardNumber, epayments);
        }

        @Override
        public Intent getEditLauncherIntent(Context context, DefaultEPaymentEditDetailsActivity.Page page,
                EPaymentViewModel details) {
            return DefaultEPaymentEditDetailsActivity.getLauncherIntent(context, page, details);
        }

        @Override
        public void loadEPaymentsToList(final EPaymentListFragment ePaymentListFragment) {
            // The listener is bound to the fragment; the boolean argument is passed through to the
            // service unchanged.
            EPaymentService.getEPayments(
                    new AbstractResponseListener<EPayment[]>(ePaymentListFragment) {
                        @Override
                        public void success(EPayment[] result) {
                            // A null result becomes an empty array, so the fragment stores a
                            // non-null array and shows its empty label.
                            ePaymentListFragment.setEpayments(result == null ? new EPayment[0] : result);
                        }

                        @Override
                        public void done() {
                            // serviceDone stops the running state and hides the progress indicator
                            // that getEpayments showed.
                            ePaymentListFragment.serviceDone();
                        }
                    }, true);
        }
    }

    /**
     * DK variant: behaves like SE except that list clicks open the DK details screen.
     */
    public static class DKState implements State {

        @Override
        public Intent getLauncherIntent(Context context, String ecardNumber, EPaymentViewModel[] epayments) {
            return DKEPaymentDetailsActivity.getLauncherIntent(context, ecardNumber, epayments);
        }

        @Override
        public Intent getEditLauncherIntent(Context context, DefaultEPaymentEditDetailsActivity.Page page,
                EPaymentViewModel details) {
            return DefaultEPaymentEditDetailsActivity.getLauncherIntent(context, page, details);
        }

        @Override
        public void loadEPaymentsToList(final EPaymentListFragment ePaymentListFragment) {
            EPaymentService.getEPayments(
                    new AbstractResponseListener<EPayment[]>(ePaymentListFragment) {
                        @Override
                        public void success(EPayment[] result) {
                            // As in SE, a null result is replaced by an empty array before it
                            // reaches the list.
                            ePaymentListFragment.setEpayments(result == null ? new EPaymentViewModel[0] : result);
                        }

                        @Override
                        public void done() {
                            ePaymentListFragment.serviceDone();
                        }
                    }, true);
        }
    }

    /**
     * Eika variant: Eika details screen, NO edit screen, list loaded from getEFakturaList, which
     * takes no extra flag.
     */
    public static class EikaState implements State {

        @Override
        public Intent getLauncherIntent(Context context, String ecardNumber, EPaymentViewModel[] epayments) {
            return EikaEPaymentDetailsActivity.getLauncherIntent(context, ecardNumber, epayments);
        }

        @Override
        public Intent getEditLauncherIntent(Context context, DefaultEPaymentEditDetailsActivity.Page page,
                EPaymentViewModel details) {
            return NOEPaymentEditDetailsActivity.getLauncherIntent(context, page, details);
        }

        @Override
        public void loadEPaymentsToList(final EPaymentListFragment ePaymentListFragment) {
            EPaymentService
                    .getEFakturaList(new AbstractResponseListener<EFakturaModel[]>(ePaymentListFragment) {
                        @Override
                        public void success(EFakturaModel[] result) {
                            // EFakturaModel results go straight to setEpayments, which accepts an
                            // EPaymentViewModel array.
                            ePaymentListFragment.setEpayments(result == null ? new EFakturaModel[0] : result);
                        }

                        @Override
                        public void done() {
                            ePaymentListFragment.serviceDone();
                        }
                    });
        }
    }

    /**
     * Storebrand variant: the same in all three methods as EikaState, including opening the Eika
     * details screen.
     */
    public static class StorebrandState implements State {

        @Override
        public Intent getLauncherIntent(Context context, String ecardNumber, EPaymentViewModel[] epayments) {
            return EikaEPaymentDetailsActivity.getLauncherIntent(context, ecardNumber, epayments);
        }

        @Override
        public Intent getEditLauncherIntent(Context context, DefaultEPaymentEditDetailsActivity.Page page,
                EPaymentViewModel details) {
            return NOEPaymentEditDetailsActivity.getLauncherIntent(context, page, details);
        }

        @Override
        public void loadEPaymentsToList(final EPaymentListFragment ePaymentListFragment) {
            EPaymentService
                    .getEFakturaList(new AbstractResponseListener<EFakturaModel[]>(ePaymentListFragment) {
                        @Override
                        public void success(EFakturaModel[] result) {
                            ePaymentListFragment.setEpayments(result == null ? new EFakturaModel[0] : result);
                        }

                        @Override
                        public void done() {
                            ePaymentListFragment.serviceDone();
                        }
                    });
        }
    }

    /**
     * NO variant: NO details and NO edit screens, with the list loaded from getEFakturaList as in
     * Eika.
     */
    public static class NOState implements State {

        @Override
        public Intent getLauncherIntent(Context context, String ecardNumber, EPaymentViewModel[] epayments) {
            return NOEPaymentDetailsActivity.getLauncherIntent(context, ecardNumber, epayments);
        }

        @Override
        public Intent getEditLauncherIntent(Context context, DefaultEPaymentEditDetailsActivity.Page page,
                EPaymentViewModel details) {
            return NOEPaymentEditDetailsActivity.getLauncherIntent(context, page, details);
        }

        @Override
        public void loadEPaymentsToList(final EPaymentListFragment ePaymentListFragment) {
            EPaymentService
                    .getEFakturaList(new AbstractResponseListener<EFakturaModel[]>(ePaymentListFragment) {
                        @Override
                        public void success(EFakturaModel[] result) {
                            ePaymentListFragment.setEpayments(result == null ? new EFakturaModel[0] : result);
                        }

                        @Override
                        public void done() {
                            ePaymentListFragment.serviceDone();
                        }
                    });
        }
    }
}
