/*
 * Static HTTP client for the app's REST API, built on Spring RestTemplate. The public restApi*
 * helpers hand off to exchangeParametersOnly for query-string GET and DELETE, exchangeJson for a
 * streamed JSON body, or exchangeMultipartFormData. Each of these prefixes the session handler's
 * base URL and adds an API-version header. A lazily created, replaceable SessionHandler supplies
 * the base URL, headers and parameters, and maps a non-empty body with status below 400 into the
 * requested class; any other response yields null. Responses with status 4xx, 5xx or 207 go
 * through one shared error handler that turns server headers and bodies into exceptions.
 */
package dk.daldelia.android.integration;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.fasterxml.jackson.databind.ObjectMapper;

import dk.daldelia.android.MobilebankConfiguration;
import dk.daldelia.android.responses.Response;
import dk.daldelia.android.responses.RestApiError;
import dk.daldelia.android.util.ObjectMapperUtils;

import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.PrivateKey;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.ClientHttpRequest;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.http.converter.FormHttpMessageConverter;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.util.FileCopyUtils;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.DefaultResponseErrorHandler;
import org.springframework.web.client.RequestCallback;
import org.springframework.web.client.ResourceAccessException;
import org.springframework.web.client.ResponseExtractor;
import org.springframework.web.client.RestTemplate;

/**
 * Integration layer handling network communication.
 */
public abstract class AbstractService
{
  private static final String TAG = "AbstractService";

  /**
   * mapResponseObject maps a body only when the status is below this value; from this value upward
   * it returns null.
   */
  public static final int MIN_HTTP_STATUS_ERROR_CODE = 400;

  /**
   * The handler has no fields, so a single instance is shared by every RestTemplate built here.
   */
  private static final RestApiResponseErrorHandler RESPONSE_ERROR_HANDLER = new RestApiResponseErrorHandler();
  /**
   * Created once in the static block and reused by every template and by the raw get(String), so
   * all requests share its settings.
   */
  private static final SimpleClientHttpRequestFactory clientHttpRequestFactory;
  private static final String HEADER_X_SDC_ACTION_CODE = "X-SDC-ACTION-CODE";
  private static final String HEADER_X_SDC_ERROR_MESSAGE_ENCODED = "X-SDC-ERROR-MESSAGE-ENCODED";
  private static final String HEADER_X_SDC_ERROR_IS_CLEAR_CACHE = "X-SDC-ERROR-IS_CLEAR_CACHE";
  private static final String HEADER_X_SDC_ERROR_IS_RETRY = "X-SDC-ERROR-IS-RETRY";
  private static final String HEADER_X_API_VERSION = "X-SDC-API-VERSION";

  /**
   * A read that exceeds this surfaces as a SocketTimeoutException, which exchangeJson turns into a
   * network timeout exception.
   */
  private static final int READ_TIMEOUT_MILLIES = 2 * 60 * 1000; // 120 seconds read timeout

  private static DecimalFormat amountFormatter;

  static {
    // Danish symbols give a comma as the decimal separator, and the pattern #0.00 has no grouping
    // and always two decimals.
    final DecimalFormatSymbols dfs = new DecimalFormatSymbols(new Locale("da", "DK"));
    amountFormatter = new DecimalFormat("#0.00");
    amountFormatter.setDecimalFormatSymbols(dfs);

    clientHttpRequestFactory = new PinningClientHttpRequestFactory();
    clientHttpRequestFactory.setReadTimeout(READ_TIMEOUT_MILLIES);
  }

  /**
   * Legacy entry point that always uses API version 1 and GET.
   */
  @Deprecated
  public static <T> T get(final String requestUrl, final MultiValueMap<String, String> parameters, final Class<T> responseClass, final MediaType mediaType)
          throws Exception
  {
    return exchangeParametersOnly(requestUrl, 1, parameters, responseClass, mediaType);
  }

  public static <T> T restApiGet(final String requestUrl, final int apiVersion, final MultiValueMap<String, String> parameters, Class<T> responseClass,
                                 MediaType mediaType)
          throws Exception
  {
    return exchangeParametersOnly(requestUrl, apiVersion, parameters, responseClass, mediaType);
  }

