package my.jalvotix.drive_earn.dashcam

import android.graphics.SurfaceTexture
import android.os.Handler
import android.os.Looper
import android.view.Surface

import androidx.camera.core.Preview
import io.flutter.view.TextureRegistry

import java.util.concurrent.Executors

/**
 * The live preview Flutter draws behind the HUD.
 *
 * While Flutter holds a [TextureRegistry.SurfaceProducer], the camera preview is
 * drawn into it; otherwise it goes into a throwaway surface that is released
 * once the camera is done with it.
 */
internal object DashcamPreview {

    /**
     * Null whenever Flutter holds no texture; the provider then falls back to a throwaway surface.
     */
    private var producer: TextureRegistry.SurfaceProducer? = null

    // Runs the surface request callbacks off the main thread
    private val executor = Executors.newSingleThreadExecutor()
    private val main = Handler(Looper.getMainLooper())

    val provider = Preview.SurfaceProvider { request ->
        val size = request.resolution
        // Read the field once so the null check and every use below see the same instance, even if
        // release() clears the field meanwhile.
        val producer = producer

        if (producer != null) {
            // Match the producer's buffers to the camera's chosen resolution before its surface is
            // handed over.
            producer.setSize(size.width, size.height)
            // Report the preview's rotation and size to the hub
            request.setTransformationInfoListener(executor) { info ->
                DashcamHub.update { state ->
                    state.copy(
                        previewRotation = info.rotationDegrees.toLong(),
                        previewWidth = size.width.toLong(),
                        previewHeight = size.height.toLong(),
                    )
                }
            }
            // The producer owns this surface, so nothing is released when the camera is done;
            // release() frees it.
            request.provideSurface(producer.surface, executor) {}
        } else {
            // With no Flutter texture the camera still needs a target, so frames go to a private
            // surface that nobody draws.
            val surfaceTexture = SurfaceTexture(false).apply {
                setDefaultBufferSize(size.width, size.height)
            }
            val surface = Surface(surfaceTexture)
            // Free the surface and its texture only after the camera reports it has stopped using
            // them.
            request.provideSurface(surface, executor) {
                surface.release()
                surfaceTexture.release()
            }
        }
    }

    fun release() {
        producer?.release()
        producer = null // So when Flutter re-attach, it'll create a new instance
    }

    fun textureId(registry: TextureRegistry): Long {
        var p = producer
        if (p == null) {
            // Created only when no producer exists; later calls reuse it until release() clears
            // the field.
            p = registry.createSurfaceProducer(TextureRegistry.SurfaceLifecycle.manual)
            producer = p

            // Give the producer a callback to react to surface lifecycle events, eg.
            // engine has freshly bound a new surface / old one went away
            p.setCallback(object : TextureRegistry.SurfaceProducer.Callback {
                override fun onSurfaceCreated() {}
                override fun onSurfaceDestroyed() {}
                override fun onSurfaceAvailable() {
                    // A new surface must be re-provided to the camera, so the service is asked on
                    // the main thread to refresh its preview.
                    main.post { DashcamService.instance?.refreshPreview() }
                }
                override fun onSurfaceCleanup() {}
            })

            // Kick a refresh on the running service preview
            main.post { DashcamService.instance?.refreshPreview() }
        }

        // The same id is returned on every call until release().
        return p.id()
    }
}
