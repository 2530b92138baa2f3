// Stand-in for the Flutter engine, which these machines can't run: makes a platform view from
// the creation arguments the Dart side sends, decoded with [createArgsCodec].
package io.flutter.plugin.platform

import android.content.Context
import io.flutter.plugin.common.MessageCodec

abstract class PlatformViewFactory(val createArgsCodec: MessageCodec<Any?>?) {
    abstract fun create(context: Context, viewId: Int, args: Any?): PlatformView
}
