/*
 * Drives MainActivity through its Compose UI as staff would, and checks each result three ways: by
 * text on screen (shows, waitFor), by the view model's state, and by what PosServerStandIn
 * recorded (orders, sales, printed tickets, shifts). ScreenTestBase gives each test a new server
 * and activity. Each test then logs in as one of three roles and works only through clicks and
 * typing, in the order a user would follow. Money is in tiyn, a hundred times the tenge shown, so
 * 150_000 is 1 500.00 ₸.
 */
package kz.daltaro.mobile

import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.bluetooth.BluetoothManager
import android.content.res.Configuration
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** What staff do in the app, one test each, driven through MainActivity against the stand-in server. */
class MainActivityTest : ScreenTestBase() {
    /**
     * Reads the server's order list under its lock and returns the latest order for the table. It
     * returns null until an order for that table has been saved.
     */
    private fun order(tableId: String): JSONObject? = server { orders.lastOrNull { it.optString("tableId") == tableId } }

    @Test fun loginChecksTheFormThenShowsTheUsersDataAndTheCacheOffline() {
        waitFor { shows("Войти") && !state.busy }
        // Both permissions are asked for at start, before any login; the check reads the
        // activity's last permission request.
        assertEquals(listOf(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.POST_NOTIFICATIONS), shadowOf(compose.activity).lastRequestedPermission.requestedPermissions.toList())
        type("Email", "director")
        click("Войти")
        // The form rejects a malformed email before any server call, and then the wrong password
        // gets the server's refusal.
        waitFor { shows("Введите корректный email") }
        type("Email", "director@qazan.kz")
        type("Пароль", "wrong")
        click("Войти")
        waitFor { shows("Неверный email или пароль") }
        login("director@qazan.kz", "director1")
        waitFor { shows("Стол 2 · Занят") }
        assertEquals("Айгерим Сапарова", state.data!!.profile.displayName)
        // A new start without the server shows the cached bootstrap offline until the network answers.
        server.stop()
        // Clearing the store makes the recreated activity build a new AppViewModel, so the offline
        // screen below can only come from the cache and not from old in-memory state.
        compose.runOnUiThread { compose.activity.viewModelStore.clear() }
        compose.activityRule.scenario.recreate()
        waitFor { shows("Офлайн") && shows("Стол 2 · Занят") }
        server.start()
        // After the server comes back, the app stays offline until a manual refresh reaches it.
        compose.onNodeWithContentDescription("Обновить").performClick()
        waitFor { !state.offline && !shows("Офлайн") }
    }

    @Test fun logoutFromTheProfileEndsTheSession() {
        login("waiter@qazan.kz", "waiter1")
        click("Профиль")
        click("Выйти")
        // Logout is checked on both sides: the login form returns and the server holds no
        // sessions.
        waitFor { shows("Войти") && server { sessions.isEmpty() } }
    }

    @Test fun homePicksLocationAndRegisterAndATableOpensService() {
        login("director@qazan.kz", "director1")
        waitFor { shows("Маршрутов: 2 · принтеров: 2") && shows("Активных заказов: 1") }
        assertEquals("reg-1", state.selectedRegisterId)
        click("Касса 2")
        waitFor { state.selectedRegisterId == "reg-2" }
        // reg-1 is preselected at login. Choosing another location moves the selection to that
        // location's register, reg-3, and does not keep reg-2.
        click("Qazan на Достык")
        waitFor { state.selectedRegisterId == "reg-3" && shows("Зал Достык") }
        click("Стол 7 · Свободен")
        // Tapping a free table opens the service section with that table selected.
        waitFor { state.section == AppSection.SERVICE && shows("Поиск блюда") }
        assertEquals("t-4", state.selectedTableId)
    }

