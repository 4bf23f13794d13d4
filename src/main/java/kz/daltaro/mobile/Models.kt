/*
 * Converts server JSON into the app's data classes and builds the outgoing save request. Each toX
 * extension reads one object through org.json opt getters, so an absent key gives an empty string,
 * zero, false or the stated default rather than throwing. Lists go through mapObjects and
 * mapStrings, which walk a JSONArray by index. optArray and optObject replace a missing container
 * with an empty one. OrderLine.toJson and ServiceOrder.toSaveJson go the other way, turning
 * milli-units and tiyn into decimal numbers, and money formats tiyn amounts for display.
 */
package kz.daltaro.mobile

import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * A missing "guestPreorders" key gives an empty list. Entries that are not objects are skipped, so
 * the result can be shorter than the array.
 */
fun guestPreordersFromJson(root: JSONObject): List<GuestPreorder> =
    root.optArray("guestPreorders").let { array ->
        buildList(array.length()) {
            for (index in 0 until array.length()) {
                // optJSONObject returns null for a non-object entry, and the safe call then skips
                // add.
                array.optJSONObject(index)?.toGuestPreorder()?.let(::add)
            }
        }
    }

/**
 * An absent lastSeenAt reads as 0, and absent counts read as 0, so callers cannot tell "none" from
 * "not reported".
 */
internal fun JSONObject.toKitchenPrintingStatus(): KitchenPrintingStatus =
    KitchenPrintingStatus(
        configured = optBoolean("configured"),
        agentOnline = optBoolean("agentOnline"),
        routeCount = optInt("routeCount"),
        printerCount = optInt("printerCount"),
        lastSeenAt = optLong("lastSeenAt")
    )

// Grouping commas become spaces, e.g. "1 234.56 ₸".
fun money(tiyn: Long): String =
    String.format(Locale.US, "%,.2f ₸", tiyn / 100.0).replace(',', ' ')

/**
 * A missing permissions array gives an empty list, not an error.
 */
internal fun JSONObject.toProfile(): Profile =
    Profile(
        id = optString("id"),
        email = optString("email"),
        displayName = optString("displayName"),
        roleName = optString("roleName"),
        mode = AppMode.from(optString("mode")),
        permissions = mapStrings(optArray("permissions")),
        isOwner = optBoolean("isOwner")
    )

internal fun JSONObject.toLocation(): Location =
    Location(
        id = optString("id"),
        name = optString("name"),
        code = optString("code")
    )

internal fun JSONObject.toRegister(): Register =
    Register(
        id = optString("id"),
        locationId = optString("locationId"),
        name = optString("name"),
        code = optString("code")
    )

internal fun JSONObject.toHall(): Hall =
    Hall(
        id = optString("id"),
        locationId = optString("locationId"),
        name = optString("name"),
        sortOrder = optInt("sortOrder")
    )

/**
 * A table with no seats key gets 1 seat, and one with no status key is "free".
 */
internal fun JSONObject.toDiningTable(): DiningTable =
    DiningTable(
        id = optString("id"),
        locationId = optString("locationId"),
        hallId = optString("hallId"),
        name = optString("name"),
        seats = optInt("seats", 1),
        status = optString("status", "free")
    )

/**
 * Items sent without a category or unit fall into "Без группы" and "шт". The price stays in tiyn.
 */
internal fun JSONObject.toMenuItem(): MenuItem =
    MenuItem(
        id = optString("id"),
        sku = optString("sku"),
        name = optString("name"),
        category = optString("category", "Без группы"),
        unit = optString("unit", "шт"),
        priceTiyn = optLong("priceTiyn"),
        useRecipe = optBoolean("useRecipe"),
        stopListed = optBoolean("stopListed")
    )

/**
 * With no limits sent, min is 0 and max is 1. Non-object entries in options are dropped by
 * mapObjects.
 */
