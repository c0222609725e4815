/*
 * MainActivity's SETTINGS and SUBSCRIPTION pages in their plainest form. SETTINGS opens the speed
 * test, admin monitoring and the announcement publisher as dialogs over the page, shows the
 * disclaimer (English or French) in its place until Back, opens the SOURCES page and offers the
 * player engines. SUBSCRIPTION shows what ActivationCodeSecurity holds and takes an activation code.
 */
package com.example.playertv.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.example.playertv.DisclaimerScreen
import com.example.playertv.data.iptv.PlayerEngineManager
import com.example.playertv.data.iptv.PlayerEnginePreference
import com.example.playertv.data.security.ActivationCodeSecurity
import java.util.Locale

private enum class SettingsPanel { SPEED_TEST, ADMIN, PUBLISHER, DISCLAIMER_EN, DISCLAIMER_FR }

@Composable
fun SettingsScreen(onOpenSources: () -> Unit) {
    val context = LocalContext.current
    val languageCode = Locale.getDefault().language
    var panel by remember { mutableStateOf<SettingsPanel?>(null) }
    var engine by remember { mutableStateOf(PlayerEngineManager.getSelectedEngine(context)) }
    val close = { panel = null }
    if (panel == SettingsPanel.DISCLAIMER_EN || panel == SettingsPanel.DISCLAIMER_FR) {
        DisclaimerScreen(onBack = close, isFrench = panel == SettingsPanel.DISCLAIMER_FR)
        return
    }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp)) {
        TextButton(onClick = { panel = SettingsPanel.SPEED_TEST }) { Text("Speed test") }
        TextButton(onClick = { panel = SettingsPanel.ADMIN }) { Text("Admin monitoring") }
        TextButton(onClick = { panel = SettingsPanel.PUBLISHER }) { Text("Publish an announcement") }
        TextButton(onClick = { panel = SettingsPanel.DISCLAIMER_EN }) { Text("Disclaimer") }
        TextButton(onClick = { panel = SettingsPanel.DISCLAIMER_FR }) { Text("Avertissement") }
        TextButton(onClick = onOpenSources) { Text("Sources") }
        Text("Player engine", Modifier.padding(12.dp), color = MaterialTheme.colorScheme.onBackground)
        PlayerEnginePreference.entries.forEach { option ->
            TextButton(onClick = {
                PlayerEngineManager.setSelectedEngine(context, option)
                engine = PlayerEngineManager.getSelectedEngine(context)
            }) {
                Text((if (option == engine) "● " else "○ ") + if (languageCode == "ar") option.titleAr else option.titleEn)
            }
        }
    }
    when (panel) {
        SettingsPanel.SPEED_TEST -> SpeedTestDialog(languageCode, onDismiss = close)
        SettingsPanel.ADMIN -> AdminMonitoringDialog(onDismiss = close)
        SettingsPanel.PUBLISHER -> AdminPublisherDialog(visible = true, onClose = close, languageCode = languageCode)
        else -> Unit
    }
}

@Composable
fun SubscriptionScreen() {
    val context = LocalContext.current
    var info by remember { mutableStateOf(ActivationCodeSecurity.getSubscriptionInfo(context)) }
    var code by remember { mutableStateOf("") }
    var message by remember { mutableStateOf<String?>(null) }
    val color = MaterialTheme.colorScheme.onBackground
    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Status: ${info.status.name}", color = color)
        Text("Plan: ${info.planName}", color = color)
        Text("Activated: ${ActivationCodeSecurity.formatDate(info.activationDateMs)}", color = color)
        // formatDate reads 0 as lifetime, which holds only for a subscription.
        val expires = if (info.isUnlimited || info.expirationDateMs > 0) ActivationCodeSecurity.formatDate(info.expirationDateMs) else "—"
        Text("Expires: $expires", color = color)
        Text("Days left: ${if (info.isUnlimited) "Unlimited" else info.remainingDays}", color = color)
        OutlinedTextField(code, { code = it }, label = { Text("Activation code") }, singleLine = true)
        Button(onClick = {
            ActivationCodeSecurity.redeemActivationCode(context, code)
                .onSuccess { info = it; message = "Activated: ${it.planName}" }
                .onFailure { message = it.message }
        }) { Text("Activate") }
        message?.let { Text(it, color = color) }
    }
}
