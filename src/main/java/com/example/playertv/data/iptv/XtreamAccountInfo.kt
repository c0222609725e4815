/*
 * Holds account details; expirationDate is nullable alongside a separate isUnlimited flag.
 */
package com.example.playertv.data.iptv

data class XtreamAccountInfo(
    val username: String?,
    val status: String?,
    val expirationDate: Long?,
    val isUnlimited: Boolean
)
