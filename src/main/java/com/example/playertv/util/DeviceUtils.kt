/*
 * Decides whether the app runs on a TV by accepting any one of three signals: the current UI mode
 * type is television, or the package manager reports the leanback feature, or it reports the
 * television feature. If the service cast fails, the mode check is simply false.
 */
package com.example.playertv.util

import android.app.UiModeManager
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration

object DeviceUtils {
    fun isTvDevice(context: Context): Boolean {
        val uiModeManager = context.getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager
        val modeTv = uiModeManager?.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION
        val packageManager = context.packageManager
        val hasLeanbackFeature = packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK)
        val hasTelevisionFeature = packageManager.hasSystemFeature(PackageManager.FEATURE_TELEVISION)
        
        return modeTv || hasLeanbackFeature || hasTelevisionFeature
    }
}
