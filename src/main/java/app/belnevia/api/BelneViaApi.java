/*
 * A JSON REST client for a backend service, built on the Google API client library. A Builder
 * supplies the transport, JSON factory, root URL, service path and batch path. Each factory method
 * creates an inner request object bound to this client, passes it through initialize, and returns
 * it unsent, so the caller can still adjust it before calling execute. Every request is a POST
 * with no body, whose @Key fields are filled from constructor arguments and expanded into its URI
 * template; the response is parsed into SendResult or PurchaseResult, or not parsed at all for
 * Void.
 */
package app.belnevia.api;

import app.belnevia.api.model.PurchaseResult;
import app.belnevia.api.model.SendResult;

import com.google.api.client.googleapis.GoogleUtils;
import com.google.api.client.googleapis.services.AbstractGoogleClientRequest;
import com.google.api.client.googleapis.services.GoogleClientRequestInitializer;
import com.google.api.client.googleapis.services.json.AbstractGoogleJsonClient;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.util.Key;
import com.google.api.client.util.Preconditions;

import java.io.IOException;

/**
 * Service definition for BelneVia (v1).
 */
@SuppressWarnings("javadoc")
public class BelneViaApi extends AbstractGoogleJsonClient {

  static {
    // Runs once when the class loads: unless the library's major version is exactly 1 and its
    // minor version is at least 15, checkState throws and the class fails to initialize, so no
    // client can exist; for example 1.14 fails and so does 2.0.
    com.google.api.client.util.Preconditions
        .checkState(
            GoogleUtils.MAJOR_VERSION == 1 && GoogleUtils.MINOR_VERSION >= 15,
            "You are currently running with version %s of google-api-client. "
                + "You need at least version 1.15 of google-api-client to run version "
                + "1.25.0 of the belnevia library.",
            GoogleUtils.VERSION);
  }

  /**
   * The default encoded root URL of the service.
   */
  public static final String DEFAULT_ROOT_URL = "https://backend.example/_ah/api/";

  /**
   * The default encoded service path of the service.
   */
  public static final String DEFAULT_SERVICE_PATH = "belnevia/v1/";

  /** @param builder Builder to construct from */
  BelneViaApi(Builder builder) {
    // Package-private, so code outside this package obtains clients only through Builder.build.
    super(builder);
  }

  /** Creates a request verifying a purchase with its signature. */
  public Purchase purchase(String purchase, String signature) throws IOException {
    // Both arguments become path segments. The returned request has not been sent; the caller must
    // invoke execute on it.
    Purchase request = new Purchase(purchase, signature);
    // Applies any GoogleClientRequestInitializer set on the builder before the request is
    // returned, the same step every factory method below takes.
    initialize(request);
    return request;
  }

  /** Creates a request registering the given registration id in the group. */
  public RegisterGroup registerGroup(String regId) throws IOException {
    RegisterGroup request = new RegisterGroup(regId);
    initialize(request);
    return request;
  }

  /** Creates a request sending a sync link to a destination. */
  public SendSync sendSync(String apikey, String destination, String link, String id,
      String fileName) throws IOException {
    // The five arguments fill the path segments in the order of the template in SendSync.
    SendSync request = new SendSync(apikey, destination, link, id, fileName);
    initialize(request);
    return request;
  }

  /** Creates a request answering a sync with the given id. */
  public SendSyncResponse sendSyncResponse(String apikey, String id) throws IOException {
    SendSyncResponse request = new SendSyncResponse(apikey, id);
    initialize(request);
    return request;
  }

  /** Creates a request sending a message to the group. */
  public SendToGroup sendToGroup(String regId, String from, String to, String message,
      String ttl) throws IOException {
    // ttl is passed through as a String and only checked for null, never parsed as a number.
    SendToGroup request = new SendToGroup(regId, from, to, message, ttl);
    initialize(request);
    return request;
  }

  /** Creates a request removing the given registration id from the group. */
  public UnregisterGroup unregisterGroup(String regId) throws IOException {
    UnregisterGroup request = new UnregisterGroup(regId);
    initialize(request);
    return request;
  }

