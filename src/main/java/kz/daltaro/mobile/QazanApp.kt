/*
 * The app's root Compose UI observes AppViewModel's state, shows the login form until the user is
 * authenticated and bootstrap data exists, then shows a scaffold with a top bar, a bottom bar
 * filtered by the profile's mode and one screen per section. Each screen reads UiState and
 * Bootstrap and sends every user action back as a view model call; the view model then publishes
 * new state, which recomposes the screens. Short-lived UI state, such as search text, open
 * dialogs, typed amounts and the chosen printer, lives in remembered or saveable Compose state.
 * The helpers at the end map status codes to Russian titles, build click lambdas for order cards
 * and decide what a tap on a menu dish does. Side effects beyond the view model include snackbars,
 * a guest preorder notification, a Bluetooth test print and scheduling an offline sync.
 */
package kz.daltaro.mobile

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ReceiptLong
import androidx.compose.material.icons.filled.AdminPanelSettings
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.PointOfSale
import androidx.compose.material.icons.filled.QrCode
import androidx.compose.material.icons.filled.RestaurantMenu
import androidx.compose.material.icons.filled.TableRestaurant
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The app's main composable: the login form until authenticated, then one screen per AppSection
 * with a bottom bar of the sections the profile's mode may use.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun QazanApp() {
    // viewModel() returns the instance held by the nearest ViewModelStoreOwner, so the same view
    // model and its state outlive recompositions and configuration changes.
    val viewModel: AppViewModel = viewModel()
    // collectAsState turns the view model's state flow into Compose state, so each new emission
    // recomposes this function with a fresh snapshot in state.
    val state by viewModel.state.collectAsState()
    // Taken here because the notification effect below runs outside any screen and needs a
    // Context.
    val context = LocalContext.current
    // Remembered once and passed to both scaffolds, so messages appear on the login form as well
    // as on the main screens.
    val snackbar = remember { SnackbarHostState() }
    // A message is shown once and then cleared, unless a newer one has replaced it meanwhile.
    LaunchedEffect(state.message) { state.message?.let { snackbar.showSnackbar(it); if (viewModel.state.value.message == it) viewModel.clearMessage() } }
    // Each new alert raised by the view model is posted as a notification.
    LaunchedEffect(state.guestPreorderAlertSequence) { if (state.guestPreorderAlertSequence > 0) notifyGuestPreorder(context, state.guestPreorderAlertMessage) }
    // Copied to a local val so that, after the null check below, data is smart-cast to non-null
    // for the rest of the function.
    val data = state.data
    // Being authenticated is not enough; the main UI also needs bootstrap data. Until both are
    // present only the login form is composed, and the early return keeps everything below from
    // running.
    if (!state.authenticated || data == null) {
        Scaffold(snackbarHost = { SnackbarHost(snackbar) }) { padding -> LoginScreen(viewModel, state.busy, Modifier.padding(padding)) }
        return
    }
    // The profile's mode decides which tabs the bottom bar offers.
    val mode = data.profile.mode
    // The tabs are listed in a fixed order, and filter keeps that order for those that remain.
    val sections = listOf(
        NavigationItem(AppSection.HOME, "Зал", Icons.Default.TableRestaurant),
        NavigationItem(AppSection.SERVICE, "Меню", Icons.Default.RestaurantMenu),
        NavigationItem(AppSection.PREORDERS, "QR", Icons.Default.QrCode),
        NavigationItem(AppSection.ORDERS, "Заказы", Icons.AutoMirrored.Filled.ReceiptLong),
        NavigationItem(AppSection.CASH, "Касса", Icons.Default.PointOfSale),
        NavigationItem(AppSection.ADMIN, "Админ", Icons.Default.AdminPanelSettings),
        NavigationItem(AppSection.PROFILE, "Профиль", Icons.Default.Person),
    ).filter {
        // ADMIN is kept only for DIRECTOR and ADMINISTRATOR, CASH for every mode except WAITER,
        // and every other tab for all modes. For example, a WAITER sees five of the seven tabs.
        when (it.section) {
            AppSection.ADMIN -> mode == AppMode.DIRECTOR || mode == AppMode.ADMINISTRATOR
            AppSection.CASH -> mode != AppMode.WAITER
            else -> true
        }
    }
    // The title shows the name of the location whose id matches the selected one, or nothing if
    // none matches. When offline, an extra chip offers the same refresh as the icon button.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(data.locations.firstOrNull { it.id == state.selectedLocationId }?.name.orEmpty()) },
                actions = {
                    if (state.offline) AssistChip(onClick = viewModel::refresh, label = ComposableSingletonsQazanAppKt.offlineLabel)
                    IconButton(onClick = viewModel::refresh, content = ComposableSingletonsQazanAppKt.refreshIcon)
                },
            )
        },
        bottomBar = {
            NavigationBar {
                // A tab is highlighted when its section equals the one in state, and a tap only
                // asks the view model to switch.
                sections.forEach { item ->
                    NavigationBarItem(selected = state.section == item.section, onClick = { viewModel.section(item.section) }, icon = { Icon(item.icon, null) }, label = { Text(item.title, maxLines = 1) })
                }
            }
        },
        snackbarHost = { SnackbarHost(snackbar) },
    ) { padding ->
        Box(Modifier.padding(padding).fillMaxSize()) {
            // Each section maps to exactly one content block. The preorder and order lists are
            // built inline here rather than in screen functions.
            when (state.section) {
                AppSection.HOME -> HomeScreen(state, data, viewModel)
                AppSection.SERVICE -> ServiceScreen(state, data, viewModel)
                // Header, then an empty-state row only when there are no preorders, then the
                // preorder rows. The additions header and its rows follow in every case.
                AppSection.PREORDERS -> LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    item(content = ComposableSingletonsQazanAppKt.preordersHeader)
                    if (data.guestPreorders.isEmpty()) item(content = ComposableSingletonsQazanAppKt.preordersEmptyState)
                    preordersItems(data.guestPreorders, viewModel)
                    item(content = ComposableSingletonsQazanAppKt.additionsHeader)
                    additionsItems(data.guestOrderAdditions, viewModel)
                }
                // Same layout pattern as the preorder tab, for the loaded service orders.
                AppSection.ORDERS -> LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    item(content = ComposableSingletonsQazanAppKt.ordersHeader)
                    if (data.orders.isEmpty()) item(content = ComposableSingletonsQazanAppKt.ordersEmptyState)
                    // Built once per composition of the list, then invoked for each row index
                    // below.
                    val card = OrdersScreenItem(data.orders, viewModel)
                    // Rows are keyed by order id, read by casting each element to ServiceOrder.
                    // This keeps each row's state attached to its order when the list changes
                    // order.
                    items(data.orders.size, ItemKeyFunction({ (it as ServiceOrder).id }, data.orders), ItemContentTypeFunction(NullItemKey, data.orders)) { index ->
                        card(this, index)
                        // Every order row also gets a button that prints a customer precheck for
                        // the order at that index.
                        FilledTonalButton({ viewModel.printCustomerPrecheck(data.orders[index]) }, content = ComposableSingletonsQazanAppKt.precheckButtonText)
                    }
                }
                AppSection.CASH -> CashScreen(state, data, viewModel)
                AppSection.ADMIN -> AdminScreen(state, data, viewModel)
                AppSection.PROFILE -> ProfileScreen(state, data, viewModel)
            }
        }
    }
}

