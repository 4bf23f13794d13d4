/*
 * Immutable menu entry whose price is a Long in tiyn; stopListed defaults to false.
 */
package kz.daltaro.mobile

data class MenuItem(
    val id: String,
    val sku: String,
    val name: String,
    val category: String,
    val unit: String,
    val priceTiyn: Long,
    val useRecipe: Boolean,
    val stopListed: Boolean = false,
)
