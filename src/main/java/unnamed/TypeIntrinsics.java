/*
 * Runtime checks for casts to function types and mutable collections, plus index-range validation
 * that throws with descriptive messages. Failed casts go through throwClassCast, which reports the
 * exception to ExceptionReporter before throwing it. Index messages are built with StringFormat,
 * and checkFromToIndexes shares outOfBoundsMessage for its per-end messages.
 */
package unnamed;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public abstract class TypeIntrinsics {
    public static final LookupCache cache = new LookupCache(25);

    public static boolean isFunctionOfArity(int arity, Object function) {
        // A FunctionWithArity reports its own arity; otherwise the first matching FunctionN
        // interface decides, and anything else counts as -1. A non-FunctionBase value therefore
        // never matches. For example, a FunctionBase that implements Function2 passes for arity 2.
        return (function instanceof FunctionBase) && (function instanceof FunctionWithArity ? ((FunctionWithArity) function).getArity() : function instanceof Function0 ? 0 : function instanceof Function1 ? 1 : function instanceof Function2 ? 2 : function instanceof Function3 ? 3 : function instanceof Function4 ? 4 : function instanceof Function5 ? 5 : function instanceof Function6 ? 6 : function instanceof Function7 ? 7 : function instanceof Function8 ? 8 : function instanceof Function9 ? 9 : function instanceof Function10 ? 10 : function instanceof Function11 ? 11 : function instanceof Function12 ? 12 : function instanceof Function13 ? 13 : function instanceof Function14 ? 14 : function instanceof Function15 ? 15 : function instanceof Function16 ? 16 : function instanceof Function17 ? 17 : function instanceof Function18 ? 18 : function instanceof Function19 ? 19 : function instanceof Function20 ? 20 : function instanceof Function21 ? 21 : function instanceof Function22 ? 22 : -1) == arity;
    }

    public static void throwClassCast(Object value, String className) {
        String valueClassName;
        if (value == null) {
            valueClassName = "null";
        } else {
            valueClassName = value.getClass().getName();
        }
        // The message reads, for example, "java.lang.String cannot be cast to
        // kotlin.collections.MutableMap", and a null value is named "null".
        ClassCastException e = new ClassCastException(valueClassName + " cannot be cast to " + className);
        ExceptionReporter.report(e, TypeIntrinsics.class.getName());
        throw e;
    }

    public static Map asMutableMap(LinkedHashMap map) {
        // Maps that carry MappedMarker but not MutableMapMarker are rejected; any other map is
        // returned unchanged.
        if ((map instanceof MappedMarker) && !(map instanceof MutableMapMarker)) {
            throwClassCast(map, "kotlin.collections.MutableMap");
        }
        return map;
    }

    public static Set asMutableSet(Object value) {
        if ((value instanceof MappedMarker) && !(value instanceof MutableSetMarker)) {
            throwClassCast(value, "kotlin.collections.MutableSet");
        }
        // A non-Set value fails this cast, and that exception is reported before it is rethrown.
        try {
            return (Set) value;
        } catch (ClassCastException e) {
            ExceptionReporter.report(e, TypeIntrinsics.class.getName());
            throw e;
        }
    }

    public static void checkFunctionType(int arity, Object function) {
        // Null passes, because a null reference may be cast to any function type.
        if (function != null && !isFunctionOfArity(arity, function)) {
            throwClassCast(function, "kotlin.jvm.functions.Function" + arity);
        }
    }

    public static void checkIndex(int index, int size) {
        // Valid indexes satisfy 0 <= index < size; for example, index 3 with size 3 fails the
        // upper bound and gets the "must be less than size" message.
        if (index >= 0 && index < size) {
            return;
        }
        String message;
        if (index >= 0) {
            if (size < 0) {
                // A negative size with a non-negative index goes to IllegalStateReporter instead
                // of raising an IndexOutOfBoundsException.
                IllegalStateReporter.throwError("negative size: " + size);
                return;
            }
            message = StringFormat.format("%s (%s) must be less than size (%s)", "index", Integer.valueOf(index), Integer.valueOf(size));
        } else {
            message = StringFormat.format("%s (%s) must not be negative", "index", Integer.valueOf(index));
        }
        throw new IndexOutOfBoundsException(message);
    }

    public static void checkFromToIndexes(int fromIndex, int toIndex, int size) {
        // Accepts 0 <= fromIndex <= toIndex <= size; for example, from 2, to 5 with size 4 fails
        // because 5 is greater than size.
        if (fromIndex < 0 || toIndex < fromIndex || toIndex > size) {
            // The start index is checked first, then the end index, then the order. From 2, to 5
            // with size 4 names the end index. From 3, to 1 with size 4 has both ends in range, so
            // the message says the end is less than the start.
            throw new IndexOutOfBoundsException(fromIndex < 0 || fromIndex > size ? outOfBoundsMessage(fromIndex, size, "start index") : toIndex < 0 || toIndex > size ? outOfBoundsMessage(toIndex, size, "end index") : StringFormat.format("end index (%s) must not be less than start index (%s)", Integer.valueOf(toIndex), Integer.valueOf(fromIndex)));
        }
    }

    public static String outOfBoundsMessage(int value, int size, String desc) {
        // A negative value is reported no matter what size is; otherwise a non-negative size means
        // the value exceeded it.
        if (value < 0) {
            return StringFormat.format("%s (%s) must not be negative", desc, Integer.valueOf(value));
        }
        if (size >= 0) {
            return StringFormat.format("%s (%s) must not be greater than size (%s)", desc, Integer.valueOf(value), Integer.valueOf(size));
        }
        // A negative size is passed to IllegalStateReporter, and null is returned only if that
        // call comes back.
        IllegalStateReporter.throwError("negative size: " + size);
        return null;
    }
}