    @Test fun serviceAddsDishesThroughTheDialogsAndCountsTheTotal() {
        login("waiter@qazan.kz", "waiter1")
        click("Стол 1 · Свободен")
        click("Напитки")
        // The category filter hides Плов and lists drinks.
        waitFor { !shows("Плов") && shows("Айран") }
        click("Напитки")
        type("Поиск блюда", "оли")
        waitFor { !shows("Плов") && shows("Салат Оливье") }
        click("Салат Оливье")
        // The search is cleared so that Плов is listed again for the next tap.
        compose.onNodeWithText("Поиск блюда").performTextClearance()
        click("Плов")
        click("Доп. мясо +900.00 ₸")
        click("Добавить")
        click("Лагман")
        // Лагман is stop-listed, so adding it asks for confirmation, and the confirmed line keeps
        // stopListConfirmed.
        waitFor { shows("Позиция в стоп-листе") }
        click("Всё равно добавить")
        waitFor { state.cart.size == 3 }
        // Line prices are stored without the dine-in charge; the charge is applied only in the
        // total.
        assertEquals(listOf(150_000L, 340_000L, 220_000L), state.cart.map { it.priceTiyn })
        assertTrue(state.cart[2].stopListConfirmed)
        click("Заказ")
        // Index 0 is Салат Оливье, raised to two units. Index 2 is Лагман at one unit, and
        // decreasing it drops it, since the asserted total counts only the first two lines.
        compose.onAllNodesWithContentDescription("Увеличить")[0].performClick()
        compose.onAllNodesWithContentDescription("Уменьшить")[2].performClick()
        compose.onNodeWithContentDescription("Плюс").performClick()
        // 2 × 1 650.00 and 3 740.00, each with the 10% dine-in charge.
        waitFor { shows("Итого: 7 040.00 ₸") && shows("Гостей: 2") }
    }

    @Test fun draftIsSavedThenSentAndAnAdditionSendsOnlyTheNewQuantity() {
        login("waiter@qazan.kz", "waiter1")
        click("Стол 1 · Свободен")
        click("Салат Оливье")
        click("Заказ")
        click("Сохранить черновик")
        // Saving keeps the order as a draft on the server; its total of 165_000 is 150_000 plus
        // the 10% dine-in charge.
        waitFor { order("t-1")?.getString("status") == "draft" && shows("Заказ сохранён") }
        assertEquals(165_000L, order("t-1")!!.getLong("totalTiyn"))
        click("Заказы")
        // Index 1 takes the second Open button in the orders list.
        click("Open", 1)
        click("Заказ")
        // Sending the draft makes it submitted and prints the first kitchen ticket.
        click("Отправить на кухню")
        waitFor { order("t-1")?.getString("status") == "submitted" && shows("Заказ отправлен в очередь печати кухни") }
        click("Заказы")
        click("Open", 1)
        click("Заказ")
        // One more unit on the submitted line is an addition. The second ticket carries only that
        // unit, so both tickets read 1_000 milli, while the order total doubles to 330_000.
        compose.onNodeWithContentDescription("Увеличить").performClick()
        click("Отправить на кухню")
        waitFor { server { printed.size } == 2 && shows("Дозаказ отправлен в очередь печати кухни") }
        val tickets = server { printed.map { it.getJSONArray("lines").getJSONObject(0).getInt("quantityMilli") } }
        assertEquals(listOf(1_000, 1_000), tickets)
        assertEquals(330_000L, order("t-1")!!.getLong("totalTiyn"))
    }

    @Test fun offlineSendIsQueuedAndTheSyncWorkerDeliversIt() {
        login("waiter@qazan.kz", "waiter1")
        click("Стол 1 · Свободен")
        click("Салат Оливье")
        click("Заказ")
        server.stop()
        click("Отправить на кухню")
        // The send is stored as two queued operations and the cart is emptied, just as after a
        // send that reached the server.
        waitFor { state.offline && state.queuedOperations == 2 && state.cart.isEmpty() }
        server.start()
        // The queue is delivered by WorkManager, which needs a validated network; until idles the
        // main looper so the worker's progress is processed.
        validateNetwork(context)
        until { order("t-1")?.getString("status") == "submitted" && OfflineStore(context).queueSize() == 0 }
    }

