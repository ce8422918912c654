/*
 * Per-session state for the REST client: a cookie jar keyed to a URI derived from the base URL, an
 * enum-keyed attribute map, the login type, the app configuration, and the time of the last parsed
 * response. On the request side, doWithRequestBody calls doWithHeadersAndParameters, which calls
 * doWithHeaders to attach cookies and fixed headers, and then form-encodes any parameters into the
 * body. On the response side, doWithResponse stores incoming cookies, deserializes the JSON body
 * and stamps the time that getTimeIdle and readyForPing measure from. validateAmount checks
 * payments against the app-configuration limit first and the bank-configuration limit second.
 */
package dk.daldelia.android.integration;

import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import dk.daldelia.android.MobilebankApplication;
import dk.daldelia.android.MobilebankConfiguration;
import dk.daldelia.android.PreferenceUtils;
import dk.daldelia.android.R;
import dk.daldelia.android.SessionKey;
import dk.daldelia.android.configuration.BankConfiguration;
import dk.daldelia.android.enableapp.EnableAppKeystoreManager;
import dk.daldelia.android.model.Amount;
import dk.daldelia.android.model.miscellanious.AppConfigurationModel;
import dk.daldelia.android.util.ObjectMapperUtils;

import java.io.IOException;
import java.io.Serializable;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.URI;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.springframework.http.ContentCodingType;
import org.springframework.http.HttpHeaders;
import org.springframework.http.client.ClientHttpRequest;
import org.springframework.util.MultiValueMap;

public class SessionHandler implements Serializable {

    private static final long serialVersionUID = 1L;
    private static final transient String TAG = "SessionHandler";
    private static final String ENCODING_SCHEME_ISO = "ISO-8859-1";
    protected static final String CLIENT_TYPE_SMARTPHONE = "smartphone";

    protected static final String USER_AGENT = "User-Agent";
    protected static final String ACCEPT_LANGUAGE = "Accept-Language";
    protected static final String HEADER_X_SDC_LOCALE = "X-SDC-LOCALE";
    private static final String HEADER_X_SDC_DEVICE_ID = "X-SDC-DEVICE-ID";
    protected static final String HEADER_X_SDC_CLIENT_TYPE = "X-SDC-CLIENT-TYPE";
    protected static final String HEADER_X_SDC_DEVICE_TOKEN = "X-SDC-DEVICE-TOKEN";

    private Enum<?> loginType = null;
    /**
     * Values must be Serializable because the handler itself is. The getters cast without
     * checking, so asking for the wrong type fails with ClassCastException where the caller uses
     * the value.
     */
    private Map<Enum<?>, Serializable> attributes = new HashMap<Enum<?>, Serializable>();

    /**
     * Zero means no parsed response yet or an invalidated session; getTimeIdle reports 0 idle time
     * in that case.
     */
    private long dateLastServerRequest = 0;

    private final String baseUrl;

    /**
     * Key under which cookies are stored and looked up. A base URL with host localhost is replaced
     * by a fixed non-localhost URI, while baseUrl keeps the original string.
     */
    private final URI uri;

    /**
     * Null store means the default in-memory store; ACCEPT_ALL keeps every cookie the server
     * sends. resetCookies replaces the whole instance.
     */
    private CookieManager cookieManager;

    private AppConfigurationModel appConfiguration;

	public SessionHandler(final String baseUrl) {
		super();
		this.baseUrl = baseUrl;
		URI tempURI = URI.create(baseUrl);

		if ("localhost".equals(tempURI.getHost())) {
			tempURI = URI.create("http://daldelia.dk");
		}

		this.uri = tempURI;

		this.cookieManager =  new CookieManager(null, CookiePolicy.ACCEPT_ALL);
	}

	public Enum<?> getLoginType() {
		return loginType;
	}

	public void setLoginType(Enum<?> loginType) {
		this.loginType = loginType;
	}

	/**
	 * Returns the removed value, or null if the key had none.
	 */
	public <T extends Serializable> T removeAttribute(final Enum<?> sessionKeys) {
		return (T) attributes.remove(sessionKeys);
	}

	public <T extends Serializable> T getAttribute(final Enum<?> sessionKeys) {
		return (T) attributes.get(sessionKeys);
	}

	public <T extends Serializable> void setAttribute(final Enum<?> sessionKeys,
			final T value) {

		attributes.put(sessionKeys, value);
	}

