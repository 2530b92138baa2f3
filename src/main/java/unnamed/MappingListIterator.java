/*
 * List iterator that transforms each element on the way out with its source list's mapper, chosen
 * by kind: 0 reads a KeyMappedList's mapper, any other value a ValueMappedList's. Cursor movement
 * and indices come from the wrapped ListIterator, and add and set always throw
 * UnsupportedOperationException.
 */
package unnamed;

import java.util.AbstractList;
import java.util.ListIterator;

public final class MappingListIterator extends IteratorDelegate implements ListIterator {
    public final AbstractList sourceList;
    public final int kind;

    public MappingListIterator(AbstractList sourceList, ListIterator delegate, int kind) {
        super(delegate, 0);
        this.kind = kind;
        this.sourceList = sourceList;
    }

    @Override
    public final Object map(Object value) {
        switch (kind) {
            case 0:
                return ((MappingFunction) ((KeyMappedList) sourceList).mapper).apply(value);
            default:
                return ((MappingFunction) ((ValueMappedList) sourceList).mapper).apply(value);
        }
    }

    @Override
    public final void add(Object e) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final boolean hasPrevious() {
        return ((ListIterator) delegate).hasPrevious();
    }

    @Override
    public final int nextIndex() {
        return ((ListIterator) delegate).nextIndex();
    }

    @Override
    public final Object previous() {
        // The delegate moves back before mapping, so a failing mapper leaves the cursor already
        // moved.
        Object prev = ((ListIterator) delegate).previous();
        return map(prev);
    }

    @Override
    public final int previousIndex() {
        return ((ListIterator) delegate).previousIndex();
    }

    @Override
    public final void set(Object e) {
        throw new UnsupportedOperationException();
    }
}
