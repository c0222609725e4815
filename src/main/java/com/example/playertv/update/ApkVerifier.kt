/*
 * Checks a downloaded APK before install by running fixed gates in order: the file exists and is
 * non-empty, an optional expected size, an optional SHA-256 checksum, a package name equal to the
 * running app's, and a shared signing certificate. The first failing gate returns Failed with a
 * readable message, and the later gates are skipped. Certificates from both sources are reduced to
 * lowercase hex SHA-256 strings by hashBytes, so they can be compared as plain strings. The
 * helpers catch exceptions and return null or an empty list, which verifyApk turns into failures.
 */
package com.example.playertv.update

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import java.io.File
import java.io.FileInputStream
import java.security.MessageDigest

object ApkVerifier {

    /**
     * Verifies the integrity, SHA-256 checksum, package name match, and certificate signature
     * of a downloaded APK file against the running application.
     */
    fun verifyApk(context: Context, apkFile: File, updateInfo: UpdateInfo): VerificationResult {
        if (!apkFile.exists() || apkFile.length() == 0L) {
            return VerificationResult.Failed("Downloaded APK file is empty or does not exist.")
        }

        // 1. Verify file size if provided by update info
        if (updateInfo.apkSize > 0 && apkFile.length() != updateInfo.apkSize) {
            // The size check runs only when apkSize is positive, so 0 skips it; for example, an
            // expected 1048576 against an actual 1048000 fails here.
            return VerificationResult.Failed("APK size mismatch: expected ${updateInfo.apkSize} bytes, got ${apkFile.length()} bytes.")
        }

        // 2. Verify SHA-256 Checksum
        val expectedSha256 = updateInfo.sha256
        if (!expectedSha256.isNullOrBlank()) {
            val calculatedSha256 = calculateSha256(apkFile)
                ?: return VerificationResult.Failed("Failed to calculate SHA-256 of downloaded APK.")

            // The expected value is trimmed and compared ignoring case, so an uppercase digest
            // with trailing whitespace still matches calculateSha256's lowercase output.
            if (!calculatedSha256.equals(expectedSha256.trim(), ignoreCase = true)) {
                return VerificationResult.Failed(
                    "Integrity verification failed: SHA-256 mismatch.\n" +
                    "Expected: $expectedSha256\n" +
                    "Calculated: $calculatedSha256"
                )
            }
        }

        // 3. Verify Package Name matches the running package name
        val packageManager = context.packageManager
        // Signatures are read separately below, so no flags are needed here
        val packageInfo = packageManager.getPackageArchiveInfo(apkFile.absolutePath, 0)
            ?: return VerificationResult.Failed("Unable to parse APK package info.")

        val downloadedPackageName = packageInfo.packageName
        val currentPackageName = context.packageName

        if (!downloadedPackageName.equals(currentPackageName, ignoreCase = true)) {
            return VerificationResult.Failed(
                "Package name mismatch: expected '$currentPackageName', found '$downloadedPackageName'."
            )
        }

        // 4. Verify signing signatures match
        val currentSigs = getRunningAppSignatures(context)
        val downloadedSigs = getApkFileSignatures(context, apkFile)

        // Empty lists mean the certificates could not be read, because the helpers map exceptions
        // and missing signing info to empty, and that counts as a failure rather than a pass.
        if (currentSigs.isEmpty() || downloadedSigs.isEmpty()) {
            return VerificationResult.Failed("Digital signature verification failed: unable to read signing certificates.")
        }

        // One shared certificate hash is enough to pass, so an APK whose certificate history
        // includes any of the installed app's certificates matches.
        val hasMatchingSig = downloadedSigs.any { it in currentSigs }
        if (!hasMatchingSig) {
            return VerificationResult.Failed("Digital signature verification failed: signature does not match installed application.")
        }

        return VerificationResult.Success
    }

    /**
     * Calculates SHA-256 checksum of the given file using buffered read stream.
     */
    fun calculateSha256(file: File): String? {
        // Any failure, such as an unreadable file, returns null instead of throwing.
        return try {
            val digest = MessageDigest.getInstance("SHA-256")
            FileInputStream(file).use { inputStream ->
                val buffer = ByteArray(16 * 1024)
                var read: Int
                // The file is read in 16 KiB chunks, so a large APK is never held in memory at
                // once; only the bytes actually read go into the digest, and -1 marks the end of
                // the stream.
                while (inputStream.read(buffer).also { read = it } != -1) {
                    digest.update(buffer, 0, read)
                }
            }
            // Each byte becomes two lowercase hex digits, for example 0x0A becomes 0a, giving 64
            // characters.
            digest.digest().joinToString("") { String.format("%02x", it) }
        } catch (e: Exception) {
            null
        }
    }

    private fun getRunningAppSignatures(context: Context): List<String> {
        return try {
            // On API 28 and later, a multi-signer app reports every signer through
            // apkContentsSigners; otherwise signingCertificateHistory gives the current
            // certificate plus earlier rotated ones.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                val info = context.packageManager.getPackageInfo(
                    context.packageName,
                    PackageManager.GET_SIGNING_CERTIFICATES
                )
                val signatures = info.signingInfo?.let {
                    if (it.hasMultipleSigners()) {
                        it.apkContentsSigners
                    } else {
                        it.signingCertificateHistory
                    }
                }
                signatures?.map { hashBytes(it.toByteArray()) } ?: emptyList()
            } else {
                // Older releases fall back to the deprecated signatures field.
                @Suppress("DEPRECATION")
                val info = context.packageManager.getPackageInfo(
                    context.packageName,
                    PackageManager.GET_SIGNATURES
                )
                @Suppress("DEPRECATION")
                info.signatures?.map { hashBytes(it.toByteArray()) } ?: emptyList()
            }
        } catch (e: Exception) {
            emptyList()
        }
    }

    /**
     * This mirrors getRunningAppSignatures but parses the archive at the file path, so both lists
     * are built the same way and can be compared directly.
     */
    private fun getApkFileSignatures(context: Context, apkFile: File): List<String> {
        return try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                val packageManager = context.packageManager
                val packageInfo = packageManager.getPackageArchiveInfo(
                    apkFile.absolutePath,
                    PackageManager.GET_SIGNING_CERTIFICATES
                )
                // A null packageInfo or signingInfo, as with an unparsable archive, ends up as an
                // empty list.
                val signatures = packageInfo?.signingInfo?.let {
                    if (it.hasMultipleSigners()) {
                        it.apkContentsSigners
                    } else {
                        it.signingCertificateHistory
                    }
                }
                signatures?.map { hashBytes(it.toByteArray()) } ?: emptyList()
            } else {
                val packageManager = context.packageManager
                @Suppress("DEPRECATION")
                val packageInfo = packageManager.getPackageArchiveInfo(
                    apkFile.absolutePath,
                    PackageManager.GET_SIGNATURES
                )
                @Suppress("DEPRECATION")
                packageInfo?.signatures?.map { hashBytes(it.toByteArray()) } ?: emptyList()
            }
        } catch (e: Exception) {
            emptyList()
        }
    }

    /**
     * Raw certificate bytes are hashed into lowercase hex in the same format calculateSha256
     * produces.
     */
    private fun hashBytes(bytes: ByteArray): String {
        val md = MessageDigest.getInstance("SHA-256")
        val digest = md.digest(bytes)
        return digest.joinToString("") { String.format("%02x", it) }
    }
}
