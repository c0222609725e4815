/*
 * Shows a dialog that measures download throughput and rates it against streaming quality bands.
 * On first composition the dialog starts runSpeedTest, which downloads a test body on the IO
 * dispatcher and writes rolling Mbps readings into remembered state holders. The dialog reads
 * those holders to animate the gauge, pick the quality label and color, and show or hide the
 * progress row. The holders are the only state the two functions share, and isTestRunning also
 * acts as the guard that keeps a second run from starting while one is active. Labels switch
 * between Arabic and English from the language code.
 */
package com.example.playertv.ui.settings

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Speed
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import java.util.Locale
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Fixed dark palette for the dialog; the green, cyan, amber and red entries double as the colors
 * of the four quality bands chosen below.
 */
private val SpeedBgDark = Color(0xFF040914)
private val SpeedCardBg = Color(0xFF0B142B)
private val SpeedCyanAccent = Color(0xFF00E5FF)
private val SpeedGreenSuccess = Color(0xFF10B981)
private val SpeedGoldAmber = Color(0xFFFBBF24)
private val SpeedRedWarning = Color(0xFFEF4444)
private val SpeedTextWhite = Color(0xFFFFFFFF)
private val SpeedTextMuted = Color(0xFF94A3B8)

/**
 * Built once, on the first test, then reused by every later run. The connect timeout caps the wait
 * for a connection at 8 seconds, and the read timeout aborts a run when a single read stalls for
 * more than 10 seconds; either failure ends in the catch block of runSpeedTest.
 */
internal val speedOkHttpClient: OkHttpClient by lazy {
    OkHttpClient.Builder()
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .build()
}

/**
 * Runs one test as soon as it opens and allows manual re-tests, while onDismiss is invoked both by
 * the Close button and by the dialog's own dismiss request.
 */