  /**
   * This override only delegates. Per-request setup shared by all BelneVia calls belongs here,
   * after the super call.
   */
  @Override
  protected void initialize(AbstractGoogleClientRequest<?> httpClientRequest) throws IOException {
    super.initialize(httpClientRequest);
  }

  /**
   * Builder for {@link BelneViaApi}.
   */
  public static final class Builder extends AbstractGoogleJsonClient.Builder {

    /**
     * Returns an instance of a new builder.
     *
     * @param transport HTTP transport
     * @param jsonFactory JSON factory
     * @param httpRequestInitializer HTTP request initializer or {@code null} for none
     */
    public Builder(HttpTransport transport, JsonFactory jsonFactory,
        HttpRequestInitializer httpRequestInitializer) {
      // Root URL and service path come from the constants above unless overridden by the setters;
      // the final false turns off the legacy data wrapper, so JSON bodies are parsed without an
      // enclosing data object.
      super(transport, jsonFactory, DEFAULT_ROOT_URL, DEFAULT_SERVICE_PATH, httpRequestInitializer,
          false);
      // Set in the constructor, so a later call to setBatchPath on the same builder replaces it.
      setBatchPath("batch");
    }

    /** Builds a new instance of {@link BelneViaApi}. */
    @Override
    public BelneViaApi build() {
      return new BelneViaApi(this);
    }

    /**
     * This override and the ones below only narrow the return type to Builder, so chained calls
     * stay typed and still end in a build that returns BelneViaApi.
     */
    @Override
    public Builder setRootUrl(String rootUrl) {
      return (Builder) super.setRootUrl(rootUrl);
    }

    @Override
    public Builder setServicePath(String servicePath) {
      return (Builder) super.setServicePath(servicePath);
    }

    @Override
    public Builder setBatchPath(String batchPath) {
      return (Builder) super.setBatchPath(batchPath);
    }

    @Override
    public Builder setHttpRequestInitializer(HttpRequestInitializer httpRequestInitializer) {
      return (Builder) super.setHttpRequestInitializer(httpRequestInitializer);
    }

    @Override
    public Builder setApplicationName(String applicationName) {
      return (Builder) super.setApplicationName(applicationName);
    }

    @Override
    public Builder setSuppressPatternChecks(boolean suppressPatternChecks) {
      return (Builder) super.setSuppressPatternChecks(suppressPatternChecks);
    }

    @Override
    public Builder setSuppressRequiredParameterChecks(boolean suppressRequiredParameterChecks) {
      return (Builder) super.setSuppressRequiredParameterChecks(suppressRequiredParameterChecks);
    }

    @Override
    public Builder setSuppressAllChecks(boolean suppressAllChecks) {
      return (Builder) super.setSuppressAllChecks(suppressAllChecks);
    }

    @Override
    public Builder setGoogleClientRequestInitializer(
        GoogleClientRequestInitializer googleClientRequestInitializer) {
      return (Builder) super.setGoogleClientRequestInitializer(googleClientRequestInitializer);
    }
  }

  /**
   * The request classes are inner, not static, so each constructor can pass BelneViaApi.this; they
   * can only be created through a client instance. This one posts the regId path segment and
   * expects no parsed response.
   */
  public class UnregisterGroup extends BelneViaRequest<Void> {
    @Key
    private String regId;

    protected UnregisterGroup(String regId) {
      // null content means no request body; Void.class means the response is not turned into an
      // object.
      super(BelneViaApi.this, "POST", "unregisterGroup/{regId}", null, Void.class);
      // checkNotNull throws NullPointerException with this message on null, so no request exists
      // without its path value; an empty string still passes.
      this.regId = Preconditions.checkNotNull(regId, "Required parameter regId must be specified.");
    }

    @Override
    public UnregisterGroup set(String parameterName, Object value) {
      return (UnregisterGroup) super.set(parameterName, value);
    }
  }

  /**
   * Posts five path segments to send a message and parses the reply into SendResult.
   */
  public class SendToGroup extends BelneViaRequest<SendResult> {
    @Key
    private String regId;
    @Key
    private String from;
    @Key
    private String to;
    @Key
    private String message;
    @Key
    private String ttl;

