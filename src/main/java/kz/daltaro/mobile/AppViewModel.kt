/*
 * Drives the point-of-sale client screen state: one immutable UiState held in a StateFlow is
 * replaced through copy/update by every user action, background poll and server reply. Actions are
 * built as JSON payloads and sent through ApiClient inside the shared launch helper. That helper
 * marks the state busy, turns failures into a message, and can put a payload into the OfflineStore
 * queue when the network fails. Bootstrap data for the selected location is cached per location
 * and restored at start-up. A loop running every eight seconds reloads guest preorders and guest
 * additions so staff get one alert per new id.
 */
package kz.daltaro.mobile

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import org.json.JSONArray
import org.json.JSONObject
import java.io.IOException
import java.util.UUID

class AppViewModel(application: Application) : AndroidViewModel(application) {
    internal val api = ApiClient(application)
    private val store = OfflineStore(application)
    /**
     * The starting queue count is read from the offline store, so operations queued before the app
     * restarted show up before the first bootstrap arrives.
     */
    internal val _state = MutableStateFlow(UiState(queuedOperations = store.queueSize()))
    val state: StateFlow<UiState> = _state.asStateFlow()
    /**
     * Ids already alerted on, so each guest preorder alerts once. Cleared on logout. The poll,
     * a refresh and logout reach them from different threads, so they are used under the view
     * model's lock.
     */
    private val seenGuestPreorderIds = mutableSetOf<String>()
    /**
     * Works like seenGuestPreorderIds but holds guest order addition ids. The two sets are kept
     * apart so the same id in both lists is still handled once in each list.
     */
    private val seenGuestAdditionIds = mutableSetOf<String>()

    /**
     * The cached bootstrap is applied before the network refresh starts. The poll starts at once
     * but skips every cycle until a bootstrap has marked the session authenticated.
     */
    init { restoreAndRefresh(); startGuestPreorderPolling() }

    fun login(email: String, password: String) = launch { loginAndRefresh(email, password) }
    /**
     * The seen-id sets are cleared so that after the next login every pending guest request can
     * alert again. The state is replaced by a fresh UiState, which drops cart, selections and
     * loaded data.
     */
    fun logout() = launch {
        api.logout()
        synchronized(this@AppViewModel) {
            seenGuestPreorderIds.clear()
            seenGuestAdditionIds.clear()
        }
        _state.value = UiState(busy = false, authenticated = false)
    }

    /**
     * keepMessage is set because actions call refresh right after show. Without it, the success
     * message would be wiped as soon as the refresh started.
     */
    fun refresh() = launch(keepMessage = true) {
        val locationId = _state.value.selectedLocationId
        // A blank location gives "mobile/bootstrap" and the cache key "bootstrap:". A location
        // "L1" gives "mobile/bootstrap?locationId=L1" and the key "bootstrap:L1". The key with no
        // location is the one restoreAndRefresh reads back at start-up.
        val raw = api.request("mobile/bootstrap${if (locationId.isBlank()) "" else "?locationId=$locationId"}")
        store.putCache("bootstrap:$locationId", raw)
        applyBootstrap(Bootstrap.fromJson(raw), false)
        // When no location was selected yet, reload the bootstrap scoped to the location picked from the first response.
        val defaultLocationId = _state.value.selectedLocationId
        if (locationId.isBlank() && defaultLocationId.isNotBlank()) {
            val scopedRaw = api.request("mobile/bootstrap?locationId=$defaultLocationId")
            store.putCache("bootstrap:$defaultLocationId", scopedRaw)
            applyBootstrap(Bootstrap.fromJson(scopedRaw), false)
        }
        // Runs after the bootstrap, because the bootstrap may have picked a new register and
        // loadShift reads the register id from the state.
        loadShift()
        if (_state.value.data?.profile?.mode == AppMode.DIRECTOR) loadDashboard()
        // Runs only when every request above succeeded, so a full online round trip also asks the
        // queue to flush.
        OfflineStore.scheduleSync(getApplication())
    }

