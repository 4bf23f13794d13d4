// Stand-in for the POS backend that ApiClient talks to, which can't be had here: a small working
// server on com.sun.net.httpserver and org.json, on 127.0.0.1. Its state lives in memory, seeded from
// stubs/pos-seed.json, and every answer is computed from that state and the request. It serves only
// the paths and actions that the app sends, with the errors that ApiClient.readableError names.
package kz.daltaro.mobile.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.UUID
import kotlin.math.roundToLong
import org.json.JSONArray
import org.json.JSONObject

class PosServerStandIn(seed: File = File("stubs/pos-seed.json"), port: Int = 0) {
    private val data = JSONObject(seed.readText())
    private fun seeded(key: String): MutableList<JSONObject> = objects(data.optJSONArray(key) ?: JSONArray()).toMutableList()
    private val users = seeded("users")
    private val locations = seeded("locations")
    private val registers = seeded("registers")
    internal val halls = seeded("halls")
    internal val tables = seeded("tables")
    private val menu = seeded("menu")
    internal val orders = seeded("orders").onEach(::recount)
    internal val preorders = seeded("guestPreorders")
    internal val additions = seeded("guestOrderAdditions")
    internal val shifts = mutableListOf<JSONObject>()
    internal val sales = mutableListOf<JSONObject>()
    /** What went to the kitchen, guest and cash printers, in order. */
    internal val printed = mutableListOf<JSONObject>()
    internal val reservations = mutableMapOf<String, JSONObject>()
    internal val sessions = mutableMapOf<String, JSONObject>()
    private val answered = mutableMapOf<String, String>()
    private var sequence = 100
    private var server: HttpServer? = null
    var port = port
        private set
    val url get() = "http://127.0.0.1:$port/api/v2"

    /** Starts on the given port or a free one, and on the same port after a stop. */
    fun start(): PosServerStandIn {
        server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply { createContext("/api/v2/", ::handle); start() }
        port = server!!.address.port
        return this
    }

    fun stop() { server?.stop(0); server = null }

    /** Reads the state between requests. */
    fun <T> inspect(block: PosServerStandIn.() -> T): T = synchronized(this) { block() }

    private class Failure(val status: Int, val body: JSONObject) : Exception()
    private fun fail(status: Int, error: String, extra: JSONObject = JSONObject()): Nothing = throw Failure(status, extra.put("error", error))

    private fun handle(exchange: HttpExchange) = exchange.use {
        val path = exchange.requestURI.path.removePrefix("/api/v2/")
        val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }.associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        val body = exchange.requestBody.readBytes().decodeToString().let { if (it.isBlank()) JSONObject() else JSONObject(it) }
        // A resent operation answers as it did the first time; prepare, pay and release share one id.
        val operation = body.optString("operationId").takeIf { it.isNotBlank() }?.let { "$path ${body.optString("action")} $it" }
        val (status, answer) = synchronized(this) {
            answered[operation]?.let { 200 to it } ?: try {
                200 to route(exchange, "${exchange.requestMethod} $path", query, body).toString().also { if (operation != null) answered[operation] = it }
            } catch (failure: Failure) {
                failure.status to failure.body.toString()
            } catch (error: Exception) {
                400 to JSONObject().put("error", "invalid_request").put("message", error.message).toString()
            }
        }
        val bytes = answer.toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private fun route(exchange: HttpExchange, call: String, query: Map<String, String>, body: JSONObject): JSONObject {
        if (call == "POST auth/login") {
            val user = users.firstOrNull { it.getString("email").equals(body.optString("email"), true) && it.getString("password") == body.optString("password") }
                ?: fail(401, "invalid_credentials", JSONObject().put("message", "Неверный email или пароль"))
            val session = UUID.randomUUID().toString()
            sessions[session] = user
            exchange.responseHeaders.add("Set-Cookie", "sid=$session; Path=/; HttpOnly")
            return JSONObject().put("profile", profile(user))
        }
        val session = exchange.requestHeaders.getFirst("Cookie")?.substringAfter("sid=")?.substringBefore(';').orEmpty()
        val user = sessions[session] ?: fail(401, "unauthorized", JSONObject().put("message", "Войдите в систему"))
        return when (call) {
            "POST auth/logout" -> JSONObject().put("loggedOut", sessions.remove(session) != null)
            "GET mobile/bootstrap" -> bootstrap(user, location(query["locationId"]))
            "GET mobile/preorders" -> JSONObject().put("guestPreorders", JSONArray(preorders.filter { it.getString("locationId") == location(query["locationId"]) }.map(::preorderJson)))
            "POST mobile/actions" -> action(user, body)
            "GET cash" -> { allow(user, TILL); JSONObject().put("shift", shifts.firstOrNull { it.getString("registerId") == query["registerId"] && it.getString("status") == "open" } ?: JSONObject.NULL) }
            "POST cash" -> { allow(user, TILL); cash(user, body) }
            "POST sales" -> { allow(user, TILL); sale(user, body) }
            "GET dashboard" -> { allow(user, listOf("director")); dashboard() }
            "GET admin" -> { allow(user, MANAGERS); JSONObject().put("users", JSONArray(users.map(::profile))).put("locations", JSONArray(locations)).put("registers", JSONArray(registers)).put("halls", JSONArray(halls)).put("tables", JSONArray(tables)) }
            else -> fail(404, "not_found")
        }
    }

