package trace;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

import context.Context2;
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
import trace.event.EventConverter;
import trace.span.SpanContextUtils;

/** Job 19: the context/ and trace/ calls on opencensus and grpc-context. */
@RunWith(RobolectricTestRunner.class)
public class CensusTest {

    @Test
    public void eventConverter_convertsBothWays() {
        NetworkEvent received = NetworkEvent.builder(NetworkEvent.Type.RECV, 7)
                .setUncompressedMessageSize(100).setCompressedMessageSize(40).build();
        MessageEvent message = EventConverter.toMessageEvent(received);
        assertEquals(MessageEvent.builder(MessageEvent.Type.RECEIVED, 7)
                .setUncompressedMessageSize(100).setCompressedMessageSize(40).build(), message);
        NetworkEvent back = EventConverter.toNetworkEvent(message);
        assertEquals(received.getType(), back.getType());
        assertEquals(100, back.getUncompressedMessageSize());
        assertEquals(40, back.getCompressedMessageSize());
        assertEquals(NetworkEvent.Type.SENT,
                EventConverter.toNetworkEvent(MessageEvent.builder(MessageEvent.Type.SENT, 8).build()).getType());
        assertSame(message, EventConverter.toMessageEvent(message));
    }

    @Test
    public void spanContextUtils_storesSpanInContext() {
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
        assertSame(BlankSpan.INSTANCE, SpanContextUtils.currentSpan(root));
        Context withSpan = SpanContextUtils.withSpan(root, span);
        assertSame(span, SpanContextUtils.currentSpan(withSpan));
    }

    @Test
    public void context2_builderWithoutItems_buildsEmptyContext() {
        Context2 context = Context2.newBuilder().build();
        assertTrue(context.getItems().isEmpty());
    }
}
