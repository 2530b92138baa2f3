package org.maplibre.maplibregl

/** A camera change sent from Dart; each kind is one subclass with its own codec tag. */
sealed class PgCameraUpdate
