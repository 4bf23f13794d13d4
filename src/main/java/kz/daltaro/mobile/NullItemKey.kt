/*
 * A key function that ignores its item and always returns null.
 */
package kz.daltaro.mobile

object NullItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Nothing? = null
}
