package org.maplibre.maplibregl

import io.flutter.plugin.common.MethodChannel

/** How each [MapCalls] call answers: success, error or not implemented. */
typealias MethodResult = MethodChannel.Result

/** [value] as a list of strings; a non-list or a non-string element fails. */
fun strings(value: Any?): List<String> = (value as List<*>).map { it as String }

/** [value] as a map of strings to strings; a non-map or a non-string key or value fails. */
fun stringMap(value: Any?): Map<String, String> =
  (value as Map<*, *>).entries.associate { (k, v) -> k as String to v as String }