    /**
     * The dependent register, hall and table selections are blanked because they belong to the old
     * location. During the refresh, applyBootstrap then picks the first register of the new
     * location.
     */
    fun selectLocation(id: String) { _state.update { it.copy(selectedLocationId = id, selectedRegisterId = "", selectedHallId = "", selectedTableId = "") }; refresh() }
    /**
     * The shift id is blanked first, so another register's shift is never used while loadShift is
     * still waiting for its reply.
     */
    fun selectRegister(id: String) { _state.update { it.copy(selectedRegisterId = id, shiftId = "") }; launch { loadShift() } }
    fun selectHall(id: String) { _state.update { it.copy(selectedHallId = id, selectedTableId = "") } }
    fun selectTable(id: String) { _state.update { it.copy(selectedTableId = id, section = AppSection.SERVICE) } }
    fun section(value: AppSection) { _state.update { it.copy(section = value, message = null) } }
    fun clearMessage() { _state.update { it.copy(message = null) } }

    /**
     * For example, 1 guest with delta -1 stays at 1, and 99 with delta +1 stays at 99.
     */
    fun guests(delta: Int) = _state.update { it.copy(guests = (it.guests + delta).coerceIn(1, 99)) }
    fun add(item: MenuItem, modifiers: List<String> = emptyList(), comment: String = "") = _state.update {
        // Options are matched by name across every modifier group. A name that appears in two
        // groups adds both surcharges. For example, base 1500 tiyn plus options of 200 and 100
        // gives a line price of 1800 tiyn.
        val allModifiers = it.data?.modifierGroups.orEmpty().flatMap { group -> group.options }
        val selected = allModifiers.filter { option -> modifiers.contains(option.name) }
        val surcharge = selected.sumOf { option -> option.surchargeTiyn }
        // A line is merged only when product, comment and modifier list all match. List equality
        // depends on order, so the same modifiers given in a different order start a new line.
        val index = it.cart.indexOfFirst { line -> line.productId == item.id && line.modifiers == modifiers && line.comment == comment }
        val cart = it.cart.toMutableList()
        // A merged line keeps the price it was created with and adds 1000 milli, which is one
        // unit. Its stop-list flags are refreshed from the current menu item, and
        // stopListConfirmed is set equal to stopListed.
        if (index >= 0) cart[index] = cart[index].copy(quantityMilli = cart[index].quantityMilli + 1_000, stopListed = item.stopListed, stopListConfirmed = item.stopListed)
        else cart += OrderLine(productId = item.id, name = item.name, unit = item.unit, quantityMilli = 1_000, priceTiyn = item.priceTiyn + surcharge, comment = comment, modifiers = modifiers, stopListed = item.stopListed, stopListConfirmed = item.stopListed)
        it.copy(cart = cart)
    }

    /**
     * Lines that already have a server id are matched by that id. Local lines with a blank id are
     * matched by product, modifiers, comment and course, so two local variants of one product
     * change separately.
     */
    fun changeQuantity(target: OrderLine, deltaMilli: Int) = _state.update {
            val updated = it.cart.mapNotNull { line ->
                val sameLine = if (target.id.isNotBlank()) line.id == target.id else line.id.isBlank() && line.productId == target.productId && line.modifiers == target.modifiers && line.comment == target.comment && line.course == target.course
                if (!sameLine) return@mapNotNull line
                val next = line.copy(quantityMilli = line.quantityMilli + deltaMilli)
                // A result of zero or less, or one below what the server already holds, removes
                // the line from the cart. For example, server 2000 and cart 2000 with delta -1000
                // gives 1000, which is under 2000, so the line is dropped.
                if (next.quantityMilli > 0 && next.quantityMilli >= line.serverQuantityMilli) next else null
            }
            it.copy(cart = updated)
        }

    /**
     * Quantity added only locally, above the server amount, is reduced in the cart. A saved line
     * that was already sent to the kitchen is cancelled on the server instead. Anything else falls
     * through to a local decrease.
     */
    fun decreaseLine(line: OrderLine) {
        if (line.quantityMilli > line.serverQuantityMilli) {
            changeQuantity(line, -1_000)
            return
        }
        if (line.id.isNotBlank() && line.sentQuantityMilli > 0) {
            // At most one unit is cancelled per tap. For example, 500 milli sent gives a cancel of
            // 500, sent as 0.5.
            val quantity = minOf(1_000, line.sentQuantityMilli)
            val payload = JSONObject()
                .put("action", "cancel_order_line")
                .put("id", _state.value.currentOrderId)
                .put("lineId", line.id)
                .put("quantity", quantity / 1000.0)
                .put("reason", "Отмена сотрудником")
                .put("operationId", UUID.randomUUID().toString())
            // Launched without queueing, so a network failure only shows a message and nothing is
            // cancelled later.
            launch {
                val saved = toServiceOrder(api.action(payload))
                loadOrder(saved)
                // The message is set before refresh, which keeps it through its keepMessage
                // launch.
                show("Позиция отменена, отмена отправлена на кухню")
                refresh()
            }
            return
        }
        changeQuantity(line, -1_000)
    }