  public static <T> T restApiDelete(final String requestUrl, final int apiVersion, final MultiValueMap<String, String> parameters, Class<T> responseClass,
                                    MediaType mediaType)
          throws Exception
  {
    // Same query-string path as restApiGet, but sent as DELETE.
    return exchangeParametersOnly(SessionHandlerProvider.getSessionHandler(), requestUrl, apiVersion, parameters, responseClass, mediaType, HttpMethod.DELETE);
  }

  private static <T> T exchangeParametersOnly(final String requestUrl, final int apiVersion, final MultiValueMap<String, String> parameters,
                                              Class<T> responseClass, MediaType mediaType)
          throws Exception
  {
    return exchangeParametersOnly(SessionHandlerProvider.getSessionHandler(), requestUrl, apiVersion, parameters, responseClass, mediaType, HttpMethod.GET);
  }

  /**
   * Builds the headers, lets the session handler add its own headers and parameters, encodes all
   * parameters into the URL, then exchanges for a raw String that mapResponseObject converts.
   */
  private static <T> T exchangeParametersOnly(final SessionHandler sessionHandler, final String requestUrl, final int apiVersion, final MultiValueMap<String, String> parameters,
                                              Class<T> responseClass, MediaType mediaType, HttpMethod httpMethod)
          throws Exception
  {

    final String baseUrl = sessionHandler.getBaseUrl();

    // A fresh map is used when none is given, so the session handler below can still add
    // parameters.
    final MultiValueMap<String, String> requestParameters = parameters == null
            ? new LinkedMultiValueMap<String, String>()
            : parameters;

    final HttpHeaders headers = new HttpHeaders();
    // MediaType is compared by reference, so only the shared constant gets the explicit UTF-8
    // charset. getRestTemplate compares the same way and throws for any other instance.
    if (mediaType == MediaType.APPLICATION_JSON) {
      headers.add("Content-Type", "application/json; charset=UTF-8");
    } else {
      headers.setContentType(mediaType);
    }
    headers.add(HEADER_X_API_VERSION, String.valueOf(apiVersion));
    // This runs before buildURL, so any parameters the handler adds also end up in the query
    // string.
    sessionHandler.doWithHeadersAndParameters(headers, requestParameters, responseClass);
    // The entity carries headers only; parameters travel in the URL, never in the body.
    HttpEntity<Object> requestEntity = new HttpEntity<>(headers);

    // For example, base URL B, requestUrl "accounts" and parameters {id=[7]} give B +
    // "accounts?id=7".
    String url = baseUrl + requestUrl + buildURL(requestParameters);

    RestTemplate restTemplate = getRestTemplate(mediaType);
    final ResponseEntity<String> response = restTemplate.exchange(URI.create(url), httpMethod, requestEntity, String.class);

    return mapResponseObject(sessionHandler, response, responseClass);
  }

  /**
   * Amount is in hundredths. 123456 becomes 1234.56 and prints "1234,56"; 5 prints "0,05"; -150
   * prints "-1,50".
   */
  public static String formatAmount(long amount) {
    return amountFormatter.format(amount / 100d);
  }

  public static <T> T restApiPostJson(final String url, final int apiVersion, final Object details, final Class<T> responseClass, final boolean processingTransaction)
          throws Exception
  {

    return exchangeJson(url, apiVersion, details, null, responseClass, HttpMethod.POST, processingTransaction);
  }

  /**
   * Only the first value of each extra header is sent. These headers are added after the session
   * handler's headers.
   */
  public static <T> T restApiPostJson(final String url, final int apiVersion, final Object details, final MultiValueMap<String, String> headers, final Class<T> responseClass,
                                      final boolean processingTransaction)
          throws Exception
  {
    return exchangeJson(url, apiVersion, details, headers, responseClass, HttpMethod.POST, processingTransaction);
  }

  public static <T> T restApiPostMultipart(final String url, final int apiVersion, final MultiValueMap<String, Object> details, final Class<T> responseClass,
                                           final boolean processingTransaction)
          throws Exception
  {
    return exchangeMultipartFormData(url, apiVersion, details, responseClass, HttpMethod.POST, processingTransaction);
  }

