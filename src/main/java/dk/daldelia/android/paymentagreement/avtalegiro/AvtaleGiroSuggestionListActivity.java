/*
 * Loads the customer's AvtaleGiro offers and lists them by creditor name. Tapping an offer opens
 * NewAvtaleGiroFormActivity for it. When that form returns RESULT_OK, this activity passes the
 * success on to its own caller and finishes. mSuggestions holds the loaded offers in list order,
 * so a row position indexes it directly.
 */
package dk.daldelia.android.paymentagreement.avtalegiro;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import dk.daldelia.android.AbstractResponseListener;
import dk.daldelia.android.AbstractSignActivity;
import dk.daldelia.android.model.login.ServiceConfiguration;
import dk.daldelia.android.paymentagreement.R;
import dk.daldelia.android.paymentagreement.model.ValueObjectNewAvtaleGiro;
import dk.daldelia.android.paymentagreement.service.AvtaleGiroService;

/**
 * Lists the AvtaleGiro offers of the customer; a tap opens the offer to create the agreement.
 * Returns RESULT_OK with DATA_AVTALE_GIRO_SAVED when an agreement was created.
 */
public class AvtaleGiroSuggestionListActivity extends AbstractSignActivity implements AdapterView.OnItemClickListener {

    /**
     * Result extra, set to true when an agreement was created from an offer.
     */
    public static final String DATA_AVTALE_GIRO_SAVED = AvtaleGiroSuggestionListActivity.class.getName() + "DATA_AVTALE_GIRO_SAVED";

    /**
     * Private request code that identifies the form's result in onActivityResult.
     */
    private static final int REQUEST_CODE_NEW_AVTALE_GIRO = 903;

    /**
     * Null until the load succeeds. The list has no rows before then, so no tap can read it.
     */
    private ValueObjectNewAvtaleGiro[] mSuggestions;

    public static Intent getLauncherIntent(Context context) {
        return new Intent(context, AvtaleGiroSuggestionListActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getLayoutInflater().inflate(R.layout.payment_agreement_avtalegiro_suggestions, getMainContentFrame(), true);
        ListView listView = (ListView) findViewById(android.R.id.list);
        // Shown in place of the list when there are no offers.
        listView.setEmptyView(findViewById(android.R.id.empty));
        listView.setOnItemClickListener(this);

        showProgressIndicator();
        AvtaleGiroService.getAvtaleGiroSuggestions(new AbstractResponseListener<ValueObjectNewAvtaleGiro[]>(this) {
            @Override
            public void success(ValueObjectNewAvtaleGiro[] result) {
                // A null result becomes an empty array, so the loop below and later index lookups
                // need no null checks.
                mSuggestions = result != null ? result : new ValueObjectNewAvtaleGiro[0];
                // names[i] is the creditor of mSuggestions[i], which keeps row positions aligned
                // with the array.
                String[] names = new String[mSuggestions.length];
                for (int i = 0; i < mSuggestions.length; i++) {
                    names[i] = mSuggestions[i].getCreditorName();
                }
                ((ListView) findViewById(android.R.id.list)).setAdapter(new ArrayAdapter<>(AvtaleGiroSuggestionListActivity.this,
                        android.R.layout.simple_list_item_1, names));
            }

            @Override
            public void done() {
                super.done();
                hideProgressIndicator();
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The request code lets onActivityResult tell this form's result apart from others.
        startActivityForResult(NewAvtaleGiroFormActivity.getLauncherIntent(this, mSuggestions[position]), REQUEST_CODE_NEW_AVTALE_GIRO);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled form leaves the user on the offer list to pick again.
        if (requestCode == REQUEST_CODE_NEW_AVTALE_GIRO && resultCode == RESULT_OK) {
            Intent intent = new Intent();
            intent.putExtra(DATA_AVTALE_GIRO_SAVED, true);
            setResult(RESULT_OK, intent);
            finish();
        }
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
}