    fun clearCart() = _state.update { it.copy(selectedTableId = "", cart = emptyList(), guests = 1, currentOrderId = "") }

    fun saveOrder(submit: Boolean) {
        val snapshot = _state.value
        // Each check returns early with a message and sends nothing. The waiter mode also requires
        // a table.
        if (snapshot.cart.isEmpty()) return show("Добавьте позиции в заказ")
        if (snapshot.selectedLocationId.isBlank()) return show("Выберите торговую точку")
        if (snapshot.data?.profile?.mode == AppMode.WAITER && snapshot.selectedTableId.isBlank()) return show("Выберите стол перед отправкой заказа")
        // An order already opened keeps its id. Otherwise a new client id of the form
        // "order:<uuid>" is made, so a queued replay targets the same order.
        val orderId = snapshot.currentOrderId?.takeIf { it.isNotBlank() } ?: "order:${UUID.randomUUID()}"
        val existingOrder = snapshot.data?.orders?.firstOrNull { order -> order.id == snapshot.currentOrderId }
        // An order the server already has as submitted or ready only takes its added quantities
        // through add_order_items. Any other state sends the whole cart with save_order.
        val sendingAddition = existingOrder?.status in listOf("submitted", "ready")
        val newLines = pendingAdditions(snapshot.cart)
        if (sendingAddition && newLines.isEmpty()) return show("Нет новых позиций для дозаказа")
        val saveOperationId = UUID.randomUUID().toString()
        // Save and submit each get their own operation id, because both can be queued and replayed
        // as two separate operations.
        val payload = if (sendingAddition) JSONObject().put("action", "add_order_items").put("id", orderId).put("operationId", saveOperationId).put("lines", linesJson(newLines))
        else orderSavePayload(snapshot, orderId, saveOperationId, snapshot.cart)
        val sendOperationId = UUID.randomUUID().toString()
        val sendPayload = if (submit) JSONObject().put("action", "submit_order").put("id", orderId).put("operationId", sendOperationId) else null
        // If the network fails, the save payload is queued first and then the submit payload, in
        // that order. The queueing branch of launch also empties the cart.
        launch(queueOnNetworkError = true, queuedPayload = payload, followupPayload = sendPayload) {
            val saved = toServiceOrder(api.action(payload))
            // The id in sendPayload is overwritten in place with the id the server returned. This
            // is the same object handed to launch as followupPayload.
            if (sendPayload != null) api.action(sendPayload.put("id", saved.id))
            _state.update {
                it.copy(
                    selectedTableId = "",
                    cart = emptyList(),
                    currentOrderId = "",
                    message = when {
                        submit && sendingAddition -> "Дозаказ отправлен в очередь печати кухни"
                        submit -> "Заказ отправлен в очередь печати кухни"
                        else -> "Заказ сохранён"
                    },
                )
            }
            refresh()
        }
    }

    /**
     * The server lines go straight into the cart, carrying their server and sent quantities. This
     * lets decreaseLine and pendingAdditions tell new quantity apart from quantity already saved.
     */
    fun loadOrder(order: ServiceOrder) = _state.update { it.copy(currentOrderId = order.id, selectedLocationId = order.locationId, selectedHallId = order.hallId.orEmpty(), selectedTableId = order.tableId.orEmpty(), selectedRegisterId = order.registerId.orEmpty(), guests = order.guests, cart = order.lines, section = AppSection.SERVICE) }
    fun markReady(order: ServiceOrder) = orderAction(order, "ready_order", "Заказ готов")
    fun cancel(order: ServiceOrder) = orderAction(order, "cancel_order", "Заказ отменён")
    fun printGuestOrder(order: ServiceOrder) = orderAction(order, "print_guest_order", "Заказ ${order.number} отправлен на гостевой принтер")
    fun printCustomerPrecheck(order: ServiceOrder) = orderAction(order, "print_customer_precheck", "Предварительный счёт ${order.number} отправлен на кассовый принтер")

