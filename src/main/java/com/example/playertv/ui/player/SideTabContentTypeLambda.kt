/*
 * Turns a per-item contentType function into an index-based one via items[index].
 */
package com.example.playertv.ui.player

private class SideTabContentTypeLambda(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
