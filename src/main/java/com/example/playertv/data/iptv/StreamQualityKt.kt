/*
 * Extension functions that grade channels and items by name and stream URL.
 */
@file:JvmName("StreamQualityKt")

package com.example.playertv.data.iptv

fun TVChannel.detectQuality(): StreamQuality = StreamQuality.detect(name, url)

fun IptvItem.detectQuality(): StreamQuality = StreamQuality.detect(name, streamUrl)
