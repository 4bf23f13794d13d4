/*
 * Checks, below the screens, the rules the features rest on: cart totals and quantity steps, what
 * a saved order sends, payment breakdowns, bootstrap parsing, receipt layout, the offline queue
 * and its sync worker, API error text and the session cookie. Tests that need a server use
 * ScriptedServer, which answers with whatever reply returns and records each request; assertions
 * read those requests through sent() and requests. Before every test the statics are reset and the
 * API address is set, and a keystore replacement is installed once for the class. Quantities are
 * in thousandths (1_000 is one unit) and money is in tiyn.
 */
package kz.daltaro.mobile

import android.app.Application
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkInfo
import androidx.work.WorkManager
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.runBlocking
import kz.daltaro.mobile.stubs.AndroidKeyStoreStandIn
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules that the app's features rest on, against a scripted server where they talk to one. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    private val context: Application = ApplicationProvider.getApplicationContext()
    /**
     * Each test instance gets its own server, which is stopped after the test.
     */
    private val server = ScriptedServer()

    /**
     * Resets the statics so that WorkManager and the view model factory bind to this test's
     * application, then points the API address at this test's server.
     */
    @Before fun pointAtTheScriptedServer() { forgetStaticInstances(); System.setProperty("qazan.apiUrl", server.url) }
    @After fun stopTheServer() = server.stop()

    /**
     * Builds an AppViewModel and waits until only its preorder polling runs, so startup work
     * cannot race the test.
     */
    private fun viewModel() = AppViewModel(context).also { model -> until { model.settled() } }
    /**
     * Every line costs 100 tiyn per unit and is named after its product. With serverQuantityMilli
     * and sentQuantityMilli left at zero, it is a new, unsaved line.
     */
    private fun line(productId: String, quantityMilli: Int, serverQuantityMilli: Int = 0, sentQuantityMilli: Int = 0, id: String = "") =
        OrderLine(productId, productId, "шт", quantityMilli, 100, id = id, sentQuantityMilli = sentQuantityMilli, serverQuantityMilli = serverQuantityMilli)

    @Test fun totalAddsTheDineInChargeInBasisPointsAndOnlyQuantityAboveTheServers() {
        val data = Bootstrap.fromJson(JSONObject().put("dineInServiceChargePercent", 12.5).put("orders", JSONArray().put(JSONObject().put("id", "o-1").put("totalTiyn", 10_000))))
        val cart = listOf(OrderLine("p", "p", "шт", 1_500, 333))
        // 333 × 1.125 rounds to 375, then 1.5 × 375 truncates to 562.
        assertEquals(562L, UiState(data = data, selectedTableId = "t", cart = cart).totalTiyn)
        // With no table selected, no charge is added: 1.5 × 333 = 499.5, which truncates to 499.
        assertEquals(499L, UiState(data = data, cart = cart).totalTiyn)
        // A bootstrap without the percent leaves it as NaN, and NaN adds no charge either.
        assertEquals(499L, UiState(data = Bootstrap.fromJson(JSONObject()), selectedTableId = "t", cart = cart).totalTiyn)
        // On an order: the server's total, growth of a saved line at its price, a new line with the charge.
        assertEquals(10_313L, UiState(data = data, selectedTableId = "t", currentOrderId = "o-1", cart = listOf(line("a", 3_000, 1_000), line("b", 500, 1_000), line("c", 1_000))).totalTiyn)
    }

    @Test fun cartStepsLocallyDownToTheServersQuantityAndCancelsOnlySentUnits() {
        val model = viewModel()
        val saved = line("a", 2_000, 2_000, 500, "l-1")
        val unsaved = line("b", 1_000).copy(modifiers = listOf("Без лука"))
        // The saved line starts one unit above the server's two.
        model._state.update { it.copy(cart = listOf(saved.copy(quantityMilli = 3_000), unsaved), currentOrderId = "o-1") }
        // Stepping a saved line down stops at the server quantity and makes no server call.
        model.decreaseLine(model.state.value.cart[0])
        // The step applies to the cart's copy of b, not to the quantity of the line passed in, so
        // b goes from 1_000 to 2_000 rather than to 10_000.
        model.changeQuantity(unsaved.copy(quantityMilli = 9_000), 1_000)
        assertEquals(listOf(2_000, 2_000), model.state.value.cart.map { it.quantityMilli })
        // Taking a unit from a line that is already at the server quantity removes a from the cart
        // and still sends no cancellation.
        model.changeQuantity(saved, -1_000)
        assertEquals(listOf("b"), model.state.value.cart.map { it.productId })
        assertNull(server.sent("cancel_order_line"))
        // decreaseLine on the saved line cancels only the sent units: 500 milli, sent as 0.5,
        // together with the order id and the line id.
        model.decreaseLine(saved)
        until { server.sent("cancel_order_line") != null }
        val cancel = server.sent("cancel_order_line")!!
        assertEquals(listOf("o-1", "l-1", 0.5), listOf(cancel.getString("id"), cancel.getString("lineId"), cancel.getDouble("quantity")))
    }

    @Test fun aSubmittedOrderIsSentOnlyItsGrowth() {
        val model = viewModel()
        val data = Bootstrap.fromJson(JSONObject().put("orders", JSONArray().put(JSONObject().put("id", "o-1").put("status", "submitted"))))
        // Line a is two units above the server, b is equal to it, and c is below it.
        model._state.update { it.copy(data = data, currentOrderId = "o-1", selectedLocationId = "loc", selectedTableId = "t", cart = listOf(line("a", 3_000, 1_000), line("b", 1_000, 1_000), line("c", 1_000, 2_000))) }
        // Saving a submitted order sends add_order_items holding only a's two-unit growth, and
        // sends no save_order.
        model.saveOrder(false)
        until { server.sent("add_order_items") != null }
        val lines = server.sent("add_order_items")!!.getJSONArray("lines")
        assertEquals(1, lines.length())
        assertEquals(listOf("a", 2.0), listOf(lines.getJSONObject(0).getString("productId"), lines.getJSONObject(0).getDouble("quantity")))
        assertNull(server.sent("save_order"))
    }

    @Test fun paymentBreakdownPutsTheTotalUnderItsMethodInCurrencyUnits() {
        val model = viewModel()
        // The total in tiyn is divided by 100 and put under the matching key: 255_000 for
        // bank_card becomes card 2550, and 1_234 for mobile_payment becomes kaspi 12.34.
        assertEquals("""{"cash":0,"card":2550,"kaspi":0}""", model.paymentBreakdown("bank_card", 255_000).toString())
        assertEquals("""{"cash":0,"card":0,"kaspi":12.34}""", model.paymentBreakdown("mobile_payment", 1_234).toString())
        // Both voucher and mobile with a negative total leave every part at zero.
        assertEquals("""{"cash":0,"card":0,"kaspi":0}""", model.paymentBreakdown("voucher", 1_234).toString())
        assertEquals("""{"cash":0,"card":0,"kaspi":0}""", model.paymentBreakdown("mobile", -5).toString())
    }

    @Test fun bootstrapSkipsNonObjectsAndFillsDefaults() {
        val data = Bootstrap.fromJson(JSONObject("""{"profile": {"mode": "boss"}, "tables": [5, {"id": "t"}], "menu": [{"id": "m"}],
            "modifierGroups": [{"id": "g", "options": [{"name": "o"}]}], "sales": ["x", {"id": "r", "saleId": "s"}], "guestPreorders": [{"id": "q", "lines": [{}]}],
            "orders": [{"id": "o", "registerId": " ", "shiftId": null, "hallId": "h", "lines": [{"productId": "p"}, {"productId": "q", "quantityMilli": 1500, "originalQuantityMilli": 2000}]}]}"""))
        // An absent charge percent reads as NaN, an unknown mode falls back to WAITER, and
        // non-object array entries such as 5 and "x" are skipped.
        assertTrue(data.dineInServiceChargePercent.isNaN())
        assertEquals(AppMode.WAITER, data.profile.mode)
        assertEquals(AppMode.CASHIER, AppMode.from("cashier"))
        // The table's defaults are empty strings, one seat and status free; the menu item's
        // defaults are the group Без группы and the unit шт.
        assertEquals(DiningTable("t", "", "", "", 1, "free"), data.tables.single())
        assertEquals(MenuItem("m", "", "", "Без группы", "шт", 0, false), data.menu.single())
        assertEquals(ModifierGroup("g", "", false, 0, 1, emptyList(), listOf(ModifierOption("o"))), data.modifierGroups.single())
        assertEquals(listOf("s"), data.sales.map { it.saleId })
        assertEquals(0, data.guestPreorders.single().lines.single().quantityMilli)
        val order = data.orders.single()
        // A blank registerId and a null shiftId both read as null, and guests defaults to 1.
        assertEquals(listOf(null, null, "h", 1), listOf(order.registerId, order.shiftId, order.hallId, order.guests))
        // A line with no quantities gets 1_000 for all three. A given originalQuantityMilli is
        // kept, while serverQuantityMilli follows quantityMilli.
        assertEquals(listOf(listOf(1_000, 1_000, 1_000), listOf(1_500, 2_000, 1_500)), order.lines.map { listOf(it.quantityMilli, it.originalQuantityMilli, it.serverQuantityMilli) })
    }

    @Test fun saveJsonSendsAbsentIdsAsNullAndConfirmsOnlyStopListedLines() {
        val json = JSONObject("""{"id": "o", "hallId": "h", "lines": [{"productId": "p", "quantityMilli": 1500, "unitPriceTiyn": 12345}]}""").toServiceOrder().toSaveJson()
        // registerId, shiftId and tableId are missing from the input and are sent as explicit JSON
        // null, while hallId keeps its value.
        assertEquals(listOf(true, true, false, true), listOf("registerId", "shiftId", "hallId", "tableId").map { json.has(it) && json.isNull(it) })
        val sent = json.getJSONArray("lines").getJSONObject(0)
        // Milli and tiyn are sent in whole units: 1500 becomes 1.5 and 12345 becomes 123.45.
        assertEquals(listOf(1.5, 123.45, false), listOf(sent.getDouble("quantity"), sent.getDouble("price"), sent.getBoolean("stopListConfirmed")))
        // stopListConfirmed is sent as true only when the line is also stopListed.
        assertTrue(OrderLine("p", "p", "шт", 1_000, 1, stopListed = true, stopListConfirmed = true).toJson().getBoolean("stopListConfirmed"))
        assertFalse(OrderLine("p", "p", "шт", 1_000, 1, stopListConfirmed = true).toJson().getBoolean("stopListConfirmed"))
    }

    @Test fun receiptCentresTheHeaderKeepsAmountsWholeAndMarksTheFiscalSign() {
        val receipt = Receipt("Qazan", "", "", "7", "Дана", listOf(OrderLine("p", "Плов", "шт", 1_500, 170_000)), "cash", 255_000, "F-1")
        val lines = ReceiptFormatter.text(receipt, 32).lines()
        // In 32 columns the 5-character header gets (32 − 5) / 2 = 13 leading spaces.
        assertEquals(" ".repeat(13) + "Qazan", lines[0])
        // The 16-character line text and the 10-character amount are joined by 6 spaces to fill 32
        // columns.
        assertEquals("1.5 x 1 700.00 ₸" + " ".repeat(6) + "2 550.00 ₸", lines[6])
        assertEquals("ФП: F-1", lines[10])
        val narrow = ReceiptFormatter.text(receipt.copy(fiscalSign = null), 16).lines()
        // At width 16 the amount stays whole, and the line text is cut from its start down to the
        // 5 characters that fit before one space.
        assertEquals(".00 ₸ 2 550.00 ₸", narrow[6])
        // Without a fiscal sign, the same line marks the receipt as non-fiscal.
        assertEquals("НЕФИСКАЛЬНЫЙ ЧЕК", narrow[10])
    }

    @Test fun offlineStoreKeepsAnOperationOnceInOrderAndRetriesFailedRows() {
        val store = OfflineStore(context)
        store.enqueue(JSONObject().put("action", "a").put("operationId", "op-1"))
        val generated = store.enqueue(JSONObject().put("action", "b"))
        // Enqueueing op-1 again keeps its first payload and its place in the queue. The row
        // without an operationId gets a generated id, which enqueue returns.
        store.enqueue(JSONObject().put("action", "changed").put("operationId", "op-1"))
        // fail counts one attempt and stores the error cut to 500 characters.
        store.fail("op-1", "x".repeat(600))
        val pending = store.pending()
        assertEquals(listOf("op-1" to "a", generated to "b"), pending.map { it.id to it.payload.getString("action") })
        assertEquals(listOf(1, 0), pending.map { it.attempts })
        assertEquals(500, store.readableDatabase.rawQuery("SELECT last_error FROM action_queue WHERE id = ?", arrayOf("op-1")).use { it.moveToFirst(); it.getString(0).length })
        // complete removes op-1, leaving only the generated row.
        store.complete("op-1")
        assertEquals(1, store.queueSize())
    }

    @Test fun syncWorkerFailsA4xxButRetriesTimeoutsRateLimitsAndServerErrors() {
        val store = OfflineStore(context)
        listOf(409, 408, 429, 500, 200).forEach { store.enqueue(JSONObject().put("answer", it).put("operationId", "op-$it")) }
        // Each row's answer field selects the status the server replies with, and the message
        // names that status.
        server.reply = { body -> body.getInt("answer") to JSONObject().put("message", "ответ ${body.getInt("answer")}").toString() }
        validateNetwork(context)
        OfflineStore.scheduleSync(context)
        // One run has finished and the work is enqueued again, which means the worker asked for a
        // retry.
        until { WorkManager.getInstance(context).getWorkInfosForUniqueWork("qazan-mobile-sync").get().single().let { it.runAttemptCount == 1 && it.state == WorkInfo.State.ENQUEUED } }
        // The 409 row is failed with one attempt. The 408, 429 and 500 rows stay pending with no
        // attempt counted, and the 200 row is completed and gone.
        assertEquals(listOf("op-409" to 1, "op-408" to 0, "op-429" to 0, "op-500" to 0), store.pending().map { it.id to it.attempts })
        // The failed row keeps the server's message as its error.
        assertEquals("ответ 409", store.readableDatabase.rawQuery("SELECT last_error FROM action_queue WHERE state = 'failed'", null).use { it.moveToFirst(); it.getString(0) })
    }

    @Test fun apiErrorsReadAsTheServersMessageOrTheCodesText() {
        val api = ApiClient(context)
        fun errorFor(body: String): String {
            server.reply = { 409 to body }
            // Every reply is a 409. The ApiException keeps that status, and its message is the
            // text checked below.
            return (runCatching { runBlocking { api.request("x") } }.exceptionOrNull() as ApiException).also { assertEquals(409, it.status) }.message
        }
        assertEquals("Стол занят", errorFor("""{"error": "table_occupied", "message": "Стол занят"}"""))
        // A known code without a message gets the app's own text.
        assertEquals("Этот стол уже занят другим заказом", errorFor("""{"error": "table_occupied"}"""))
        // A blank workshop name reads as the main kitchen, and the duplicate Бар appears once.
        assertEquals("Не настроен сетевой принтер для основной кухни, Бар. Обратитесь к администратору.", errorFor("""{"error": "print_route_not_configured", "workshops": [" ", "Бар", "Бар"]}"""))
        assertEquals("Не настроен сетевой принтер для кухни. Обратитесь к администратору.", errorFor("""{"error": "print_route_not_configured"}"""))
        // An unknown code is shown as it is. An empty object gives a generic server error, and a
        // body that is not JSON is shown as its raw text.
        assertEquals("shift_not_open", errorFor("""{"error": "shift_not_open"}"""))
        assertEquals("Ошибка сервера", errorFor("{}"))
        assertEquals("Bad Gateway", errorFor("Bad Gateway"))
    }

    @Test fun sessionCookieIsCutAtItsAttributesDroppedOn401AndTheLegacyOneMovedOnce() {
        val legacy = context.getSharedPreferences("qazan_session", Context.MODE_PRIVATE)
        legacy.edit().putString("cookie", "sid=legacy").commit()
        val api = ApiClient(context)
        // Creating ApiClient moves the legacy cookie out of the old preferences and deletes it
        // there.
        assertNull(legacy.getString("cookie", null))
        // Only sid=new is kept from this header; the attributes after the semicolon are dropped.
        server.setCookie = "sid=new; Path=/; HttpOnly"
        runBlocking { api.request("a") }
        server.setCookie = null
        // A cookie written to the old preferences later is not moved again, so the restarted
        // client still sends sid=new.
        legacy.edit().putString("cookie", "sid=old").commit()
        val restarted = ApiClient(context)
        runBlocking { restarted.request("b") }
        // A 401 drops the stored cookie: request c still carries it, and request d sends none.
        server.reply = { 401 to "{}" }
        runCatching { runBlocking { restarted.request("c") } }
        runCatching { runBlocking { restarted.request("d") } }
        assertEquals(listOf("sid=legacy", "sid=new", "sid=new", null), server.requests.map { it.cookie })
        assertNull(legacy.getString("cookie", null))
    }

    companion object {
        /**
         * Installs the keystore replacement once, before any test in the class runs.
         */
        @BeforeClass @JvmStatic fun keystore() = AndroidKeyStoreStandIn.install()
    }
}
