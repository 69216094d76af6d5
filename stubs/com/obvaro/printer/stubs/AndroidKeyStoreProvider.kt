// Stand-in for the phone's Android Keystore, used by tests and the start; not part of the app.
package com.obvaro.printer.stubs

import java.io.InputStream
import java.io.OutputStream
import java.security.InvalidAlgorithmParameterException
import java.security.Key
import java.security.KeyStoreException
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

/**
 * JCA provider named "AndroidKeyStore" that keeps AES keys in memory, so MasterKey and
 * EncryptedSharedPreferences work on a plain JVM.
 *
 * Registered through `keystore.security` (`-Djava.security.properties=...`), so the JVM's system
 * class loader loads it, outside Robolectric's sandbox: nothing here may touch an android.* class.
 * Keys are plain [SecretKeySpec]s, used with the JDK's own "AES/GCM/NoPadding" cipher.
 */
class AndroidKeyStoreProvider : Provider(NAME, "1.0", "In-memory stand-in for Android Keystore") {

    init {
        put("KeyStore.$NAME", Store::class.java.name)
        put("KeyGenerator.AES", AesGenerator::class.java.name)
    }

    /** The keys of the whole JVM, by alias; shared by [Store] and [AesGenerator]. */
    object Keys {
        val map = ConcurrentHashMap<String, SecretKey>()
    }

    /** `KeyStore.getInstance("AndroidKeyStore")`: secret-key entries only, no certificates. */
    class Store : KeyStoreSpi() {

        /** Nothing to read: the keys are already in memory. A stream, if given, is ignored. */
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}

        override fun engineStore(stream: OutputStream?, password: CharArray?) {
            throw UnsupportedOperationException("AndroidKeyStore cannot be stored")
        }

        override fun engineAliases(): Enumeration<String> = Collections.enumeration(Keys.map.keys.toList())

        override fun engineContainsAlias(alias: String): Boolean = Keys.map.containsKey(alias)

        override fun engineSize(): Int = Keys.map.size

        /** The password is not checked, as with the real keystore. */
        override fun engineGetKey(alias: String, password: CharArray?): Key? = Keys.map[alias]

        override fun engineIsKeyEntry(alias: String): Boolean = Keys.map.containsKey(alias)

        override fun engineDeleteEntry(alias: String) {
            Keys.map.remove(alias)
        }

        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
            if (key !is SecretKey) throw KeyStoreException("Only secret keys are kept")
            Keys.map[alias] = key
        }

        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) {
            throw KeyStoreException("Encoded keys are not supported")
        }

        override fun engineSetCertificateEntry(alias: String, cert: Certificate) {
            throw KeyStoreException("Certificates are not supported")
        }

        override fun engineGetCertificate(alias: String): Certificate? = null

        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null

        override fun engineGetCertificateAlias(cert: Certificate): String? = null

        override fun engineIsCertificateEntry(alias: String): Boolean = false

        override fun engineGetCreationDate(alias: String): Date? = if (Keys.map.containsKey(alias)) Date() else null
    }

    /**
     * `KeyGenerator.getInstance("AES", "AndroidKeyStore")`: init with a KeyGenParameterSpec, whose
     * alias and key size are read by reflection; [engineGenerateKey] puts the new key under that
     * alias.
     */
    class AesGenerator : KeyGeneratorSpi() {
        private var alias: String? = null
        private var sizeBits = 256
        private var random = SecureRandom()

        override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            if (params == null) throw InvalidAlgorithmParameterException("KeyGenParameterSpec required")
            val name = try {
                params.javaClass.getMethod("getKeystoreAlias").invoke(params) as String?
            } catch (e: ReflectiveOperationException) {
                throw InvalidAlgorithmParameterException("Not a KeyGenParameterSpec: ${params.javaClass.name}")
            }
            if (name.isNullOrEmpty()) throw InvalidAlgorithmParameterException("Keystore alias missing")
            val size = params.javaClass.getMethod("getKeySize").invoke(params) as Int
            alias = name
            // The real spec reports -1 when no size was set; AES keys then default to 256 bits.
            sizeBits = if (size > 0) size else 256
            if (random != null) this.random = random
        }

        override fun engineInit(random: SecureRandom?) {
            throw UnsupportedOperationException("Init with a KeyGenParameterSpec")
        }

        override fun engineInit(keysize: Int, random: SecureRandom?) {
            throw UnsupportedOperationException("Init with a KeyGenParameterSpec")
        }

        override fun engineGenerateKey(): SecretKey {
            val name = alias ?: throw IllegalStateException("Not initialized")
            val bytes = ByteArray(sizeBits / 8).also { random.nextBytes(it) }
            val key = SecretKeySpec(bytes, "AES")
            Keys.map[name] = key
            return key
        }
    }

    companion object {
        const val NAME = "AndroidKeyStore"
    }
}
