/*
 * Debug screen for choosing backend settings. Tapping a row in the environment list or the Eika
 * engine list saves it to preferences at once, and so does toggling the failover switch. The
 * identifier typed in the hreg field is saved only when Done is pressed, which may also delete the
 * Firebase instance id and then calls logoutAndRestart. Each list adapter copies the selected
 * value when it is built, so every tap first updates the activity field and then sets a fresh
 * adapter so the radio buttons redraw.
 */
package dk.daldelia.android.configuration;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Switch;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;

import dk.daldelia.android.AbstractTaskActivity;
import dk.daldelia.android.DefaultToast;
import dk.daldelia.android.EnvironmentDialogFragment;
import dk.daldelia.android.MobilebankConfiguration;
import dk.daldelia.android.PreferenceUtils;
import dk.daldelia.android.R;
import dk.daldelia.android.ViewHolder;
import dk.daldelia.android.model.login.ServiceConfiguration;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

public class ShakeAndBakeActivity extends AbstractTaskActivity {

    private static final String TAG_ENVIRONMENT_DIALOGFRAGMENT = ShakeAndBakeActivity.class.getSimpleName() + "TAG_ENVIRONMENT_DIALOGFRAGMENT";
    private static final String TAG = "ShakeAndBakeActivity";
    public static final int SHAKEANDBAKE = 1337;
    String[] eikaEnvironments;
    /**
     * Scheme and host of the selected API service's root URL, later replaced by the full list
     * entry the user taps; EnvironmentAdapter compares this string exactly against each entry.
     */
    String currentEnvironment;
    String currentEikaEnvironment = "";

    /**
     * Name of the selected API service; it pre-fills the hreg field so pressing Done without
     * editing saves the same name back.
     */
    String currentHreg = "";

