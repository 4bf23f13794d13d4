/*
 * Immutable record of a table's id, location, hall, name, seats and status.
 */
package kz.daltaro.mobile

data class DiningTable(val id: String, val locationId: String, val hallId: String, val name: String, val seats: Int, val status: String)
