/*
 * Zero-argument callback that passes its stored channel to onSelectChannel when invoked.
 */
package com.example.playertv.ui.player

import com.example.playertv.data.iptv.TVChannel

internal class ChannelClickAction(
    private val onSelectChannel: (TVChannel) -> Unit,
    private val channel: TVChannel
) : () -> Unit {
    override fun invoke() = onSelectChannel(channel)
}
