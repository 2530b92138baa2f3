// Stand-in for CameraX core's resolution selector (androidx.camera.core.resolutionselector; not
// served here): picks among the stand-in camera's sizes the way the app's selector asks.
package androidx.camera.core.resolutionselector

import android.util.Size
import kotlin.math.abs

class AspectRatioStrategy private constructor(internal val ratio: Double) {
    companion object {
        @JvmField val RATIO_4_3_FALLBACK_AUTO_STRATEGY = AspectRatioStrategy(4.0 / 3.0)
    }
}

class ResolutionStrategy(val boundSize: Size, fallbackRule: Int) {
    companion object {
        const val FALLBACK_RULE_CLOSEST_HIGHER_THEN_LOWER = 1
    }
}

fun interface ResolutionFilter {
    fun filter(supportedSizes: List<Size>, rotationDegrees: Int): List<Size>
}

class ResolutionSelector private constructor(
    private val aspect: AspectRatioStrategy?,
    private val strategy: ResolutionStrategy?,
    private val filter: ResolutionFilter?,
) {
    /** Sizes of the wanted shape first, then the bound size or the closest above it, then below. */
    fun pick(sizes: List<Size>): Size? {
        var list = sizes
        strategy?.let { s ->
            val px = s.boundSize.width * s.boundSize.height
            val above = list.filter { it.width * it.height >= px }.sortedBy { it.width * it.height }
            val below = list.filter { it.width * it.height < px }.sortedByDescending { it.width * it.height }
            list = above + below
        }
        // A stable sort: the sizes of the wanted shape move ahead and keep the order above.
        aspect?.let { a -> list = list.sortedBy { if (abs(it.width.toDouble() / it.height - a.ratio) < 0.01) 0 else 1 } }
        filter?.let { list = it.filter(list, 90) }
        return list.firstOrNull()
    }

    class Builder {
        private var aspect: AspectRatioStrategy? = null
        private var strategy: ResolutionStrategy? = null
        private var filter: ResolutionFilter? = null
        fun setAspectRatioStrategy(a: AspectRatioStrategy) = apply { aspect = a }
        fun setResolutionStrategy(s: ResolutionStrategy) = apply { strategy = s }
        fun setResolutionFilter(f: ResolutionFilter?) = apply { filter = f }
        fun build() = ResolutionSelector(aspect, strategy, filter)
    }
}
