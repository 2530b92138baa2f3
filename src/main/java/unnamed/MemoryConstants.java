package unnamed;

import libcore.io.Memory;

public abstract class MemoryConstants {

  /**
   * Always 0. The static block only references libcore's Memory class.
   */
  public static final int ZERO;
  static {
    ZERO = 0;
    // Refers to libcore's Memory class.
    Class<Memory> memoryClass = Memory.class;
  }
}
