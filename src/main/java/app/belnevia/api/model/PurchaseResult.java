/*
 * Holds the JSON reply to a purchase request; result maps the JSON key of the same name to a
 * Boolean, which is null when the reply omits it.
 */
package app.belnevia.api.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

/**
 * Result of a purchase request.
 */
@SuppressWarnings("javadoc")
public final class PurchaseResult extends GenericJson {

  @Key
  private Boolean result;

  /**
   * @return the result
   */
  public Boolean getResult() {
    return result;
  }

  @Override
  public PurchaseResult clone() {
    return (PurchaseResult) super.clone();
  }

  @Override
  public PurchaseResult set(String fieldName, Object value) {
    return (PurchaseResult) super.set(fieldName, value);
  }
}
