/*
 * Holds one service order: location, optional register, shift, hall and table, tiyn amounts from
 * subtotal to total, a version and its lines.
 */
package kz.daltaro.mobile

data class ServiceOrder(
    val id: String,
    val operationId: String,
    val number: String,
    val locationId: String,
    val registerId: String?,
    val shiftId: String?,
    val hallId: String?,
    val tableId: String?,
    val waiterName: String,
    val guests: Int,
    val status: String,
    val comment: String,
    val subtotalTiyn: Long,
    val discountTiyn: Long,
    val serviceChargeTiyn: Long,
    val serviceChargePercent: Double,
    val totalTiyn: Long,
    val version: Int,
    val lines: List<OrderLine>
)