/**
 * A centered form that collects email and password and hands both to the view model's login.
 */
@Composable
private fun LoginScreen(viewModel: AppViewModel, busy: Boolean, modifier: Modifier) {
    // rememberSaveable keeps the typed values across configuration changes and saved-state
    // restore.
    var email by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }
    Column(modifier.fillMaxSize().padding(24.dp), verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically), horizontalAlignment = Alignment.CenterHorizontally) {
        Text(stringResource(R.string.app_name), style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold)
        OutlinedTextField(email, { email = it }, Modifier.fillMaxWidth(), label = ComposableSingletonsQazanAppKt.emailLabel, singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email))
        OutlinedTextField(password, { password = it }, Modifier.fillMaxWidth(), label = ComposableSingletonsQazanAppKt.passwordLabel, singleLine = true, visualTransformation = PasswordVisualTransformation())
        // Disabled while the view model reports busy, so a second login cannot start while one is
        // running.
        Button({ viewModel.login(email, password) }, Modifier.fillMaxWidth(), enabled = !busy, content = ComposableSingletonsQazanAppKt.loginButtonText)
        // The spinner is shown only while busy.
        if (busy) CircularProgressIndicator()
    }
}

/**
 * Home tab with location and register pickers, kitchen printing status, a director-only dashboard
 * card, and halls with their tables.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun HomeScreen(state: UiState, data: Bootstrap, viewModel: AppViewModel) {
    // One lazy list; each item block below is a separate lazy item.
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        item {
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The chip whose id equals the selected location is marked as selected, and a tap
                // selects that location.
                data.locations.forEach { FilterChip(it.id == state.selectedLocationId, { viewModel.selectLocation(it.id) }, { Text(it.name) }) }
            }
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Only registers belonging to the selected location are offered. If no register
                // matches, the row is empty.
                data.registers.filter { it.locationId == state.selectedLocationId }.forEach { FilterChip(it.id == state.selectedRegisterId, { viewModel.selectRegister(it.id) }, { Text(it.name) }) }
            }
        }
        item {
            // Kitchen printing status card.
            val printing = data.kitchenPrinting
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(16.dp)) {
                    Text("Кухонная печать", fontWeight = FontWeight.Bold)
                    // configured is checked first, so agentOnline only matters once printing is
                    // configured.
                    Text(if (!printing.configured) "Не настроена" else if (printing.agentOnline) "Агент печати на связи" else "Агент печати не в сети")
                    Text("Маршрутов: ${printing.routeCount} · принтеров: ${printing.printerCount}")
                }
            }
        }
        // Read into a local val so the null check below smart-casts it.
        val dashboard = state.dashboard
        // The dashboard card appears only for DIRECTOR and only after a dashboard has been loaded
        // into state.
        if (data.profile.mode == AppMode.DIRECTOR && dashboard != null) item {
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(16.dp)) {
                    Text("Сегодня", fontWeight = FontWeight.Bold)
                    Text("Выручка: ${money(dashboard.optLong("revenueTiyn"))}")
                    Text("Продаж: ${dashboard.optInt("salesCount")} · средний чек: ${money(dashboard.optLong("averageCheckTiyn"))}")
                    Text("Активных заказов: ${dashboard.optInt("activeOrders")}")
                }
            }
        }
        // Halls are shown in ascending sortOrder, one lazy item per hall.
        items(data.halls.sortedBy { it.sortOrder }) { hall ->
            Text(hall.name, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Each hall lists only its own tables. A tap records the hall and then the table
                // on the view model.
                data.tables.filter { it.hallId == hall.id }.forEach { table ->
                    OutlinedButton({ viewModel.selectHall(hall.id); viewModel.selectTable(table.id) }) { Text("${table.name} · ${statusTitle(table.status)}") }
                }
            }
        }
    }
}

/**
 * Menu tab: search, category chips and a grid of dishes, plus stop-list and modifier dialogs. The
 * same slot can be switched to the order panel.
 */
