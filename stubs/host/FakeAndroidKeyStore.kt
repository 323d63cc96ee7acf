// A stand-in for the device's "AndroidKeyStore" JCA provider, which Robolectric lacks, keeping AES keys
// in memory. It offers only what androidx.security's MasterKey and Tink call: KeyStore load(null),
// containsAlias, getKey; KeyGenerator "AES" init(KeyGenParameterSpec), generateKey. The host installs
// it (Host.kt), never the app.
package stubs

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

class FakeAndroidKeyStore : Provider("AndroidKeyStore", "1.0", "in-memory AndroidKeyStore stand-in") {
    init {
        put("KeyStore.AndroidKeyStore", Store::class.java.name)
        put("KeyGenerator.AES", Gen::class.java.name)
    }

    class Gen : KeyGeneratorSpi() {
        private lateinit var spec: KeyGenParameterSpec
        /**
         * Only the alias and key size are used; Android's keystore also binds the key to the
         * spec's purposes, block modes and paddings and refuses other uses.
         */
        override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) { spec = params as KeyGenParameterSpec }
        override fun engineInit(random: SecureRandom?) = throw UnsupportedOperationException()
        override fun engineInit(keysize: Int, random: SecureRandom?) = throw UnsupportedOperationException()
        /**
         * The key's bytes are readable here, whereas an AndroidKeyStore key returns null from
         * getEncoded.
         */
        override fun engineGenerateKey(): SecretKey =
            SecretKeySpec(ByteArray(spec.keySize / 8).also { SecureRandom().nextBytes(it) }, "AES")
                .also { keys[spec.keystoreAlias] = it }
    }

    class Store : KeyStoreSpi() {
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
        override fun engineContainsAlias(alias: String) = keys.containsKey(alias)
        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
        // Abstract in KeyStoreSpi, but neither MasterKey nor Tink calls them.
        override fun engineDeleteEntry(alias: String) = no()
        override fun engineAliases(): Enumeration<String> = no()
        override fun engineSize(): Int = no()
        override fun engineIsKeyEntry(alias: String): Boolean = no()
        override fun engineIsCertificateEntry(alias: String): Boolean = no()
        override fun engineGetCertificateChain(alias: String): Array<Certificate> = no()
        override fun engineGetCertificate(alias: String): Certificate = no()
        override fun engineGetCertificateAlias(cert: Certificate): String = no()
        override fun engineGetCreationDate(alias: String): Date = no()
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<Certificate>?) = no()
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<Certificate>?) = no()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = no()
        override fun engineStore(stream: OutputStream?, password: CharArray?) = no()
        private fun no(): Nothing = throw UnsupportedOperationException()
    }

    companion object {
        private val keys = ConcurrentHashMap<String, SecretKey>()
    }
}
