// Stand-in for CameraX lifecycle (androidx.camera.lifecycle; not served here): binds use cases to
// the stand-in camera until they are unbound or the owner is destroyed.
package androidx.camera.lifecycle

import android.content.Context
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.StandInCamera
import androidx.camera.core.UseCaseGroup
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.google.common.util.concurrent.ListenableFuture
import com.google.common.util.concurrent.SettableFuture

class ProcessCameraProvider private constructor() {
    private var camera: StandInCamera? = null

    fun bindToLifecycle(owner: LifecycleOwner, selector: CameraSelector, group: UseCaseGroup): Camera {
        check(owner.lifecycle.currentState != Lifecycle.State.DESTROYED) { "owner destroyed" }
        // Each bind here first drops the previous camera and its use cases, while CameraX's
        // bindToLifecycle keeps earlier bindings and adds the new use cases.
        unbindAll()
        val cam = StandInCamera(group)
        camera = cam
        owner.lifecycle.addObserver(LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_DESTROY && camera === cam) unbindAll()
        })
        cam.open()
        return cam
    }

    fun unbindAll() {
        camera?.close()
        camera = null
    }

    companion object {
        private val instance = ProcessCameraProvider()

        fun getInstance(context: Context): ListenableFuture<ProcessCameraProvider> =
            SettableFuture.create<ProcessCameraProvider>().apply { set(instance) }
    }
}
