/*
 * BaseList over a given list that keeps its callback and also wraps it in a ListFactory for the
 * base class.
 */
package unnamed;

import java.util.List;

public final class ListWrapper extends BaseList {
    public final ListCallback callback;

    public ListWrapper(List list, ListCallback listCallback) {
        super(list, new ListFactory(24, listCallback));
        this.callback = listCallback;
    }
}
