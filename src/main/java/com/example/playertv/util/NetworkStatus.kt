/*
 * Connectivity levels published by NetworkMonitor; WEAK means validated but with low reported
 * downstream bandwidth.
 */
package com.example.playertv.util

enum class NetworkStatus {
    ONLINE,
    WEAK,
    OFFLINE
}