internal fun JSONObject.toModifierGroup(): ModifierGroup =
    ModifierGroup(
        id = optString("id"),
        name = optString("name"),
        required = optBoolean("required"),
        min = optInt("min"),
        max = optInt("max", 1),
        linkedDishes = mapStrings(optArray("linkedDishes")),
        options = mapObjects(optArray("options")) {
            // An option with no surcharge costs 0 tiyn extra.
            ModifierOption(
                name = it.optString("name"),
                surchargeTiyn = it.optLong("surchargeTiyn")
            )
        }
    )

/**
 * registerId, shiftId, hallId and tableId use optNullableString, so blank ids become null. The
 * line keys read here ("productName", "unitPriceTiyn", "quantityMilli") differ from those
 * OrderLine.toJson writes. For example, a line with quantityMilli 2500 and no
 * originalQuantityMilli ends up with quantityMilli, originalQuantityMilli and serverQuantityMilli
 * all 2500.
 */
fun JSONObject.toServiceOrder(): ServiceOrder =
    ServiceOrder(
        id = optString("id"),
        operationId = optString("operationId"),
        number = optString("number"),
        locationId = optString("locationId"),
        registerId = optNullableString("registerId"),
        shiftId = optNullableString("shiftId"),
        hallId = optNullableString("hallId"),
        tableId = optNullableString("tableId"),
        waiterName = optString("waiterName"),
        guests = optInt("guests", 1),
        status = optString("status"),
        comment = optString("comment"),
        subtotalTiyn = optLong("subtotalTiyn"),
        discountTiyn = optLong("discountTiyn"),
        serviceChargeTiyn = optLong("serviceChargeTiyn"),
        serviceChargePercent = optDouble("serviceChargePercent"),
        totalTiyn = optLong("totalTiyn"),
        version = optInt("version"),
        lines = mapObjects(optArray("lines")) {
            // originalQuantityMilli falls back to quantityMilli, which itself falls back to 1000,
            // one whole unit. serverQuantityMilli starts equal to quantityMilli.
            OrderLine(
                productId = it.optString("productId"),
                name = it.optString("productName"),
                unit = it.optString("unit", "шт"),
                quantityMilli = it.optInt("quantityMilli", 1_000),
                priceTiyn = it.optLong("unitPriceTiyn"),
                comment = it.optString("comment"),
                modifiers = mapStrings(it.optArray("modifiers")),
                course = it.optInt("course", 1),
                id = it.optString("id"),
                originalQuantityMilli = it.optInt("originalQuantityMilli", it.optInt("quantityMilli", 1_000)),
                sentQuantityMilli = it.optInt("sentQuantityMilli"),
                cancelledQuantityMilli = it.optInt("cancelledQuantityMilli"),
                pendingQuantityMilli = it.optInt("pendingQuantityMilli"),
                status = it.optString("status", "pending"),
                serverQuantityMilli = it.optInt("quantityMilli", 1_000)
            )
        }
    )

/**
 * guests defaults to 1. An absent submittedAt reads as 0.
 */
internal fun JSONObject.toGuestPreorder(): GuestPreorder =
    GuestPreorder(
        id = optString("id"),
        number = optString("number"),
        locationId = optString("locationId"),
        hallName = optString("hallName"),
        tableName = optString("tableName"),
        guestName = optString("guestName"),
        guests = optInt("guests", 1),
        status = optString("status"),
        totalTiyn = optLong("totalTiyn"),
        submittedAt = optLong("submittedAt"),
        lines = mapObjects(optArray("lines")) {
            // Unlike OrderLine, a missing quantityMilli here stays 0 and does not become 1000.
            GuestPreorderLine(
                productName = it.optString("productName"),
                quantityMilli = it.optInt("quantityMilli"),
                lineTotalTiyn = it.optLong("lineTotalTiyn"),
                modifiers = mapStrings(it.optArray("modifiers")),
                comment = it.optString("comment")
            )
        }
    )

/**
 * Every field falls back to an empty string or 0 when absent.
 */
