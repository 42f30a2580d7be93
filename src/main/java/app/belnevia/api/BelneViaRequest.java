package app.belnevia.api;

import com.google.api.client.googleapis.services.json.AbstractGoogleJsonClientRequest;
import com.google.api.client.http.HttpHeaders;
import com.google.api.client.util.Key;

/**
 * BelneViaRequest is the superclass of all endpoint request objects. 
 * 
 * @param <T>  type of response
 */
@SuppressWarnings("javadoc")
public abstract class BelneViaRequest<T> extends AbstractGoogleJsonClientRequest<T> {

  /**
   * Data format for response.
   */
  @Key
  private java.lang.String alt;

  /**
   * Selector specifying which fields to include in a partial response.
   */
  @Key
  private String fields;

  /**
   * API key.
   */
  @Key
  private String key;

  /**
   * OAuth 2.0 token for the current user.
   */
  @Key("oauth_token")
  private String oauthToken;

  /**
   * Returns response with indentations and line breaks.
   */
  @Key
  private Boolean prettyPrint;

  /**
   * Quota user.
   */
  @Key
  private String quotaUser;

  /** IP address of the site where the request originates. */
  @Key
  private String userIp;

  /**
   * @param client the client
   * @param method the HTTP method
   * @param uriTemplate  the URI template
   * @param content the contents
   * @param responseClass the response class
   */
  public BelneViaRequest(BelneViaApi client, String method, String uriTemplate,
      Object content, Class<T> responseClass) {
    // content is null for every request in this API. The @Key fields declared here act as optional
    // query parameters, and any left null are left out of the URL.
    super(client, method, uriTemplate, content, responseClass);
  }

  /**
   * The cast always succeeds because the only constructor accepts an BelneViaApi. The method is
   * final so every subclass keeps this typed client.
   */
  @Override
  public final BelneViaApi getAbstractGoogleClient() {
    return (BelneViaApi) super.getAbstractGoogleClient();
  }

  /**
   * The setters below only narrow the return type for chaining.
   */
  @Override
  public BelneViaRequest<T> setDisableGZipContent(boolean disableGZipContent) {
    return (BelneViaRequest<T>) super.setDisableGZipContent(disableGZipContent);
  }

  @Override
  public BelneViaRequest<T> setRequestHeaders(HttpHeaders headers) {
    return (BelneViaRequest<T>) super.setRequestHeaders(headers);
  }

  @Override
  public BelneViaRequest<T> set(String parameterName, Object value) {
    return (BelneViaRequest<T>) super.set(parameterName, value);
  }
}
