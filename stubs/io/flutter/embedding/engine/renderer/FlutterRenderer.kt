// Stand-in for the Flutter engine, which these machines can't run: textures are SurfaceTextures
// that nothing draws on screen.
package io.flutter.embedding.engine.renderer

import android.graphics.SurfaceTexture
import android.view.Surface
import io.flutter.view.TextureRegistry
import java.util.concurrent.atomic.AtomicLong

class FlutterRenderer : TextureRegistry {
    private val nextId = AtomicLong()
    private val live = mutableListOf<TextureRegistry.SurfaceProducer>()

    /**
     * The lifecycle is ignored here; in Flutter it chooses whether the surface is reset when the
     * app goes to the background.
     */
    override fun createSurfaceProducer(lifecycle: TextureRegistry.SurfaceLifecycle): TextureRegistry.SurfaceProducer =
        Producer(nextId.getAndIncrement()).also { synchronized(live) { live += it } }

    fun releaseAll() = synchronized(live) { live.toList() }.forEach { it.release() }

    private inner class Producer(private val id: Long) : TextureRegistry.SurfaceProducer {
        private val texture = SurfaceTexture(id.toInt())
        private var callback: TextureRegistry.SurfaceProducer.Callback? = null
        private var surfaceOrNull: Surface? = null
        override var width = 1
        override var height = 1

        override fun id() = id

        override val surface: Surface
            get() = surfaceOrNull ?: Surface(texture).also {
                surfaceOrNull = it
                callback?.onSurfaceAvailable()
            }

        override fun setSize(width: Int, height: Int) {
            this.width = width; this.height = height
            texture.setDefaultBufferSize(width, height)
        }

        override fun setCallback(callback: TextureRegistry.SurfaceProducer.Callback?) { this.callback = callback }

        override fun release() {
            callback?.onSurfaceCleanup()
            surfaceOrNull?.release(); surfaceOrNull = null
            texture.release()
            synchronized(live) { live -= this }
        }
    }
}