    private fun allow(user: JSONObject, modes: List<String>) { if (user.getString("mode") !in modes) fail(403, "operation_forbidden") }
    private fun profile(user: JSONObject) = JSONObject(user, arrayOf("id", "email", "displayName", "roleName", "mode", "permissions", "isOwner"))
    private fun location(requested: String?) = locations.firstOrNull { it.getString("id") == requested }?.getString("id") ?: locations.first().getString("id")
    private fun order(id: String) = orders.firstOrNull { it.getString("id") == id }
    private fun product(id: String) = menu.firstOrNull { it.getString("id") == id }
    private fun table(id: String?) = tables.firstOrNull { it.getString("id") == id }
    private fun occupied(tableId: String, exceptOrderId: String = "") = orders.any { it.optString("tableId") == tableId && it.getString("id") != exceptOrderId && it.getString("status") in ACTIVE }
    private fun routes(): List<String> = data.getJSONObject("kitchenPrinting").getJSONArray("routes").let { array -> List(array.length()) { array.getString(it) } }

    private fun bootstrap(user: JSONObject, locationId: String): JSONObject {
        val active = orders.filter { it.getString("locationId") == locationId && it.getString("status") in ACTIVE }
        val printing = data.getJSONObject("kitchenPrinting")
        val routes = routes()
        return JSONObject()
            .put("dineInServiceChargePercent", data.getDouble("dineInServiceChargePercent"))
            .put("profile", profile(user))
            .put("locations", JSONArray(locations))
            .put("registers", JSONArray(registers))
            .put("menu", JSONArray(menu))
            .put("modifierGroups", data.getJSONArray("modifierGroups"))
            .put("halls", JSONArray(halls.filter { it.getString("locationId") == locationId }))
            .put("tables", JSONArray(tables.filter { it.getString("locationId") == locationId }.map { JSONObject(it.toString()).put("status", if (occupied(it.getString("id"))) "occupied" else "free") }))
            .put("orders", JSONArray(active))
            .put("guestPreorders", JSONArray(preorders.filter { it.getString("locationId") == locationId }.map(::preorderJson)))
            .put("guestOrderAdditions", JSONArray(additions.filter { order(it.getString("orderId"))?.getString("locationId") == locationId }.map(::additionJson)))
            .put("kitchenPrinting", JSONObject().put("configured", routes.isNotEmpty()).put("agentOnline", printing.getBoolean("agentOnline")).put("routeCount", routes.size).put("printerCount", printing.getInt("printerCount")).put("lastSeenAt", System.currentTimeMillis()))
            .put("sales", JSONArray(sales.filter { it.getString("locationId") == locationId && !it.getBoolean("refunded") }.reversed().map { JSONObject(it, arrayOf("id", "number", "totalTiyn", "itemCount")).put("saleId", it.getString("id")) }))
    }

