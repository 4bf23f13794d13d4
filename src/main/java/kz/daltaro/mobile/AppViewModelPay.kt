/*
 * Pays a service order through a chain of server actions. The order is first saved or taken as
 * given, then submitted if lines were appended. A payment is then prepared and paid. A failed pay
 * step releases the reservation and rethrows, while success clears the cart and refreshes.
 */
package kz.daltaro.mobile

import java.util.UUID
import kotlinx.coroutines.flow.update
import org.json.JSONObject

suspend fun AppViewModel.payOrder(
    save: JSONObject?,
    existing: ServiceOrder?,
    appendMode: Boolean,
    additions: List<OrderLine>,
    snapshot: UiState,
    paymentMethod: String,
) {
    // A non-null save takes precedence: it is sent and the response converted; with neither save
    // nor existing, the call throws.
    val order = save?.let { toServiceOrder(api.action(it)) }
        ?: existing
        ?: throw IllegalStateException("Заказ не найден")
    // Submission carries its own random operation id, separate from the payment's.
    if (appendMode && additions.isNotEmpty()) {
        api.action(
            JSONObject()
                .put("action", "submit_order")
                .put("id", order.id)
                .put("operationId", UUID.randomUUID().toString())
        )
    }

    // The same id is sent with the prepare, pay and release actions, linking them.
    val operationId = UUID.randomUUID().toString()
    val prepared = api.action(
        JSONObject()
            .put("action", "prepare_order_payment")
            .put("id", order.id)
            .put("operationId", operationId)
            .put("shiftId", snapshot.shiftId)
            .put("registerId", snapshot.selectedRegisterId)
            .put("paymentMethod", paymentMethod)
    )
    try {
        // optLong yields 0 when the prepared response lacks totalTiyn, and that 0 then feeds both
        // amountTiyn and the breakdown.
        val totalTiyn = prepared.optLong("totalTiyn")
        // The confirmation reuses operationId as externalId and records the local receive time in
        // epoch milliseconds.
        val confirmation = JSONObject()
            .put("provider", "kost_kassa")
            .put("status", "server_pending")
            .put("serverFallback", true)
            .put("externalId", operationId)
            .put("amountTiyn", totalTiyn)
            .put("receivedAt", System.currentTimeMillis())
        api.action(
            JSONObject()
                .put("action", "pay_order")
                .put("id", order.id)
                .put("operationId", operationId)
                .put("reservationId", prepared.optString("reservationId"))
                .put("shiftId", snapshot.shiftId)
                .put("registerId", snapshot.selectedRegisterId)
                .put("paymentMethod", paymentMethod)
                .put("paymentBreakdown", paymentBreakdown(paymentMethod, totalTiyn))
                .put("fiscalConfirmation", confirmation)
        )
    } catch (error: Exception) {
        // Release the payment reservation on failure, then rethrow the original error.
        runCatching {
            api.action(
                JSONObject()
                    .put("action", "release_order_payment")
                    .put("id", order.id)
                    .put("operationId", operationId)
            )
        }
        throw error
    }
    // Reached only after pay_order succeeds; if prepare_order_payment throws, it does so before
    // the try, so no release is sent.
    _state.update {
        it.copy(
            message = "Оплата проведена",
            cart = emptyList(),
            currentOrderId = "",
        )
    }
    refresh()
}
