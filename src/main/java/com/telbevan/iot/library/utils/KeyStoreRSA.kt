/*
 * Keeps an RSA key pair in the Android Keystore under an alias and uses it to turn strings into
 * Base64 ciphertext and back. generateKeyPair must run for an alias before encrypt or decrypt use
 * it. It takes the KeyGenParameterSpec path on API 23 and above and the older KeyPairGeneratorSpec
 * path below that, and both paths make 2048-bit keys. encrypt reads the public key from the
 * alias's certificate, and decrypt reads the private key. Both use the same RSA mode, so text
 * encrypted by one decrypts with the other as long as the pair under that alias stays unchanged.
 */
package com.telbevan.iot.library.utils

import android.content.Context
import android.os.Build
import android.security.KeyPairGeneratorSpec
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.support.annotation.RequiresApi
import android.util.Base64

import java.io.IOException
import java.math.BigInteger
import java.security.InvalidKeyException
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.UnrecoverableKeyException
import java.security.cert.CertificateException
import java.util.Calendar

import javax.crypto.BadPaddingException
import javax.crypto.Cipher
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException
import javax.security.auth.x500.X500Principal

class KeyStoreRSA {
    companion object {
        /**
         * The generators and the KeyStore lookups all use this provider, so keys are created where
         * encrypt and decrypt look for them.
         */
        private const val KEYSTORE_PROVIDER = "AndroidKeyStore"
        /**
         * With a 2048-bit key, PKCS1 padding takes 11 bytes of each 256-byte block. That leaves at
         * most 245 bytes of plaintext per call.
         */
        private const val RSA_MODE = "RSA/ECB/PKCS1Padding"

        /**
         * 创建秘钥
         *
         * @param context
         * @param alias
         */
        fun generateKeyPair(context: Context, alias: String, userAuthenticationRequired: Boolean = false): KeyPair {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // userAuthenticationRequired only has effect on this path. The branch below API 23
                // ignores it.
                return generateKeyPairAboveApi23(alias, userAuthenticationRequired)
            } else {
                return generateKeyPairBellowApi23(context, alias)
            }
        }

        @RequiresApi(Build.VERSION_CODES.M)
        private fun generateKeyPairAboveApi23(alias: String, userAuthenticationRequired: Boolean): KeyPair {
            val kpg = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, KEYSTORE_PROVIDER)
            // The PKCS1 padding and ECB mode set here must match RSA_MODE, or cipher.init rejects
            // the key. When userAuthenticationRequired is true, the keystore allows the key to be
            // used only after the user has authenticated.
            kpg.initialize(
                    KeyGenParameterSpec.Builder(
                            alias,
                            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
                            .setDigests(KeyProperties.DIGEST_SHA256, KeyProperties.DIGEST_SHA512)
                            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1)
                            .setBlockModes(KeyProperties.BLOCK_MODE_ECB)
                            .setKeySize(2048)
                            .setUserAuthenticationRequired(userAuthenticationRequired)
                            .build())
            return kpg.generateKeyPair()

        }

        /**
         * 小于API 23 的生成秘钥方式
         *
         * @param context
         * @param alias
         * @return
         */
        @Suppress("DEPRECATION")
        private fun generateKeyPairBellowApi23(context: Context, alias: String): KeyPair {
            val start = Calendar.getInstance()
            val end = Calendar.getInstance()
            // The self-signed certificate is valid from now until 30 years ahead.
            end.add(Calendar.YEAR, 30)
            val spec = KeyPairGeneratorSpec.Builder(context)
                    .setAlias(alias)
                    .setSubject(X500Principal("CN=$alias"))
                    .setSerialNumber(BigInteger.TEN)
                    .setStartDate(start.time)
                    .setEndDate(end.time)
                    .setKeySize(2048).build()
            // Initialising with a KeyPairGeneratorSpec stores the pair under its alias in the same
            // provider. The class is deprecated, hence the suppression above.
            val kpg = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, KEYSTORE_PROVIDER)
            kpg.initialize(spec)
            return kpg.generateKeyPair()
        }

        /**
         * 加密
         *
         * @param alias
         * @param plainText
         * @return
         */
        fun encrypt(alias: String, plainText: String): String {
            val ks = KeyStore.getInstance(KEYSTORE_PROVIDER)
            // An AndroidKeyStore instance must be loaded before any entry can be read. It takes no
            // stream or password, hence null.
            ks.load(null)
            val cert = ks.getCertificate(alias)
            // If no entry exists for alias, getCertificate gives null and this line throws a
            // NullPointerException.
            val publicKey = cert.publicKey
            val cipher = Cipher.getInstance(RSA_MODE)
            cipher.init(Cipher.ENCRYPT_MODE, publicKey)
            val data = plainText.toByteArray()
            // For a 2048-bit key the output is always 256 bytes. Text longer than 245 UTF-8 bytes
            // makes doFinal throw IllegalBlockSizeException.
            val encryptData = cipher.doFinal(data)
            // Base64.DEFAULT inserts line breaks every 76 characters, so 256 bytes become 344
            // characters plus breaks. decrypt decodes with the same flag.
            return Base64.encodeToString(encryptData, Base64.DEFAULT)
        }


        /**
         * 解密
         *
         * @param alias
         * @param cipherText
         * @return
         */
        @Throws(IOException::class, InvalidKeyException::class, KeyStoreException::class,
                NoSuchAlgorithmException::class, UnrecoverableKeyException::class, CertificateException::class,
                BadPaddingException::class, IllegalBlockSizeException::class, NoSuchPaddingException::class)
        /**
         * cipherText holds the Base64 ciphertext as returned by encrypt.
         */
        fun decrypt(alias: String, cipherText: String): String {
            val ks = KeyStore.getInstance(KEYSTORE_PROVIDER)
            ks.load(null)

            // Keystore keys carry no password, so the password argument is null.
            val privateKey = ks.getKey(alias, null)
            val cipher = Cipher.getInstance(RSA_MODE)
            cipher.init(Cipher.DECRYPT_MODE, privateKey)
            val decodeData = Base64.decode(cipherText, Base64.DEFAULT)

            // The bytes are turned back into text with the default charset, which matches the
            // toByteArray call in encrypt.
            return String(cipher.doFinal(decodeData))
        }
    }
}