    /** A guest's lines priced from the menu, with the modifiers' surcharges. */
    private fun guestLines(lines: JSONArray): List<JSONObject> = objects(lines).map { line ->
        val product = product(line.getString("productId")) ?: fail(404, "product_not_found")
        val modifiers = line.optJSONArray("modifiers") ?: JSONArray()
        val surcharge = objects(data.getJSONArray("modifierGroups")).flatMap { objects(it.getJSONArray("options")) }.filter { option -> (0 until modifiers.length()).any { modifiers.getString(it) == option.getString("name") } }.sumOf { it.getLong("surchargeTiyn") }
        val quantity = line.getInt("quantityMilli")
        JSONObject().put("productId", product.getString("id")).put("productName", product.getString("name")).put("unit", product.getString("unit")).put("quantityMilli", quantity)
            .put("unitPriceTiyn", product.getLong("priceTiyn") + surcharge).put("lineTotalTiyn", quantity * (product.getLong("priceTiyn") + surcharge) / 1000)
            .put("modifiers", modifiers).put("comment", line.optString("comment"))
    }

    private fun preorderJson(preorder: JSONObject): JSONObject {
        val table = table(preorder.getString("tableId"))!!
        val lines = guestLines(preorder.getJSONArray("lines"))
        return JSONObject(preorder.toString()).put("hallName", halls.first { it.getString("id") == table.getString("hallId") }.getString("name")).put("tableName", table.getString("name"))
            .put("lines", JSONArray(lines)).put("totalTiyn", lines.sumOf { it.getLong("lineTotalTiyn") })
    }

    private fun additionJson(addition: JSONObject): JSONObject {
        val order = order(addition.getString("orderId"))!!
        val lines = guestLines(addition.getJSONArray("lines"))
        return JSONObject(addition.toString()).put("orderNumber", order.getString("number")).put("tableName", table(order.optString("tableId"))?.getString("name").orEmpty())
            .put("lines", JSONArray(lines)).put("totalTiyn", lines.sumOf { it.getLong("lineTotalTiyn") })
    }

    /** A new order line, pending until the order is sent to the kitchen. */
    private fun newLine(productId: String, name: String, unit: String, quantityMilli: Int, priceTiyn: Long, comment: String, modifiers: JSONArray, course: Int) = JSONObject()
        .put("id", "line-${++sequence}").put("productId", productId).put("productName", name).put("unit", unit).put("quantityMilli", quantityMilli).put("unitPriceTiyn", priceTiyn)
        .put("comment", comment).put("modifiers", modifiers).put("course", course).put("originalQuantityMilli", quantityMilli).put("cancelledQuantityMilli", 0)
        .put("sentQuantityMilli", 0).put("pendingQuantityMilli", quantityMilli).put("status", "pending")

    /** A guest's lines as new order lines. */
    private fun guestOrderLines(lines: JSONArray) = guestLines(lines).map {
        newLine(it.getString("productId"), it.getString("productName"), it.getString("unit"), it.getInt("quantityMilli"), it.getLong("unitPriceTiyn"), it.getString("comment"), it.getJSONArray("modifiers"), 1)
    }

    /** Lines as the app sends them (quantity and price in units); a stop-listed dish must be confirmed. */
    private fun requestLines(lines: JSONArray) = objects(lines).map { line ->
        if (product(line.getString("productId"))?.optBoolean("stopListed") == true && !line.optBoolean("stopListConfirmed")) fail(409, "stop_list_confirmation_required")
        newLine(line.getString("productId"), line.optString("name"), line.optString("unit", "шт"), (line.getDouble("quantity") * 1000).roundToLong().toInt(), (line.getDouble("price") * 100).roundToLong(),
            line.optString("comment"), line.optJSONArray("modifiers") ?: JSONArray(), line.optInt("course", 1))
    }