@Composable
private fun ServiceScreen(state: UiState, data: Bootstrap, viewModel: AppViewModel) {
    // The query and the order-panel flag are saveable, so they survive configuration changes. The
    // category filter and dialog states below use plain remember and reset.
    var query by rememberSaveable { mutableStateOf("") }
    // While true, the order panel replaces the whole menu.
    var orderOpen by rememberSaveable { mutableStateOf(false) }
    // A null category means no category filter.
    val categoryState = remember { mutableStateOf<String?>(null) }
    // A non-null value shows the stop-list confirmation dialog for that dish.
    val pendingStopItemState = remember { mutableStateOf<MenuItem?>(null) }
    // A non-null value shows the modifier dialog for that dish.
    val modifierItemState = remember { mutableStateOf<MenuItem?>(null) }
    // The names of the modifier options ticked in the open modifier dialog.
    val selectedModifiersState = remember { mutableStateOf(emptyList<String>()) }
    // Returning early means neither dialog below is composed while the panel is open. The close
    // lambda resets the flag and brings the menu back.
    if (orderOpen) return OrderPanel(state, data, viewModel) { orderOpen = false }
    // Categories appear in the order they are first seen in the menu. distinct also keeps the chip
    // keys below unique, which a lazy row requires.
    val categories = data.menu.map { it.category }.distinct()
    // A dish passes when its category matches (or no category is chosen) and its name contains the
    // trimmed query, ignoring case. For example, the query " sou" matches "Soup".
    val menu = data.menu.filter { (categoryState.value == null || it.category == categoryState.value) && it.name.contains(query.trim(), ignoreCase = true) }
    Column(Modifier.fillMaxSize().padding(horizontal = 12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // weight(1f) gives the search field all width the order button does not take.
            OutlinedTextField(query, { query = it }, Modifier.weight(1f), label = ComposableSingletonsQazanAppKt.searchLabel, singleLine = true)
            Button({ orderOpen = true }, content = ComposableSingletonsQazanAppKt.orderButtonText)
        }
        LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Built from the categories and the shared category state, so a chip tap (see
            // ServiceChipClick) changes the filter.
            val chip = ServiceCategoryChipContent(categories, categoryState)
            // Each category string is its own key. The !! holds because categories come from
            // non-null dish categories.
            items(categories.size, ItemKeyFunction({ it!! }, categories), ItemContentTypeFunction(NullItemKey, categories)) { index -> chip(this, index) }
        }
        // Adaptive cells give as many columns as fit, each at least 150dp wide.
        LazyVerticalGrid(GridCells.Adaptive(150.dp), Modifier.fillMaxSize()) {
            val content = ServiceGridItemContent(menu, data, viewModel, pendingStopItemState, modifierItemState, selectedModifiersState, state)
            // Dishes are keyed by id, and each occupies one grid cell.
            items(menu.size, ItemKeyFunction({ (it as MenuItem).id }, menu), ServiceItemSpanLookup({ _, _ -> GridItemSpan(1) }, menu), ItemContentTypeFunction(NullItemKey, menu)) { index -> content(this, index) }
        }
    }
    // Confirming adds the stop-listed dish with no modifiers. Either button, or dismissing, clears
    // the state, which closes the dialog.
    pendingStopItemState.value?.let { item ->
        AlertDialog(
            onDismissRequest = { pendingStopItemState.value = null },
            confirmButton = { TextButton({ viewModel.add(item); pendingStopItemState.value = null }, content = ComposableSingletonsQazanAppKt.addAnywayButtonText) },
            dismissButton = { TextButton({ pendingStopItemState.value = null }, content = ComposableSingletonsQazanAppKt.stopListCancelButtonText) },
            title = ComposableSingletonsQazanAppKt.stopListDialogTitle,
            text = { Text(item.name) },
        )
    }
    // Confirming adds the dish with the ticked option names. Closing keeps the ticks in state, but
    // the next dish click resets them.
    modifierItemState.value?.let { item ->
        AlertDialog(
            onDismissRequest = { modifierItemState.value = null },
            confirmButton = { TextButton({ viewModel.add(item, selectedModifiersState.value); modifierItemState.value = null }, content = ComposableSingletonsQazanAppKt.addModifiersButtonText) },
            dismissButton = { TextButton({ modifierItemState.value = null }, content = ComposableSingletonsQazanAppKt.modifiersCancelButtonText) },
            title = { Text(item.name) },
            text = {
                Column {
                    // Only groups that list this dish among their linked dishes are shown.
                    data.modifierGroups.filter { item.id in it.linkedDishes }.forEach { group ->
                        Text(group.name, fontWeight = FontWeight.Bold)
                        // Each option becomes a clickable row.
                        group.options.forEach { option ->
                            val checked = option.name in selectedModifiersState.value
                            // Options are tracked by name. A tap removes the name if it is ticked
                            // and appends it if not, producing a new list each time.
                            Row(Modifier.fillMaxWidth().clickable { selectedModifiersState.value = if (checked) selectedModifiersState.value - option.name else selectedModifiersState.value + option.name }, verticalAlignment = Alignment.CenterVertically) {
                                // Passing null leaves clicks to the row, so both the box and the
                                // label toggle the option.
                                Checkbox(checked, null)
                                Text("${option.name} +${money(option.surchargeTiyn)}")
                            }
                        }
                    }
                }
            },
        )
    }
}

