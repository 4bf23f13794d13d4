/*
 * A content-type function that returns null for every item it receives.
 */
package kz.daltaro.mobile

object ServiceItemNullType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
