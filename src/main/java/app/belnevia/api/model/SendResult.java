/*
 * Holds the JSON reply to a send request; result maps the JSON key of the same name to an Integer,
 * which is null when the reply omits it.
 */
package app.belnevia.api.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

/**
 * Result of a sent message.
 */

@SuppressWarnings("javadoc")
public final class SendResult extends GenericJson {

  @Key
  private Integer result;

  /**
   * @return the result
   */
  public Integer getResult() {
    return result;
  }

  @Override
  public SendResult clone() {
    return (SendResult) super.clone();
  }

  @Override
  public SendResult set(String fieldName, Object value) {
    return (SendResult) super.set(fieldName, value);
  }
}