/**
 * The current order as a list: title and actions, one row per cart line, then guests, total, save,
 * send and pay buttons.
 */
@Composable
private fun OrderPanel(state: UiState, data: Bootstrap, viewModel: AppViewModel, close: () -> Unit) {
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The title joins the current order's number and the selected table's name,
                // skipping any that are missing. For example, "12" and "Table 3" give "12 · Table
                // 3"; with neither, the fallback title is used.
                val title = listOfNotNull(data.orders.firstOrNull { it.id == state.currentOrderId }?.number, data.tables.firstOrNull { it.id == state.selectedTableId }?.name)
                Text(title.joinToString(" · ").ifBlank { "Новый заказ" }, Modifier.weight(1f), style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
                TextButton(viewModel::clearCart, content = ComposableSingletonsQazanAppKt.clearOrderButtonText)
                IconButton(close, content = ComposableSingletonsQazanAppKt.closeOrderIcon)
            }
        }
        // One row per cart line in state.
        items(state.cart) { line ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    // For example, quantityMilli 1500 shows as "× 1.5".
                    Text(orderLineText(line).toString())
                    // The line price comes first, followed by any modifier names.
                    Text((listOf(money(line.priceTiyn)) + line.modifiers).joinToString(" · "))
                }
                // Decreasing goes through its own view model call.
                IconButton({ viewModel.decreaseLine(line) }, content = ComposableSingletonsQazanAppKt.decreaseLineIcon)
                // Increasing adds 1_000 milli, which shows as one more unit.
                IconButton({ viewModel.changeQuantity(line, 1_000) }, content = ComposableSingletonsQazanAppKt.increaseLineIcon)
            }
        }
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Each button passes a change of one guest to the view model.
                Text("Гостей: ${state.guests}", Modifier.weight(1f))
                IconButton({ viewModel.guests(-1) }, content = ComposableSingletonsQazanAppKt.fewerGuestsIcon)
                IconButton({ viewModel.guests(1) }, content = ComposableSingletonsQazanAppKt.moreGuestsIcon)
            }
            // The total comes from state, not from summing the lines here.
            Text("Итого: ${money(state.totalTiyn)}", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
            // saveOrder(false) saves a draft; the button below passes true to send the order to
            // the kitchen.
            OutlinedButton({ viewModel.saveOrder(false) }, Modifier.fillMaxWidth(), content = ComposableSingletonsQazanAppKt.saveDraftButtonText)
            Button({ viewModel.saveOrder(true) }, Modifier.fillMaxWidth()) { Text("Отправить на кухню") }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Each pay button passes its method name as a string: "cash", "card" or "mobile".
                Button({ viewModel.pay("cash") }, Modifier.weight(1f), content = ComposableSingletonsQazanAppKt.cashPaymentButtonText)
                Button({ viewModel.pay("card") }, Modifier.weight(1f), content = ComposableSingletonsQazanAppKt.cardPaymentButtonText)
                Button({ viewModel.pay("mobile") }, Modifier.weight(1f), content = ComposableSingletonsQazanAppKt.mobilePaymentButtonText)
            }
        }
    }
}