    /** Totals as the app counts them: the dine-in charge is added to each unit price, rounded, and each line truncates. */
    private fun recount(order: JSONObject): JSONObject {
        val percent = if (order.optString("tableId").isBlank() || order.isNull("tableId")) 0.0 else data.getDouble("dineInServiceChargePercent")
        val basisPoints = (percent * 100).toLong()
        val lines = objects(order.getJSONArray("lines"))
        val subtotal = lines.sumOf { it.getInt("quantityMilli") * it.getLong("unitPriceTiyn") / 1000 }
        val total = lines.sumOf { it.getInt("quantityMilli") * ((it.getLong("unitPriceTiyn") * (10_000 + basisPoints) + 5_000) / 10_000) / 1000 }
        return order.put("subtotalTiyn", subtotal).put("discountTiyn", 0).put("serviceChargeTiyn", total - subtotal).put("serviceChargePercent", percent).put("totalTiyn", total).put("version", order.optInt("version") + 1)
    }

    private fun print(printer: String, kind: String, order: JSONObject, lines: List<JSONObject>) {
        printed += JSONObject().put("printer", printer).put("kind", kind).put("orderId", order.getString("id")).put("number", order.getString("number")).put("totalTiyn", order.getLong("totalTiyn"))
            .put("lines", JSONArray(lines.map { JSONObject().put("productName", it.getString("productName")).put("quantityMilli", it.getInt("quantityMilli")) }))
    }

    /** Pending quantities become sent, and the kitchen prints them; every dish's workshop needs a printer route. */
    private fun sendToKitchen(order: JSONObject) {
        val pending = objects(order.getJSONArray("lines")).filter { it.getInt("pendingQuantityMilli") > 0 }
        val routes = routes()
        val unrouted = pending.mapNotNull { product(it.getString("productId"))?.optString("workshop") }.filter { it !in routes }.distinct()
        if (unrouted.isNotEmpty()) fail(409, "print_route_not_configured", JSONObject().put("workshops", JSONArray(unrouted)))
        print("kitchen", "order", order, pending.map { JSONObject(it.toString()).put("quantityMilli", it.getInt("pendingQuantityMilli")) })
        pending.forEach { it.put("sentQuantityMilli", it.getInt("sentQuantityMilli") + it.getInt("pendingQuantityMilli")).put("pendingQuantityMilli", 0).put("status", "sent") }
        order.put("status", "submitted")
    }

    private fun activeOrder(body: JSONObject, statuses: List<String> = ACTIVE): JSONObject {
        val order = order(body.optString("id")) ?: fail(404, "order_not_found")
        if (order.getString("status") !in statuses) fail(409, "order_not_editable")
        return order
    }

