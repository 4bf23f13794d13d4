/*
 * Holds lines added to an existing order, with its number, table, status and total.
 */
package kz.daltaro.mobile

data class GuestOrderAddition(
    val id: String,
    val orderId: String,
    val orderNumber: String,
    val tableName: String,
    val status: String,
    val totalTiyn: Long,
    val submittedAt: Long,
    val lines: List<GuestPreorderLine>,
)
