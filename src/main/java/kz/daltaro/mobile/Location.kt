/*
 * Immutable location record holding an id, a display name and an optional code.
 */
package kz.daltaro.mobile

data class Location(val id: String, val name: String, val code: String = "")
