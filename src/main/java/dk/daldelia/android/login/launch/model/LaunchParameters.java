/*
 * Plain data holder for the launch request body, describing the device and app that the launch
 * pages are for. Each field is a string set through its setter, with no checks and no defaults.
 */
package dk.daldelia.android.login.launch.model;

import dk.daldelia.android.model.RestApiModel;

/**
 * Body of the launch request: tells the server which device and app the pages are for.
 */
public class LaunchParameters implements RestApiModel {
    /**
     * Fixed serial version for the class's serialized form.
     */
    private static final long serialVersionUID = 1L;

    private String language;
    /**
     * The versions are strings too, so no format is checked here.
     */
    private String appVersion;
    private String platform;
    private String platformVersion;
    /**
     * Resolution and scale are strings, so they are sent as whatever text the caller formats.
     */
    private String resolution;
    private String scale;

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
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

    public String getPlatformVersion() {
        return platformVersion;
    }

    public void setPlatformVersion(String platformVersion) {
        this.platformVersion = platformVersion;
    }

    public String getResolution() {
        return resolution;
    }

    public void setResolution(String resolution) {
        this.resolution = resolution;
    }

    public String getScale() {
        return scale;
    }

    public void setScale(String scale) {
        this.scale = scale;
    }
}
