/*
 * Creates AES keys inside the Android Keystore under an alias, limited to GCM mode without
 * padding, and encrypts text with such a key. generateKey only creates and returns the key.
 * encrypt generates its own fresh key under the alias and then encrypts with it. The IV that
 * encrypt returns must be stored with the ciphertext, because GCM decryption needs it together
 * with the key held under the same alias. The class is marked for API 23 and above, where
 * KeyGenParameterSpec exists.
 */
package com.telbevan.iot.library.utils

import android.content.Context
import android.os.Build
import android.security.KeyPairGeneratorSpec
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.support.annotation.RequiresApi

import java.math.BigInteger
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.Key
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException
import java.util.Date

import javax.crypto.BadPaddingException
import javax.crypto.Cipher
import javax.crypto.IllegalBlockSizeException
import javax.crypto.KeyGenerator
import javax.crypto.NoSuchPaddingException
import javax.crypto.SecretKey
import javax.security.auth.x500.X500Principal

@RequiresApi(Build.VERSION_CODES.M)
class KeyStoreAES {
    companion object {
        @Throws(InvalidAlgorithmParameterException::class, NoSuchAlgorithmException::class,
                NoSuchProviderException::class)
        fun generateKey(context: Context, alias: String): SecretKey {
            val keyGen = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
            // The block mode and padding set here limit how the key can be used later. A cipher
            // that asks this key for another mode, such as CBC, is refused when it is initialised.
            keyGen.init(KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .build())
            return keyGen.generateKey()
        }

        @Throws(InvalidAlgorithmParameterException::class, InvalidKeyException::class,
                NoSuchAlgorithmException::class, NoSuchProviderException::class, BadPaddingException::class,
                IllegalBlockSizeException::class, NoSuchPaddingException::class)
        /**
         * Each call generates a new key under alias, replacing any key stored there, before
         * encrypting. Returns the ciphertext and the IV that decrypting needs.
         */
        fun encrypt(
                context: Context,
                alias: String,
                text: String,
                transformation: String = "AES/GCM/NoPadding"): Pair<ByteArray, ByteArray> {
            val kpg = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")

            val spec = KeyGenParameterSpec.Builder(
                    alias,
                    KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .build()

            KeyPairGeneratorSpec.Builder(context)
                    .setAlias(alias)
                    .setSubject(X500Principal("CN=$alias"))
                    .setSerialNumber(BigInteger.TEN)
                    .setStartDate(Date())
                    .setEndDate(Date())
                    .build()

            // Generation goes through spec alone. The object built above is not passed on.
            kpg.init(spec)


            val key: Key = kpg.generateKey()

            // The default transformation matches the GCM and no-padding limits placed on the key.
            // A transformation outside those limits fails in cipher.init.
            val cipher = Cipher.getInstance(transformation)
            // No IV is supplied. The provider picks one during init, so it can only be read after
            // this call.
            cipher.init(Cipher.ENCRYPT_MODE, key)
            val ivs = cipher.iv

            // The GCM output is the ciphertext followed by the authentication tag. With the
            // default 128-bit tag, 5 bytes of text give 21 bytes. Both the ciphertext and ivs are
            // needed later to decrypt.
            return Pair(cipher.doFinal(text.toByteArray()), ivs)
        }

        fun decrypt() {

        }

    }
}
