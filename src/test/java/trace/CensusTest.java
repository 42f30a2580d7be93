package trace;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

import io.grpc.Context;
import io.opencensus.trace.Annotation;
import io.opencensus.trace.AttributeValue;
import io.opencensus.trace.BlankSpan;
import io.opencensus.trace.EndSpanOptions;
import io.opencensus.trace.Link;
import io.opencensus.trace.MessageEvent;
import io.opencensus.trace.NetworkEvent;
import io.opencensus.trace.Span;
import io.opencensus.trace.SpanContext;
import io.opencensus.trace.Tracestate;
import io.opencensus.trace.internal.BaseMessageEventUtils;
import io.opencensus.trace.unsafe.ContextUtils;

/** The opencensus and grpc-context calls: message events, the span in a context, a tracestate. */
@RunWith(RobolectricTestRunner.class)
public class CensusTest {

    @Test
    public void baseMessageEventUtils_convertsBothWays() {
        NetworkEvent received = NetworkEvent.builder(NetworkEvent.Type.RECV, 7)
                .setUncompressedMessageSize(100).setCompressedMessageSize(40).build();
        MessageEvent message = BaseMessageEventUtils.asMessageEvent(received);
        assertEquals(MessageEvent.builder(MessageEvent.Type.RECEIVED, 7)
                .setUncompressedMessageSize(100).setCompressedMessageSize(40).build(), message);
        NetworkEvent back = BaseMessageEventUtils.asNetworkEvent(message);
        assertEquals(received.getType(), back.getType());
        assertEquals(100, back.getUncompressedMessageSize());
        assertEquals(40, back.getCompressedMessageSize());
        assertEquals(NetworkEvent.Type.SENT,
                BaseMessageEventUtils.asNetworkEvent(MessageEvent.builder(MessageEvent.Type.SENT, 8).build()).getType());
        assertSame(message, BaseMessageEventUtils.asMessageEvent(message));
    }

    @Test
    public void contextUtils_storesSpanInContext() {
        Span span = new Span(SpanContext.INVALID, null) {
            @Override
            public void addAnnotation(String description, Map<String, AttributeValue> attributes) {
            }

            @Override
            public void addAnnotation(Annotation annotation) {
            }

            @Override
            public void addLink(Link link) {
            }

            @Override
            public void end(EndSpanOptions options) {
            }
        };
        Context root = Context.ROOT;
        assertSame(BlankSpan.INSTANCE, ContextUtils.getValue(root));
        Context withSpan = ContextUtils.withValue(root, span);
        assertSame(span, ContextUtils.getValue(withSpan));
    }

    @Test
    public void tracestate_builderWithoutEntries_buildsEmptyTracestate() {
        Tracestate tracestate = Tracestate.builder().build();
        assertTrue(tracestate.getEntries().isEmpty());
    }
}