    fun acceptAddition(addition: GuestOrderAddition) = additionAction(addition, "accept_guest_order_addition", "Дозаказ принят")
    fun rejectAddition(addition: GuestOrderAddition) = additionAction(addition, "reject_guest_order_addition", "Дозаказ отклонён")

    /**
     * No operation id is attached and no queueing is enabled, so a network failure only shows the
     * connection message.
     */
    private fun additionAction(addition: GuestOrderAddition, action: String, success: String) {
        val payload = JSONObject().put("action", action).put("id", addition.id)
        if (action == "reject_guest_order_addition") payload.put("reason", "Позиции временно недоступны")
        launch { api.action(payload); show(success); refresh() }
    }

    /**
     * The currently selected register and shift go with the accept, even when they are blank.
     */
    fun acceptPreorder(preorder: GuestPreorder) {
        val snapshot = _state.value
        val payload = JSONObject()
            .put("action", "accept_guest_preorder")
            .put("id", preorder.id)
            .put("registerId", snapshot.selectedRegisterId)
            .put("shiftId", snapshot.shiftId)
        launch {
            api.action(payload)
            show("Предзаказ ${preorder.number} принят и отправлен на кухню")
            refresh()
        }
    }
    fun rejectPreorder(preorder: GuestPreorder) {
        val payload = JSONObject().put("action", "reject_guest_preorder").put("id", preorder.id).put("reason", "Позиции временно недоступны")
        launch { api.action(payload); show("Предзаказ ${preorder.number} отклонён"); refresh() }
    }

    private fun orderAction(order: ServiceOrder, action: String, success: String) {
        val payload = JSONObject().put("action", action).put("id", order.id).put("operationId", UUID.randomUUID().toString())
        if (action == "cancel_order") payload.put("reason", "Отмена сотрудником")
        // Every order action except cancel_order is queued when the network fails. A cancel only
        // reports the failure.
        launch(queueOnNetworkError = action != "cancel_order", queuedPayload = payload) { api.action(payload); show(success); refresh() }
    }

    /**
     * Not queued offline. A network error leaves the cart in place and shows the connection
     * message.
     */
    fun pay(paymentMethod: String) {
        val snapshot = _state.value
        if (snapshot.shiftId.isBlank()) return show("Сначала откройте кассовую смену")
        if (snapshot.cart.isEmpty()) return show("Корзина пуста")
        if (snapshot.selectedRegisterId.isBlank()) return show("Выберите кассу")
        val orderId = snapshot.currentOrderId?.takeIf { it.isNotBlank() } ?: "order:${UUID.randomUUID()}"
        val existingOrder = snapshot.data?.orders?.firstOrNull { order -> order.id == snapshot.currentOrderId }
        val sendingAddition = existingOrder?.status in listOf("submitted", "ready")
        val newLines = pendingAdditions(snapshot.cart)
        val saveOperationId = UUID.randomUUID().toString()
        // There are three cases. An addition with new quantity is saved as add_order_items. An
        // addition with nothing new saves nothing. A new or draft order is saved as a full
        // save_order.
        val savePayload = if (sendingAddition && newLines.isNotEmpty()) {
            JSONObject().put("action", "add_order_items").put("id", orderId).put("operationId", saveOperationId).put("lines", linesJson(newLines))
        } else if (sendingAddition) {
            null
        } else {
            orderSavePayload(snapshot, orderId, saveOperationId, snapshot.cart)
        }
        launch {
            if (savePayload != null) api.action(savePayload)
            // For an addition, the sale names the existing order and sends an empty item list.
            // Otherwise it sends the whole cart, and the null orderId puts no key under org.json.
            // The total sums priceTiyn times quantityMilli divided by 1000 per line, so 1700 tiyn
            // at 1500 milli gives 2550. The integer division truncates each line.
            val sale = api.cash(JSONObject().put("action", "sale").put("operationId", UUID.randomUUID().toString()).put("locationId", snapshot.selectedLocationId).put("registerId", snapshot.selectedRegisterId).put("shiftId", snapshot.shiftId).put("orderId", existingOrder?.id.takeIf { sendingAddition }).put("items", if (sendingAddition) JSONArray() else linesJson(snapshot.cart)).put("paymentMethod", paymentMethod).put("paymentBreakdown", paymentBreakdown(paymentMethod, snapshot.cart.sumOf { it.priceTiyn * it.quantityMilli / 1_000 })))
            // The added items are submitted to the kitchen only after the sale succeeded.
            if (sendingAddition && newLines.isNotEmpty()) api.action(JSONObject().put("action", "submit_order").put("id", existingOrder?.id).put("operationId", UUID.randomUUID().toString()))
            val saleId = sale.optString("id")
            // The new receipt is put ahead of the known sales so it shows before refresh reloads
            // the list. The receipt number falls back to "Продажа" when the reply has none.
            _state.update { it.copy(cart = emptyList(), guests = 1, currentOrderId = "", message = "Чек продажи сформирован", data = it.data?.copy(sales = listOf(SaleReceipt(saleId, sale.optString("number", "Продажа"), snapshot.cart.sumOf { item -> item.priceTiyn * item.quantityMilli / 1_000 }, snapshot.cart.size, saleId)) + it.data.sales)) }
            refresh()
        }
    }

