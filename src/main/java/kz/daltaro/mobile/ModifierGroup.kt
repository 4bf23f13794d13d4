/*
 * Immutable value describing a named group of modifier options, with required flag, min, max and
 * linked dish ids.
 */
package kz.daltaro.mobile

data class ModifierGroup(
    val id: String,
    val name: String,
    val required: Boolean,
    val min: Int,
    val max: Int,
    val linkedDishes: List<String>,
    val options: List<ModifierOption>
)
