// Stand-in for the Flutter engine, which these machines can't run: a plugin and what the engine
// hands it when it is added (context, messenger, platform views, assets).
package io.flutter.embedding.engine.plugins

import android.content.Context
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.platform.PlatformViewRegistry

interface FlutterPlugin {
    fun onAttachedToEngine(binding: FlutterPluginBinding)

    fun onDetachedFromEngine(binding: FlutterPluginBinding)

    class FlutterPluginBinding(
        val applicationContext: Context,
        val binaryMessenger: BinaryMessenger,
        val platformViewRegistry: PlatformViewRegistry,
        val flutterAssets: FlutterAssets,
    )

    /** Where the app's Flutter assets lie among the Android assets. */
    fun interface FlutterAssets {
        fun getAssetFilePathByName(assetFileName: String): String
    }
}
