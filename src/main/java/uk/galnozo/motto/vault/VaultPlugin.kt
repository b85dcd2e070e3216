/*
 * Exposes a Tauri plugin whose commands keep secrets under AES-GCM keys held in the Android
 * keystore, with ciphertexts and flags kept in private shared preferences. status reports what is
 * stored. store and unlock choose a keystore alias from the protect flag and build an operation
 * object. That object runs at once, or only after a BiometricPrompt when the vault is protected.
 * endpoint keeps a separate 32-byte random secret under its own key and returns it as base64,
 * replacing it when it cannot be decrypted. The preferences, the keystore and the prompting flag
 * are shared by all commands.
 */
package uk.galnozo.motto.vault

import android.app.Activity
import android.app.KeyguardManager
import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import app.tauri.annotation.Command
import app.tauri.annotation.TauriPlugin
import app.tauri.plugin.Invoke
import app.tauri.plugin.JSObject
import app.tauri.plugin.Plugin
import java.security.KeyStore
import java.security.SecureRandom
import java.util.Arrays
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

@TauriPlugin
class VaultPlugin(private val activity: Activity) : Plugin(activity) {
    /**
     * Holds the "ciphertext" entry, the "protected" flag and the two endpoint entries.
     */
    val prefs: SharedPreferences =
        activity.getSharedPreferences("motto-device-vault", Activity.MODE_PRIVATE)
    /**
     * The AndroidKeyStore must be loaded, with a null parameter, before aliases can be queried or
     * read.
     */
    val store: KeyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
    /**
     * Read and set only inside the UI-thread block in authenticate, so two commands cannot open
     * prompts at the same time.
     */
    var prompting = false

    @Command
    fun status(invoke: Invoke) = invoke.resolve(JSObject().apply {
        // Configured means only that a "ciphertext" entry exists, whatever its content.
        put("configured", prefs.contains("ciphertext"))
        put("protected", prefs.getBoolean("protected", false))
        put("canProtect", canProtect())
    })

    @Command
    fun store(invoke: Invoke) = try {
        val args = invoke.parseArgs(StoreArgs::class.java)
        val secret = args.secret.toByteArray(Charsets.UTF_8)
        // Counts UTF-8 bytes, not characters: four 3-byte characters give 12 bytes and pass.
        check(secret.size >= 12) { "Invalid vault secret." }
        // Once the vault is protected, an unprotected store is refused, but storing with protect
        // set is still allowed.
        if (prefs.getBoolean("protected", false) && !args.protect) {
            throw IllegalStateException("Unlock the protected vault instead.")
        }
        // The key is looked up or generated before any prompt, so a protected store with no screen
        // lock fails here, through the check in key.
        val key = key(args.protect)
        val operation = StoreOperation(key, args, this, invoke)
        if (args.protect) authenticate(invoke, operation) else operation.execute()
    } catch (error: Exception) {
        // Failed checks land here, and their message text becomes the rejection.
        invoke.reject(error.message ?: "Device vault could not be stored.")
    }

    @Command
    fun unlock(invoke: Invoke) = try {
        check(prefs.contains("ciphertext")) { "Set up device storage first." }
        val protected = prefs.getBoolean("protected", false)
        // The alias comes from the stored flag, so the key that matches the current ciphertext is
        // the one checked.
        check(store.containsAlias(alias(protected))) {
            "Device key is missing. Restore your recovery backup."
        }
        val operation = UnlockOperation(this, protected, invoke)
        if (protected) authenticate(invoke, operation) else operation.execute()
    } catch (error: Exception) {
        invoke.reject(error.message ?: "Device vault could not unlock.")
    }

    @Command
    fun endpoint(invoke: Invoke) = try {
        val endpointCiphertext = prefs.getString(ENDPOINT_CIPHERTEXT, null)
        val endpointIv = prefs.getString(ENDPOINT_IV, null)
        // An identity that can no longer be decrypted is discarded and replaced.
        val secret = try {
            if (
                endpointCiphertext != null &&
                endpointIv != null &&
                store.containsAlias(ENDPOINT_ALIAS)
            ) {
                loadEndpointIdentity(endpointCiphertext, endpointIv)
            } else {
                createEndpointIdentity()
            }
        } catch (error: Exception) {
            resetEndpointIdentity()
            createEndpointIdentity()
        }
        val result = JSObject().apply {
            put("secret", Base64.encodeToString(secret, Base64.NO_WRAP))
        }
        // Only the raw bytes are zeroed; the base64 copy in the result remains.
        Arrays.fill(secret, 0.toByte())
        invoke.resolve(result)
    } catch (error: Exception) {
        invoke.reject(error.message ?: "Data-plane endpoint identity unavailable.")
    }

