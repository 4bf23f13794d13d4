/*
 * Enumerates seven app sections; declaration order fixes each ordinal.
 */
package kz.daltaro.mobile

enum class AppSection {
    HOME,
    SERVICE,
    PREORDERS,
    ORDERS,
    CASH,
    ADMIN,
    PROFILE,
}
