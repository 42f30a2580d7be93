package context;

import java.util.List;

/**
 * The {@code Context2} that {@code Context2.fromList} creates: it holds the given items.
 */
final class ContextImpl extends Context2 {

  private final List<Object> items;

  ContextImpl(List<Object> items) {
    this.items = items;
  }

  @Override
  public List<Object> getItems() {
    return items;
  }
}
