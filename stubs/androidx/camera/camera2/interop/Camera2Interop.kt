// Stand-in for CameraX camera2 interop (androidx.camera.camera2.interop; not served here): the
// capture request options the app sets on its analysis use case.
package androidx.camera.camera2.interop

import android.hardware.camera2.CaptureRequest
import androidx.camera.core.ImageAnalysis

object Camera2Interop {
    class Extender<T>(private val builder: ImageAnalysis.Builder) {
        fun <V : Any> setCaptureRequestOption(key: CaptureRequest.Key<V>, value: V): Extender<T> = apply {
            builder.captureOptions[key] = value
        }
    }
}
