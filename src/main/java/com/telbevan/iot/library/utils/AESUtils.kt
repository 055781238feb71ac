/*
 * Encrypts and decrypts strings with AES in CBC mode with PKCS5 padding, and carries the
 * ciphertext as Base64 text. encrypt and decrypt are a matched pair: the same key and vector
 * strings turn the output of one back into the input of the other. Neither method throws. Each
 * prints the stack trace and returns null when a step fails.
 */
package com.telbevan.iot.library.utils

import android.util.Base64

import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

object AESUtils {
    /**
     * AES128或256加密
     * @param encData 加密数据
     * @param secretKey 密钥
     * @param vector 偏移量
     * @return BASE64加密后内容
     */
    fun encrypt(encData: String, secretKey: String?, vector: String): String? {
        var encrypted: String? = null
        if (secretKey == null) return null
        // The key must be a multiple of 16 characters long, such as 16 or 32, before any cipher
        // work starts. A 20-character key returns null at once.
        if (secretKey.length % 16 != 0) return null
        try {
            val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
            //两个参数，第一个为私钥字节数组， 第二个为加密方式 AES或者DES
            val keySpec = SecretKeySpec(secretKey.toByteArray(), "AES")
            //设置偏移量
            val iv = IvParameterSpec(vector.toByteArray())
            //初始化加密
            cipher.init(Cipher.ENCRYPT_MODE, keySpec, iv)
            val bytes = encData.toByteArray()
            // PKCS5 padding rounds the input up to the next 16-byte block. For example, 5 bytes of
            // text give 16 bytes of ciphertext, which become 24 Base64 characters.
            val value = cipher.doFinal(bytes)
            //使用BASE64对加密后的数据进行编码
            encrypted = String(Base64.encode(value, 0)).replace("\n", "").replace("\r", "").trim()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // Stays null when any step above threw, because the assignment is never reached.
        return encrypted
    }

    //解密
    fun decrypt(sSrc: String, key: String, ivs: String): String? {
        var ret: String? = null
        try {
            //两个参数，第一个为私钥字节数组， 第二个为加密方式 AES或者DES
            val skeySpec = SecretKeySpec(key.toByteArray(charset("ASCII")), "AES")
            val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
            //设置偏移量
            val iv = IvParameterSpec(ivs.toByteArray())
            cipher.init(Cipher.DECRYPT_MODE, skeySpec, iv)

            //先用base64解码
            val encrypted1 = Base64.decode(sSrc, Base64.DEFAULT)
            val original = cipher.doFinal(encrypted1)
            ret = String(original)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // Null when the Base64, the key, the vector or the padding check failed.
        return ret
    }
}
