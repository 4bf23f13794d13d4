/*
 * Immutable snapshot of kitchen printing state; every field defaults to false or zero.
 */
package kz.daltaro.mobile

data class KitchenPrintingStatus(
    val configured: Boolean = false,
    val agentOnline: Boolean = false,
    val routeCount: Int = 0,
    val printerCount: Int = 0,
    val lastSeenAt: Long = 0,
)