    private fun action(user: JSONObject, body: JSONObject): JSONObject {
        val answer = JSONObject()
        when (body.optString("action")) {
            "save_order" -> {
                val id = body.getString("id")
                val existing = order(id)?.also { if (it.getString("status") != "draft") fail(409, "order_not_editable") }
                val tableId = body.optString("tableId").ifBlank { null }
                if (tableId != null && table(tableId) == null) fail(404, "table_not_found")
                if (tableId != null && occupied(tableId, id)) fail(409, "table_occupied")
                val lines = requestLines(body.getJSONArray("lines"))
                val order = existing ?: JSONObject().put("id", id).put("number", "${orders.size + 101}").put("status", "draft").put("waiterName", user.getString("displayName")).also { orders += it }
                for (key in listOf("registerId", "shiftId", "hallId")) order.put(key, body.optString(key).ifBlank { null } ?: JSONObject.NULL)
                order.put("operationId", body.optString("operationId")).put("locationId", body.getString("locationId")).put("tableId", tableId ?: JSONObject.NULL)
                    .put("guests", body.optInt("guests", 1)).put("comment", body.optString("comment")).put("lines", JSONArray(lines))
                answer.put("order", recount(order))
            }
            "add_order_items" -> {
                val order = activeOrder(body, listOf("submitted", "ready"))
                requestLines(body.getJSONArray("lines")).forEach { order.getJSONArray("lines").put(it) }
                answer.put("order", recount(order))
            }
            "submit_order" -> answer.put("order", recount(activeOrder(body).also(::sendToKitchen)))
            "cancel_order_line" -> {
                val order = activeOrder(body)
                val line = objects(order.getJSONArray("lines")).firstOrNull { it.getString("id") == body.optString("lineId") } ?: fail(404, "line_not_found")
                val quantity = (body.getDouble("quantity") * 1000).roundToLong().toInt()
                if (quantity <= 0 || quantity > line.getInt("sentQuantityMilli")) fail(409, "order_not_editable")
                line.put("sentQuantityMilli", line.getInt("sentQuantityMilli") - quantity).put("cancelledQuantityMilli", line.getInt("cancelledQuantityMilli") + quantity).put("quantityMilli", line.getInt("quantityMilli") - quantity)
                print("kitchen", "cancel", order, listOf(JSONObject(line.toString()).put("quantityMilli", quantity)))
                order.put("lines", JSONArray(objects(order.getJSONArray("lines")).filter { it.getInt("quantityMilli") > 0 }))
                answer.put("order", recount(order))
            }
            "ready_order" -> answer.put("order", activeOrder(body, listOf("submitted")).put("status", "ready"))
            "cancel_order" -> answer.put("order", activeOrder(body).put("status", "cancelled").put("cancelReason", body.optString("reason")))
            "print_guest_order" -> activeOrder(body).let { print("guest", "guest_order", it, objects(it.getJSONArray("lines"))); answer.put("order", it) }
            "print_customer_precheck" -> activeOrder(body).let { print("cash", "precheck", it, objects(it.getJSONArray("lines"))); answer.put("order", it) }
            "accept_guest_preorder" -> {
                val preorder = preorders.firstOrNull { it.getString("id") == body.optString("id") } ?: fail(404, "preorder_not_found")
                if (preorder.getString("status") !in DECIDABLE) fail(409, "order_not_editable")
                val table = table(preorder.getString("tableId")) ?: fail(404, "table_not_found")
                if (occupied(table.getString("id"))) fail(409, "table_occupied")
                val lines = guestOrderLines(preorder.getJSONArray("lines"))
                val order = JSONObject().put("id", "order:${UUID.randomUUID()}").put("operationId", preorder.getString("id")).put("number", "${orders.size + 101}").put("locationId", preorder.getString("locationId"))
                    .put("registerId", body.optString("registerId").ifBlank { null } ?: JSONObject.NULL).put("shiftId", body.optString("shiftId").ifBlank { null } ?: JSONObject.NULL)
                    .put("hallId", table.getString("hallId")).put("tableId", table.getString("id")).put("waiterName", user.getString("displayName")).put("guests", preorder.getInt("guests"))
                    .put("status", "draft").put("comment", "QR: ${preorder.getString("guestName")}").put("lines", JSONArray(lines))
                sendToKitchen(recount(order))
                orders += order
                preorder.put("status", "accepted").put("orderId", order.getString("id"))
                answer.put("order", order)
            }
            "accept_guest_order_addition" -> {
                val addition = additions.firstOrNull { it.getString("id") == body.optString("id") } ?: fail(404, "addition_not_found")
                if (addition.getString("status") !in DECIDABLE) fail(409, "order_not_editable")
                val order = activeOrder(JSONObject().put("id", addition.getString("orderId")))
                guestOrderLines(addition.getJSONArray("lines")).forEach { order.getJSONArray("lines").put(it) }
                sendToKitchen(recount(order))
                addition.put("status", "accepted")
                answer.put("order", order)
            }
            "reject_guest_preorder", "reject_guest_order_addition" -> {
                val decided = (if (body.getString("action") == "reject_guest_preorder") preorders else additions).firstOrNull { it.getString("id") == body.optString("id") } ?: fail(404, "not_found")
                if (decided.getString("status") !in DECIDABLE) fail(409, "order_not_editable")
                decided.put("status", "rejected").put("reason", body.optString("reason"))
            }
            "save_hall" -> {
                allow(user, MANAGERS)
                val hall = JSONObject().put("id", "hall-${++sequence}").put("locationId", location(body.optString("locationId"))).put("name", body.getString("name")).put("sortOrder", halls.size)
                halls += hall
                answer.put("hall", hall)
            }
            "save_table" -> {
                allow(user, MANAGERS)
                val hall = halls.firstOrNull { it.getString("id") == body.optString("hallId") } ?: fail(404, "hall_not_found")
                val table = JSONObject().put("id", "table-${++sequence}").put("locationId", hall.getString("locationId")).put("hallId", hall.getString("id")).put("name", body.getString("name")).put("seats", body.optInt("seats", 1))
                tables += table
                answer.put("table", table)
            }
            "prepare_order_payment" -> {
                allow(user, TILL)
                val order = activeOrder(body)
                openShift(body.optString("shiftId"))
                val reservation = JSONObject().put("id", "reservation-${++sequence}").put("orderId", order.getString("id")).put("totalTiyn", order.getLong("totalTiyn"))
                reservations[body.getString("operationId")] = reservation
                answer.put("reservationId", reservation.getString("id")).put("totalTiyn", order.getLong("totalTiyn")).put("order", order)
            }
            "pay_order" -> {
                allow(user, TILL)
                val order = activeOrder(body)
                val reservation = reservations[body.optString("operationId")]?.takeIf { it.getString("id") == body.optString("reservationId") && it.getString("orderId") == order.getString("id") } ?: fail(409, "reservation_not_found")
                val breakdown = body.optJSONObject("paymentBreakdown") ?: JSONObject()
                if (listOf("cash", "card", "kaspi").sumOf { tiyn(breakdown.optDouble(it, 0.0)) } != reservation.getLong("totalTiyn")) fail(409, "payment_amount_mismatch")
                answer.put("sale", sale(user, JSONObject(body.toString()).put("orderId", order.getString("id")))).put("order", order)
                reservations.values.remove(reservation)
            }
            "release_order_payment" -> answer.put("released", reservations.remove(body.optString("operationId")) != null)
            else -> fail(400, "unknown_action")
        }
        return answer
    }

