// Stand-in for the Flutter engine, which these machines can't run: the texture registry surface
// that the app's preview uses.
package io.flutter.view

import android.view.Surface

interface TextureRegistry {
    fun createSurfaceProducer(lifecycle: SurfaceLifecycle): SurfaceProducer

    @Suppress("EnumEntryName")
    enum class SurfaceLifecycle { automatic, manual }

    interface SurfaceProducer {
        fun id(): Long
        val surface: Surface
        val width: Int
        val height: Int
        fun setSize(width: Int, height: Int)
        fun setCallback(callback: Callback?)
        fun release()

        interface Callback {
            fun onSurfaceAvailable() {}
            fun onSurfaceCleanup() {}
            fun onSurfaceCreated() {}
            fun onSurfaceDestroyed() {}
        }
    }
}
