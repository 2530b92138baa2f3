package unnamed;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public abstract class TypeIntrinsics {
    public static final LookupCache cache = new LookupCache(25);

    public static boolean isFunctionOfArity(int i, Object obj) {
        return (obj instanceof FunctionBase) && (obj instanceof FunctionWithArity ? ((FunctionWithArity) obj).getArity() : obj instanceof Function0 ? 0 : obj instanceof Function1 ? 1 : obj instanceof Function2 ? 2 : obj instanceof Function3 ? 3 : obj instanceof Function4 ? 4 : obj instanceof Function5 ? 5 : obj instanceof Function6 ? 6 : obj instanceof Function7 ? 7 : obj instanceof Function8 ? 8 : obj instanceof Function9 ? 9 : obj instanceof Function10 ? 10 : obj instanceof Function11 ? 11 : obj instanceof Function12 ? 12 : obj instanceof Function13 ? 13 : obj instanceof Function14 ? 14 : obj instanceof Function15 ? 15 : obj instanceof Function16 ? 16 : obj instanceof Function17 ? 17 : obj instanceof Function18 ? 18 : obj instanceof Function19 ? 19 : obj instanceof Function20 ? 20 : obj instanceof Function21 ? 21 : obj instanceof Function22 ? 22 : -1) == i;
    }

    public static void throwClassCast(Object obj, String str) {
        String str2;
        if (obj == null) {
            str2 = "null";
        } else {
            str2 = obj.getClass().getName();
        }
        ClassCastException e = new ClassCastException(str2 + " cannot be cast to " + str);
        ExceptionReporter.report(e, TypeIntrinsics.class.getName());
        throw e;
    }

    public static Map asMutableMap(LinkedHashMap map) {
        if ((map instanceof MappedMarker) && !(map instanceof MutableMapMarker)) {
            throwClassCast(map, "kotlin.collections.MutableMap");
        }
        return map;
    }

    public static Set asMutableSet(Object obj) {
        if ((obj instanceof MappedMarker) && !(obj instanceof MutableSetMarker)) {
            throwClassCast(obj, "kotlin.collections.MutableSet");
        }
        try {
            return (Set) obj;
        } catch (ClassCastException e) {
            ExceptionReporter.report(e, TypeIntrinsics.class.getName());
            throw e;
        }
    }

    public static void checkFunctionType(int i, Object obj) {
        if (obj != null && !isFunctionOfArity(i, obj)) {
            throwClassCast(obj, "kotlin.jvm.functions.Function" + i);
        }
    }

    public static void checkIndex(int i, int i2) {
        if (i >= 0 && i < i2) {
            return;
        }
        String message;
        if (i >= 0) {
            if (i2 < 0) {
                IllegalStateReporter.throwError("negative size: " + i2);
                return;
            }
            message = StringFormat.format("%s (%s) must be less than size (%s)", "index", Integer.valueOf(i), Integer.valueOf(i2));
        } else {
            message = StringFormat.format("%s (%s) must not be negative", "index", Integer.valueOf(i));
        }
        throw new IndexOutOfBoundsException(message);
    }

    public static void checkFromToIndexes(int i, int i2, int i3) {
        if (i < 0 || i2 < i || i2 > i3) {
            throw new IndexOutOfBoundsException(i < 0 || i > i3 ? outOfBoundsMessage(i, i3, "start index") : i2 < 0 || i2 > i3 ? outOfBoundsMessage(i2, i3, "end index") : StringFormat.format("end index (%s) must not be less than start index (%s)", Integer.valueOf(i2), Integer.valueOf(i)));
        }
    }

    public static String outOfBoundsMessage(int value, int size, String desc) {
        if (value < 0) {
            return StringFormat.format("%s (%s) must not be negative", desc, Integer.valueOf(value));
        }
        if (size >= 0) {
            return StringFormat.format("%s (%s) must not be greater than size (%s)", desc, Integer.valueOf(value), Integer.valueOf(size));
        }
        IllegalStateReporter.throwError("negative size: " + size);
        return null;
    }
}