    private fun openShift(id: String) = shifts.firstOrNull { it.getString("id") == id && it.getString("status") == "open" } ?: fail(409, "shift_not_open")
    private fun tiyn(amount: Double) = (amount * 100).roundToLong()

    private fun cash(user: JSONObject, body: JSONObject): JSONObject = when (body.optString("action")) {
        "open" -> {
            val register = registers.firstOrNull { it.getString("id") == body.optString("registerId") } ?: fail(404, "register_not_found")
            if (shifts.any { it.getString("registerId") == register.getString("id") && it.getString("status") == "open" }) fail(409, "shift_already_open")
            val shift = JSONObject().put("id", "shift-${++sequence}").put("locationId", register.getString("locationId")).put("registerId", register.getString("id")).put("status", "open")
                .put("openedBy", user.getString("displayName")).put("openingCashTiyn", tiyn(body.optDouble("openingCash", 0.0))).put("cashInTiyn", 0).put("cashOutTiyn", 0)
            shifts += shift
            JSONObject().put("shift", shift)
        }
        "close" -> {
            val shift = openShift(body.optString("shiftId"))
            // Cash in the drawer: the opening cash, cash taken for sales that stand, cash in, less cash out and refunds made in this shift.
            val cashOf = { sale: JSONObject -> tiyn(sale.getJSONObject("paymentBreakdown").optDouble("cash", 0.0)) }
            val id = shift.getString("id")
            val expected = shift.getLong("openingCashTiyn") + sales.filter { it.getString("shiftId") == id }.sumOf(cashOf) - sales.filter { it.optString("refundShiftId") == id }.sumOf(cashOf) + shift.getLong("cashInTiyn") - shift.getLong("cashOutTiyn")
            val actual = tiyn(body.optDouble("actualCash", 0.0))
            JSONObject().put("shift", shift.put("status", "closed").put("expectedCashTiyn", expected).put("actualCashTiyn", actual).put("differenceTiyn", actual - expected))
        }
        "cash_event" -> {
            val shift = openShift(body.optString("shiftId"))
            val key = when (body.optString("direction")) { "in" -> "cashInTiyn"; "out" -> "cashOutTiyn"; else -> fail(400, "invalid_direction") }
            JSONObject().put("shift", shift.put(key, shift.getLong(key) + tiyn(body.optDouble("amount", 0.0))))
        }
        "sale" -> sale(user, body)
        "refund" -> {
            val shift = openShift(body.optString("shiftId"))
            val sale = sales.firstOrNull { it.getString("id") == body.optString("saleId") } ?: fail(404, "sale_not_found")
            if (sale.getBoolean("refunded")) fail(409, "sale_already_refunded")
            sale.put("refunded", true).put("refundShiftId", shift.getString("id"))
            JSONObject().put("refund", JSONObject().put("saleId", sale.getString("id")).put("totalTiyn", sale.getLong("totalTiyn")))
        }
        else -> fail(400, "unknown_action")
    }