@Composable
fun SpeedTestDialog(
    languageCode: String = "ar",
    onDismiss: () -> Unit
) {
    // Any code starting with "ar", such as "ar" or "AR-eg", selects Arabic text; anything else,
    // including "en" or an empty code, selects English.
    val isAr = languageCode.lowercase().startsWith("ar")
    val scope = rememberCoroutineScope()

    // These holders survive recomposition and are handed by reference to runSpeedTest, which
    // mutates them from its coroutine; the UI only reads them.
    val isTestRunning = remember { mutableStateOf(false) }
    val currentSpeedMbps = remember { mutableFloatStateOf(0f) }
    val peakSpeedMbps = remember { mutableFloatStateOf(0f) }
    val isComplete = remember { mutableStateOf(false) }

    // تشغيل الاختبار تلقائياً عند فتح النافذة
    LaunchedEffect(Unit) {
        // Keyed on Unit, so the test starts once per entry into composition and not on every
        // recomposition. The work runs in the remembered scope, which Compose cancels when the
        // dialog leaves composition.
        runSpeedTest(scope, isTestRunning, isComplete, currentSpeedMbps, peakSpeedMbps)
    }

    // Each new reading arrives at least 200 ms after the previous one, and the gauge glides toward
    // it over 300 ms instead of jumping.
    val animatedSpeed by animateFloatAsState(
        targetValue = currentSpeedMbps.floatValue,
        animationSpec = tween(300),
        label = "speedGauge"
    )

    // Uses the raw reading rather than the animated one, so the badge changes band at once while
    // the number is still moving. For example, 12.3 fails the 25 check, passes the 10 check and
    // shows the Full HD label in cyan, while 0 falls through to the red slow-connection label.
    val (qualityText, qualityColor) = remember(currentSpeedMbps.floatValue, isComplete.value) {
        val s = currentSpeedMbps.floatValue
        when {
            s >= 25f -> (if (isAr) "جاهز لـ 4K Ultra HD ⚡" else "4K Ultra HD Ready ⚡") to SpeedGreenSuccess
            s >= 10f -> (if (isAr) "جاهز لـ Full HD 1080p 🚀" else "Full HD 1080p Ready 🚀") to SpeedCyanAccent
            s >= 3f  -> (if (isAr) "جودة جيدة HD 720p 📶" else "HD 720p Ready 📶") to SpeedGoldAmber
            else     -> (if (isAr) "اتصال بطيء قد يحدث تقطيع ⚠️" else "Slow Connection (<3 Mbps) ⚠️") to SpeedRedWarning
        }
    }

    // The dialog supplies its own buttons in confirmButton and leaves dismissButton unset, so both
    // actions sit in one row.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Row(
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // زر إعادة الاختبار اليدوي
                Button(
                    onClick = { runSpeedTest(scope, isTestRunning, isComplete, currentSpeedMbps, peakSpeedMbps) },
                    enabled = !isTestRunning.value,
                    shape = RoundedCornerShape(10.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = SpeedCyanAccent,
                        contentColor = Color.Black
                    )
                ) {
                    // The icon has no content description because the text beside it already
                    // labels the button.
                    Icon(Icons.Default.Refresh, contentDescription = null, modifier = Modifier.size(16.dp))
                    Spacer(Modifier.width(6.dp))
                    Text(
                        text = if (isAr) "إعادة الاختبار" else "Re-test",
                        fontWeight = FontWeight.Bold
                    )
                }

                // زر الإغلاق
                OutlinedButton(
                    onClick = onDismiss,
                    shape = RoundedCornerShape(10.dp),
                    colors = ButtonDefaults.outlinedButtonColors(contentColor = SpeedTextWhite),
                    border = BorderStroke(1.dp, SpeedTextMuted.copy(alpha = 0.5f))
                ) {
                    Text(if (isAr) "إغلاق" else "Close")
                }
            }
        },
        title = {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // Tinted circle behind the title icon; clip runs before background so the fill
                // takes the circle's shape.
                Box(
                    modifier = Modifier
                        .size(36.dp)
                        .clip(CircleShape)
                        .background(SpeedCyanAccent.copy(alpha = 0.2f)),
                    contentAlignment = Alignment.Center
                ) {
                    Icon(
                        imageVector = Icons.Default.Speed,
                        contentDescription = null,
                        modifier = Modifier.size(20.dp),
                        tint = SpeedCyanAccent
                    )
                }
                // Title and subtitle are stacked so the subtitle sits directly under the heading,
                // beside the icon.
                Column {
                    Text(
                        text = if (isAr) "اختبار سرعة الإنترنت والمودم" else "Stream Speed Diagnostic",
                        color = SpeedTextWhite,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Bold
                    )
                    Text(
                        text = if (isAr) "فحص جودة الاتصال وتدفق البث 4K" else "Check 4K / HD Streaming Quality",
                        color = SpeedTextMuted,
                        fontSize = 11.sp
                    )
                }
            }
        },
        text = {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 10.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // منطقة مؤشر السرعة الدائري (Circular Gauge)
                Box(
                    modifier = Modifier
                        .size(140.dp)
                        .clip(CircleShape)
                        .background(
                            Brush.radialGradient(
                                colors = listOf(qualityColor.copy(alpha = 0.25f), SpeedBgDark)
                            )
                        )
                        .border(2.dp, qualityColor, CircleShape),
                    contentAlignment = Alignment.Center
                ) {
                    // Inside the gauge, the number and the unit label are stacked and centered.
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        // Locale.US keeps a dot as the decimal separator and Latin digits even on
                        // an Arabic device, so 12.345 always renders as "12.3".
                        Text(
                            text = String.format(Locale.US, "%.1f", animatedSpeed),
                            color = SpeedTextWhite,
                            fontSize = 32.sp,
                            fontWeight = FontWeight.Black
                        )
                        Text(
                            text = "Mbps",
                            color = SpeedCyanAccent,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                }

                // شريط جودة البث
                Surface(
                    shape = RoundedCornerShape(10.dp),
                    color = qualityColor.copy(alpha = 0.15f),
                    border = BorderStroke(1.dp, qualityColor)
                ) {
                    Text(
                        text = qualityText,
                        modifier = Modifier.padding(horizontal = 14.dp, vertical = 8.dp),
                        color = qualityColor,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Bold,
                        textAlign = TextAlign.Center
                    )
                }

                // مؤشر التحميل
                if (isTestRunning.value) {
                    // This row shows only while isTestRunning is true, which also covers the 500
                    // ms pause after the download ends.
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(16.dp),
                            color = SpeedCyanAccent,
                            strokeWidth = 2.dp
                        )
                        Text(
                            text = if (isAr) "جاري قياس السرعة الفعلية..." else "Testing download speed...",
                            color = SpeedTextMuted,
                            fontSize = 11.sp
                        )
                    }
                }
            }
        },
        shape = RoundedCornerShape(20.dp),
        containerColor = SpeedCardBg
    )
}

