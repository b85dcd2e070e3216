// Stand-in for the device's hardware keystore, which Robolectric lacks: a JCA provider named
// "AndroidKeyStore" whose KeyStore holds, in memory, the real AES keys that its KeyGenerator makes
// from a KeyGenParameterSpec. A new provider is an empty keystore.
package keystore

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import javax.crypto.KeyGenerator
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey

class AndroidKeyStoreProvider : Provider("AndroidKeyStore", "1.0", "In-memory device keystore") {
    private val secretKeys = HashMap<String, SecretKey>()

    init {
        putService(Spi("KeyStore", "AndroidKeyStore") { Store() })
        putService(Spi("KeyGenerator", "AES") { Generator() })
    }

    private inner class Spi(type: String, algorithm: String, val make: () -> Any) :
        Service(this@AndroidKeyStoreProvider, type, algorithm, type, null, null) {
        override fun newInstance(parameter: Any?) = make()
    }

    private inner class Store : KeyStoreSpi() {
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
        override fun engineContainsAlias(alias: String) = alias in secretKeys
        override fun engineGetKey(alias: String, password: CharArray?): Key? = secretKeys[alias]
        override fun engineDeleteEntry(alias: String) { secretKeys.remove(alias) }
        /**
         * Listing, counting and storing entries throw here, though a real keystore supports them.
         */
        override fun engineAliases() = unsupported()
        override fun engineSize() = unsupported()
        override fun engineIsKeyEntry(alias: String) = unsupported()
        override fun engineIsCertificateEntry(alias: String) = unsupported()
        override fun engineGetCertificateChain(alias: String) = unsupported()
        override fun engineGetCertificate(alias: String) = unsupported()
        override fun engineGetCertificateAlias(cert: Certificate) = unsupported()
        override fun engineGetCreationDate(alias: String) = unsupported()
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<Certificate>?) = unsupported()
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<Certificate>?) = unsupported()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = unsupported()
        override fun engineStore(stream: OutputStream, password: CharArray?) = unsupported()
    }

    private inner class Generator : KeyGeneratorSpi() {
        private lateinit var spec: KeyGenParameterSpec

        override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) {
            spec = params as KeyGenParameterSpec
        }
        override fun engineInit(random: SecureRandom?) = unsupported()
        override fun engineInit(keySize: Int, random: SecureRandom?) = unsupported()
        /**
         * Only the alias and key size are taken from the spec. Purposes, block modes and
         * authentication settings are ignored, so the key works without any prompt, whereas a real
         * keystore key that demands authentication throws UserNotAuthenticatedException until the
         * user authenticates.
         */
        override fun engineGenerateKey(): SecretKey =
            KeyGenerator.getInstance("AES").apply { init(spec.keySize) }.generateKey()
                .also { secretKeys[spec.keystoreAlias] = it }
    }

    private fun unsupported(): Nothing = throw UnsupportedOperationException()
}