  public static <T> T restApiPutJson(final String url, final int apiVersion, final Object details, final Class<T> responseClass, final boolean processingTransaction)
          throws Exception
  {

    return exchangeJson(url, apiVersion, details, null, responseClass, HttpMethod.PUT, processingTransaction);
  }

  public static <T> T restApiPutJson(final String url, final int apiVersion, final Object details, MultiValueMap<String, String> parameters, final Class<T> responseClass,
                                     final boolean processingTransaction)
          throws Exception
  {

    // The query string is appended to the relative URL; exchangeJson prefixes the base URL later.
    String requestUrl = parameters == null ?
            url
            : url + buildURL(parameters);

    return exchangeJson(requestUrl, apiVersion, details, null, responseClass, HttpMethod.PUT, processingTransaction);
  }

  private static <T> T exchangeMultipartFormData(final String url, int apiVersion, final MultiValueMap<String, Object> details, final Class<T> responseClass, HttpMethod httpMethod,
                                                 boolean processingTransaction)
          throws Exception
  {
    final SessionHandler sessionHandler = SessionHandlerProvider.getSessionHandler();
    String endpointUrl = sessionHandler.getBaseUrl() + url;
    RestTemplate restTemplate = getRestTemplate(MediaType.MULTIPART_FORM_DATA);
    HttpHeaders headers = new HttpHeaders();
    headers.setContentType(MediaType.MULTIPART_FORM_DATA);
    headers.setAcceptCharset(Arrays.asList(Charset.forName("UTF-8")));
    headers.add(HEADER_X_API_VERSION, String.valueOf(apiVersion));
    sessionHandler.doWithHeaders(headers);
    HttpEntity<MultiValueMap<String, Object>> httpEntity = new HttpEntity<>(details, headers);
    ResponseEntity<String> exchange = restTemplate.exchange(endpointUrl, HttpMethod.POST, httpEntity, String.class);
    // A Void or null responseClass skips mapping and returns null, even on success.
    if (!(Void.class.equals(responseClass)) && responseClass != null) {
      final Object body = exchange.getBody();
      // A null body is passed on as "", which mapResponseObject treats as empty and answers with
      // null.
      return createRestApiResponse(sessionHandler, body == null ? "" : body.toString(), exchange.getHeaders(), exchange.getStatusCode().value(), responseClass);
    }
    return null;
  }

  private static <T> T exchangeJson(final String url, final int apiVersion, final Object details, final MultiValueMap<String, String> headers, final Class<T> responseClass,
                                    HttpMethod httpMethod, boolean processingTransaction)
          throws Exception
  {

    final SessionHandler sessionHandler = SessionHandlerProvider.getSessionHandler();

    final MultiValueMap<String, String> requestParameters = new LinkedMultiValueMap<String, String>();

    String fullUrlString = sessionHandler.getBaseUrl() + url;
    try {

      // Use JSON
      RestTemplate rest = getRestTemplateJson();
      // execute is used instead of exchange so the JSON can be written straight to the request
      // stream and the response read as a stream.
      return rest.execute(URI.create(fullUrlString), httpMethod, new RequestCallback()
      {
        @Override
        public void doWithRequest(ClientHttpRequest request)
                throws IOException
        {

          try {
            // The session handler writes its headers first; Content-Type, the API version and the
            // caller's headers are then added on top.
            sessionHandler.doWithHeadersAndParameters(request.getHeaders(), requestParameters, responseClass);
            request.getHeaders().add("Content-Type", "application/json; charset=UTF-8");
            request.getHeaders().add(HEADER_X_API_VERSION, String.valueOf(apiVersion));

            if (headers != null) {
              Set<String> keys = headers.keySet();
              for (String key : keys) {
                request.getHeaders().add(key, headers.getFirst(key));
              }
            }

            if (details != null) {
              request.getBody().write(processRequestDetailsJSON(details).getBytes());
            }
          } catch (Exception e) {
            // RequestCallback may only throw IOException, so serialization and handler failures
            // are wrapped. RestTemplate then reports them as ResourceAccessException, which the
            // catch below rethrows unchanged because the cause is not a socket timeout.
            throw new IOException(e);
          }
        }
      }, new ResponseExtractor<T>()
      {
        @Override
        public T extractData(ClientHttpResponse response)
                throws IOException
        {
          try {
            // Void or null response classes give null here without reading the body.
            return createRestApiResponse(sessionHandler, response, responseClass);
          } catch (Exception e) {
            throw new IOException(e);
          }
        }
      });
    } catch (ResourceAccessException resourceAccessException) {
      Throwable cause = resourceAccessException.getCause();
      // Only a socket timeout, such as hitting the 120 s read timeout, is translated. The flag
      // picks a separate exception, so callers can tell a timed-out transaction from an ordinary
      // timeout.
      if (cause instanceof SocketTimeoutException) {
        if (processingTransaction) {
          throw new NetworkErrorTransactionTimeout();
        } else {
          throw new NetworkErrorTimeout();
        }
      } else
        throw resourceAccessException;
    } catch (Exception e) {
      throw e;
    }
  }

