package dk.daldelia.android.paymentagreement.avtalegiro;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import dk.daldelia.android.AbstractSignActivity;
import dk.daldelia.android.AbstractTransactionResponseListener;
import dk.daldelia.android.DefaultToast;
import dk.daldelia.android.model.StatusMessage;
import dk.daldelia.android.model.login.ServiceConfiguration;
import dk.daldelia.android.paymentagreement.R;
import dk.daldelia.android.paymentagreement.model.ValueObjectNewAvtaleGiro;
import dk.daldelia.android.paymentagreement.service.AvtaleGiroService;

/**
 * Shows one AvtaleGiro offer and creates the agreement (signed) on save (Norway).
 */
public class NewAvtaleGiroFormActivity extends AbstractSignActivity {

    /**
     * Prefixed with the class name so the extra cannot clash with others in the intent.
     */
    private static final String DATA_NEW_AVTALE_GIRO_OBJECT = NewAvtaleGiroFormActivity.class.getName() + "DATA_NEW_AVTALE_GIRO_OBJECT";

    private ValueObjectNewAvtaleGiro mNewAvtaleGiro;

    public static Intent getLauncherIntent(Context context, ValueObjectNewAvtaleGiro newAvtaleGiro) {
        Intent intent = new Intent(context, NewAvtaleGiroFormActivity.class);
        intent.putExtra(DATA_NEW_AVTALE_GIRO_OBJECT, newAvtaleGiro);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be started through getLauncherIntent; without the extra this is null and setting
        // the texts fails.
        mNewAvtaleGiro = (ValueObjectNewAvtaleGiro) getIntent().getSerializableExtra(DATA_NEW_AVTALE_GIRO_OBJECT);
        getLayoutInflater().inflate(R.layout.payment_agreement_new_avtalegiro_form, getMainContentFrame(), true);
        ((TextView) findViewById(android.R.id.text1)).setText(mNewAvtaleGiro.getCreditorName());
        ((TextView) findViewById(android.R.id.text2)).setText(mNewAvtaleGiro.getCollectionText());
        Toolbar toolbar = (Toolbar) findViewById(R.id.bottomToolbar);
        toolbar.inflateMenu(R.menu.payment_agreement_avtalegiro_bottom_toolbar);
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Every menu item creates the agreement; the item id is not checked.
                create();
                return true;
            }
        });
    }

    private void create() {
        showProgressIndicator();
        // Uses AbstractTransactionResponseListener, unlike the plain listener of the edit form.
        AvtaleGiroService.createAvtaleGiroAgreement(new AbstractTransactionResponseListener(this) {
            @Override
            public void success(StatusMessage result) {
                if (result != null) {
                    DefaultToast.showLongToast(result.getStatusMsg());
                }
                // No result data is needed, since AvtaleGiroSuggestionListActivity checks only the
                // result code.
                setResult(RESULT_OK);
                finish();
            }

            @Override
            public void done() {
                super.done();
                hideProgressIndicator();
            }
        }, mNewAvtaleGiro);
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
     * Country specific behaviour of the form; null in countries without AvtaleGiro.
     */
    public interface State {
    }
}
