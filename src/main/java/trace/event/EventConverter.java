package trace.event;

import io.opencensus.internal.Utils;
import io.opencensus.trace.BaseMessageEvent;
import io.opencensus.trace.MessageEvent;
import io.opencensus.trace.NetworkEvent;

public final class EventConverter {

  /**
   * Converts a {@link BaseMessageEvent} to a {@link MessageEvent}.
   *
   * @param event the {@code Event} to convert.
   * @return a {@code MessageEvent} with the same information as the given {@code Event}.
   */
  public static MessageEvent toMessageEvent(BaseMessageEvent event) {
    Utils.checkNotNull(event, "event");
    if (event instanceof MessageEvent) {
      return (MessageEvent) event;
    }
    NetworkEvent networkEvent = (NetworkEvent) event;
    MessageEvent.Builder messageEventBuilder =
        MessageEvent.builder(convertTypeEnums(networkEvent.getType()),
            networkEvent.getMessageId());
    messageEventBuilder.setUncompressedMessageSize(networkEvent.getUncompressedMessageSize());
    messageEventBuilder.setCompressedMessageSize(networkEvent.getCompressedMessageSize());
    return messageEventBuilder.build();
  }

  /**
   * Converts a {@link BaseMessageEvent} to a {@link NetworkEvent}.
   *
   * @param event the {@code Event} to convert.
   * @return a {@code NetworkEvent} with the same information as the given {@code Event}.
   */
  public static NetworkEvent toNetworkEvent(BaseMessageEvent event) {
    Utils.checkNotNull(event, "event");
    if (event instanceof NetworkEvent) {
      return (NetworkEvent) event;
    }
    MessageEvent messageEvent = (MessageEvent) event;
    NetworkEvent.Builder networkEventBuilder =
        NetworkEvent.builder(convertTypeEnums(messageEvent.getType()), messageEvent.getMessageId());
    networkEventBuilder.setUncompressedMessageSize(messageEvent.getUncompressedMessageSize());
    networkEventBuilder.setCompressedMessageSize(messageEvent.getCompressedMessageSize());
    return networkEventBuilder.build();
  }

  private static MessageEvent.Type convertTypeEnums(NetworkEvent.Type type) {
    return type == NetworkEvent.Type.RECV
        ? MessageEvent.Type.RECEIVED
        : MessageEvent.Type.SENT;
  }

  private static NetworkEvent.Type convertTypeEnums(MessageEvent.Type type) {
    return type == MessageEvent.Type.RECEIVED
        ? NetworkEvent.Type.RECV
        : NetworkEvent.Type.SENT;
  }
}