  /**
   * Only the first value of each key is used, and keys and values are form-encoded as ISO-8859-1.
   * For example, {a=[1,2], b=[x y]} gives "?a=1&b=x+y", and an empty map gives "", so nothing is
   * appended.
   */
  private static String buildURL(MultiValueMap<String, String> parameters)
          throws UnsupportedEncodingException
  {
    String response = "";
    if (!parameters.isEmpty()) {
      StringBuilder url = new StringBuilder("");
      for (String key : parameters.keySet()) {
        // The builder starts empty, so the first pair gets "?" and every later pair gets "&".
        url.append(url.length() == 0 ? "?" : "&");
        url.append(URLEncoder.encode(key, "ISO-8859-1"));
        url.append("=");
        url.append(URLEncoder.encode(parameters.getFirst(key), "ISO-8859-1"));
      }
      response = url.toString();
    }

    return response;
  }

  public static void logout(final SessionHandler sessionHandler)
          throws Exception
  {
    // The response class is null; any result is discarded, so the call is made only for its effect
    // on the server.
    exchangeParametersOnly(sessionHandler, "logon/logout", 1, null, null, MediaType.APPLICATION_FORM_URLENCODED, HttpMethod.GET);
  }

  private static <T> T mapResponseObject(final SessionHandler sessionHandler, final ResponseEntity<String> response, final Class<T> responseClass) throws Exception
  {
    // Status code and headers are passed along because mapping depends on the status and the
    // session handler may read the headers.
    return createRestApiResponse(sessionHandler, response.getBody(), response.getHeaders(), response.getStatusCode().value(), responseClass);
  }

  private static <T> T mapResponseObject(final SessionHandler sessionHandler, final String streamAsString, final int responseCode, final HttpHeaders headerFields,
                                         final Class<T> responseClass) throws Exception
  {
    // A null body and "" are treated alike.
    final boolean bodyIsEmpty = streamAsString == null || streamAsString.isEmpty();

    if (Log.isLoggable(TAG, Log.INFO)) {
      Log.i(TAG, bodyIsEmpty ? "empty response body" : "response body length: " + streamAsString.length());
    }

    // A 200 with body "{}" is mapped through the session handler. A 204 or any empty body returns
    // null and only refreshes the handler's last-request time.
    if (responseCode < MIN_HTTP_STATUS_ERROR_CODE && !bodyIsEmpty) {
      return sessionHandler.doWithResponse(streamAsString, headerFields, responseClass);
    } else {

      // no mapping in case of error
      // response object T will be null
      sessionHandler.updateDateLastServerRequest();
      return null;
    }
  }

  private static <T> T createRestApiResponse(final SessionHandler sessionHandler, final String streamAsString, final HttpHeaders headerFields, final int responseCode,
                                             final Class<T> responseClass) throws Exception
  {
    T responseObject = null;

    responseObject = mapResponseObject(sessionHandler, streamAsString, responseCode, headerFields, responseClass);

    return responseObject;
  }

