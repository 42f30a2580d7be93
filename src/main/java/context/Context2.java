package context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import io.opencensus.internal.Utils;

public abstract class Context2 {

  /**
   * Creates a new {@code Builder} whose parent is the empty context.
   *
   * @return a new {@code Builder}.
   */
  public static Builder newBuilder() {
    return new Builder(Builder.EMPTY);
  }

  // Creates a new {@code Context2} holding the given items; at most 32 are allowed.
  private static Context2 fromList(List<Object> tags) {
    Utils.checkArgument((tags.size() <= 32), "Invalid size");
    return new ContextImpl(Collections.unmodifiableList(tags));
  }

  Context2() {}

  public abstract List<Object> getItems();

  /**
   * A builder of {@code Context2}s from existing {@code Context2}s.
   */
  public static final class Builder {
    private static final Context2 EMPTY = fromList(Collections.<Object>emptyList());
    private final Context2 parent;
    private ArrayList<Object> tags;

    /**
     * Returns the parent if no tags were set by this builder, otherwise a new {@code Context2}
     * holding those tags. The parent itself is not modified.
     *
     * @return a context with the tags set by this builder.
     */
    public Context2 build() {
      if (tags == null) {
        return parent;
      }
      return fromList(tags);
    }

    private Builder(Context2 parent) {
      Utils.checkNotNull(parent, "parent");
      this.parent = parent;
      this.tags = null;
    }
  }
}
