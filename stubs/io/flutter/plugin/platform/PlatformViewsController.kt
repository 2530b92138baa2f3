// Stand-in for the Flutter engine, which these machines can't run: creates and disposes the
// platform views the Dart side asks for, through the factory registered for the view type.
package io.flutter.plugin.platform

import android.app.Activity
import android.content.Context
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import java.nio.ByteBuffer

class PlatformViewsController(private val context: Context) {
    private val factories = HashMap<String, PlatformViewFactory>()
    private val views = HashMap<Int, PlatformView>()

    val registry = object : PlatformViewRegistry {
        override fun registerViewFactory(viewTypeId: String, factory: PlatformViewFactory): Boolean =
            factories.putIfAbsent(viewTypeId, factory) == null
    }

    /** The Dart side's create request: [params] encoded with the factory's codec. */
    fun createView(viewId: Int, viewType: String, params: ByteBuffer?): PlatformView {
        val factory = requireNotNull(factories[viewType]) { "No factory for view type $viewType" }
        val args = params?.let { factory.createArgsCodec?.decodeMessage(it.also { b -> b.rewind() }) }
        return factory.create(context, viewId, args).also { view ->
            views[viewId] = view
            // Shown in the activity's window, as the engine shows it inside the Flutter view.
            (context as? Activity)?.addContentView(view.getView(), ViewGroup.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        }
    }

    fun disposeView(viewId: Int) {
        views.remove(viewId)?.let { view ->
            view.getView()?.let { (it.parent as? ViewGroup)?.removeView(it) }
            view.dispose()
        }
    }
}