  /**
   * Streamed variant used by exchangeJson: it reads the body as UTF-8 text, then follows the same
   * mapping rules as the String variant.
   */
  private static <T> T createRestApiResponse(final SessionHandler sessionHandler, ClientHttpResponse response, Class<T> responseClass)
          throws Exception
  {
    T responseObject = null;

    if (!(Void.class.equals(responseClass)) && responseClass != null) {

      responseObject = createRestApiResponse(sessionHandler, convertStreamToString(response.getBody()), response.getHeaders(), response.getStatusCode().value(), responseClass);
    }

    return responseObject;
  }

  private static String processRequestDetailsJSON(Object details)
          throws IOException
  {
    String response = "";
    if (details != null) {
      // get JSON writer
      ObjectMapper writer = ObjectMapperUtils.getObjectMapper();

      // set date format
      SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
      // Dates are written as year-month-day, 'T', then 24-hour time to the second, with no zone or
      // milliseconds, in the device's default locale.
      writer.setDateFormat(sdf);

      // stream details object into JSON hash map
      StringWriter sw = new StringWriter();
      // Serialization problems surface as IOException and reach exchangeJson wrapped by the
      // request callback.
      writer.writeValue(sw, details);

      // convert string writer to string
      response = sw.toString();
    }
    return response;
  }

  /**
   * Converts server error signals into this app's exceptions: body or Base64 header messages, plus
   * clear-cache and retry flags taken from custom headers.
   */
  private static class RestApiResponseErrorHandler extends DefaultResponseErrorHandler
  {

    @Override
    public boolean hasError(ClientHttpResponse response) throws IOException
    {
      //HttpStatus.MULTI_STATUS is treated as an error so that handleError can process its action code
      return response.getStatusCode() == HttpStatus.MULTI_STATUS || super.hasError(response);
    }