	public String getBaseUrl() {
		return baseUrl;
	}

	/**
	 * Milliseconds since the last parsed response. For example, a last request at 1,000,000 and a
	 * current time of 1,300,000 give 300,000.
	 */
	public long getTimeIdle() {

		final long browserTimeStamp = getDateLastServerRequest();

		long timeIdle = 0;

		if (browserTimeStamp > 0) { // Note: dateLastServerRequest = 0 when the session has been invalidated
			timeIdle = System.currentTimeMillis() - browserTimeStamp;
		}

		return timeIdle;
	}

	/**
	 * The resource is in minutes; a value of 5 gives 5 × 60 × 1000 = 300,000 ms. The arithmetic is
	 * int, so very large resource values overflow.
	 */
	public int getSessionTimeoutInMillies() {
		return MobilebankApplication
				.getMobilbankApplication()
				.getResources()
				.getInteger(R.integer.session_timeout) * 60 * 1000;
	}

	/**
	 * True only when idle time strictly exceeds the timeout, so it is never true while the
	 * timestamp is 0.
	 */
	public boolean readyForPing() {
		return getTimeIdle() > getSessionTimeoutInMillies();
	}

	public long getDateLastServerRequest() {
		return dateLastServerRequest;
	}

	protected void updateDateLastServerRequest() {
		dateLastServerRequest = System.currentTimeMillis();
	}

	/**
	 * Zeroing the timestamp makes getTimeIdle return 0 and readyForPing return false.
	 */
	private void invalidateSession() {
		this.dateLastServerRequest = 0;
	}

    /**
     * Format is app name, version, device model, release codename, release number, then
     * language-country from the app locale.
     */
    public static String getUserAgent() {


        return String.format("%s Android/%s (%s; %s %s; %s-%s)", MobilebankConfiguration.getInstance().getApplicationName(), MobilebankConfiguration.getInstance().getVersionName(), Build.MODEL, Build.VERSION.CODENAME, Build.VERSION.RELEASE, MobilebankApplication.getMobilbankApplication().getLanguageLocale().locale.getLanguage(), MobilebankApplication.getMobilbankApplication().getLanguageLocale().locale.getCountry());
    }


	/**
	 * Cookies are stored before anything else, even when the body is empty. An empty or
	 * whitespace-only body returns null without touching the timestamp. The timestamp is updated
	 * before parsing, so a body that fails to deserialize still counts as a server request.
	 */
	public <T> T doWithResponse(final String responseBodyString, HttpHeaders responseHeaders,
								final Class<T> returnRequestElementClass) throws IOException {

		cookieManager.put(uri, responseHeaders);

        String content = doWithResponseBody(responseBodyString, responseHeaders);

        if (TextUtils.isEmpty(content == null ? null : content.trim())) {
            return null;
        }

        T first = null;

        updateDateLastServerRequest();
        first = ObjectMapperUtils.getObjectMapper().readValue(content.trim(), returnRequestElementClass);

        return first;

	}

    /**
     * Package-private hook that returns the body unchanged; doWithResponse parses whatever this
     * returns.
     */
    String doWithResponseBody(final String responseBodyString, final HttpHeaders responseHeaders) {
        return responseBodyString;
    }

