/*
 * Request body that fills itself on construction with the current language, app version, Android
 * release and an environment label.
 */
package dk.daldelia.android.model.miscellanious;

import android.net.Uri;
import android.os.Build;

import dk.daldelia.android.MobilebankApplication;
import dk.daldelia.android.MobilebankConfiguration;
import dk.daldelia.android.model.RestApiModel;

public class SharedSessionRequest implements RestApiModel {
	private static final long serialVersionUID = 1L;

	private String lang;
	private String appVersion;
	private String platform;
    private String appVersionType;
	
	/**
	 * Needs the application and configuration singletons ready, because all four fields are read
	 * from them here.
	 */
	public SharedSessionRequest() {

		lang = MobilebankApplication.getMobilbankApplication()
				.getLanguageLocale().locale.getLanguage();
		appVersion = MobilebankConfiguration.getInstance().getVersionName();
		// Produces, for example, "android/13" from the OS release string.
		platform = "android/" + Build.VERSION.RELEASE;

        String serviceUrl = MobilebankConfiguration.getInstance().getSelectedApiService().getServiceBaseUrl();
        String host = Uri.parse(serviceUrl).getHost();
        // These are case-sensitive substring tests checked in this order. A host containing both
        // "prod" and "pilot" becomes "prod", and any other host, including one with "PROD" in
        // capitals, becomes "test".
        if(host.contains("prod")) {
            appVersionType = "prod";
        }else if (host.contains("pilot")) {
            appVersionType = "pilot";
        }else {
            appVersionType = "test";
        }
	}

	public String getLang() {
		return lang;
	}

	public void setLang(String lang) {
		this.lang = lang;
	}

	public String getAppVersion() {
		return appVersion;
	}

	public void setAppVersion(String appVersion) {
		this.appVersion = appVersion;
	}

	public String getPlatform() {
		return platform;
	}

	public void setPlatform(String platform) {
		this.platform = platform;
	}

    public String getAppVersionType() {
        return appVersionType;
    }

    public void setAppVersionType(String appVersionType) {
        this.appVersionType = appVersionType;
    }
}
