/*
 * Wraps a per-item key lambda so it can be looked up by list index over a fixed item list.
 */
package kz.daltaro.mobile

class ItemKeyFunction(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