    protected SendToGroup(String regId, String from, String to, String message, String ttl) {
      // Segments follow the template order, so ("r1", "a", "b", "hi", "60") yields
      // sendToGroup/r1/a/b/hi/60 under the service path.
      super(BelneViaApi.this, "POST", "sendToGroup/{regId}/{from}/{to}/{message}/{ttl}", null,
          SendResult.class);
      this.regId = Preconditions.checkNotNull(regId, "Required parameter regId must be specified.");
      this.from = Preconditions.checkNotNull(from, "Required parameter from must be specified.");
      this.to = Preconditions.checkNotNull(to, "Required parameter to must be specified.");
      this.message = Preconditions.checkNotNull(message,
          "Required parameter message must be specified.");
      this.ttl = Preconditions.checkNotNull(ttl, "Required parameter ttl must be specified.");
    }

    @Override
    public SendToGroup set(String parameterName, Object value) {
      return (SendToGroup) super.set(parameterName, value);
    }
  }

  /**
   * Posts an apikey and an id as path segments and parses the reply into SendResult.
   */
  public class SendSyncResponse extends BelneViaRequest<SendResult> {
    @Key
    private String apikey;
    @Key
    private String id;

    protected SendSyncResponse(String apikey, String id) {
      super(BelneViaApi.this, "POST", "sendSyncResponse/{apikey}/{id}", null, SendResult.class);
      this.apikey = Preconditions.checkNotNull(apikey,
          "Required parameter apikey must be specified.");
      this.id = Preconditions.checkNotNull(id, "Required parameter id must be specified.");
    }

    @Override
    public SendSyncResponse set(String parameterName, Object value) {
      return (SendSyncResponse) super.set(parameterName, value);
    }
  }

  /**
   * Posts five path segments, the link included, and parses the reply into SendResult.
   */
  public class SendSync extends BelneViaRequest<SendResult> {
    @Key
    private String apikey;
    @Key
    private String destination;
    @Key
    private String link;
    @Key
    private String id;
    @Key
    private String fileName;

    protected SendSync(String apikey, String destination, String link, String id,
        String fileName) {
      // For example ("k", "d", "l", "7", "f") yields sendSync/k/d/l/7/f under the service path.
      super(BelneViaApi.this, "POST", "sendSync/{apikey}/{destination}/{link}/{id}/{fileName}",
          null, SendResult.class);
      this.apikey = Preconditions.checkNotNull(apikey,
          "Required parameter apikey must be specified.");
      this.destination = Preconditions.checkNotNull(destination,
          "Required parameter destination must be specified.");
      this.link = Preconditions.checkNotNull(link, "Required parameter link must be specified.");
      this.id = Preconditions.checkNotNull(id, "Required parameter id must be specified.");
      this.fileName = Preconditions.checkNotNull(fileName,
          "Required parameter fileName must be specified.");
    }

    @Override
    public SendSync set(String parameterName, Object value) {
      return (SendSync) super.set(parameterName, value);
    }
  }

  /**
   * Posts the regId path segment and expects no parsed response.
   */
  public class RegisterGroup extends BelneViaRequest<Void> {
    @Key
    private String regId;

    protected RegisterGroup(String regId) {
      super(BelneViaApi.this, "POST", "registerGroup/{regId}", null, Void.class);
      this.regId = Preconditions.checkNotNull(regId, "Required parameter regId must be specified.");
    }

    @Override
    public RegisterGroup set(String parameterName, Object value) {
      return (RegisterGroup) super.set(parameterName, value);
    }
  }

  /**
   * Posts a purchase together with its signature and parses the reply into PurchaseResult.
   */
  public class Purchase extends BelneViaRequest<PurchaseResult> {
    @Key
    private String purchase;
    @Key
    private String signature;

    protected Purchase(String purchase, String signature) {
      // Both values travel as path segments, not in a body.
      super(BelneViaApi.this, "POST", "purchase/{purchase}/{signature}", null,
          PurchaseResult.class);
      this.purchase = Preconditions.checkNotNull(purchase,
          "Required parameter purchase must be specified.");
      this.signature = Preconditions.checkNotNull(signature,
          "Required parameter signature must be specified.");
    }

    @Override
    public Purchase set(String parameterName, Object value) {
      return (Purchase) super.set(parameterName, value);
    }
  }
}