    /** A sale of an active order (which it closes) or of the items sent, each line truncated as the app counts it. */
    private fun sale(user: JSONObject, body: JSONObject): JSONObject {
        val shift = openShift(body.optString("shiftId"))
        val order = body.optString("orderId").ifBlank { null }?.let { activeOrder(JSONObject().put("id", it)) }
        val items = objects(body.optJSONArray("items") ?: JSONArray())
        if (order == null && items.isEmpty()) fail(400, "empty_sale")
        val total = order?.getLong("totalTiyn") ?: items.sumOf { (it.getDouble("quantity") * 1000).roundToLong() * tiyn(it.getDouble("price")) / 1000 }
        order?.put("status", "paid")
        val sale = JSONObject().put("id", "sale-${++sequence}").put("number", "Чек ${sales.size + 1}").put("locationId", shift.getString("locationId")).put("registerId", shift.getString("registerId"))
            .put("shiftId", shift.getString("id")).put("orderId", order?.getString("id") ?: JSONObject.NULL).put("cashier", user.getString("displayName")).put("totalTiyn", total)
            .put("itemCount", order?.getJSONArray("lines")?.length() ?: items.size).put("paymentMethod", body.optString("paymentMethod"))
            .put("paymentBreakdown", body.optJSONObject("paymentBreakdown") ?: JSONObject()).put("refunded", false)
        sales += sale
        return sale
    }

    private fun dashboard(): JSONObject {
        val standing = sales.filterNot { it.getBoolean("refunded") }
        val revenue = standing.sumOf { it.getLong("totalTiyn") }
        return JSONObject().put("revenueTiyn", revenue).put("salesCount", standing.size).put("averageCheckTiyn", if (standing.isEmpty()) 0 else revenue / standing.size)
            .put("refundCount", sales.size - standing.size).put("activeOrders", orders.count { it.getString("status") in ACTIVE })
    }

    private companion object {
        val ACTIVE = listOf("draft", "submitted", "ready")
        val DECIDABLE = listOf("submitted", "needs_confirmation")
        val TILL = listOf("director", "administrator", "cashier")
        val MANAGERS = listOf("director", "administrator")
        fun objects(array: JSONArray): List<JSONObject> = List(array.length()) { array.getJSONObject(it) }
    }
}
