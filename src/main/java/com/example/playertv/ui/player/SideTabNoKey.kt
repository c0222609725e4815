/*
 * Key function that maps every item to null, ignoring its argument.
 */
package com.example.playertv.ui.player

private object SideTabNoKey : (Any?) -> Any? {
    override fun invoke(it: Any?): Any? = null
}