    /**
     * Tiyn become currency units by dividing by 100, and a negative total becomes 0. For example,
     * 2550 paid by "card" gives card 25.5 with cash and the third key at 0. An unknown method puts
     * 0 in all three keys.
     */
    internal fun paymentBreakdown(paymentMethod: String, totalTiyn: Long): JSONObject {
        val money = totalTiyn.coerceAtLeast(0) / 100.0
        return JSONObject()
            .put("cash", if (paymentMethod == "cash") money else 0)
            .put("card", if (paymentMethod == "card" || paymentMethod == "bank_card") money else 0)
            .put("kaspi", if (paymentMethod == "mobile" || paymentMethod == "mobile_payment") money else 0)
    }

    /**
     * For example, quantity 3000 with 2000 on the server yields a copy with 1000. Lines with no
     * increase are left out.
     */
    private fun pendingAdditions(lines: List<OrderLine>): List<OrderLine> = lines.mapNotNull { line ->
        val pending = line.quantityMilli - line.serverQuantityMilli
        line.copy(quantityMilli = pending).takeIf { pending > 0 }
    }

    internal fun toServiceOrder(response: JSONObject): ServiceOrder = response.optObject("order").toServiceOrder()
    private fun linesJson(lines: List<OrderLine>): JSONArray = JSONArray().apply { lines.forEach { put(it.toJson()) } }
    /**
     * Blank selections are sent as empty strings, not left out.
     */
    private fun orderSavePayload(snapshot: UiState, orderId: String, operationId: String, lines: List<OrderLine>): JSONObject = JSONObject().put("action", "save_order").put("id", orderId).put("operationId", operationId).put("locationId", snapshot.selectedLocationId).put("registerId", snapshot.selectedRegisterId).put("shiftId", snapshot.shiftId).put("hallId", snapshot.selectedHallId).put("tableId", snapshot.selectedTableId).put("guests", snapshot.guests).put("lines", linesJson(lines))

    fun openShift(openingCash: Double) {
        val snapshot = _state.value
        if (snapshot.selectedLocationId.isBlank() || snapshot.selectedRegisterId.isBlank()) return show("Выберите точку и кассу")
        launch {
            val response = api.cash(JSONObject().put("action", "open").put("operationId", UUID.randomUUID().toString()).put("locationId", snapshot.selectedLocationId).put("registerId", snapshot.selectedRegisterId).put("openingCash", openingCash))
            // A reply with no shift object sets the shift id to "", which leaves the screen with
            // no open shift.
            val id = response.optJSONObject("shift")?.optString("id").orEmpty()
            _state.update { it.copy(shiftId = id, message = "Смена открыта") }
        }
    }

    fun closeShift(actualCash: Double) {
        val snapshot = _state.value
        if (snapshot.shiftId.isBlank()) return show("Нет открытой смены")
        launch {
            api.cash(JSONObject().put("action", "close").put("operationId", UUID.randomUUID().toString()).put("locationId", snapshot.selectedLocationId).put("registerId", snapshot.selectedRegisterId).put("shiftId", snapshot.shiftId).put("actualCash", actualCash))
            _state.update { it.copy(shiftId = "", message = "Смена закрыта") }
        }
    }

