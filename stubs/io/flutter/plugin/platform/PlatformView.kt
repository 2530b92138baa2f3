// Stand-in for the Flutter engine, which these machines can't run: a native view shown inside
// the Flutter UI.
package io.flutter.plugin.platform

import android.view.View

interface PlatformView {
    fun getView(): View?

    fun dispose()
}