/**
 * Cash register tab: shift open or close, cash in and out, refunds and the list of sales. A single
 * amount dialog is driven by which action is pending.
 */
@Composable
private fun CashScreen(state: UiState, data: Bootstrap, viewModel: AppViewModel) {
    // The pending action is "open", "close", "in" or "out"; a non-null value shows the amount
    // dialog.
    var amountAction by rememberSaveable { mutableStateOf<String?>(null) }
    // Filled by typing or by tapping a sale card below.
    var saleId by rememberSaveable { mutableStateOf("") }
    // A shift counts as open whenever state holds a non-blank shift id.
    val shiftOpen = state.shiftId.isNotBlank()
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        item {
            Text(if (shiftOpen) "Смена открыта" else "Смена закрыта", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
            // One button starts whichever of open or close fits the current shift state.
            Button({ amountAction = if (shiftOpen) "close" else "open" }, Modifier.fillMaxWidth()) { Text(if (shiftOpen) "Закрыть смену" else "Открыть смену") }
        }
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Both buttons open the same amount dialog, with "in" or "out" as the action.
                OutlinedButton({ amountAction = "in" }, Modifier.weight(1f), content = ComposableSingletonsQazanAppKt.cashInButtonText)
                OutlinedButton({ amountAction = "out" }, Modifier.weight(1f), content = ComposableSingletonsQazanAppKt.cashOutButtonText)
            }
        }
        item {
            // The sale id to refund.
            OutlinedTextField(saleId, { saleId = it }, Modifier.fillMaxWidth(), label = { Text("Продажа для возврата") }, singleLine = true)
            // Refunds the id currently in the field.
            OutlinedButton({ viewModel.refund(saleId) }, Modifier.fillMaxWidth(), content = ComposableSingletonsQazanAppKt.refundButtonText)
        }
        // Tapping a sale copies its id into the refund field.
        items(data.sales) { sale ->
            Card(Modifier.fillMaxWidth().clickable { saleId = sale.saleId }) {
                Row(Modifier.padding(12.dp)) {
                    Text("${sale.number} · позиций: ${sale.itemCount}", Modifier.weight(1f))
                    Text(money(sale.totalTiyn), fontWeight = FontWeight.Bold)
                }
            }
        }
        // A fixed card closes the list.
        item(content = ComposableSingletonsQazanAppKt.fiscalizationCard)
    }
    // The dialog exists only while an action is pending.
    amountAction?.let { action ->
        var amount by rememberSaveable { mutableStateOf("") }
        AlertDialog(
            onDismissRequest = { amountAction = null },
            confirmButton = {
                TextButton({
                    // Input that does not parse becomes 0.0. For example, "12.50" gives 12.5 and
                    // "abc" gives 0.0.
                    val value = amount.toDoubleOrNull() ?: 0.0
                    // "open" and "close" go to the shift calls. Any other action, "in" or "out"
                    // here, is passed unchanged to cashEvent.
                    when (action) {
                        "open" -> viewModel.openShift(value)
                        "close" -> viewModel.closeShift(value)
                        else -> viewModel.cashEvent(action, value)
                    }
                    // Clearing the action closes the dialog after the call.
                    amountAction = null
                }, content = ComposableSingletonsQazanAppKt.confirmAmountButtonText)
            },
            dismissButton = { TextButton({ amountAction = null }, content = ComposableSingletonsQazanAppKt.amountCancelButtonText) },
            title = { Text(when (action) { "open" -> "Наличные на начало смены"; "close" -> "Наличные в кассе"; "in" -> "Сумма внесения"; else -> "Сумма изъятия" }) },
            text = { OutlinedTextField(amount, { amount = it }, singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal)) },
        )
    }
}