    fun cashEvent(direction: String, amount: Double) {
        val snapshot = _state.value
        if (snapshot.shiftId.isBlank()) return show("Нет открытой смены")
        // Any direction other than "in" is reported as a withdrawal.
        launch { api.cash(JSONObject().put("action", "cash_event").put("operationId", UUID.randomUUID().toString()).put("locationId", snapshot.selectedLocationId).put("registerId", snapshot.selectedRegisterId).put("shiftId", snapshot.shiftId).put("direction", direction).put("amount", amount)); show(if (direction == "in") "Внесение проведено" else "Изъятие проведено") }
    }

    fun refund(saleId: String) {
        val snapshot = _state.value
        if (snapshot.shiftId.isBlank() || saleId.isBlank()) return show("Укажите продажу и открытую смену")
        // The sale id is trimmed only here, after the blank check, so an all-space id gets through
        // that check as non-blank.
        launch { api.cash(JSONObject().put("action", "refund").put("operationId", UUID.randomUUID().toString()).put("saleId", saleId.trim()).put("shiftId", snapshot.shiftId).put("locationId", snapshot.selectedLocationId).put("registerId", snapshot.selectedRegisterId)); show("Возврат оформлен"); refresh() }
    }

    fun saveHall(name: String) {
        val location = _state.value.selectedLocationId
        if (location.isBlank() || name.isBlank()) return show("Выберите точку и введите название")
        launch { api.action(JSONObject().put("action", "save_hall").put("locationId", location).put("name", name.trim())); show("Зал создан"); refresh() }
    }

    fun saveTable(name: String, seats: Int) {
        val snapshot = _state.value
        if (snapshot.selectedHallId.isBlank() || name.isBlank()) return show("Выберите зал и введите стол")
        launch { api.action(JSONObject().put("action", "save_table").put("locationId", snapshot.selectedLocationId).put("hallId", snapshot.selectedHallId).put("name", name.trim()).put("seats", seats)); show("Стол создан"); refresh() }
    }

    /**
     * Only the cache written for the blank location is read at start. It is applied as offline,
     * which marks its guest ids as seen without alerting.
     */
    private fun restoreAndRefresh() { store.getCache("bootstrap:")?.let { applyBootstrap(Bootstrap.fromJson(it), true) }; refresh() }
    private fun applyBootstrap(data: Bootstrap, offline: Boolean) {
        // The seen sets are filled before the state changes. Cached data therefore never alerts,
        // and the same ids do not alert again when live data arrives.
        detectGuestPreorders(data.guestPreorders, alert = !offline)
        detectGuestAdditions(data.guestOrderAdditions, alert = !offline)
        _state.update {
            it.copy(
                busy = false,
                authenticated = true,
                offline = offline,
                data = data,
                selectedLocationId = it.selectedLocationId.takeIf { id -> data.locations.any { location -> location.id == id } } ?: data.locations.firstOrNull()?.id.orEmpty(),
                selectedRegisterId = it.selectedRegisterId.takeIf { id -> data.registers.any { register -> register.id == id } } ?: data.registers.firstOrNull { register -> register.locationId == (it.selectedLocationId.takeIf { locationId -> data.locations.any { location -> location.id == locationId } } ?: data.locations.firstOrNull()?.id.orEmpty()) }?.id.orEmpty(),
                queuedOperations = store.queueSize(),
            )
        }
    }

    /**
     * Lasts as long as viewModelScope. Each failure is swallowed by runCatching. A success
     * replaces only the two guest lists, and nothing is replaced while data is still null.
     */
    private fun startGuestPreorderPolling() {
        viewModelScope.launch(Dispatchers.IO) {
            while (true) {
                delay(8_000)
                val snapshot = _state.value
                // offline stays true after a cached restore or a queued operation until a refresh
                // succeeds, so polling stops in that time.
                if (!snapshot.authenticated || snapshot.offline) continue
                runCatching { api.bootstrap(snapshot.selectedLocationId) }
                    .onSuccess { data ->
                        detectGuestPreorders(data.guestPreorders, alert = true)
                        detectGuestAdditions(data.guestOrderAdditions, alert = true)
                        _state.update { current -> current.copy(data = current.data?.copy(guestPreorders = data.guestPreorders, guestOrderAdditions = data.guestOrderAdditions)) }
                    }
            }
        }
    }