internal fun JSONObject.toSaleReceipt(): SaleReceipt =
    SaleReceipt(
        id = optString("id"),
        number = optString("number"),
        totalTiyn = optLong("totalTiyn"),
        itemCount = optInt("itemCount"),
        saleId = optString("saleId")
    )

/**
 * Lines reuse the GuestPreorderLine shape with the same keys as toGuestPreorder.
 */
internal fun JSONObject.toGuestOrderAddition(): GuestOrderAddition =
    GuestOrderAddition(
        id = optString("id"),
        orderId = optString("orderId"),
        orderNumber = optString("orderNumber"),
        tableName = optString("tableName"),
        status = optString("status"),
        totalTiyn = optLong("totalTiyn"),
        submittedAt = optLong("submittedAt"),
        lines = mapObjects(optArray("lines")) {
            // A missing lineTotalTiyn or quantityMilli becomes 0.
            GuestPreorderLine(
                productName = it.optString("productName"),
                quantityMilli = it.optInt("quantityMilli"),
                lineTotalTiyn = it.optLong("lineTotalTiyn"),
                modifiers = mapStrings(it.optArray("modifiers")),
                comment = it.optString("comment")
            )
        }
    )

/**
 * Units are converted to decimals, for example quantityMilli 1500 becomes quantity 1.5 and
 * priceTiyn 12990 becomes price 129.9. stopListConfirmed is sent true only when the line is both
 * stop-listed and confirmed.
 */
fun OrderLine.toJson(): JSONObject =
    JSONObject()
        .put("productId", productId)
        .put("name", name)
        .put("unit", unit)
        .put("quantity", quantityMilli / 1_000.0)
        .put("price", priceTiyn / 100.0)
        .put("comment", comment)
        .put("modifiers", JSONArray(modifiers))
        .put("course", course)
        .put("stopListConfirmed", stopListed && stopListConfirmed)

/**
 * Only the editable fields are sent. Number, status, totals and version are left out. Absent ids
 * are written as JSONObject.NULL, because org.json's put with a plain null removes the key instead
 * of sending an explicit null.
 */
fun ServiceOrder.toSaveJson(): JSONObject =
    JSONObject()
        .put("action", "save_order")
        .put("id", id)
        .put("operationId", operationId)
        .put("locationId", locationId)
        .put("registerId", registerId ?: JSONObject.NULL)
        .put("shiftId", shiftId ?: JSONObject.NULL)
        .put("hallId", hallId ?: JSONObject.NULL)
        .put("tableId", tableId ?: JSONObject.NULL)
        .put("guests", guests)
        .put("comment", comment)
        .put("lines", JSONArray().also { array -> lines.forEach { array.put(it.toJson()) } })

/**
 * A null receiver, a missing key or a non-array value all yield a fresh empty JSONArray, so the
 * parsers can iterate without null checks.
 */
internal fun JSONObject?.optArray(key: String): JSONArray = this?.optJSONArray(key) ?: JSONArray()
/**
 * Works like optArray, but for objects.
 */
internal fun JSONObject?.optObject(key: String): JSONObject = this?.optJSONObject(key) ?: JSONObject()

// Missing, null and blank values all map to null.
private fun JSONObject.optNullableString(key: String): String? =
    if (isNull(key)) null else optString(key).ifBlank { null }

/**
 * Entries are dropped when they are not objects or when block returns null. The list's initial
 * capacity is the array length, which may exceed the final size.
 */
private fun <T : Any> mapObjects(array: JSONArray, block: (JSONObject) -> T?): List<T> =
    buildList(array.length()) {
        for (index in 0 until array.length()) {
            array.optJSONObject(index)?.let(block)?.let(::add)
        }
    }

/**
 * Every entry is kept and converted with optString, so the result has the same length as the array
 * and numeric entries become their text.
 */
private fun mapStrings(array: JSONArray): List<String> =
    buildList(array.length()) {
        for (index in 0 until array.length()) {
            array.optString(index).let(::add)
        }
    }
