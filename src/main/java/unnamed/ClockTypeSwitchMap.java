/*
 * Maps each ClockType ordinal to a switch case number: REALTIME to 1, UPTIME to 2, and other
 * ordinals to 0. The NoSuchFieldError catches skip a constant that is absent at run time.
 */
package unnamed;

public abstract class ClockTypeSwitchMap {

    public static final int[] $SwitchMap$unnamed$ClockType = new int[ClockType.values().length];

    static {
        try {
            $SwitchMap$unnamed$ClockType[ClockType.REALTIME.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$unnamed$ClockType[ClockType.UPTIME.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
    }
}
