/*
 * Carries one receipt's printable data; money is in tiyn and the fiscal sign is optional.
 */
package kz.daltaro.mobile

data class Receipt(
    val organization: String,
    val address: String,
    val bin: String,
    val number: String,
    val cashier: String,
    val lines: List<OrderLine>,
    val paymentMethod: String,
    val totalTiyn: Long,
    val fiscalSign: String? = null
)
