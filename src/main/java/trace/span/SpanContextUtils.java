package trace.span;

import io.opencensus.internal.Utils;
import io.opencensus.trace.BlankSpan;
import io.opencensus.trace.Span;
import io.grpc.Context;

/**
 * Util methods to access the span stored in a context.
 */
public final class SpanContextUtils {

  @Deprecated
  public static final Context.Key<Span> SPAN_KEY =
      Context.key("opencensus-trace-span-key");

  /**
   * Returns the span stored in the given context.
   *
   * <p>If there is no span, then returns {@link BlankSpan}.
   *
   * @param context the context where to look for the span.
   * @return the span stored in the context.
   */
  public static Span currentSpan(Context context) {
    Utils.checkNotNull(context, "context");
    Span val = SPAN_KEY.get(context);
    return val != null ? val : BlankSpan.INSTANCE;
  }

  /**
   * Returns a new context with the given {@code span}.
   *
   * @param context the source context.
   * @param span    the active span.
   * @return a context with the given {@code span}.
   * @throws NullPointerException if {@code context} is {@code null}.
   */
  public static Context withSpan(Context context, Span span) {
    Utils.checkNotNull(context, "context");
    return context.withValue(SpanContextUtils.SPAN_KEY, span);
  }
}
