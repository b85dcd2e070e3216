/*
 * Lets tests drive VaultPlugin one text line at a time. A lock line sets whether the simulated
 * keyguard reports a secure device, and a prompt line sets how BiometricPrompt answers. Any other
 * word is looked up by reflection as the @Command method of that name and called with an Invoke
 * whose callback records the answer. The main looper is drained afterward, so work queued on it
 * runs before send returns.
 */
package uk.galnozo.motto.vault

import android.app.KeyguardManager
import android.os.Looper
import androidx.biometric.BiometricPrompt
import androidx.fragment.app.FragmentActivity
import app.tauri.annotation.Command
import app.tauri.plugin.Invoke
import java.io.File
import java.security.Security
import keystore.AndroidKeyStoreProvider
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Example host: does the Tauri host's part on a fresh simulated device, one line of -Dcommands at
 * a time: `lock on|off`, `prompt approve|cancel` or `<command> [json args]`.
 */
@RunWith(RobolectricTestRunner::class)
class VaultHost {
    private val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
    val plugin: VaultPlugin

    init {
        // A new provider holds no keys, so each host starts with an empty keystore.
        Security.removeProvider("AndroidKeyStore")
        Security.addProvider(AndroidKeyStoreProvider())
        BiometricPrompt.personApproves = null
        plugin = VaultPlugin(activity)
    }

    fun send(line: String): String {
        // "lock on" splits into lock and on; a bare "status" gets {} as its arguments.
        val (command, args) = line.split(" ", limit = 2).let { it[0] to it.getOrElse(1) { "{}" } }
        when (command) {
            "lock" -> shadowOf(activity.getSystemService(KeyguardManager::class.java))
                .setIsDeviceSecure(args == "on")
            "prompt" -> BiometricPrompt.personApproves = args == "approve"
            else -> {
                var answer = "$command: no answer"
                // single throws unless exactly one annotated method has that name.
                plugin.javaClass.methods
                    .single { it.name == command && it.isAnnotationPresent(Command::class.java) }
                    .invoke(plugin, Invoke(args) { resolved, text ->
                        answer = "$command: ${if (resolved) "resolved" else "rejected"} $text"
                    })
                shadowOf(Looper.getMainLooper()).idle()
                return answer
            }
        }
        return line
    }

    @Test
    fun run() = File(System.getProperty("commands")).forEachLine {
        if (it.isNotBlank()) println(send(it.trim()))
    }
}