    public void doWithHeaders(final HttpHeaders httpHeaders)
            throws IOException {
        // The returned cookie headers for uri are merged into the outgoing headers.
        Map<String, List<String>> requestHeaders = cookieManager.get(uri, httpHeaders);
        
        httpHeaders.putAll(requestHeaders);

        // The device cookie is added when its name does not appear anywhere in the string form of
        // the cookie headers. It goes both into this request and into the cookie manager, so later
        // requests find it in the jar.
        if (requestHeaders == null || ( (requestHeaders != null) && !requestHeaders.toString().contains(getCookieName()) )) {
            Log.d(TAG, "Adding " + getCookieName() + " cookie");
            
            httpHeaders.add("Cookie", getCookieName() + "=" + MobilebankApplication.getDeviceId_2());
            
            addCookie(getCookieName() + "=" + MobilebankApplication.getDeviceId_2());
        }
        
        // Sent only when the app is enabled. getDeviceToken returns an empty string on failure, so
        // the header can be present but empty.
        if (EnableAppKeystoreManager.isAppEnabled()) {
            httpHeaders.add(HEADER_X_SDC_DEVICE_TOKEN, getDeviceToken());
        }

        httpHeaders.add(HEADER_X_SDC_LOCALE, MobilebankApplication.getMobilbankApplication().getLanguageLocale().locale.toString());
        httpHeaders.add(HEADER_X_SDC_CLIENT_TYPE, CLIENT_TYPE_SMARTPHONE);
        httpHeaders.add(HEADER_X_SDC_DEVICE_ID, MobilebankApplication.getDeviceId_2());
        httpHeaders.add(ACCEPT_LANGUAGE, MobilebankApplication.getMobilbankApplication().getLanguageLocale().locale.getLanguage());
        httpHeaders.add(USER_AGENT, getUserAgent());

        // The existing list is copied, gzip is appended only if missing, and the result is written
        // back. Repeated calls on the same headers therefore do not duplicate gzip.
        List<ContentCodingType> acceptEncoding = httpHeaders.getAcceptEncoding();

        List<ContentCodingType> acceptEncodingList;

        if (acceptEncoding == null) {
            acceptEncodingList = new ArrayList<ContentCodingType>();
        }
        else {
            acceptEncodingList = new ArrayList<ContentCodingType>(acceptEncoding);
        }

        if (!acceptEncodingList.contains(ContentCodingType.GZIP)) {
            acceptEncodingList.add(ContentCodingType.GZIP);
        }

        httpHeaders.setAcceptEncoding(acceptEncodingList);

    }


    /**
     * Drops every stored cookie, including the device cookie; doWithHeaders adds that cookie again
     * on the next request.
     */
    public void resetCookies() {
        cookieManager = new CookieManager(null, CookiePolicy.ACCEPT_ALL);
    }

    /**
     * Splits on ';' and trims each piece, then stores every piece as its own Set-Cookie value
     * under uri. For example, "A=1; B=2" stores cookies A and B. An IOException from the manager
     * is logged and swallowed.
     */
    public void addCookie(String rawCookieString) {

        Log.d(TAG, "Adding cookie: " + rawCookieString);

        List<String> cookies = new ArrayList<String>();

        StringTokenizer tokenizer = new StringTokenizer(rawCookieString, ";");

        while (tokenizer.hasMoreTokens()) {
            String cookie = tokenizer.nextToken().trim();

            Log.d(TAG, "A cookie: " + cookie);

            cookies.add(cookie);
        }

        Map<String, List<String>> headers = new HashMap<String, List<String>>();

        headers.put("Set-Cookie", cookies);

        try {
            cookieManager.put(uri, headers);
        } catch (IOException e) {
            Log.e(TAG, "Error adding a cookie in CookieManager");
            e.printStackTrace();
        }

    }

    /**
     * Builds headers through the session currently returned by AbstractService, not necessarily
     * this instance, so the device-cookie and header side effects of doWithHeaders apply there.
     * Each ';'-separated part of every Cookie header value is copied into the WebView cookie store
     * under uri. The "cookie" lookup matches the "Cookie" header because HttpHeaders compares
     * names case-insensitively.
     */
    public void synchronizeCookiesWithWebView() {
        HttpHeaders headers = new HttpHeaders();
        try {
            AbstractService.getSessionHandler().doWithHeaders(headers);
        }
        catch (IOException ioExc) {
            Log.e(TAG, "LoginFragmentNO - Getting cookies failed", ioExc);
        }

        List<String> cookies = headers.get("cookie");
        Log.d(TAG, "All cookies in sessionHandler.cookies: " + cookies);

        if (cookies != null && cookies.size() > 0) {

            Iterator<String> cookiesIterator = cookies.iterator();

            while (cookiesIterator.hasNext()) {
                String cookie   = cookiesIterator.next();

                Log.d(TAG, "A cookie: " + cookie);



                StringTokenizer tokenizer = new StringTokenizer(cookie, ";");

                while (tokenizer.hasMoreTokens()) {
                    String cookiePart = tokenizer.nextToken();

                    android.webkit.CookieManager.getInstance().setCookie(uri.toString(), cookiePart);
                }
            }
        }
    }

    /**
     * In this class the parameters and element class are ignored and only headers are set;
     * subclasses can override to use them.
     */
    public <T> void doWithHeadersAndParameters(final HttpHeaders httpHeaders,
			final MultiValueMap<String, String> parameterList,
			final Class<T> requestElementClass) throws Exception {
		doWithHeaders(httpHeaders);
	}

