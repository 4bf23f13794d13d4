/*
 * Roles the app can run as, each with its server value and Russian display title.
 */
package kz.daltaro.mobile

enum class AppMode(val wire: String, val title: String) {
    DIRECTOR("director", "Директор"),
    ADMINISTRATOR("administrator", "Администратор"),
    WAITER("waiter", "Официант"),
    CASHIER("cashier", "Кассир");

    companion object {
        /**
         * Any unmatched value falls back to WAITER.
         */
        fun from(value: String): AppMode = entries.firstOrNull { it.wire == value } ?: WAITER
    }
}