    /**
     * Opens a shift from the Касса screen with the given starting cash and waits until the view
     * model holds the shift id.
     */
    private fun openShift(amount: String) {
        click("Касса")
        click("Открыть смену")
        typeInDialog(amount)
        click("Подтвердить")
        waitFor { state.shiftId.isNotBlank() && shows("Смена открыта") }
    }

    /**
     * Sells one Салат Оливье at table 1 for cash. It waits for both the server's sale and the view
     * model's sales list, and it expects no earlier sale, because it checks for exactly one.
     */
    private fun sellSaladAtTableOne() {
        click("Зал")
        click("Стол 1 · Свободен")
        click("Салат Оливье")
        click("Заказ")
        click("Наличные")
        waitFor { server { sales.size } == 1 && state.data!!.sales.isNotEmpty() }
    }

    @Test fun payingTheCartMakesASaleAndListsItsReceipt() {
        login("cashier@qazan.kz", "cashier1")
        openShift("1000")
        sellSaladAtTableOne()
        val sale = server { sales.single() }
        // The cash part of the breakdown is the same 150_000 tiyn expressed in tenge, 1 500.0.
        assertEquals(150_000L, sale.getLong("totalTiyn"))
        assertEquals(1_500.0, sale.getJSONObject("paymentBreakdown").getDouble("cash"), 0.0)
        // The listed receipt uses the sale's id both as its own id and as saleId, and is numbered
        // Чек 1.
        assertEquals(SaleReceipt(sale.getString("id"), "Чек 1", 150_000, 1, sale.getString("id")), state.data!!.sales.first())
        click("Касса")
        waitFor { shows("Чек 1 · позиций: 1") }
    }

    @Test fun payOrderPaysTheOrderAndReleasesTheHoldWhenPaymentFails() {
        login("cashier@qazan.kz", "cashier1")
        // Opens the shift without the UI and waits for its id before any payment.
        viewModel.openShift(0.0)
        waitFor { state.shiftId.isNotBlank() }
        val order = state.data!!.orders.single()
        // A method that pays nothing leaves the total unpaid: pay_order fails and the reservation goes.
        val failure = runCatching { runBlocking { viewModel.payOrder(null, order, false, emptyList(), state, "voucher") } }.exceptionOrNull()
        assertEquals("payment_amount_mismatch", failure?.message)
        assertTrue(server { reservations.isEmpty() })
        // Paying by card marks the order paid and records a sale for the order's full total.
        runBlocking { viewModel.payOrder(null, order, false, emptyList(), state, "card") }
        assertEquals("paid", server { orders.single().getString("status") })
        assertEquals(order.totalTiyn, server { sales.single().getLong("totalTiyn") })
        waitFor { shows("Оплата проведена") && state.data!!.orders.isEmpty() }
    }

    @Test fun ordersAreOpenedCancelledByLinePrintedReadiedAndCancelled() {
        login("director@qazan.kz", "director1")
        click("Заказы")
        click("Open")
        // The seeded order opens into the cart with the server's quantity of two units on its
        // single line.
        waitFor { state.currentOrderId == "order:seed-1" && state.cart.single().serverQuantityMilli == 2_000 }
        click("Заказ")
        // The line was sent to the kitchen, so one unit is cancelled on the server.
        compose.onNodeWithContentDescription("Уменьшить").performClick()
        waitFor { shows("Позиция отменена, отмена отправлена на кухню") }
        val line = server { orders.single().getJSONArray("lines").getJSONObject(0) }
        assertEquals(listOf(1_000, 1_000), listOf(line.getInt("sentQuantityMilli"), line.getInt("cancelledQuantityMilli")))
        click("Заказы")
        click("Print")
        click("Предв. счёт")
        // Printed tickets keep their order: the cancellation from above, then the order ticket
        // from Print, then the pre-bill.
        waitFor { server { printed.map { it.getString("kind") } } == listOf("cancel", "guest_order", "precheck") }
        click("Ready")
        waitFor { server { orders.single().getString("status") } == "ready" && shows("Заказ готов") }
        click("Cancel")
        // Cancelling the last order leaves the active list empty.
        waitFor { server { orders.single().getString("status") } == "cancelled" && shows("Активных заказов нет") }
    }

