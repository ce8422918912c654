/*
 * Lets the customer change the amount limit and the notification setting of one AvtaleGiro
 * agreement and send the change to the server. The agreement comes in as a serializable extra set
 * by getLauncherIntent. onCreate fills the form from it. save checks the limit, writes both fields
 * back into that same object and passes it to AvtaleGiroService. On success the activity returns
 * RESULT_OK with the agreement type, so the caller can reload that list.
 */
package dk.daldelia.android.paymentagreement.avtalegiro;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import dk.daldelia.android.AbstractResponseListener;
import dk.daldelia.android.AbstractSignActivity;
import dk.daldelia.android.DefaultToast;
import dk.daldelia.android.model.Amount;
import dk.daldelia.android.model.StatusMessage;
import dk.daldelia.android.model.login.ServiceConfiguration;
import dk.daldelia.android.paymentagreement.PaymentAgreementListActivity;
import dk.daldelia.android.paymentagreement.R;
import dk.daldelia.android.paymentagreement.model.ValueObjectAvtaleGiro;
import dk.daldelia.android.paymentagreement.service.AvtaleGiroService;

import java.math.BigDecimal;

/**
 * Edits the amount limit and the notification of an AvtaleGiro agreement (Norway).
 */
public class AvtaleGiroFormActivity extends AbstractSignActivity {

    /**
     * On success, RESULT_OK is returned with the agreement type "AVTALE_GIRO".
     */
    public static final int REQUEST_CODE_AVTALE_GIRO_FORM = 902;

    /**
     * Intent key for the agreement, prefixed with the class name.
     */
    private static final String DATA_AVTALE_GIRO_OBJECT = AvtaleGiroFormActivity.class.getName() + "DATA_AVTALE_GIRO_OBJECT";

    private ValueObjectAvtaleGiro mAvtaleGiro;

    public static Intent getLauncherIntent(Context context, ValueObjectAvtaleGiro avtaleGiro) {
        Intent intent = new Intent(context, AvtaleGiroFormActivity.class);
        intent.putExtra(DATA_AVTALE_GIRO_OBJECT, avtaleGiro);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The launching intent must carry the agreement, because the next lines dereference it.
        mAvtaleGiro = (ValueObjectAvtaleGiro) getIntent().getSerializableExtra(DATA_AVTALE_GIRO_OBJECT);
        getLayoutInflater().inflate(R.layout.payment_agreement_avtalegiro_form, getMainContentFrame(), true);

        ((TextView) findViewById(R.id.avtalegiro_collection_text)).setText(mAvtaleGiro.getCollectionText());
        // Fills the fields only on first creation; after recreation the views restore the user's
        // edits, which this would otherwise overwrite.
        if (savedInstanceState == null) {
            // The limit is an unscaled long plus a scale: value 150000 with scale 2 is shown as
            // "1500.00".
            Amount limit = mAvtaleGiro.getAmountLimit();
            ((EditText) findViewById(R.id.avtalegiro_amount_limit)).setText(
                    BigDecimal.valueOf(limit.getValue(), limit.getScale()).toPlainString());
            ((CheckBox) findViewById(R.id.avtalegiro_notification)).setChecked(Boolean.TRUE.equals(mAvtaleGiro.getNotification()));
        }
        Toolbar toolbar = (Toolbar) findViewById(R.id.bottomToolbar);
        toolbar.inflateMenu(R.menu.payment_agreement_avtalegiro_bottom_toolbar);
        // Any item of the bottom toolbar menu triggers a save.
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                save();
                return true;
            }
        });
    }

    private void save() {
        EditText limitView = (EditText) findViewById(R.id.avtalegiro_amount_limit);
        BigDecimal limit;
        try {
            // A comma is accepted as the decimal separator, so "1500,5" parses as 1500.5. Empty or
            // non-numeric text fails and shows the amount error.
            limit = new BigDecimal(limitView.getText().toString().trim().replace(',', '.'));
        } catch (NumberFormatException e) {
            limitView.setError(getString(R.string.payment_agreements_amountTooSmall_error));
            return;
        }
        // Zero passes; only a negative limit is rejected.
        if (limit.signum() < 0) {
            limitView.setError(getString(R.string.payment_agreements_amountTooSmall_error));
            return;
        }
        Amount amountLimit = mAvtaleGiro.getAmountLimit();
        // The new limit keeps the old currency and is stored with scale 2: 1500.5 becomes 150050.
        // longValue drops any digits past the second decimal.
        mAvtaleGiro.setAmountLimit(new Amount(limit.movePointRight(2).longValue(), 2, amountLimit.getCurrency()));
        // The object is changed before the request is sent, so it holds the new values whether or
        // not the update succeeds.
        mAvtaleGiro.setNotification(((CheckBox) findViewById(R.id.avtalegiro_notification)).isChecked());

        showProgressIndicator();
        AvtaleGiroService.updateAvtaleGiroAgreement(new AbstractResponseListener<StatusMessage>(this) {
            @Override
            public void success(StatusMessage result) {
                if (result != null) {
                    DefaultToast.showLongToast(result.getStatusMsg());
                }
                Intent intent = new Intent();
                // The type string matches the "AVTALE_GIRO" case that the sheet list loads.
                intent.putExtra(PaymentAgreementListActivity.DATA_AGREEMENTTYPE, "AVTALE_GIRO");
                setResult(RESULT_OK, intent);
                finish();
            }

            @Override
            public void done() {
                super.done();
                // Hides the indicator shown before the request.
                hideProgressIndicator();
            }
        }, mAvtaleGiro);
    }

    @Override
    protected int getTitleId() {
        return R.string.payment_agreements_avtaleGiro_title;
    }

    @Override
    protected boolean isSecure() {
        return true;
    }

    @Override
    protected boolean isServiceAvailable(ServiceConfiguration serviceConfiguration) {
        return true;
    }

    @Override
    protected boolean showActionbarUp() {
        return true;
    }

    /**
     * Country specific behaviour of the form; a country without AvtaleGiro offers no edit.
     */
    public interface State {
    }

    public static class NOState implements State {
    }
}
