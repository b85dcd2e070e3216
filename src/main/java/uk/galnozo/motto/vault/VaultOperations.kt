/*
 * Performs the vault's AES-GCM encrypt and decrypt steps and ties them to the biometric prompt.
 * StoreOperation encrypts the secret under the key it is given and commits the ciphertext, IV and
 * protection flag to the plugin's preferences. UnlockOperation reads those back, decrypts with the
 * keystore key for the flag it was given and resolves with the plaintext. AuthCallback runs either
 * action after a successful prompt, and clears the plugin's prompting flag on success and error
 * alike so a later request can open a prompt.
 */
package uk.galnozo.motto.vault

import android.util.Base64
import androidx.biometric.BiometricPrompt
import app.tauri.plugin.Invoke
import app.tauri.plugin.JSObject
import java.util.Arrays
import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/** The work that runs once authentication allows it. */
interface VaultAction {
    fun execute()
}

class StoreOperation(
    private val key: SecretKey,
    private val args: StoreArgs,
    private val plugin: VaultPlugin,
    private val invoke: Invoke
) : VaultAction {
    override fun execute() {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // The keystore picks the IV, which is saved next to the ciphertext.
        cipher.init(Cipher.ENCRYPT_MODE, key)
        // An n-byte UTF-8 secret yields n + 16 bytes because the GCM tag is appended; "correct
        // horse" gives 13 + 16 = 29.
        val ciphertext = cipher.doFinal(args.secret.toByteArray(Charsets.UTF_8))
        // check throws IllegalStateException when commit returns false, so a failed write never
        // resolves the request.
        check(
            plugin.prefs.edit()
                .putString("ciphertext", Base64.encodeToString(ciphertext, Base64.NO_WRAP))
                .putString("iv", Base64.encodeToString(cipher.iv, Base64.NO_WRAP))
                .putBoolean("protected", args.protect)
                .commit()
        ) { "Could not save device vault." }
        invoke.resolve()
    }
}

class UnlockOperation(
    private val plugin: VaultPlugin,
    private val protected: Boolean,
    private val invoke: Invoke
) : VaultAction {
    override fun execute() {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // The 128-bit tag length must match the one used to encrypt, or decryption fails.
        cipher.init(
            Cipher.DECRYPT_MODE,
            plugin.store.getKey(plugin.alias(protected), null) as SecretKey,
            GCMParameterSpec(128, Base64.decode(plugin.prefs.getString("iv", null), Base64.NO_WRAP))
        )
        val secret = cipher.doFinal(
            Base64.decode(plugin.prefs.getString("ciphertext", null), Base64.NO_WRAP)
        )
        val result = JSObject().apply { put("secret", String(secret, Charsets.UTF_8)) }
        Arrays.fill(secret, 0.toByte())
        invoke.resolve(result)
    }
}

class AuthCallback(
    private val plugin: VaultPlugin,
    private val invoke: Invoke,
    private val operation: VaultAction
) : BiometricPrompt.AuthenticationCallback() {
    override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
        plugin.prompting = false
        // The command's own catch has already returned, so a failure is rejected here.
        try {
            operation.execute()
        } catch (error: Exception) {
            invoke.reject(error.message ?: "Device vault operation failed.")
        }
    }

    override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
        plugin.prompting = false
        invoke.reject(errString.toString())
    }
}
