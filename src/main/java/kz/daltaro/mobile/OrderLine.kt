/*
 * Holds one product line of an order, with its price and the original, sent, cancelled, pending
 * and server quantities. Original and pending quantities default to the current quantity.
 */
package kz.daltaro.mobile

/** Quantities are in thousandths of `unit`: 1500 = 1.5, 1000 = 1. */
data class OrderLine(
    val productId: String,
    val name: String,
    val unit: String,
    val quantityMilli: Int,
    val priceTiyn: Long,
    val comment: String = "",
    val modifiers: List<String> = emptyList(),
    val course: Int = 1,
    val id: String = "",
    val originalQuantityMilli: Int = quantityMilli,
    val sentQuantityMilli: Int = 0,
    val cancelledQuantityMilli: Int = 0,
    val pendingQuantityMilli: Int = quantityMilli,
    val status: String = "pending",
    val serverQuantityMilli: Int = 0,
    val stopListed: Boolean = false,
    val stopListConfirmed: Boolean = false
) {
    /**
     * Multiplies in Long before dividing by 1000, so 1500 × 2000 gives 3000. Integer division
     * truncates: 333 × 10 gives 3.
     */
    val totalTiyn: Long get() = quantityMilli.toLong() * priceTiyn / 1000L
}
