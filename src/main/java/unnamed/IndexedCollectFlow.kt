/*
 * Collecting subscribes the upstream flow through an IndexedCollector that wraps the downstream
 * collector, the transform and a slot index.
 */
package unnamed

class IndexedCollectFlow(
    @JvmField val upstream: Flow<Any?>,
    @JvmField val transform: CollectTransform,
    @JvmField val index: Int,
) : Flow<Any?> {

    override suspend fun collect(collector: FlowCollector<Any?>) {
        // Indexes 0 to 2 pass through unchanged; any other value, such as -1 or 7, becomes 3.
        when (index) {
            0 -> upstream.collect(IndexedCollector(collector, transform, 0))
            1 -> upstream.collect(IndexedCollector(collector, transform, 1))
            2 -> upstream.collect(IndexedCollector(collector, transform, 2))
            else -> upstream.collect(IndexedCollector(collector, transform, 3))
        }
    }
}
