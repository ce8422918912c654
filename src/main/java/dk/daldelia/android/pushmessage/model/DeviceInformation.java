/*
 * Takes a snapshot of the device model, OS release, app version, app id and app language when
 * constructed. saveToSharedPreferences stores that snapshot as JSON. syncRequired compares a fresh
 * snapshot with the stored one, so the stored copy is the baseline for the next check.
 */
package dk.daldelia.android.pushmessage.model;

import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.joda.JodaModule;
import com.fasterxml.jackson.module.kotlin.KotlinModule;

import dk.daldelia.android.MobilebankApplication;
import dk.daldelia.android.MobilebankConfiguration;
import dk.daldelia.android.PreferenceUtils;
import dk.daldelia.android.util.ObjectMapperUtils;

import java.io.IOException;

public class DeviceInformation {
    private static final String TAG = DeviceInformation.class.getSimpleName();

    private static final long serialVersionUID = 1L;

    private String model;
    private String osVersion;
    private String appVersion;
    private String appId;
    private String appLanguage;

    /**
     * Reads the MobilebankConfiguration singleton and the application's locale, so both must be
     * ready before an instance is built.
     */
    public DeviceInformation() {
        this.model = Build.MODEL;
        this.osVersion = Build.VERSION.RELEASE;
        this.appVersion = MobilebankConfiguration.getInstance().getVersionName();
        this.appId = MobilebankConfiguration.getInstance().getName();
        this.appLanguage = MobilebankApplication.getMobilbankApplication().getLanguageLocale().locale.getLanguage();
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getOsVersion() {
        return osVersion;
    }

    public void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getAppLanguage() {
        return appLanguage;
    }

    public void setAppLanguage(String appLanguage) {
        this.appLanguage = appLanguage;
    }

    /**
     * If serialisation fails, the error is only logged and the earlier stored value stays in
     * place.
     */
    public void saveToSharedPreferences() {
        ObjectMapper objectMapper = ObjectMapperUtils.getObjectMapper();
        try {
            final String deviceInformation = objectMapper.writeValueAsString(this);
            PreferenceUtils.editPreferences(new PreferenceUtils.PreferenceEditor() {
                @Override
                public void edit(SharedPreferences.Editor editor) {
                    editor.putString(PreferenceUtils.PreferenceKeys.deviceInformation.name(), deviceInformation);
                }
            });

        } catch (IOException ex) {
            Log.d(TAG, ex.toString());
        }
    }

    /**
     * Returns false only when a stored copy exists and all five fields are equal. For example,
     * stored language "da" against current "en" gives true. A missing stored value also gives
     * true: a null json makes readValue throw, the catch logs it, and the method falls through.
     */
    public boolean syncRequired() {
        ObjectMapper objectMapper = ObjectMapperUtils.getObjectMapper();
        String json = PreferenceUtils.getString(PreferenceUtils.PreferenceKeys.deviceInformation, null);

        try {
            // Jackson's registerModule adds the module to the same shared mapper and returns it,
            // so every call registers the Kotlin and Joda modules on that shared instance.
            ObjectMapper mapper = objectMapper.registerModule(new KotlinModule());
            mapper.registerModule(new JodaModule());
            DeviceInformation deviceInformation = mapper.readValue(json, DeviceInformation.class);
            // A null field in the stored copy throws NullPointerException here. That exception is
            // caught below, so it also counts as sync required.
            return !(deviceInformation.model.equals(this.model) &&
                    deviceInformation.osVersion.equals(this.osVersion) &&
                    deviceInformation.appVersion.equals(this.appVersion) &&
                    deviceInformation.appId.equals(this.appId) &&
                    deviceInformation.appLanguage.equals(this.appLanguage));
        } catch(Exception ex) {
            Log.d(TAG, ex.toString());
        }

        // Reached only when reading or comparing threw an exception.
        return true;
    }
}
