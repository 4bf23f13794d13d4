/*
 * Names a register by id and ties it to a location through locationId.
 */
package kz.daltaro.mobile

data class Register(val id: String, val locationId: String, val name: String, val code: String = "")
