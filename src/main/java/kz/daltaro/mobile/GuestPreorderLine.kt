/*
 * One ordered product with quantity, total, modifiers and a comment, both defaulting empty.
 */
package kz.daltaro.mobile

data class GuestPreorderLine(
    val productName: String,
    val quantityMilli: Int,
    val lineTotalTiyn: Long,
    val modifiers: List<String> = emptyList(),
    val comment: String = "",
)
