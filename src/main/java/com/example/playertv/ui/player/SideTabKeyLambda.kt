/*
 * Indexes outside items throw in the list lookup before key is called.
 */
package com.example.playertv.ui.player

/** Maps an item index to the key of the item at that position in [items]. */
private class SideTabKeyLambda(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
