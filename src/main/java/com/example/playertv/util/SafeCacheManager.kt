/*
 * Reads, writes and cleans text cache files without letting I/O exceptions escape. Writes go
 * through a sibling ".tmp" file that is renamed over the target. cleanupCorruptedCacheFiles later
 * removes leftover .tmp files and empty files from the cache directory.
 */
package com.example.playertv.util

import android.content.Context
import java.io.File

object SafeCacheManager {
    fun safeReadCacheText(file: File): String? {
        // Missing and empty files both return null, and a read failure deletes the file so the
        // next read doesn't hit it again.
        if (!file.exists() || file.length() == 0L) return null
        return try {
            file.readText(Charsets.UTF_8)
        } catch (_: Exception) {
            safeDelete(file)
            null
        }
    }

    fun safeWriteCacheText(file: File, content: String): Boolean {
        return try {
            val parent = file.parentFile
            if (parent != null && !parent.exists()) {
                parent.mkdirs()
            }
            val tempFile = File(parent, file.name + ".tmp")
            tempFile.writeText(content, Charsets.UTF_8)
            // If the rename fails, the copy overwrites the target directly, so that path is not
            // atomic, and it still returns true.
            val success = tempFile.renameTo(file)
            if (!success) {
                // Fall back to copying if the rename fails
                tempFile.copyTo(file, overwrite = true)
                tempFile.delete()
            }
            true
        } catch (_: Exception) {
            false
        }
    }

    fun safeDelete(file: File) {
        try {
            if (file.exists()) {
                file.delete()
            }
        } catch (_: Exception) {}
    }

    fun cleanupCorruptedCacheFiles(context: Context) {
        try {
            val dir = context.cacheDir ?: return
            dir.walkTopDown().forEach { file ->
                try {
                    // Walks every file under cacheDir, including nested directories, so any empty
                    // file anywhere is removed, not only files written by this object.
                    if (file.isFile && (file.name.endsWith(".tmp") || file.length() == 0L)) {
                        file.delete()
                    }
                } catch (_: Exception) {}
            }
        } catch (_: Exception) {}
    }
}
