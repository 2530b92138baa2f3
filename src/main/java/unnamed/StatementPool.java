/*
 * Stores one query's arguments in parallel arrays indexed from 1, with slot 0 unused because each
 * array holds capacity + 1 entries. bindTypes records which array holds each slot, and bindTo
 * replays the slots onto another QueryBinder. acquire hands out the smallest pooled instance whose
 * capacity fits, or builds a new one. release returns the instance to the shared pool, keyed by
 * capacity. Every access to the pool synchronizes on the TreeMap, so acquire and release may run
 * on different threads.
 */
package unnamed;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/** Query with bound arguments; released instances are pooled by capacity. */
public final class StatementPool implements BoundQuery, QueryBinder {
    public final int capacity;
    public final double[] doubles;
    public final long[] longs;
    public int bindCount;
    public final byte[][] blobs;
    public final int[] bindTypes;
    public final String[] strings;
    public static final TreeMap<Integer, StatementPool> POOL = new TreeMap<>();
    public volatile String sql;

    public StatementPool(int capacity) {
        this.capacity = capacity;
        int slots = capacity + 1;
        this.bindTypes = new int[slots];
        this.longs = new long[slots];
        this.doubles = new double[slots];
        this.strings = new String[slots];
        this.blobs = new byte[slots][];
    }

    public static final StatementPool acquire(int argCount, String query) {
        TreeMap<Integer, StatementPool> treeMap = POOL;
        synchronized (treeMap) {
            // ceilingEntry picks the smallest capacity that is at least argCount. With capacities
            // 3 and 8 pooled, a request for 5 takes the 8, removes it from the pool and sets
            // bindCount to 5.
            Map.Entry<Integer, StatementPool> entry = treeMap.ceilingEntry(argCount);
            if (entry != null) {
                treeMap.remove(entry.getKey());
                StatementPool value = entry.getValue();
                value.getClass();
                value.sql = query;
                value.bindCount = argCount;
                return value;
            }
        }
        // With no fitting entry, the new instance is sized exactly to argCount.
        StatementPool statement = new StatementPool(argCount);
        statement.sql = query;
        statement.bindCount = argCount;
        return statement;
    }

    @Override
    public final void bindNull(int i) {
        // Type codes are 1 null, 2 long, 3 double, 4 string and 5 blob. A slot still at 0 is
        // skipped by bindTo.
        this.bindTypes[i] = 1;
    }

    @Override
    public final void bindLong(int i, long j) {
        this.bindTypes[i] = 2;
        this.longs[i] = j;
    }

    @Override
    public final void bindString(int i, String str) {
        str.getClass();
        this.bindTypes[i] = 4;
        this.strings[i] = str;
    }

    @Override
    public final void bindDouble(int i, double d) {
        this.bindTypes[i] = 3;
        this.doubles[i] = d;
    }

    @Override
    public final void bindBlob(byte[] bArr, int i) {
        this.bindTypes[i] = 5;
        this.blobs[i] = bArr;
    }

    @Override
    public final void close() {
    }

    @Override
    public final String getSql() {
        String str = this.sql;
        if (str != null) {
            return str;
        }
        IllegalStateReporter.reportIllegalState("Required value was null.");
        return null;
    }

    @Override
    public final void bindTo(QueryBinder binder) {
        int count = this.bindCount;
        // Slots run from 1 to bindCount inclusive, so a bindCount of 0 binds nothing.
        if (1 > count) {
            return;
        }
        int index = 1;
        while (true) {
            int next = index + 1;
            int type = this.bindTypes[index];
            if (type == 1) {
                binder.bindNull(index);
            } else if (type == 2) {
                binder.bindLong(index, this.longs[index]);
            } else if (type == 3) {
                binder.bindDouble(index, this.doubles[index]);
            } else if (type == 4) {
                String value = this.strings[index];
                // A string or blob slot with a null value reports an error and stops, leaving
                // later slots unbound.
                if (value == null) {
                    IllegalStateReporter.reportIllegalArgument("Required value was null.");
                    return;
                }
                binder.bindString(index, value);
            } else if (type == 5) {
                byte[] blob = this.blobs[index];
                if (blob == null) {
                    IllegalStateReporter.reportIllegalArgument("Required value was null.");
                    return;
                }
                binder.bindBlob(blob, index);
            }
            if (index == count) {
                return;
            } else {
                index = next;
            }
        }
    }

    public final void release() {
        TreeMap<Integer, StatementPool> treeMap = POOL;
        synchronized (treeMap) {
            // put replaces any pooled instance of the same capacity, so only one per capacity is
            // kept.
            treeMap.put(Integer.valueOf(this.capacity), this);
            // Trim the pool down to its 10 smallest entries once it grows past 15.
            if (treeMap.size() > 15) {
                // For example, 16 entries after the put remove 6 keys from the largest end,
                // leaving the 10 smallest.
                int size = treeMap.size() - 10;
                Iterator<Integer> it = treeMap.descendingKeySet().iterator();
                it.getClass();
                while (true) {
                    int i = size - 1;
                    if (size <= 0) {
                        break;
                    }
                    it.next();
                    it.remove();
                    size = i;
                }
            }
        }
    }
}
