/*
 * Checks an address, user and password with the IPTV service and returns the Xtream account
 * details it reports.
 */
package com.example.playertv.ui.sources

import com.example.playertv.data.iptv.IptvService
import com.example.playertv.data.iptv.XtreamAccountInfo

internal class ValidateCredentialsTask(
    private val iptvService: IptvService,
    private val cleanUrl: String,
    private val cleanUser: String,
    private val cleanPass: String
) {

    /**
     * Arguments pass through unchanged, in URL, user, password order.
     */
    suspend operator fun invoke(): XtreamAccountInfo = iptvService.validateXtreamCredentials(
        cleanUrl,
        cleanUser,
        cleanPass
    )
}
