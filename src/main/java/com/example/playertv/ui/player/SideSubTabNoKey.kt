/*
 * Key function returning null for every sub tab item, ignoring its argument.
 */
package com.example.playertv.ui.player

private object SideSubTabNoKey : (Any?) -> Any? {
    override fun invoke(it: Any?): Any? = null
}