    public static Intent getLauncherIntent(Context context) {
        return new Intent(context, ShakeAndBakeActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // Get current environment rootUrl from selected application
        ApiServiceEnvironment selectedApiService = MobilebankConfiguration.getInstance().getSelectedApiService();
        try {
            URL url = new URL(selectedApiService.rootUrl);
            currentEnvironment = url.getProtocol() + "://" + url.getHost();
        } catch (MalformedURLException e) {
            Log.w(TAG,"error parsing current environment URL",e);
            // On a malformed root URL onCreate returns here, before any list, switch or button
            // below gets its adapter or listener.
            return;
        }

        currentHreg = selectedApiService.name;

        final ListView environmentListView = (ListView) findViewById(R.id.shakeAndBake_environments);
        environmentListView.setAdapter(new EnvironmentAdapter(currentEnvironment));
        environmentListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                PreferenceUtils.editPreferences(new PreferenceUtils.PreferenceEditor() {
                    @Override
                    public void edit(SharedPreferences.Editor editor) {
                        // The tapped entry is written to the environment preference right away,
                        // not deferred to the Done button.
                        editor.putString(PreferenceUtils.PreferenceKeys.environment.name(), (String) environmentListView.getAdapter().getItem(position));
                    }
                });
                // The adapter keeps its own copy of the selection, so the field is updated and
                // then a new adapter is set; without the rebuild the radio buttons would keep
                // showing the old choice.
                setCurrentEnvironment((String) environmentListView.getAdapter().getItem(position));
                environmentListView.setAdapter(new EnvironmentAdapter(currentEnvironment));
            }
        });

        environmentListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                String environment = (String) environmentListView.getAdapter().getItem(position);
                // Returning true consumes the long press, so the item click listener does not also
                // fire and change the saved environment.
                EnvironmentDialogFragment.newInstance(environment).show(getSupportFragmentManager(), TAG_ENVIRONMENT_DIALOGFRAGMENT);
                return true;
            }
        });

        final ListView eikaEnvironmentListView = (ListView) findViewById(R.id.shakeAndBake_environments_eika);

        // An empty string is the fallback when nothing is stored, so no Eika row's radio button is
        // checked until the user picks one.
        currentEikaEnvironment = PreferenceUtils.getString(PreferenceUtils.PreferenceKeys.eikaEngineEnvironment,"");

        eikaEnvironments = MobilebankConfiguration.getInstance().getEikaEnvironments();

        // With no Eika environments, the header, the failover switch and the list are all hidden
        // and none of them gets a listener.
        if (eikaEnvironments.length < 1){
            findViewById(R.id.eika_environment_header).setVisibility(View.GONE);
            findViewById(R.id.failover).setVisibility(View.GONE);
            eikaEnvironmentListView.setVisibility(View.GONE);
        }else {
            eikaEnvironmentListView.setAdapter(new EikaEnvironmentAdapter(currentEikaEnvironment));
            eikaEnvironmentListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {

                    PreferenceUtils.editPreferences(new PreferenceUtils.PreferenceEditor() {
                        @Override
                        public void edit(SharedPreferences.Editor editor) {
                            // The activity field is updated inside the preference edit callback,
                            // so it must have run before the adapter is rebuilt on the next line.
                            setCurrentEikaEnvironment((String) eikaEnvironmentListView.getAdapter().getItem(position));
                            editor.putString(PreferenceUtils.PreferenceKeys.eikaEngineEnvironment.name(), (String) eikaEnvironmentListView.getAdapter().getItem(position));
                        }
                    });
                    eikaEnvironmentListView.setAdapter(new EikaEnvironmentAdapter(currentEikaEnvironment));
                }
            });

            final Switch failoverSwitch = (Switch) findViewById(R.id.failover);
            // The switch is set from preferences before its listener is attached, so loading the
            // saved value does not trigger a write.
            failoverSwitch.setChecked(PreferenceUtils.getBoolean(PreferenceUtils.PreferenceKeys.eikaEngineFailover, false));
            failoverSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {
                    PreferenceUtils.editPreferences(new PreferenceUtils.PreferenceEditor() {
                        @Override
                        public void edit(SharedPreferences.Editor editor) {
                            editor.putBoolean(PreferenceUtils.PreferenceKeys.eikaEngineFailover.name(), isChecked);
                        }
                    });

                }
            });

        }

        final EditText hregEditText = (EditText) findViewById(R.id.shakeAndBake_hreg);
        hregEditText.setText(currentHreg);

        // The suppression only silences lint about casting the done view to Button; the cast
        // itself is unchanged.
        @SuppressLint("WrongViewCast")
        final Button done = (Button) findViewById(R.id.button_done);
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The null check skips the deletion when the layout has no such checkbox; deletion
                // happens only when it exists and is checked.
                CheckBox box = (CheckBox) findViewById(R.id.deleteInstanceId);
                if(box != null && box.isChecked()) {
                    deleteInstanceId();
                }

                PreferenceUtils.editPreferences(new PreferenceUtils.PreferenceEditor()  {
                    @Override
                    public void edit(SharedPreferences.Editor editor) {
                        Log.d(TAG,"Saving new Hreg: " + hregEditText.getText().toString());
                        // The field text is saved under appIdOverwrite on every Done press, even
                        // when unchanged or empty.
                        editor.putString(PreferenceUtils.PreferenceKeys.appIdOverwrite.name(), hregEditText.getText().toString());
                    }
                });
                // The settings are written before logoutAndRestart is called; the instance-id
                // deletion runs on its own thread and is not awaited.
                logoutAndRestart();
            }
        });
    }

    /**
     * Deletes the Firebase instance id on a background thread and shows a toast when done.
     */
    private void deleteInstanceId() {
        // FirebaseInstanceId.deleteInstanceId blocks on network I/O and must not run on the main
        // thread, so it runs on a new thread and only the toast is posted back to the UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    FirebaseInstanceId.getInstance().deleteInstanceId();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            DefaultToast.showLongToast("Firebase Instance Id deleted");
                        }
                    });
                } catch (IOException e) {
                    // On failure the stack trace is printed and no toast is shown.
                    e.printStackTrace();
                }
            }
        }).start();
    }

    private void setCurrentEnvironment(String currentEnvironment) {
        this.currentEnvironment = currentEnvironment;

    }

    private void setCurrentEikaEnvironment(String env) {
        currentEikaEnvironment = env;
    }

    @Override
    protected int getTitleId() {
        return R.string.shake_and_bake_title_android;
    }

    @Override
    protected int getMainLayoutResourceId() {
        return R.layout.shake_and_bake_activity;
    }

    @Override
    protected boolean isSecure() {
        return false;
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
     * Lists the environments from MobilebankConfiguration and checks the radio button of the row
     * equal to the string given at construction.
     */
    private class EnvironmentAdapter extends BaseAdapter {

        String currentEnvironment;

        public EnvironmentAdapter(String environment) {
            currentEnvironment = environment;

        }

        @Override
        public int getCount() {
            // A null environment array counts as zero rows, so the list shows empty.
            return MobilebankConfiguration.getInstance().getEnvironments() != null ? MobilebankConfiguration.getInstance().getEnvironments().length : 0;
        }

        @Override
        public String getItem(int position) {
            return MobilebankConfiguration.getInstance().getEnvironments()[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows are reused rather than inflated again; every bound value, including
            // the radio state, is set on each call so stale state from the row's earlier position
            // is overwritten.
            if(convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.shake_and_bake_environment_item, parent, false);
            }
            String environment = getItem(position);
            TextView mainTextView = ViewHolder.getTextView(convertView, R.id.primary);
            mainTextView.setText(environment);
            RadioButton radio = (RadioButton) ViewHolder.get(convertView, R.id.selected);
            radio.setChecked(currentEnvironment.equals(environment));
            return convertView;
        }
    }

    /**
     * Same row layout and binding as EnvironmentAdapter, but backed by the Eika engine environment
     * array.
     */
    private class EikaEnvironmentAdapter extends BaseAdapter {

        String currentEikaEnvironment;

        public EikaEnvironmentAdapter(String env) {
            currentEikaEnvironment = env;
        }

        @Override
        public int getCount() {
            return MobilebankConfiguration.getInstance().getEikaEnvironments() == null ? 0 : MobilebankConfiguration.getInstance().getEikaEnvironments().length;
        }

        @Override
        public String getItem(int position) {
            return MobilebankConfiguration.getInstance().getEikaEnvironments()[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.shake_and_bake_environment_item, parent, false);
            }

            String env = getItem(position);
            TextView mainTextView = ViewHolder.getTextView(convertView, R.id.primary);
            mainTextView.setText(env);
            RadioButton radio = (RadioButton) ViewHolder.get(convertView, R.id.selected);
            // Selection is checked by equality with the value captured at construction, which is
            // "" when nothing has been chosen.
            radio.setChecked(currentEikaEnvironment.equals(env));
            return convertView;
        }
    }

}
