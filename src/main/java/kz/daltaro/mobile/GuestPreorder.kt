/*
 * Holds a guest's submitted preorder: location, hall, table, guest count, status, total and lines.
 */
package kz.daltaro.mobile

data class GuestPreorder(
    val id: String,
    val number: String,
    val locationId: String,
    val hallName: String,
    val tableName: String,
    val guestName: String,
    val guests: Int,
    val status: String,
    val totalTiyn: Long,
    val submittedAt: Long,
    val lines: List<GuestPreorderLine>,
)
