// Stand-in for the Flutter engine, which these machines can't run: where plugins register
// their platform-view factories by view type.
package io.flutter.plugin.platform

interface PlatformViewRegistry {
    fun registerViewFactory(viewTypeId: String, factory: PlatformViewFactory): Boolean
}
