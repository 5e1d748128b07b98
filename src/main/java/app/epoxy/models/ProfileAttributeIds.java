package app.epoxy.models;

// Attribute resource id arrays.
public final class ProfileAttributeIds {
  /**
   * Each array lists the attribute resource ids for one profile item.
   */
  public static final int[] profileItemAttrs = new int[] {
    2130903509,
    2130903510
  };

  public static final int[] profileLogInAttrs = new int[] {
    2130903553
  };
}
