/*
 * Keeps a process-wide view of connectivity as two StateFlows: a three-level NetworkStatus and an
 * online flag derived from it. A single instance is created lazily with double-checked locking on
 * the application context, and it registers a ConnectivityManager callback at construction. Every
 * callback event, or an explicit updateStatus call, re-reads the active network instead of using
 * the callback's arguments. Both flows are then published together.
 */
package com.example.playertv.util

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class NetworkMonitor private constructor(context: Context) {
    private val connectivityManager = context.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    /**
     * Property initializers run in declaration order before init, so both flows are seeded from
     * direct checks of the active network before the callback is registered.
     */
    private val _networkStatus = MutableStateFlow(determineCurrentStatus())
    val networkStatus: StateFlow<NetworkStatus> = _networkStatus.asStateFlow()

    private val _isOnline = MutableStateFlow(determineCurrentStatus() != NetworkStatus.OFFLINE)
    val isOnline: StateFlow<Boolean> = _isOnline.asStateFlow()

    companion object {
        @Volatile
        private var INSTANCE: NetworkMonitor? = null

        fun getInstance(context: Context): NetworkMonitor {
            // Volatile plus the second null check inside the lock make two threads racing on first
            // use end up with the same instance.
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: NetworkMonitor(context.applicationContext).also { INSTANCE = it }
            }
        }
    }

    init {
        registerNetworkCallback()
    }

    private fun determineCurrentStatus(): NetworkStatus {
        val network = connectivityManager.activeNetwork ?: return NetworkStatus.OFFLINE
        val capabilities = connectivityManager.getNetworkCapabilities(network) ?: return NetworkStatus.OFFLINE

        // VALIDATED is required as well, so a network that offers internet but hasn't passed the
        // system's connectivity check, such as one behind a captive portal, counts as OFFLINE.
        val isReallyConnected = capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)

        if (!isReallyConnected) {
            return NetworkStatus.OFFLINE
        }

        // Check bandwidth to determine if it's a weak/slow network
        val bandwidthKbps = capabilities.linkDownstreamBandwidthKbps
        // A known bandwidth of at most 800 Kbps counts as weak
        if (bandwidthKbps in 1..800) {
            return NetworkStatus.WEAK
        }

        return NetworkStatus.ONLINE
    }

    private fun registerNetworkCallback() {
        val request = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .build()

        // The request asks only for INTERNET, so events may arrive for networks other than the
        // active one. Each handler ignores its arguments and re-reads the active network, so the
        // published state always reflects that network.
        connectivityManager.registerNetworkCallback(request, object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                updateStatus()
            }

            override fun onLost(network: Network) {
                updateStatus()
            }

            override fun onCapabilitiesChanged(network: Network, capabilities: NetworkCapabilities) {
                updateStatus()
            }
        })
    }

    /**
     * Public so callers can force a refresh; WEAK still sets isOnline to true.
     */
    fun updateStatus() {
        val newStatus = determineCurrentStatus()
        _networkStatus.value = newStatus
        _isOnline.value = newStatus != NetworkStatus.OFFLINE
    }
}
