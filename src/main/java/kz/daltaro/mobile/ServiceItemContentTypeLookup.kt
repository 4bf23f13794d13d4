/*
 * Turns an item-based content-type function into a lookup by index into items.
 */
package kz.daltaro.mobile

class ServiceItemContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