    /**
     * Synchronized on the view model, the same lock logout uses, because the poll and refreshes
     * call it from IO threads. A batch of several new preorders raises one alert, naming the one
     * with the latest submittedAt.
     */
    @Synchronized private fun detectGuestPreorders(preorders: List<GuestPreorder>, alert: Boolean) {
        val newPreorders = preorders
            .filter { it.status in listOf("submitted", "needs_confirmation") }
            .filterNot { it.id in seenGuestPreorderIds }
        val newest = newPreorders.maxByOrNull { it.submittedAt }
        newPreorders.forEach { seenGuestPreorderIds += it.id }
        if (alert && newest != null) {
            _state.update {
                it.copy(
                    guestPreorderAlertSequence = it.guestPreorderAlertSequence + 1,
                    guestPreorderAlertMessage = "Новый QR-заказ ${newest.number} · ${newest.hallName} · ${newest.tableName}",
                )
            }
        }
    }

    /**
     * Uses the same sequence and message fields as preorders, so a new addition replaces any
     * preorder alert still pending.
     */
    @Synchronized private fun detectGuestAdditions(additions: List<GuestOrderAddition>, alert: Boolean) {
        val newAdditions = additions
            .filter { it.status in listOf("submitted", "needs_confirmation") }
            .filterNot { it.id in seenGuestAdditionIds }
        val newest = newAdditions.maxByOrNull { it.submittedAt }
        newAdditions.forEach { seenGuestAdditionIds += it.id }
        if (alert && newest != null) {
            _state.update {
                it.copy(
                    guestPreorderAlertSequence = it.guestPreorderAlertSequence + 1,
                    guestPreorderAlertMessage = "Новый дозаказ ${newest.orderNumber} · ${newest.tableName}",
                )
            }
        }
    }

    private suspend fun loadShift() {
        val snapshot = _state.value
        if (snapshot.selectedRegisterId.isBlank()) return
        // Failures are ignored and the old shift id stays. A reply with no shift sets it to "".
        runCatching { api.request("cash?registerId=${snapshot.selectedRegisterId}&locationId=${snapshot.selectedLocationId}") }.onSuccess { data -> val id = data.optJSONObject("shift")?.optString("id").orEmpty(); _state.update { it.copy(shiftId = id) } }
    }
    /**
     * Failures are ignored, and the last dashboard stays in place.
     */
    private suspend fun loadDashboard() { runCatching { api.dashboard() }.onSuccess { data -> _state.update { it.copy(dashboard = data) } } }
    private fun show(message: String) = _state.update { it.copy(message = message) }
    /**
     * Every action runs on IO with busy set and the old message cleared; a refresh keeps the message
     * of the action that called it. A 401 marks the session
     * unauthenticated. An IOException is queued only when queueing is enabled and a payload is
     * given. Busy is always reset.
     */
    private fun launch(
        queueOnNetworkError: Boolean = false,
        queuedPayload: JSONObject? = null,
        followupPayload: JSONObject? = null,
        keepMessage: Boolean = false,
        block: suspend () -> Unit,
    ) {
        // A block that calls refresh starts a second launch and does not wait for it. The outer
        // finally clears busy while the refresh sets it again on its own.
        viewModelScope.launch(Dispatchers.IO) {
            _state.update { it.copy(busy = true, message = it.message.takeIf { keepMessage }) }
            try { block() }
            catch (exception: ApiException) { if (exception.status == 401) _state.update { it.copy(authenticated = false) }; show(exception.message) }
            catch (_: IOException) {
                if (queueOnNetworkError && queuedPayload != null) {
                    store.enqueue(queuedPayload)
                    followupPayload?.let { store.enqueue(it) }
                    OfflineStore.scheduleSync(getApplication())
                    // The cart and current order are cleared because their operations now live in
                    // the queue. offline is set so polling stops until a refresh succeeds.
                    _state.update { it.copy(offline = true, cart = emptyList(), currentOrderId = "", queuedOperations = store.queueSize(), message = "Нет связи: операция сохранена и будет отправлена автоматически") }
                } else show("Нет соединения с сервером")
            }
            catch (exception: Exception) { show(exception.message ?: "Не удалось выполнить операцию") }
            finally { _state.update { it.copy(busy = false) } }
        }
    }
}
