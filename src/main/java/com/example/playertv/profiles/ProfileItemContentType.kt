/*
 * Looks up the item at a list index and returns its content type from the given function.
 */
package com.example.playertv.profiles

import com.example.playertv.data.database.ProfileEntity

class ProfileItemContentType(
    private val contentType: (ProfileEntity) -> Any?,
    private val items: List<ProfileEntity>
): (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