/**
 * Admin tab: add a hall by name, pick a hall with chips, then add a table with a name and seat
 * count.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun AdminScreen(state: UiState, data: Bootstrap, viewModel: AppViewModel) {
    var hallName by rememberSaveable { mutableStateOf("") }
    var tableName by rememberSaveable { mutableStateOf("") }
    // The seat field starts at "4".
    var seats by rememberSaveable { mutableStateOf("4") }
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        item(content = ComposableSingletonsQazanAppKt.hallsHeader)
        item {
            OutlinedTextField(hallName, { hallName = it }, Modifier.fillMaxWidth(), label = ComposableSingletonsQazanAppKt.hallNameLabel, singleLine = true)
            // Sends the typed hall name as it stands.
            Button({ viewModel.saveHall(hallName) }, content = ComposableSingletonsQazanAppKt.addHallButtonText)
        }
        item {
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The chips set the selected hall on the view model.
                data.halls.forEach { FilterChip(it.id == state.selectedHallId, { viewModel.selectHall(it.id) }, { Text(it.name) }) }
            }
            OutlinedTextField(tableName, { tableName = it }, Modifier.fillMaxWidth(), label = ComposableSingletonsQazanAppKt.tableNameLabel, singleLine = true)
            OutlinedTextField(seats, { seats = it }, Modifier.fillMaxWidth(), label = ComposableSingletonsQazanAppKt.seatsLabel, singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number))
            // A seat count that does not parse becomes 1. For example, "six" gives 1.
            Button({ viewModel.saveTable(tableName, seats.toIntOrNull() ?: 1) }, content = ComposableSingletonsQazanAppKt.addTableButtonText)
        }
    }
}

/**
 * Profile tab: account details, the offline queue size, a manual sync, Bluetooth printer setup
 * with a test print, and logout.
 */