    @Test fun guestPreorderIsAcceptedAdditionRejectedAndTheAlertIsNotified() {
        login("director@qazan.kz", "director1")
        val notifications = shadowOf(context.getSystemService(NotificationManager::class.java))
        // The alert for a guest addition is posted right after login, without opening the QR
        // screen.
        waitFor { notifications.allNotifications.isNotEmpty() }
        assertEquals("Новый дозаказ 101 · Стол 2", notifications.allNotifications.single().extras.getString(Notification.EXTRA_TEXT))
        click("QR")
        // Accepting the preorder submits table t-3's order and prints one kitchen ticket with its
        // two dishes.
        click("Принять")
        waitFor { server { preorders.single().getString("status") } == "accepted" && state.data!!.guestPreorders.single().status == "accepted" }
        assertEquals("submitted", order("t-3")!!.getString("status"))
        assertEquals(listOf("Плов", "Чай чёрный"), server { printed.single().getJSONArray("lines").let { lines -> List(lines.length()) { lines.getJSONObject(it).getString("productName") } } })
        // Rejecting applies to the separate addition, not to the preorder that was already
        // accepted.
        click("Отклонить")
        waitFor { server { additions.single().getString("status") } == "rejected" && shows("Дозаказ отклонён") }
    }

    @Test fun cashShiftTakesCashInAndOutRefundsASaleAndClosesCounted() {
        login("cashier@qazan.kz", "cashier1")
        openShift("10000")
        click("Внесение")
        typeInDialog("500")
        click("Подтвердить")
        waitFor { shows("Внесение проведено") }
        click("Изъятие")
        typeInDialog("200")
        click("Подтвердить")
        waitFor { shows("Изъятие проведено") }
        sellSaladAtTableOne()
        click("Касса")
        click("Чек 1 · позиций: 1")
        click("Возврат продажи")
        waitFor { server { sales.single().getBoolean("refunded") } && shows("Возврат оформлен") }
        click("Закрыть смену")
        // Expected cash is 10 000 + 500 − 200 + 1 500 for the sale − 1 500 refunded = 10 300
        // tenge, or 1_030_000 tiyn. Counting 10300 therefore leaves a difference of 0.
        typeInDialog("10300")
        click("Подтвердить")
        waitFor { shows("Смена закрыта") }
        val shift = server { shifts.single() }
        assertEquals(listOf(1_030_000L, 0L), listOf(shift.getLong("expectedCashTiyn"), shift.getLong("differenceTiyn")))
    }

    @Test fun adminAddsAHallAndATableToIt() {
        login("director@qazan.kz", "director1")
        click("Админ")
        type("Название", "Веранда")
        click("Добавить зал")
        waitFor { state.data!!.halls.any { it.name == "Веранда" } }
        // Index 1 picks the second node showing Веранда.
        click("Веранда", 1)
        type("Название стола", "Стол 9")
        type("Количество мест", "6")
        click("Добавить стол")
        waitFor { shows("Стол создан") && state.data!!.tables.any { it.name == "Стол 9" } }
        val hallId = state.data!!.halls.single { it.name == "Веранда" }.id
        // The new table belongs to loc-1 and the chosen hall, with six seats and status free.
        assertEquals(DiningTable(state.data!!.tables.last().id, "loc-1", hallId, "Стол 9", 6, "free"), state.data!!.tables.last())
    }

