/*
 * Holds the screen state as an immutable value and derives the payable total in tiyn from the
 * cart, plus the selected order's server total when that order is present in the loaded data.
 */
package kz.daltaro.mobile

import org.json.JSONObject

data class UiState(
    val busy: Boolean = true,
    val authenticated: Boolean = false,
    val offline: Boolean = false,
    val message: String? = null,
    val data: Bootstrap? = null,
    val selectedLocationId: String = "",
    val selectedRegisterId: String = "",
    val selectedHallId: String = "",
    val selectedTableId: String = "",
    val section: AppSection = AppSection.HOME,
    val cart: List<OrderLine> = emptyList(),
    val guests: Int = 1,
    val currentOrderId: String = "",
    val shiftId: String = "",
    val queuedOperations: Int = 0,
    val dashboard: JSONObject? = null,
    val guestPreorderAlertSequence: Long = 0,
    val guestPreorderAlertMessage: String = ""
) {
    val totalTiyn: Long
        get() {
            // The dine-in charge is in hundredths of a percent and applies only when a table is
            // selected: 10.0 percent becomes 1000, clamped to 0..10000.
            val dineInChargeTiyn = if (selectedTableId.isBlank()) 0L else {
                (((data?.dineInServiceChargePercent ?: 0.0) * 100.0).toLong()).coerceIn(0L, 100_00L)
            }
            val currentOrder = data?.orders?.firstOrNull { it.id == currentOrderId }
            if (currentOrder == null) {
                return cart.sumOf { line ->
                    val priceWithDineInCharge = (line.priceTiyn * (10_000L + dineInChargeTiyn) + 5_000L) / 10_000L
                    line.quantityMilli * priceWithDineInCharge / 1_000L
                }
            }

            val newItemsTotal = cart.sumOf { line ->
                val newQuantityMilli = (line.quantityMilli - line.serverQuantityMilli).coerceAtLeast(0)
                if (newQuantityMilli == 0) {
                    0L
                } else {
                    val priceTiyn =
                        if (line.serverQuantityMilli > 0) line.priceTiyn
                        else (line.priceTiyn * (10_000L + dineInChargeTiyn) + 5_000L) / 10_000L
                    newQuantityMilli * priceTiyn / 1_000L
                }
            }
            return currentOrder.totalTiyn + newItemsTotal
        }
}
