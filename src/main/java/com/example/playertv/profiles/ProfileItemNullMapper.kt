/*
 * Maps any item, including null, to null, whatever it receives.
 */
package com.example.playertv.profiles

class ProfileItemNullMapper : (Any?) -> Nothing? {

    override fun invoke(item: Any?) : Nothing? {
        return null
    }
}