    @Override
    public void handleError(final ClientHttpResponse response)
            throws IOException
    {
      HttpStatus statusCode = response.getStatusCode();
      HttpHeaders headers = response.getHeaders();
      String errorMessage = null;
      boolean isClearCache = false;
      boolean isRetry = false;


      // Statuses not listed here, and cases that break out without throwing, fall through to the
      // default Spring handling below.
      switch (statusCode) {
        case FORBIDDEN:
        case UNAUTHORIZED:
        case REQUEST_TIMEOUT:
          RestApiError restApiError = null;
          try {
            // The error body is mapped through the current session handler as a RestApiError. A
            // read failure is logged and leaves the message null.
            restApiError = SessionHandlerProvider.getSessionHandler().doWithResponse(convertStreamToString(response.getBody()), headers, RestApiError.class);
          } catch (IOException e) {
            // A JVM HttpURLConnection won't hand over a 401 body in streaming mode: the header message stands in.
            Log.w(TAG, "Error body not readable", e);
          }

          if (restApiError != null) {
            errorMessage = restApiError.getMsg();
          }

          List<String> headerIsClearFlags = headers.get(HEADER_X_SDC_ERROR_IS_CLEAR_CACHE);
          if (headerIsClearFlags != null && headerIsClearFlags.size() > 0)
            isClearCache = Boolean.parseBoolean(headerIsClearFlags.get(0));

          List<String> headerIsRetryFlags = headers.get(HEADER_X_SDC_ERROR_IS_RETRY);
          if (headerIsRetryFlags != null && headerIsRetryFlags.size() > 0)
            isRetry = Boolean.parseBoolean(headerIsRetryFlags.get(0));

          List<String> encodedErrorMessagesInHeader = headers.get(HEADER_X_SDC_ERROR_MESSAGE_ENCODED);
          // The body's message wins. The Base64 header is decoded as UTF-8 only when the body gave
          // no message.
          if (TextUtils.isEmpty(errorMessage) && encodedErrorMessagesInHeader != null && encodedErrorMessagesInHeader.size() > 0)
            errorMessage = new String(Base64.decode(encodedErrorMessagesInHeader.get(0), Base64.DEFAULT), StandardCharsets.UTF_8);

          // This constructor is the variant that takes the HTTP status.
          throw new RestApiErrorException(errorMessage, isClearCache, isRetry, false, statusCode);
        case INTERNAL_SERVER_ERROR:
          // For a 500 the body is not read; only the Base64 header message is used.
          List<String> headerErrorMessages = headers.get(HEADER_X_SDC_ERROR_MESSAGE_ENCODED);
          if (headerErrorMessages != null && headerErrorMessages.size() > 0)
            errorMessage = new String(Base64.decode(headerErrorMessages.get(0), Base64.DEFAULT), StandardCharsets.UTF_8);

          List<String> headerIsClearCache = headers.get(HEADER_X_SDC_ERROR_IS_CLEAR_CACHE);
          if (headerIsClearCache != null && headerIsClearCache.size() > 0)
            isClearCache = Boolean.parseBoolean(headerIsClearCache.get(0));

          List<String> headerIsRetry = headers.get(HEADER_X_SDC_ERROR_IS_RETRY);
          if (headerIsRetry != null && headerIsRetry.size() > 0)
            isRetry = Boolean.parseBoolean(headerIsRetry.get(0));

          // Without a header message, a 500 is not converted and goes on to default handling.
          if (!TextUtils.isEmpty(errorMessage))
            throw new RestApiErrorException(errorMessage, isClearCache, isRetry, false);
          break;
        case MULTI_STATUS:
          List<String> headerActionCode = headers.get(HEADER_X_SDC_ACTION_CODE);
          if (headerActionCode != null && headerActionCode.size() > 0) {
            String actionCode = headerActionCode.get(0);
            // The "\A" delimiter matches only at the start of input, so next() returns the whole
            // body in one piece.
            Scanner s = new Scanner(response.getBody(), "UTF-8").useDelimiter("\\A");
            String body = s.hasNext() ? s.next() : "";
            List<String> encodedErrorMessageInHeader = headers.get(HEADER_X_SDC_ERROR_MESSAGE_ENCODED);
            errorMessage = (encodedErrorMessageInHeader != null && encodedErrorMessageInHeader.size() > 0) ?
                    new String(Base64.decode(encodedErrorMessageInHeader.get(0), Base64.DEFAULT), StandardCharsets.UTF_8) : "";
            // A 207 becomes a RestApiException only when the action-code header is present;
            // otherwise it falls through to default handling.
            throw new RestApiException(actionCode, headers, body, errorMessage);
          }
          break;
        case BAD_REQUEST:
          // The body is read as a JSON object, and each value is written out followed by a
          // newline. For example, {"amount":"too big","date":"missing"} gives "too
          // big\nmissing\n", in the map's iteration order.
          Map<String, Object> map = SessionHandlerProvider.getSessionHandler().doWithResponse(convertStreamToString(response.getBody()), headers, HashMap.class);
          StringBuilder sb = new StringBuilder();
          for (Object o : map.values()) {
            sb.append(o.toString()).append("\n");
          }
          throw new RestApiErrorException(sb.toString(), false, false, false, statusCode);
      }

      // Reached by unlisted statuses, by a 500 without a header message, and by a 207 without an
      // action code.
      super.handleError(response);
    }
  }

  /**
   * Holds the one SessionHandler used by every request. It is created on first use from
   * MobilebankConfiguration and is replaced or cleared through the setters.
   */
  private static class SessionHandlerProvider
  {
    private static SessionHandler sessionHandler;

    /**
     * Synchronized, so concurrent first calls create only one handler.
     */
    public static synchronized SessionHandler getSessionHandler()
    {
      if (sessionHandler == null) {
        sessionHandler = MobilebankConfiguration.getInstance().createNewSessionHandler();
      }

      return sessionHandler;
    }

    public static void setSessionHandler(final SessionHandler sessionHandler)
    {
      SessionHandlerProvider.sessionHandler = sessionHandler;
    }
  }

  public static SessionHandler getSessionHandler()
  {
    return SessionHandlerProvider.getSessionHandler();
  }

  public static void setSessionHandler(final SessionHandler sessionHandler)
  {
    SessionHandlerProvider.setSessionHandler(sessionHandler);
  }

  public static void invalidateSessionHandler()
  {
    // Clearing the handler makes the next request build a fresh one through the provider.
    setSessionHandler(null);
  }

