// STAND-IN for the device keystore, for tests and local runs only: a plain JCA provider named
// "AndroidKeyStore" that keeps its keys in memory, so androidx.security's MasterKey and
// EncryptedSharedPreferences (through Tink) open under Robolectric, which has no AndroidKeyStore.
package com.oblaria.microbus.stubs

import java.io.InputStream
import java.io.OutputStream
import java.security.InvalidAlgorithmParameterException
import java.security.Key
import java.security.KeyStore
import java.security.KeyStoreException
import java.security.KeyStoreSpi
import java.security.PrivateKey
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

object AndroidKeyStoreStub {
    const val NAME = "AndroidKeyStore"

    /**
     * Registers the provider once per JVM. Idempotent; a provider already registered by another
     * class loader (another Robolectric sandbox) is kept, since it reads the spec by reflection.
     */
    @Synchronized
    fun install() {
        if (Security.getProvider(NAME) == null) Security.addProvider(StubProvider())
    }

    private class Slot(val entry: KeyStore.Entry, val created: Date = Date())

    private class StubProvider : Provider(NAME, "1.0", "In-memory stand-in for the Android keystore") {
        /**
         * Keys live only in this in-memory map and are lost when the JVM ends, unlike the Android
         * keystore, which keeps them across processes.
         */
        private val slots = ConcurrentHashMap<String, Slot>()

        init {
            putService(object : Service(this, "KeyStore", NAME, Store::class.java.name, null, null) {
                override fun newInstance(constructorParameter: Any?): Any = Store(slots)
            })
            putService(object : Service(this, "KeyGenerator", "AES", AesGenerator::class.java.name, null, null) {
                override fun newInstance(constructorParameter: Any?): Any = AesGenerator(slots)
            })
        }
    }

    private class Store(private val slots: MutableMap<String, Slot>) : KeyStoreSpi() {
        /**
         * Any stream or password is ignored here, whereas the Android keystore rejects a non-null
         * stream or password on load.
         */
        override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
        override fun engineLoad(param: KeyStore.LoadStoreParameter?) = Unit
        /**
         * Storing silently does nothing, while the Android keystore throws when asked to write
         * itself to a stream.
         */
        override fun engineStore(stream: OutputStream?, password: CharArray?) = Unit
        override fun engineGetKey(alias: String, password: CharArray?): Key? = when (val e = slots[alias]?.entry) {
            is KeyStore.SecretKeyEntry -> e.secretKey
            is KeyStore.PrivateKeyEntry -> e.privateKey
            else -> null
        }
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? =
            (slots[alias]?.entry as? KeyStore.PrivateKeyEntry)?.certificateChain
        override fun engineGetCertificate(alias: String): Certificate? = engineGetCertificateChain(alias)?.firstOrNull()
        override fun engineGetCreationDate(alias: String): Date? = slots[alias]?.created
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
            slots[alias] = Slot(
                when (key) {
                    is SecretKey -> KeyStore.SecretKeyEntry(key)
                    is PrivateKey -> KeyStore.PrivateKeyEntry(key, chain ?: throw KeyStoreException("no chain"))
                    else -> throw KeyStoreException("unsupported key ${key.algorithm}")
                },
            )
        }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
            throw KeyStoreException("encoded key entries are not supported")
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) =
            throw KeyStoreException("certificate entries are not supported")
        override fun engineSetEntry(alias: String, entry: KeyStore.Entry, protParam: KeyStore.ProtectionParameter?) {
            slots[alias] = Slot(entry)
        }
        override fun engineGetEntry(alias: String, protParam: KeyStore.ProtectionParameter?): KeyStore.Entry? =
            slots[alias]?.entry
        override fun engineDeleteEntry(alias: String) {
            slots.remove(alias)
        }
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(slots.keys.toList())
        override fun engineContainsAlias(alias: String) = slots.containsKey(alias)
        override fun engineSize() = slots.size
        override fun engineIsKeyEntry(alias: String) = slots.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
    }

    /** AES key generator taking a KeyGenParameterSpec: the key goes into the store under its alias. */
    private class AesGenerator(private val slots: MutableMap<String, Slot>) : KeyGeneratorSpi() {
        private var alias: String? = null
        private var bits = 256
        private var random = SecureRandom()

        override fun engineInit(random: SecureRandom?) =
            throw UnsupportedOperationException("initialise with a KeyGenParameterSpec")

        override fun engineInit(keysize: Int, random: SecureRandom?) =
            throw UnsupportedOperationException("initialise with a KeyGenParameterSpec")

        override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            // Read by reflection: each Robolectric sandbox loads its own KeyGenParameterSpec class.
            val spec = params?.takeIf { it.javaClass.name == "android.security.keystore.KeyGenParameterSpec" }
                ?: throw InvalidAlgorithmParameterException("KeyGenParameterSpec required, got $params")
            alias = spec.javaClass.getMethod("getKeystoreAlias").invoke(spec) as String
            bits = (spec.javaClass.getMethod("getKeySize").invoke(spec) as Int).takeIf { it > 0 } ?: 256
            if (bits !in listOf(128, 192, 256)) throw InvalidAlgorithmParameterException("AES key size $bits")
            if (random != null) this.random = random
        }

        override fun engineGenerateKey(): SecretKey {
            val a = alias ?: throw IllegalStateException("not initialised")
            // The key is a plain SecretKeySpec whose bytes getEncoded returns, and only the alias
            // and size of the spec are read. The Android keystore keeps key material out of reach
            // and enforces the purposes and modes in the spec.
            return SecretKeySpec(ByteArray(bits / 8).also(random::nextBytes), "AES")
                .also { slots[a] = Slot(KeyStore.SecretKeyEntry(it)) }
        }
    }
}
