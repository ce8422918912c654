/*
 * Holds an API service's URL pattern, root URL and changeable name, and builds the base URL by
 * passing the root URL and then the name, in that order, into the pattern.
 */
package dk.daldelia.android.configuration;

public class ApiServiceEnvironment {
    public final String serviceUrlPattern;
    public final String rootUrl;
    public String name;

    public ApiServiceEnvironment(final String serviceUrlPattern, final String rootUrl, final String name) {
        this.serviceUrlPattern = serviceUrlPattern;
        this.rootUrl = rootUrl;
        this.name = name;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public String getServiceBaseUrl() {

        return String.format(serviceUrlPattern, rootUrl, name);
    }
}
