/*
 * Shares DefaultsKey.INSTANCE as one constant visible to every implementer.
 */
package unnamed;

public interface DefaultsHolder {

  @SuppressWarnings("UnnecessaryInterfaceModifier")
  public static final DefaultsKey DEFAULT_KEY = DefaultsKey.INSTANCE;
}
