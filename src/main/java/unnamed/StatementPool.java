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

    public StatementPool(int i) {
        this.capacity = i;
        int i2 = i + 1;
        this.bindTypes = new int[i2];
        this.longs = new long[i2];
        this.doubles = new double[i2];
        this.strings = new String[i2];
        this.blobs = new byte[i2][];
    }

    public static final StatementPool acquire(int argCount, String query) {
        TreeMap<Integer, StatementPool> treeMap = POOL;
        synchronized (treeMap) {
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
        StatementPool statement = new StatementPool(argCount);
        statement.sql = query;
        statement.bindCount = argCount;
        return statement;
    }

    @Override
    public final void bindNull(int i) {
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
        int i = this.bindCount;
        if (1 > i) {
            return;
        }
        int i2 = 1;
        while (true) {
            int i3 = i2 + 1;
            int i4 = this.bindTypes[i2];
            if (i4 == 1) {
                binder.bindNull(i2);
            } else if (i4 == 2) {
                binder.bindLong(i2, this.longs[i2]);
            } else if (i4 == 3) {
                binder.bindDouble(i2, this.doubles[i2]);
            } else if (i4 == 4) {
                String str = this.strings[i2];
                if (str == null) {
                    IllegalStateReporter.reportIllegalArgument("Required value was null.");
                    return;
                }
                binder.bindString(i2, str);
            } else if (i4 == 5) {
                byte[] bArr = this.blobs[i2];
                if (bArr == null) {
                    IllegalStateReporter.reportIllegalArgument("Required value was null.");
                    return;
                }
                binder.bindBlob(bArr, i2);
            }
            if (i2 == i) {
                return;
            } else {
                i2 = i3;
            }
        }
    }

    public final void release() {
        TreeMap<Integer, StatementPool> treeMap = POOL;
        synchronized (treeMap) {
            treeMap.put(Integer.valueOf(this.capacity), this);
            // Trim the pool down to its 10 smallest entries once it grows past 15.
            if (treeMap.size() > 15) {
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