	public <T> void doWithRequestBody(final ClientHttpRequest request, final MultiValueMap<String, String> parameterList,
			final Class<T> requestElementClass) throws Exception {

		// Headers are set before the body is written.
		doWithHeadersAndParameters(request.getHeaders(), parameterList,
				requestElementClass);

		// A null or empty parameter list leaves the body unwritten. Each value of a multi-valued
		// key becomes its own pair, so key a with values 1 and 2 yields two a entries in the query
		// string.
		if (parameterList != null && parameterList.size() > 0) {

            Uri.Builder builder = new Uri.Builder();

            for (Map.Entry<String, List<String>> entry : parameterList.entrySet()) {
                for (String value : entry.getValue()) {
                    builder.appendQueryParameter(encode(entry.getKey()), encode(value));
                }
            }

            request.getBody().write(builder.build().getQuery().getBytes());
		}
	}

	/**
	 * Null passes through unchanged; other values are URL-encoded using ISO-8859-1.
	 */
	private String encode(String target) throws Exception {
		if (target == null) {
			return target;
		}

		return URLEncoder.encode(target, ENCODING_SCHEME_ISO);
	}

	/**
	 * Logged-in state depends only on whether an AGREEMENTS attribute is stored.
	 */
	public boolean isLoggedIn() {
		return (getAttribute(SessionKey.AGREEMENTS) != null);
	}

    /**
     * The app-configuration limit is checked first, and only an amount strictly above it fails.
     * For example, a limit of 10000 rejects 15000 but accepts 10000. Then a null bank limit allows
     * any amount, a negative bank limit means no limit, and otherwise the amount must not exceed
     * it: with a limit of 5000, 5000 passes and 5001 fails.
     */
    public boolean validateAmount(long amount) {

        if (appConfiguration != null && appConfiguration.getMaxPaymentLimit() != null && amount > appConfiguration.getMaxPaymentLimit().getValue()) {
            return false;
        }

        Amount maxAllowedAmount = getBankConfiguration().getMaxPaymentAmount();

        if(maxAllowedAmount == null) {
            return true;
        } else {
            long maxAllowedAmountLong = maxAllowedAmount != null ? maxAllowedAmount.getValue() : -1;
            return (maxAllowedAmountLong < 0 || maxAllowedAmountLong >= amount);
        }
    }

	/**
	 * A null amount is rejected; otherwise the raw value is checked by the long overload.
	 */
	public boolean validateAmount(Amount amount) {
		if(amount == null) {
			return false;
		}

		return validateAmount(amount.getValue());
	}

    private BankConfiguration getBankConfiguration() {
        return MobilebankConfiguration.getInstance();
    }

    public AppConfigurationModel getAppConfiguration() {
        return appConfiguration;
    }

    public void setAppConfiguration(AppConfigurationModel appConfiguration) {
        this.appConfiguration = appConfiguration;
    }

    /**
     * Defaults to true when the preference has never been set.
     */
    public boolean hasUserEnabledSpendingOverview() {
        return PreferenceUtils.getBoolean(PreferenceUtils.PreferenceKeys.userEnabledSpendingOverview, true);
    }

    public void setUserEnabledSpendingOverview(final boolean setting) {

        PreferenceUtils.editPreferences(new PreferenceUtils.PreferenceEditor() {
            @Override
            public void edit(SharedPreferences.Editor editor) {
                editor.putBoolean(PreferenceUtils.PreferenceKeys.userEnabledSpendingOverview.name(), setting);
            }
        });
    }

    /**
     * Builds a signed JSON Web Token from the keystore private key with device_id and challenge
     * claims. Any exception is logged at debug level and yields an empty string instead of
     * propagating.
     */
    private String getDeviceToken() {
        try {
            EnableAppKeystoreManager keystoreManager = new EnableAppKeystoreManager();

            Map<String, String> claims = new HashMap<>();
            claims.put("device_id", MobilebankApplication.getDeviceId_2());
            claims.put("challenge", MobilebankApplication.getMobilbankApplication().getChallenge());

            return AbstractService.getSignedJsonWebToken(claims, keystoreManager.getPrivateKey());
        }
        catch (Exception e) {
            Log.d(TAG + " getDeviceToken", e.toString());
            return "";
        }
    }

    /**
     * The device cookie's name comes from the bank configuration; doWithHeaders uses it both to
     * look for the cookie and to add it.
     */
    private String getCookieName() {
        return MobilebankConfiguration.getInstance().getDETACTCookieName();
    }

}
