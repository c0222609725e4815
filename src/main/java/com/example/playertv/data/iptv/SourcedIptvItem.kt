/*
 * Pairs an item with its source id and a key that stays unique across sources.
 */
package com.example.playertv.data.iptv

data class SourcedIptvItem(
    val sourceId: Long,
    val item: IptvItem
) {
    val uniqueKey: String get() = "${sourceId}:${item.contentType.name}:${item.id}"
}
