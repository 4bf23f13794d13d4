/*
 * Builds one immutable snapshot of the app's working data from a single JSON root: a service
 * charge percent, a profile, a kitchen-printing status and ten lists. fromJson reads each
 * top-level key once and passes each array entry through its own converter. It then assembles
 * everything in one constructor call, so nothing here holds state between calls.
 */
package kz.daltaro.mobile

import org.json.JSONObject

/**
 * Holds parsed values only; as a data class, equals, hashCode and copy cover all thirteen fields,
 * including every list.
 */
data class Bootstrap(
    val dineInServiceChargePercent: Double,
    val profile: Profile,
    val locations: List<Location>,
    val registers: List<Register>,
    val menu: List<MenuItem>,
    val modifierGroups: List<ModifierGroup>,
    val halls: List<Hall>,
    val tables: List<DiningTable>,
    val orders: List<ServiceOrder>,
    val guestPreorders: List<GuestPreorder>,
    val guestOrderAdditions: List<GuestOrderAddition>,
    val kitchenPrinting: KitchenPrintingStatus,
    val sales: List<SaleReceipt>,
) {
    companion object {
        /**
         * Each list is built the same way: indices run from 0 until length in order, optJSONObject
         * returns null for entries that are not JSON objects, and mapNotNull drops those. So an
         * array like [{…}, 5, null] yields one element, and source order is kept.
         * dineInServiceChargePercent uses optDouble, which gives NaN rather than throwing when the
         * key is missing or not numeric.
         */
        fun fromJson(root: JSONObject) = Bootstrap(
            dineInServiceChargePercent = root.optDouble("dineInServiceChargePercent"),
            profile = root.optObject("profile").toProfile(),
            locations = root.optArray("locations").let { array ->
                (0 until array.length()).mapNotNull { array.optJSONObject(it)?.toLocation() }
            },
            registers = root.optArray("registers").let { array ->
                (0 until array.length()).mapNotNull { array.optJSONObject(it)?.toRegister() }
            },
            menu = root.optArray("menu").let { array ->
                (0 until array.length()).mapNotNull { array.optJSONObject(it)?.toMenuItem() }
            },
            modifierGroups = root.optArray("modifierGroups").let { array ->
                (0 until array.length()).mapNotNull { array.optJSONObject(it)?.toModifierGroup() }
            },
            halls = root.optArray("halls").let { array ->
                (0 until array.length()).mapNotNull { array.optJSONObject(it)?.toHall() }
            },
            tables = root.optArray("tables").let { array ->
                (0 until array.length()).mapNotNull { array.optJSONObject(it)?.toDiningTable() }
            },
            orders = root.optArray("orders").let { array ->
                (0 until array.length()).mapNotNull { array.optJSONObject(it)?.toServiceOrder() }
            },
            guestPreorders = root.optArray("guestPreorders").let { array ->
                (0 until array.length()).mapNotNull { array.optJSONObject(it)?.toGuestPreorder() }
            },
            guestOrderAdditions = root.optArray("guestOrderAdditions").let { array ->
                (0 until array.length()).mapNotNull { array.optJSONObject(it)?.toGuestOrderAddition() }
            },
            kitchenPrinting = root.optObject("kitchenPrinting").toKitchenPrintingStatus(),
            sales = root.optArray("sales").let { array ->
                (0 until array.length()).mapNotNull { array.optJSONObject(it)?.toSaleReceipt() }
            },
        )
    }
}
