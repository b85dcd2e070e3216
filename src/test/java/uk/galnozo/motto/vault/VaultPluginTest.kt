/*
 * Exercises the plugin end to end through a fresh VaultHost for each test, comparing the answer
 * text that follows the command name.
 */
package uk.galnozo.motto.vault

import android.util.Base64
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class VaultPluginTest {
    private val host = VaultHost()
    private val protectedStore = "store {\"secret\": \"correct horse\", \"protect\": true}"

    /**
     * Sends every line in order and keeps only the last answer minus its prefix, so "unlock:
     * resolved {}" becomes "resolved {}".
     */
    private fun send(vararg lines: String) = lines.map { host.send(it) }.last().substringAfter(": ")

    /**
     * Decodes the endpoint's Base64 secret into a list, so equality compares the bytes themselves.
     */
    private fun endpoint() = Base64.decode(
        JSONObject(send("endpoint").removePrefix("resolved ")).getString("secret"), Base64.NO_WRAP
    ).toList()

    @Test
    fun endpointKeepsItsIdentityUntilItCanNoLongerBeDecrypted() {
        val first = endpoint()
        assertEquals(32, first.size)
        assertEquals(first, endpoint())
        // A ciphertext that no longer decrypts is expected to produce a new endpoint, not a
        // rejection.
        host.plugin.prefs.edit().putString("endpoint-ciphertext", "AAAA").commit()
        val replaced = endpoint()
        assertNotEquals(first, replaced)
    }

    @Test
    fun deviceOnlyStoreUnlocksTheSecretIntact() {
        val status = "resolved {\"configured\":%s,\"protected\":false,\"canProtect\":false}"
        assertEquals(status.format(false), send("status"))
        // Non-ASCII characters must survive the UTF-8 encrypt and decrypt round trip.
        assertEquals("resolved {}", send("store {\"secret\": \"Grüße, Motto ✓\"}"))
        assertEquals(status.format(true), send("status"))
        assertEquals("resolved {\"secret\":\"Grüße, Motto ✓\"}", send("unlock"))
    }

    @Test
    fun protectedVaultOpensOnlyBehindAnApprovedPrompt() {
        val cancelled = "rejected Authentication was cancelled."
        // With a screen lock set, the protected store waits on the prompt, so a cancelled prompt
        // rejects it.
        assertEquals(cancelled, send("lock on", "prompt cancel", protectedStore))
        assertEquals("resolved {}", send("prompt approve", protectedStore))
        assertEquals(cancelled, send("prompt cancel", "unlock"))
        assertEquals("resolved {\"secret\":\"correct horse\"}", send("prompt approve", "unlock"))
        assertEquals(
            "resolved {\"configured\":true,\"protected\":true,\"canProtect\":true}",
            send("status")
        )
        assertEquals(
            "rejected Unlock the protected vault instead.",
            send("store {\"secret\": \"correct horse\"}")
        )
        // Removing the screen lock makes the protected unlock fail with the recovery message.
        assertEquals(
            "rejected Device authentication is unavailable. Restore from your recovery backup " +
                "if the device key was invalidated.",
            send("lock off", "unlock")
        )
    }

    @Test
    fun refusesShortSecretsAndRequestsThatCannotWork() {
        assertEquals("rejected Set up device storage first.", send("unlock"))
        // The limit counts UTF-8 bytes: "eleven byte" is 11 bytes and is refused, while "€€€€" is
        // 4 characters but 4 × 3 = 12 bytes and is accepted.
        assertEquals("rejected Invalid vault secret.", send("store {\"secret\": \"eleven byte\"}"))
        assertEquals("resolved {}", send("store {\"secret\": \"€€€€\"}"))
        assertEquals(
            "rejected Set a device screen lock before enabling biometric unlock.",
            send(protectedStore)
        )
        host.plugin.store.deleteEntry(host.plugin.alias(false))
        assertEquals("rejected Device key is missing. Restore your recovery backup.", send("unlock"))
        // No prompt line has run in this test, so the prompt never answers and the request stays
        // open; the next protected store is refused even though prompts now approve.
        assertEquals("no answer", send("lock on", protectedStore))
        assertEquals("rejected An unlock request is already open.", send("prompt approve", protectedStore))
    }
}
