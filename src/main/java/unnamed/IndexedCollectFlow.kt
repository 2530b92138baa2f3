package unnamed

class IndexedCollectFlow(
    @JvmField val upstream: Flow<Any?>,
    @JvmField val transform: CollectTransform,
    @JvmField val index: Int,
) : Flow<Any?> {

    override suspend fun collect(collector: FlowCollector<Any?>) {
        val downstream = collector
        // Any index other than 0, 1 or 2, negatives included, reaches the collector as 3.
        when (index) {
            0 -> upstream.collect(IndexedCollector(downstream, transform, 0))
            1 -> upstream.collect(IndexedCollector(downstream, transform, 1))
            2 -> upstream.collect(IndexedCollector(downstream, transform, 2))
            else -> upstream.collect(IndexedCollector(downstream, transform, 3))
        }
    }
}