@Composable
private fun ProfileScreen(state: UiState, data: Bootstrap, viewModel: AppViewModel) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // One printer helper per time this screen is in composition.
    val printer = remember { EscPosPrinter(context) }
    // Bumping this counter is the only way the device list below is read again.
    var devicesVersion by remember { mutableIntStateOf(0) }
    // devicesVersion is the remember key, so each bump calls pairedDevices again.
    val devices = remember(devicesVersion) { printer.pairedDevices() }
    // The Bluetooth address of the chosen device. The test print is enabled only once it is
    // non-blank.
    var address by rememberSaveable { mutableStateOf("") }
    // Only 58 and 80 can be chosen, with 58 as the start value.
    var paperWidthMm by rememberSaveable { mutableIntStateOf(58) }
    // Shows the result of the last test print.
    var printStatus by remember { mutableStateOf("") }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text(data.profile.displayName, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
        Text("${data.profile.roleName} · ${data.profile.mode.title} · ${data.profile.email}")
        // The count of queued operations comes from state.
        Text("Операций в очереди: ${state.queuedOperations}")
        // Calls OfflineStore directly instead of going through the view model.
        Button({ OfflineStore.scheduleSync(context) }, content = ComposableSingletonsQazanAppKt.syncButtonContent)
        Text("Bluetooth-принтер", fontWeight = FontWeight.Bold)
        if (devices.isEmpty()) Text("Нет сопряжённых устройств")
        // Each paired device destructures into a name and an address, and selecting it stores the
        // address.
        devices.forEach { (name, deviceAddress) ->
            Row(Modifier.fillMaxWidth().clickable { address = deviceAddress }, verticalAlignment = Alignment.CenterVertically) {
                RadioButton(address == deviceAddress, { address = deviceAddress })
                Text("$name · $deviceAddress")
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            FilterChip(paperWidthMm == 58, { paperWidthMm = 58 }, ComposableSingletonsQazanAppKt.narrowPaperLabel)
            FilterChip(paperWidthMm == 80, { paperWidthMm = 80 }, ComposableSingletonsQazanAppKt.widePaperLabel)
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Re-reads the list of paired devices.
            OutlinedButton({ devicesVersion++ }, content = ComposableSingletonsQazanAppKt.refreshDevicesButtonText)
            Button({
                // The test receipt carries the selected location's name, or nothing if none
                // matches.
                val location = data.locations.firstOrNull { it.id == state.selectedLocationId }?.name.orEmpty()
                val receipt = Receipt(location, "", "", "ТЕСТ", data.profile.displayName, emptyList(), "тест", 0)
                // Bluetooth blocks, so the receipt is printed off the main thread.
                scope.launch { printStatus = withContext(Dispatchers.IO) { runCatching { printer.print(address, receipt, paperWidthMm); "Тестовый чек напечатан" }.getOrElse { it.message ?: "Не удалось напечатать" } } }
            }, enabled = address.isNotBlank(), content = ComposableSingletonsQazanAppKt.printTestReceiptButtonText)
        }
        // Shown only after a print attempt has set a status.
        if (printStatus.isNotBlank()) Text(printStatus)
        // Logging out goes through the view model.
        OutlinedButton(viewModel::logout, Modifier.fillMaxWidth(), content = ComposableSingletonsQazanAppKt.logoutButtonContent)
    }
}

/**
 * Posts one high-importance notification for a guest preorder alert. It does nothing if the
 * NotificationManager service is unavailable.
 */
private fun notifyGuestPreorder(context: Context, text: String) {
    // Any null service returned here ends the call without a notification.
    val manager = context.getSystemService(NotificationManager::class.java) ?: return
    // The channel is created only when it does not exist yet. The builder below uses the same
    // channel id.
    if (manager.getNotificationChannel("guest_preorders") == null) manager.createNotificationChannel(NotificationChannel("guest_preorders", "QR-заказы гостей", NotificationManager.IMPORTANCE_HIGH))
    // A fixed id of 1 means each new alert replaces the previous notification instead of stacking.
    // setAutoCancel removes it when tapped.
    manager.notify(1, Notification.Builder(context, "guest_preorders").setSmallIcon(android.R.drawable.stat_notify_chat).setContentTitle("QR-заказ").setContentText(text).setAutoCancel(true).build())
}

/**
 * Centered, muted text used for empty lists.
 */
@Composable
fun EmptyState(text: String) {
    Text(text, Modifier.fillMaxWidth().padding(24.dp), color = MaterialTheme.colorScheme.onSurfaceVariant, textAlign = TextAlign.Center)
}

/**
 * Maps status codes from tables, orders and preorders to Russian labels. An unknown code is
 * returned unchanged, so "archived" shows as "archived".
 */
fun statusTitle(status: String): String = when (status) {
    "draft" -> "Черновик"
    "submitted" -> "Отправлен"
    "needs_confirmation" -> "Ждёт подтверждения"
    "ready" -> "Готов"
    "paid" -> "Оплачен"
    "cancelled" -> "Отменён"
    "accepted" -> "Принят"
    "rejected" -> "Отклонён"
    "free" -> "Свободен"
    "occupied" -> "Занят"
    else -> status
}

