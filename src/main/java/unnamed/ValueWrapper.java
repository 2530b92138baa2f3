/*
 * Holds a single Payload reference, set once at construction and never reassigned.
 */
package unnamed;

public final class ValueWrapper {
   public final Payload wrapped;

   public ValueWrapper(Payload wrapped) {
      this.wrapped = wrapped;
   }
}
