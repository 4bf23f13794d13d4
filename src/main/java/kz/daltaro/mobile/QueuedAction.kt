/*
 * Pairs a queued JSON payload with its id and attempt count.
 */
package kz.daltaro.mobile

import org.json.JSONObject

data class QueuedAction(val id: String, val payload: JSONObject, val attempts: Int)
