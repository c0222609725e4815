/*
 * Records errors and uncaught crashes both to logcat and to an append-only text file in the app's
 * private files directory, and reads that file back for display. init installs a process-wide
 * handler that logs the crash, then hands off to whatever handler was installed before it.
 * logError and logCrash first mask credentials in their text through
 * ImageUrlSanitizer.sanitizeLogUrl. Both then share writeLogToFile, which is synchronized on this
 * object so entries written from different threads don't interleave.
 */
package com.example.playertv.util

import android.content.Context
import android.util.Log
import java.io.File
import java.io.FileWriter
import java.io.PrintWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object CrashLogger {
    private const val TAG = "ALIN_TV_CrashLogger"
    private const val LOG_FILE_NAME = "alin_crash_diagnostics.txt"
    private const val MAX_LOG_SIZE_BYTES = 1024 * 1024L // 1 MB

    fun init(context: Context) {
        val defaultHandler = Thread.getDefaultUncaughtExceptionHandler()
        // The previous handler is captured before being replaced and, when one existed, is called
        // after logging so the platform's normal crash handling still runs. Any failure while
        // logging is swallowed so it can't take the place of the original throwable.
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            try {
                val message = "UncaughtException on thread ${thread.name}"
                logCrash(context, message, throwable)
            } catch (_: Exception) {}
            defaultHandler?.uncaughtException(thread, throwable)
        }
    }

    fun logError(context: Context, tag: String, message: String, throwable: Throwable? = null) {
        val safeMessage = ImageUrlSanitizer.sanitizeLogUrl(message)
        Log.e(tag, safeMessage, throwable)
        writeLogToFile(context, "ERROR [$tag]: $safeMessage", throwable)
    }

    fun logCrash(context: Context, reason: String, throwable: Throwable) {
        val safeReason = ImageUrlSanitizer.sanitizeLogUrl(reason)
        Log.e(TAG, "FATAL CRASH: $safeReason", throwable)
        writeLogToFile(context, "FATAL CRASH: $safeReason", throwable)
    }

    @Synchronized
    private fun writeLogToFile(context: Context, message: String, throwable: Throwable?) {
        try {
            val logFile = File(context.filesDir, LOG_FILE_NAME)
            
            // Auto cleanup if file grows too large
            if (logFile.exists() && logFile.length() > MAX_LOG_SIZE_BYTES) {
                logFile.delete()
            }

            FileWriter(logFile, true).use { writer ->
                val timestamp = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date())
                writer.append("[$timestamp] $message").append('\n')
                if (throwable != null) {
                    // The PrintWriter wraps the same FileWriter, so the stack trace lands between
                    // the message line and the separator. It is flushed but not closed, leaving
                    // the close to use.
                    val pw = PrintWriter(writer)
                    throwable.printStackTrace(pw)
                    pw.flush()
                }
                writer.append("--------------------------------------------------").append('\n')
            }
        } catch (e: Exception) {
            // Ignore file handling errors
        }
    }

    /**
     * Returns the whole file as one string, or a fixed message when nothing has been logged yet or
     * reading throws.
     */
    fun getDiagnosticLogs(context: Context): String {
        return try {
            val logFile = File(context.filesDir, LOG_FILE_NAME)
            if (logFile.exists()) {
                logFile.readText()
            } else {
                "No diagnostic logs recorded."
            }
        } catch (e: Exception) {
            "Unable to read diagnostic logs."
        }
    }
}