    @Test fun profileSyncsTheQueueAndPrintsATestReceipt() {
        // The profile lists bonded devices, so printing needs BLUETOOTH_CONNECT and a bonded
        // device named Принтер.
        shadowOf(context as Application).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        val adapter = context.getSystemService(BluetoothManager::class.java)!!.adapter
        val printer = adapter.getRemoteDevice("00:11:22:33:44:55")
        shadowOf(printer).setName("Принтер")
        shadowOf(adapter).setBondedDevices(setOf(printer))
        login("waiter@qazan.kz", "waiter1")
        // A queued print of the seeded order is written straight into the store; pressing Обновить
        // lets the profile count it.
        OfflineStore(context).enqueue(JSONObject().put("action", "print_guest_order").put("id", "order:seed-1"))
        compose.onNodeWithContentDescription("Обновить").performClick()
        click("Профиль")
        waitFor { shows("Операций в очереди: 1") }
        // Synchronising runs through WorkManager, so the network is validated first and until
        // idles the main looper.
        validateNetwork(context)
        click("Синхронизировать")
        until { server { printed.size } == 1 && OfflineStore(context).queueSize() == 0 }
        click("Обновить")
        // Selecting the bonded printer and the 80 мм width decides where the test receipt goes and
        // how wide it prints.
        click("Принтер · 00:11:22:33:44:55")
        click("80 мм")
        click("Печать тестового чека")
        waitFor { shows("Тестовый чек напечатан") }
        // The bytes written to the printer are read back from the device's socket shadow.
        val sink = shadowOf(printer.createRfcommSocketToServiceRecord(UUID.randomUUID())).outputStreamSink
        val bytes = sink.readNBytes(sink.available())
        assertArrayEquals(byteArrayOf(0x1B, 0x40, 0x1B, 0x74, 17), bytes.copyOf(5))
        assertArrayEquals(byteArrayOf(0x0A, 0x0A, 0x0A, 0x1D, 0x56, 0x01), bytes.copyOfRange(bytes.size - 6, bytes.size))
        // The text between the 5 leading and 6 trailing control bytes checked above is decoded as
        // CP866; its separator is 48 characters wide.
        val text = String(bytes, 5, bytes.size - 11, charset("CP866"))
        assertTrue(text, text.contains("-".repeat(48) + "\nЧек № ТЕСТ\nКассир: Ерлан Ахметов\n"))
    }

    @Test fun callsThatNoScreenMakesGetAnswersFromTheServer() {
        login("director@qazan.kz", "director1")
        viewModel.openShift(0.0)
        waitFor { state.shiftId.isNotBlank() }
        runBlocking {
            // These api calls are made directly, since no screen makes them.
            assertEquals(listOf("QR-1"), viewModel.api.guestPreorders("loc-1").map { it.number })
            assertEquals(3, viewModel.api.admin().getJSONArray("users").length())
            val items = JSONArray().put(JSONObject().put("productId", "m-6").put("quantity", 2).put("price", 500))
            // Two units at 500 give a total of 100_000 tiyn.
            assertEquals(100_000L, viewModel.api.sale(JSONObject().put("shiftId", state.shiftId).put("items", items).put("paymentMethod", "cash")).getLong("totalTiyn"))
        }
    }

    @Test fun themeHasALightAndADarkScheme() {
        // Renders the app theme under a configuration with the given night mode and returns its
        // primary colour. waitForIdle lets the composition run before the colour is read.
        fun primaryUnder(uiMode: Int): Color {
            var primary = Color.Unspecified
            compose.runOnUiThread {
                compose.activity.setContent {
                    CompositionLocalProvider(LocalConfiguration provides Configuration().apply { this.uiMode = uiMode }) { QazanTheme { primary = MaterialTheme.colorScheme.primary } }
                }
            }
            compose.waitForIdle()
            return primary
        }
        assertEquals(Color(0xFF9C3D1C), primaryUnder(Configuration.UI_MODE_NIGHT_NO))
        assertEquals(Color(0xFFFFB59A), primaryUnder(Configuration.UI_MODE_NIGHT_YES))
    }
}
