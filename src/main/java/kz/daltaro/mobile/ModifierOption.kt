/*
 * Value pairing an option name with a surchargeTiyn amount that defaults to zero.
 */
package kz.daltaro.mobile

data class ModifierOption(
    val name: String,
    val surchargeTiyn: Long = 0
)
