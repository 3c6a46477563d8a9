/*
 * Persists a VaultData as a password-encrypted file, with one file for the main vault and one for
 * the hidden vault. create draws a 16-byte salt, derives an AES key with PBKDF2-HMAC-SHA256 and
 * saves at once. unlock reads the envelope, derives the key again from the stored salt and
 * decrypts. save reuses the key and salt held in the UnlockedVault, so later saves keep the same
 * salt and change only the nonce.
 */
package com.priviza.ru

import android.content.Context
import java.io.File
import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec
import org.json.JSONObject

object VaultStore {
    /**
     * unlock rejects any envelope whose "v" differs from this, and a missing "v" reads as 0.
     */
    private const val VERSION = 1
    private const val ITERATIONS = 200000

    fun file(context: Context, hidden: Boolean): File =
        File(context.filesDir, if (hidden) "vault_hidden.dat" else "vault_main.dat")

    fun exists(context: Context, hidden: Boolean): Boolean = file(context, hidden).exists()

    fun anyVaultExists(context: Context): Boolean =
        exists(context, false) || exists(context, true)

    /**
     * With 256 bits the key is 32 bytes, so AES-256. The same password and salt always give the
     * same key, which is why the salt is stored in the envelope.
     */
    private fun deriveKey(password: String, salt: ByteArray): SecretKey {
        val spec = PBEKeySpec(password.toCharArray(), salt, ITERATIONS, 256)
        val factory = javax.crypto.SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
        val raw = factory.generateSecret(spec).encoded
        return SecretKeySpec(raw, "AES")
    }

    fun save(context: Context, vault: UnlockedVault) {
        val plain = vault.data.toJson().toString().toByteArray(Charsets.UTF_8)
        // A fresh 12-byte nonce on each save is required, because GCM must never use one nonce
        // twice with the same key.
        val nonce = Crypto.randomBytes(12)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, vault.key, GCMParameterSpec(128, nonce))
        // These associated bytes are authenticated but not stored, so unlock must supply the
        // identical bytes or the tag check fails.
        cipher.updateAAD("bukvchat-vault-v1".toByteArray(Charsets.UTF_8))
        // The output is the ciphertext with the 128-bit tag appended, so "ct" carries both.
        val ct = cipher.doFinal(plain)
        // Envelope: format version, KDF salt, GCM nonce and ciphertext, all base64
        val envelope = JSONObject()
            .put("v", VERSION)
            .put("salt", Crypto.b64e(vault.salt))
            .put("nonce", Crypto.b64e(nonce))
            .put("ct", Crypto.b64e(ct))

        // Write to a temporary file first, then move it over the vault file
        val out = file(context, vault.hidden)
        val tmp = File(out.parentFile, out.name + ".tmp")
        tmp.writeText(envelope.toString(), Charsets.UTF_8)
        tmp.renameTo(out)
    }

    fun create(context: Context, hidden: Boolean, password: String,
               data: VaultData = VaultData()): UnlockedVault {
        val salt = Crypto.randomBytes(16)
        val key = deriveKey(password, salt)
        val v = UnlockedVault(data, key, salt, hidden)
        save(context, v)
        return v
    }

    /**
     * Returns null when the file is missing, the version differs, the password is wrong or the
     * content cannot be parsed, and callers cannot tell these cases apart.
     */
    fun unlock(context: Context, hidden: Boolean, password: String): UnlockedVault? {
        val f = file(context, hidden)
        if (!f.exists()) return null
        return try {
            val env = JSONObject(f.readText(Charsets.UTF_8))
            // This return leaves unlock directly from inside the try.
            if (env.optInt("v", 0) != VERSION) return null
            val salt = Crypto.b64d(env.getString("salt"))
            val nonce = Crypto.b64d(env.getString("nonce"))
            val ct = Crypto.b64d(env.getString("ct"))
            val key = deriveKey(password, salt)
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, nonce))
            cipher.updateAAD("bukvchat-vault-v1".toByteArray(Charsets.UTF_8))
            val plain = cipher.doFinal(ct)
            val data = VaultData.fromJson(JSONObject(String(plain, Charsets.UTF_8)))
            UnlockedVault(data, key, salt, hidden)
        } catch (_: javax.crypto.AEADBadTagException) {
            // Wrong password or tampered data
            null
        } catch (_: Exception) {
            // Malformed JSON, bad base64, a missing field or a bad record also end here as null.
            null
        }
    }
}
