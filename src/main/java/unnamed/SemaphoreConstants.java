/*
 * Shared settings and marker symbols for a coroutine semaphore. The spin-cycle count and the
 * segment size are read through Props.getInt under the shown property keys, defaulting to 100 and
 * 16. Four named symbols mark cell states.
 */
package unnamed;

public abstract class SemaphoreConstants {

  public static final int MAX_SPIN_CYCLES = Props.getInt(100, 12, "kotlinx.coroutines.semaphore.maxSpinCycles");
  public static final NamedSymbol PERMIT = new NamedSymbol("PERMIT", 5);
  public static final NamedSymbol TAKEN = new NamedSymbol("TAKEN", 5);
  public static final NamedSymbol BROKEN = new NamedSymbol("BROKEN", 5);
  public static final NamedSymbol CANCELLED = new NamedSymbol("CANCELLED", 5);
  public static final int SEGMENT_SIZE = Props.getInt(16, 12, "kotlinx.coroutines.semaphore.segmentSize");
}
