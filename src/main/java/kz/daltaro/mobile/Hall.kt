/*
 * Immutable hall record linked to a location through locationId; sortOrder defaults to 0.
 */
package kz.daltaro.mobile

data class Hall(
    val id: String,
    val locationId: String,
    val name: String,
    val sortOrder: Int = 0,
)
