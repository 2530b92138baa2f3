package com.jalvorix.valhalla

/** A request Valhalla refused or could not answer. */
class ValhallaException(message: String, cause: Throwable?) : RuntimeException(message, cause)