  /**
   * Replaces the default converters with only form and String converters. Used for form-urlencoded
   * and multipart requests.
   */
  private static RestTemplate getRestTemplateForms()
  {
    RestTemplate restTemplate = new RestTemplate(clientHttpRequestFactory);
    List<HttpMessageConverter<?>> messageConverters = new ArrayList<HttpMessageConverter<?>>();
    messageConverters.add(new FormHttpMessageConverter());
    messageConverters.add(new StringHttpMessageConverter());
    restTemplate.setMessageConverters(messageConverters);
    restTemplate.setErrorHandler(RESPONSE_ERROR_HANDLER);
    return restTemplate;
  }

  /**
   * Keeps RestTemplate's default converters and appends one more String converter.
   */
  private static RestTemplate getRestTemplateJson()
  {
    // A new template is built per call. It shares the static request factory and error handler.
    RestTemplate restTemplate = new RestTemplate(clientHttpRequestFactory);
    restTemplate.getMessageConverters().add(new StringHttpMessageConverter());
    restTemplate.setErrorHandler(RESPONSE_ERROR_HANDLER);
    return restTemplate;
  }

  /**
   * Form and multipart share the forms template, JSON gets the JSON template, and any other
   * MediaType instance throws.
   */
  private static RestTemplate getRestTemplate(final MediaType mediaType)
  {
    if (mediaType == MediaType.APPLICATION_FORM_URLENCODED) {
      return getRestTemplateForms();
    }
    if (mediaType == MediaType.APPLICATION_JSON) return getRestTemplateJson();
    if (mediaType == MediaType.MULTIPART_FORM_DATA) return getRestTemplateForms();
    throw new IllegalStateException("Unhandled content type.");
  }

  public static Response ping()
          throws Exception
  {
    // Asks the session handler first; when it is not ready, no request is made and null is
    // returned.
    if (SessionHandlerProvider.getSessionHandler().readyForPing()) {
      return get("ping.json", null, Response.class, MediaType.APPLICATION_FORM_URLENCODED);
    } else {
      return null;
    }
  }

  public static String getSignedJsonWebToken(final Map<String, ?> claims, final PrivateKey privateKey)
  {
    // The key's algorithm picks the signature: "EC" gives ES256, "RSA" gives RS256, and other
    // values leave the initial NONE.
    SignatureAlgorithm algorithm = SignatureAlgorithm.NONE;
    switch (privateKey.getAlgorithm()) {
      case "EC":
        algorithm = SignatureAlgorithm.ES256;
        break;
      case "RSA":
        algorithm = SignatureAlgorithm.RS256;
        break;
      default:
        break;
    }
    // setIssuedAt runs after setClaims, so the current time replaces any issued-at value in the
    // given claims.
    return Jwts.builder().setClaims((Map<String, Object>) claims).setIssuedAt(new Date()).signWith(algorithm, privateKey).compact();
  }

  /**
   * Fetches an absolute URL directly from the shared factory. It bypasses the base URL, session
   * headers and the error handler, and returns the raw body bytes.
   */
  public static byte[] get(String absoluteURL) throws Exception
  {
    final ClientHttpRequest request = clientHttpRequestFactory.createRequest(URI.create(absoluteURL), HttpMethod.GET);
    final ClientHttpResponse response = request.execute();
    final InputStream body = response.getBody();
    final byte[] bytes = body != null ? FileCopyUtils.copyToByteArray(body) : null;
    final String s = bytes.toString();
    Log.d(TAG, s);
    // The response is closed only after the body has been copied into memory.
    response.close();
    return bytes;
  }

  /**
   * Decodes the stream as UTF-8 in 1K-character chunks. A null stream yields "".
   */
  public static String convertStreamToString(final InputStream inputStream) throws IOException
  {
    String result = "";
    final int commonBufferSize = 1024; // 1K

    if (inputStream != null) {
      final Writer writer = new StringWriter();
      final char[] buffer = new char[commonBufferSize];

      try {
        final Reader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
        int num;
        while ((num = reader.read(buffer)) != -1) {
          writer.write(buffer, 0, num);
        }
      } finally {
        // The stream is closed even when reading fails, so the caller must not reuse it.
        inputStream.close();
      }

      result = writer.toString();
    }

    return result;
  }

}
