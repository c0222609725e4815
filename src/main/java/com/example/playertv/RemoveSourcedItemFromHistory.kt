/*
 * Removes an already resolved sourced item from the profile's watch history through the
 * repository, without looking it up first.
 */
package com.example.playertv

import com.example.playertv.data.iptv.SourcedIptvItem
import com.example.playertv.data.repository.ProfileContentRepository

internal suspend fun removeSourcedItemFromHistory(
    profileContentRepository: ProfileContentRepository,
    currentProfileId: Long,
    item: SourcedIptvItem
) {
    profileContentRepository.removeFromHistory(currentProfileId, item)
}
