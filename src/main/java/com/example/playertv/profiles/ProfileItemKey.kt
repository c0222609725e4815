/*
 * Turns a list index into a key by applying the key function to that item.
 */
package com.example.playertv.profiles

import com.example.playertv.data.database.ProfileEntity

class ProfileItemKey(
    private val key: (ProfileEntity) -> Any?,
    private val items: List<ProfileEntity>
): (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