    private fun authenticate(invoke: Invoke, operation: VaultAction) {
        // The prompt is built and shown on the main thread, so this runs after the command method
        // has already returned.
        activity.runOnUiThread {
            if (prompting) return@runOnUiThread invoke.reject("An unlock request is already open.")
            if (!canProtect()) {
                return@runOnUiThread invoke.reject("Device authentication is unavailable. Restore from your recovery backup if the device key was invalidated.")
            }
            prompting = true
            // BiometricPrompt needs a FragmentActivity, and this cast runs outside the command's
            // try block.
            val fragmentActivity = activity as FragmentActivity
            val prompt = BiometricPrompt(
                fragmentActivity,
                ContextCompat.getMainExecutor(activity),
                AuthCallback(this, invoke, operation)
            )
            // Device credential is allowed next to strong biometrics, and with that combination
            // the AndroidX builder accepts no negative button.
            val promptInfo = BiometricPrompt.PromptInfo.Builder()
                .setTitle("Unlock Motto")
                .setAllowedAuthenticators(
                    BiometricManager.Authenticators.BIOMETRIC_STRONG or
                        BiometricManager.Authenticators.DEVICE_CREDENTIAL
                ).build()
            prompt.authenticate(promptInfo)
        }
    }

    /**
     * Combining these two authenticators needs API 30, and isDeviceSecure requires a PIN, pattern
     * or password to be set.
     */
    private fun canProtect() =
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.R &&
            (activity.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager)
                .isDeviceSecure

    /**
     * Separate aliases give the protected and unprotected modes distinct keys.
     */
    fun alias(protect: Boolean) =
        if (protect) "motto-vault-auth-v1" else "motto-vault-device-v1"

    private fun key(protect: Boolean) = key(alias(protect), protect)

    /**
     * Returns an existing key as is, because the builder settings only apply when the key is
     * generated.
     */
    private fun key(alias: String, protect: Boolean): SecretKey {
        if (!store.containsAlias(alias)) {
            val builder = KeyGenParameterSpec.Builder(
                alias,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
            )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
            if (protect) {
                check(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && canProtect()) {
                    "Set a device screen lock before enabling biometric unlock."
                }
                builder.setUserAuthenticationRequired(true)
                KeySpecs.applyAuthenticationParameters(builder)
            }
            KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
                .apply { init(builder.build()) }
                .generateKey()
        }
        return store.getKey(alias, null) as SecretKey
    }

    private fun endpointKey(): SecretKey = key(ENDPOINT_ALIAS, false)

    private fun createEndpointIdentity(): ByteArray {
        val secret = ByteArray(32)
        // The keystore cipher makes its own random IV during encryption, and cipher.iv reads it
        // back for storage.
        SecureRandom().nextBytes(secret)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, endpointKey())
        val ciphertext = cipher.doFinal(secret)
        // commit writes synchronously and returns false on failure, so the secret is returned only
        // once it has been saved.
        check(
            prefs.edit()
                .putString(
                    ENDPOINT_CIPHERTEXT,
                    Base64.encodeToString(ciphertext, Base64.NO_WRAP)
                )
                .putString(ENDPOINT_IV, Base64.encodeToString(cipher.iv, Base64.NO_WRAP))
                .commit()
        ) { "Could not save data-plane endpoint identity." }
        return secret
    }

    private fun loadEndpointIdentity(ciphertext: String, iv: String): ByteArray {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(
            Cipher.DECRYPT_MODE,
            endpointKey(),
            GCMParameterSpec(128, Base64.decode(iv, Base64.NO_WRAP))
        )
        return cipher.doFinal(Base64.decode(ciphertext, Base64.NO_WRAP))
            .also { secret ->
                if (secret.size != 32) {
                    throw IllegalStateException(
                        "Data-plane endpoint identity is invalid."
                    )
                }
            }
    }

    /**
     * Preferences are cleared before the key is deleted, and the next endpointKey call generates a
     * fresh key.
     */
    private fun resetEndpointIdentity() {
        check(
            prefs.edit()
                .remove(ENDPOINT_CIPHERTEXT)
                .remove(ENDPOINT_IV)
                .commit()
        ) { "Could not reset data-plane endpoint identity." }
        if (store.containsAlias(ENDPOINT_ALIAS)) store.deleteEntry(ENDPOINT_ALIAS)
    }

    companion object {
        /**
         * Stays apart from both vault aliases, so resetting the endpoint identity never deletes a
         * vault key.
         */
        private const val ENDPOINT_ALIAS = "motto-data-plane-v1"
        private const val ENDPOINT_CIPHERTEXT = "endpoint-ciphertext"
        private const val ENDPOINT_IV = "endpoint-iv"
    }
}
