/*
 * Stores the clicked profile in shared state as the one pending deletion; no repository call
 * happens here.
 */
package com.example.playertv.ui.profile

import androidx.compose.runtime.MutableState
import com.example.playertv.data.database.ProfileEntity

private class DeleteProfileClick(
    private val profile: ProfileEntity,
    private val profileToDelete: MutableState<ProfileEntity?>,
) : () -> Unit {
    override fun invoke() {
        profileToDelete.value = profile
    }
}