/**
 * محرك فحص سرعة الشبكة الفعلي لتحميل الستريم
 */
private fun runSpeedTest(
    scope: CoroutineScope,
    isTestRunning: MutableState<Boolean>,
    isComplete: MutableState<Boolean>,
    currentSpeedMbps: MutableFloatState,
    peakSpeedMbps: MutableFloatState
) {
    // Prevents overlapping runs whether the call comes from the launch effect or from Re-test.
    // Every reading is reset to zero before the new run starts.
    if (isTestRunning.value) return
    isTestRunning.value = true
    isComplete.value = false
    currentSpeedMbps.floatValue = 0f
    peakSpeedMbps.floatValue = 0f

    // The coroutine starts in the UI scope and then moves to the IO dispatcher, because execute()
    // and stream.read() block the calling thread.
    scope.launch {
        withContext(Dispatchers.IO) {
            try {
                // ملف تحميل بحجم ثابت لقياس السرعة
                val testUrl = "https://speed.cloudflare.com/__down?bytes=2048576"
                val request = Request.Builder().url(testUrl).get().build()

                // The clock starts before execute(), so the first measurement window also includes
                // connection setup and the wait for response headers, which lowers the first
                // reading.
                val startTime = System.currentTimeMillis()
                val response = speedOkHttpClient.newCall(request).execute()

                if (response.isSuccessful) {
                    val stream = response.body?.byteStream()
                    if (stream != null) {
                        val buffer = ByteArray(16384)
                        var totalBytesRead = 0L
                        var bytesRead: Int
                        var lastTimeCheck = startTime
                        var bytesSinceLastCheck = 0L

                        // read() returns -1 at the end of the body. Any other return value is the
                        // number of bytes in this chunk, which is at most the 16384-byte buffer.
                        while (stream.read(buffer).also { bytesRead = it } != -1) {
                            totalBytesRead += bytesRead
                            bytesSinceLastCheck += bytesRead

                            val currentTime = System.currentTimeMillis()
                            val timeSpent = currentTime - lastTimeCheck

                            // كل 200 مللي ثانية نحسب السرعة اللحظية ونحدث المؤشر
                            if (timeSpent >= 200) {
                                // Converts bytes per window into bits per second. For example,
                                // 500,000 bytes over 250 ms gives 500000 × 8 / 0.25 = 16,000,000
                                // bps, which is 16.0 Mbps. A window always lasts at least 200 ms,
                                // so the divisor is never zero.
                                val speedBps = (bytesSinceLastCheck * 8.0) / (timeSpent / 1000.0) // Bits per second
                                val currentMbps = (speedBps / 1_000_000.0).toFloat()

                                // Keeps the highest window seen during the run, so one slow window
                                // near the end doesn't set the final result.
                                if (currentMbps > peakSpeedMbps.floatValue) {
                                    peakSpeedMbps.floatValue = currentMbps
                                }
                                currentSpeedMbps.floatValue = currentMbps

                                // Opens a new window so each reading reflects only recent
                                // throughput rather than the average since the start.
                                bytesSinceLastCheck = 0L
                                lastTimeCheck = currentTime
                            }
                        }
                        stream.close()
                    }
                }
                // Runs on both the success and non-success paths, so the connection is released
                // even when the status code means failure.
                response.close()

                // عرض أعلى سرعة ثم الانتظار قليلاً قبل إنهاء حالة التشغيل
                currentSpeedMbps.floatValue = peakSpeedMbps.floatValue
                // During this pause the Re-test button stays disabled and the spinner stays
                // visible. If the whole body arrived in under 200 ms, no window was ever measured,
                // and the result stays at 0.0 with the red slow-connection badge.
                kotlinx.coroutines.delay(500)
                isTestRunning.value = false
                isComplete.value = true

            } catch (e: Exception) {
                // في حال فشل الاتصال نترك النتيجة الحالية مرئية
                isTestRunning.value = false
                // Reached on any Exception from the request or the read loop, including the
                // timeouts set on the shared client. isComplete is set to true even though the
                // download did not finish, so the readings gathered so far stay on screen.
                isComplete.value = true
            }
        }
    }
}