/**
 * Shows the quantity in units as a decimal. For example, 2500 milli gives "Soup × 2.5", and 1000
 * gives "× 1.0".
 */
val orderLineText: (OrderLine) -> CharSequence = { "${it.name} × ${it.quantityMilli / 1000.0}" }

/**
 * Each of these returns a lambda that holds the view model and the order, so a card can receive
 * its click handler without calling the view model during composition.
 */
fun orderCardAction(viewModel: AppViewModel, order: ServiceOrder): () -> Unit = { viewModel.loadOrder(order) }
fun orderPrintAction(viewModel: AppViewModel, order: ServiceOrder): () -> Unit = { viewModel.printGuestOrder(order) }
fun orderReadyAction(viewModel: AppViewModel, order: ServiceOrder): () -> Unit = { viewModel.markReady(order) }
fun orderCancelAction(viewModel: AppViewModel, order: ServiceOrder): () -> Unit = { viewModel.cancel(order) }

/**
 * A stop-listed dish opens the stop-list dialog, a dish that a ModifierGroup links opens the
 * modifier dialog with nothing chosen, and any other dish goes straight into the cart.
 */
fun ServiceMenuItemClick(item: MenuItem, bootstrap: Bootstrap, viewModel: AppViewModel, pendingStopItemState: MutableState<MenuItem?>, modifierItemState: MutableState<MenuItem?>, selectedModifiersState: MutableState<List<String>>) {
    // The order of checks matters. A stop-listed dish that also has modifiers opens the stop-list
    // dialog, and confirming it adds the dish without modifiers.
    when {
        item.stopListed -> pendingStopItemState.value = item
        // Ticked options are cleared before the dialog opens, so a previous dish's choices do not
        // carry over.
        bootstrap.modifierGroups.any { item.id in it.linkedDishes } -> { selectedModifiersState.value = emptyList(); modifierItemState.value = item }
        else -> viewModel.add(item)
    }
}

/**
 * The name, the price and, if the dish is already in the cart, the quantity ordered.
 */
@Composable
fun ServiceMenuItemBody(item: MenuItem, uiState: UiState) {
    // Sums every cart line for this dish, including those with different modifiers. For example,
    // lines of 1000 and 500 milli show as 1.5.
    val inCartMilli = uiState.cart.filter { it.productId == item.id }.sumOf { it.quantityMilli }
    Column(Modifier.padding(12.dp)) {
        Text(item.name, fontWeight = FontWeight.Bold, maxLines = 2)
        Text(money(item.priceTiyn))
        if (inCartMilli > 0) Text("В заказе: ${inCartMilli / 1000.0}")
    }
}

/**
 * Choosing the selected category again clears the filter.
 */
fun ServiceChipClick(item: String, categoryState: MutableState<String?>) {
    // For example, with "Soups" selected, tapping "Soups" clears the filter and tapping "Drinks"
    // selects "Drinks".
    categoryState.value = if (categoryState.value == item) null else item
}

@Composable
fun ServiceChipLabel(item: String) {
    Text(item)
}

/**
 * One guest preorder: number and guest, place and party size, dish lines, total, and either
 * accept/reject actions or a status label.
 */
@Composable
fun PreorderCard(preorder: GuestPreorder, viewModel: AppViewModel) {
    Column(Modifier.padding(15.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text("${preorder.number} · ${preorder.guestName}", fontWeight = FontWeight.Bold)
        Text("${preorder.hallName} · ${preorder.tableName} · гостей: ${preorder.guests}")
        // Lines are joined with joinToString's default separator and cut off after three text
        // lines.
        Text(preorder.lines.joinToString { "${it.productName} × ${it.quantityMilli / 1000.0}" }, maxLines = 3)
        Text(money(preorder.totalTiyn), fontWeight = FontWeight.Bold)
        // Accept and reject appear only while the status is submitted or needs_confirmation. Any
        // other status shows its title instead.
        if (preorder.status in listOf("submitted", "needs_confirmation")) Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button({ viewModel.acceptPreorder(preorder) }, content = ComposableSingletonsQazanAppKt.acceptPreorderButtonText)
            TextButton({ viewModel.rejectPreorder(preorder) }, content = ComposableSingletonsQazanAppKt.rejectPreorderButtonText)
        } else Text(statusTitle(preorder.status))
    }
}
