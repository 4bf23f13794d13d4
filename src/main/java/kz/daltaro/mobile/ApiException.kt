package kz.daltaro.mobile

/**
 * A non-2xx answer from the server. Not an IOException, so it is never queued offline.
 */
class ApiException(val status: Int, override val message: String) : Exception(message)
