/*
 * Wraps a per-item content-type lambda so it can be looked up by list index; an index outside
 * items throws.
 */
package kz.daltaro.mobile

class ItemContentTypeFunction(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
