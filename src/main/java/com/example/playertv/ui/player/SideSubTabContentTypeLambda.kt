/*
 * Maps an index to contentType(items[index]), throwing on indexes outside items.
 */
package com.example.playertv.ui.player

private class SideSubTabContentTypeLambda(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
