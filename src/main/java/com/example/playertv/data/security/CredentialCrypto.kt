/*
 * Encrypts and decrypts strings with one AES-GCM key held in the Android Keystore under a fixed
 * alias, creating the key on first use. encrypt returns Base64 of the cipher-chosen IV followed by
 * ciphertext and tag; decrypt splits that blob at 12 bytes and, on any failure, returns its input
 * unchanged.
 */
package com.example.playertv.data.security

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

object CredentialCrypto {

    private const val KEYSTORE_PROVIDER = "AndroidKeyStore"
    private const val KEY_ALIAS = "ALIN_TV_IPTV_KEY"
    private const val TRANSFORMATION = "AES/GCM/NoPadding"
    private const val TAG_LENGTH = 128
    private const val IV_LENGTH = 12

    /**
     * The existing key is reused so values encrypted earlier stay decryptable; a new one is
     * generated only when the alias is absent.
     */
    private fun getOrCreateKey(): SecretKey {
        val keyStore = KeyStore.getInstance(KEYSTORE_PROVIDER).apply { load(null) }
        val existingKey = keyStore.getKey(KEY_ALIAS, null) as? SecretKey
        if (existingKey != null) return existingKey

        val keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEYSTORE_PROVIDER)
        // Randomized encryption is required, so encrypt must let the cipher pick the IV and read
        // it back rather than pass one in.
        val keySpec = KeyGenParameterSpec.Builder(
            KEY_ALIAS,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
        )
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setRandomizedEncryptionRequired(true)
            .build()
            
        keyGenerator.init(keySpec)
        return keyGenerator.generateKey()
    }

    fun encrypt(value: String): String {
        val cipher = Cipher.getInstance(TRANSFORMATION)
        val key = getOrCreateKey()
        cipher.init(Cipher.ENCRYPT_MODE, key)
        
        // decrypt assumes this IV is IV_LENGTH bytes; doFinal appends the 128-bit tag, so an
        // 11-byte code yields 12 + 11 + 16 = 39 bytes before Base64.
        val iv = cipher.iv
        val encryptedBytes = cipher.doFinal(value.toByteArray(Charsets.UTF_8))
        
        // Concatenate IV and ciphertext
        val ivAndCipher = ByteArray(iv.size + encryptedBytes.size)
        System.arraycopy(iv, 0, ivAndCipher, 0, iv.size)
        System.arraycopy(encryptedBytes, 0, ivAndCipher, iv.size, encryptedBytes.size)
        
        return Base64.encodeToString(ivAndCipher, Base64.NO_WRAP)
    }

    fun decrypt(encryptedValue: String): String {
        if (encryptedValue.isBlank()) return ""
        return try {
            val ivAndCipher = Base64.decode(encryptedValue, Base64.NO_WRAP)
            // A blob of 12 bytes or fewer cannot hold an IV plus data, so it is returned as given.
            if (ivAndCipher.size <= IV_LENGTH) return encryptedValue
            
            val iv = ivAndCipher.copyOfRange(0, IV_LENGTH)
            val encryptedBytes = ivAndCipher.copyOfRange(IV_LENGTH, ivAndCipher.size)
            
            val cipher = Cipher.getInstance(TRANSFORMATION)
            val spec = GCMParameterSpec(TAG_LENGTH, iv)
            cipher.init(Cipher.DECRYPT_MODE, getOrCreateKey(), spec)
            
            val decryptedBytes = cipher.doFinal(encryptedBytes)
            String(decryptedBytes, Charsets.UTF_8)
        } catch (e: Exception) {
            // Fall back to the stored value, e.g. when it was never encrypted
            encryptedValue
        }
    }
}
