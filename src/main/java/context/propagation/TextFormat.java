package context.propagation;

import io.opencensus.trace.SpanContext;

/**
 * Injects context into carriers as text.
 */
public abstract class TextFormat {

  /**
   * Sets the context into a carrier for propagation. Implementations should call
   * {@link Setter#put(Object, String, String)} to set each key and value pair.
   *
   * @param context the context to inject.
   * @param carrier the carrier that holds the propagation fields. For example, an outgoing message
   *                or request.
   * @param setter  invoked for each propagation key to add.
   * @param <C>     carrier of propagation fields, such as an http request.
   */
  public abstract <C> void inject(SpanContext context, C carrier, Setter<C> setter);

  /**
   * Used by {@link TextFormat} to put key and value pairs into a carrier.
   */
  public abstract static class Setter<C> {

    /**
     * Puts a key and value pair into the carrier.
     *
     * @param carrier the carrier, such as an http request.
     * @param key     the key of the entry.
     * @param value   the value of the entry.
     */
    public abstract void put(C carrier, String key, String value);

  }

}
