/*
 * Adds to a key spec under construction the rule that a strong biometric or the device PIN,
 * pattern or password must unlock the key.
 */
package uk.galnozo.motto.vault

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties

object KeySpecs {
    /**
     * authenticate() passes no CryptoObject, so the key stays usable for 30 seconds after the
     * prompt instead of needing authentication for every use.
     */
    fun applyAuthenticationParameters(builder: KeyGenParameterSpec.Builder) {
        // Requires API 30.
        builder.setUserAuthenticationParameters(
            30,
            KeyProperties.AUTH_BIOMETRIC_STRONG or KeyProperties.AUTH_DEVICE_CREDENTIAL
        )
    }
}
