package com.telbevan.iot.utils

import android.content.Context
import android.os.Build
import android.provider.Settings
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.RandomAccessFile
import java.nio.charset.Charset
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.UUID

object DeviceUuid {

  private const val PREFS_FILE = "device_id.xml"
  private const val PREFS_DEVICE_ID_WRAPPER = "device_id_wrapper"
  private const val TAG = "DeviceUuid"
  private const val INSTALLATION = "INSTALLATION"

  /**
   * Joins type and UUID in UUIDWrapper.toString, and is the marker the String constructor splits
   * on when it reads a saved value back.
   */
  private const val SEPARATOR = "_:_"

  /**
   * Caches the raw text read from the INSTALLATION file. After one successful read, the file is
   * not read again in this process.
   */
  private var sID: String? = null
  /**
   * In-memory cache of the chosen wrapper. Once set, later calls skip the whole lookup chain.
   */
  private var uuidWrapper: UUIDWrapper? = null

  /**
   * Returns a unique user/device id.
   * When it fails to get a deviceID with the use of the particular API, it uses an alternate API method so as to give a valid deviceID.
   *
   * **Note that despite the following mechanism to obtain a reliable deviceID, it is not guaranteed that it would be unique to a device!**
   */
  @Synchronized
  fun getUUIDWrapper(context: Context): UUIDWrapper? {
    //check in-memory cache
    if (uuidWrapper == null) {
      // Sources are tried in this order: saved preference, ANDROID_ID, serial number, pseudo UUID,
      // installation file, random. The first non-null result wins, so a value saved by an earlier
      // run takes precedence over the current hardware identifiers.
      synchronized(DeviceUuid::class.java) {
        if (uuidWrapper == null) {
          //check permanant storage cache
          uuidWrapper = getSavedID(context)
        }

        if (uuidWrapper == null) {
          //check ANDROID_ID
          uuidWrapper = getAndroidID(context)
        }

        if (uuidWrapper == null) {
          //get SERIAL NUMBER
          uuidWrapper = getSerialNumber()
        }

        if (uuidWrapper == null) {
          //check pseudo UUID
          uuidWrapper = getPseudoUuid()
        }

        if (uuidWrapper == null) {
          //get Installation ID
          uuidWrapper = getInstallationID(context);
        }

        if (uuidWrapper == null) {
          // fall back to a random UUID
          uuidWrapper = UUIDWrapper("RANDOM_UUID", UUID.randomUUID());
        }
      }
    }
    Log.d(TAG, "getUUIDWrapper $uuidWrapper")
    // Persists the toString form ("type_:_uuid") on every call, which is what getSavedID reads on
    // the next process start.
    context.getSharedPreferences(PREFS_FILE, 0).edit().putString(PREFS_DEVICE_ID_WRAPPER, uuidWrapper.toString()).apply()
    return uuidWrapper
  }

  /**
   * Installation ID
   */
  @Synchronized
  fun getInstallationIDWrapper(context: Context): UUIDWrapper {
    return getInstallationID(context);
  }

  /**
   * Reads the string written by getUUIDWrapper. A value without the separator is parsed as a bare
   * UUID with type UNKNOWN.
   */
  private fun getSavedID(context: Context): UUIDWrapper? {
    val savedUidWrapper =
      context.getSharedPreferences(PREFS_FILE, 0).getString(PREFS_DEVICE_ID_WRAPPER, null)
    if (savedUidWrapper != null) {
      return UUIDWrapper(savedUidWrapper)
    }
    return null
  }

  /**
   * nameUUIDFromBytes turns the text into a name-based (MD5, version 3) UUID, so the same
   * ANDROID_ID always yields the same UUID.
   */
  private fun getAndroidID(context: Context): UUIDWrapper? {
    val androidID =
      Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
    if (androidID != null && "9774d56d682e549c" != androidID) {
      // 9774d56d682e549c is rejected as an invalid ANDROID_ID
      return UUIDWrapper(
        "ANDROID_ID",
        UUID.nameUUIDFromBytes(androidID.toByteArray(Charset.defaultCharset()))
      )
    }
    return null
  }

  private fun getSerialNumber(): UUIDWrapper? {
    val serialNo = Build.SERIAL
    if (serialNo != null && "0123456789ABCDEF" != serialNo) {
      // "0123456789ABCDEF" is rejected as an invalid serial number
      return UUIDWrapper(
        "SERIAL_NUMBER",
        UUID.nameUUIDFromBytes(serialNo.toByteArray(Charset.defaultCharset()))
      )
    }
    return null
  }

  @Synchronized
  private fun getInstallationID(context: Context): UUIDWrapper {
    // Creates the file holding a random UUID if it is missing, then reads it back. On any
    // exception a fresh random UUID is returned and sID stays null, so the next call tries the
    // file again.
    if (sID == null) {
      val installation = File(context.filesDir, INSTALLATION)
      try {
        if (!installation.exists()) {
          writeInstallationFile(installation)
        }
        sID = readInstallationFile(installation)
      } catch (exception: Exception) {
        exception.printStackTrace()
        return UUIDWrapper("RANDOM_UUID", UUID.randomUUID())
      }

    }
    // The stored text is hashed again by nameUUIDFromBytes, so the returned UUID differs from the
    // one written in the file but stays the same across calls and restarts.
    return UUIDWrapper("INSTALLATION_ID", UUID.nameUUIDFromBytes(sID?.toByteArray(Charset.defaultCharset())))
  }

  @Throws(IOException::class)
  private fun readInstallationFile(installation: File): String {
    val f = RandomAccessFile(installation, "r")
    // The file length, cast to Int, sizes the buffer, and readFully fills all of it, so the whole
    // file becomes the string.
    val bytes = ByteArray(f.length().toInt())
    f.readFully(bytes)
    f.close()

    return String(bytes, Charsets.UTF_8)
  }

  @Throws(IOException::class)
  private fun writeInstallationFile(installation: File) {
    val out = FileOutputStream(installation)
    // Writes the 36-character canonical UUID text in UTF-8 with no newline, which
    // readInstallationFile reads back whole.
    val id = UUID.randomUUID().toString()
    out.write(id.toByteArray(Charsets.UTF_8))
    out.close()
  }

  /**
   * Return pseudo unique ID
   */
  private fun getPseudoUuid(): UUIDWrapper? {
    // Builds "35" followed by thirteen digits, each the length of a Build field modulo 10. For
    // example, a MODEL of "Pixel 7" (7 chars) contributes 7 and a 12-char BOARD contributes 2.
    // Devices whose field lengths match produce the same UUID.
    return UUIDWrapper(
      "PSEUDO_UUID",
      UUID.nameUUIDFromBytes(StringBuilder()
        .append("35")
        .append(Build.BOARD.length % 10)
        .append(Build.BRAND.length % 10)
        .append(Build.CPU_ABI.length % 10)
        .append(Build.DEVICE.length % 10)
        .append(Build.DISPLAY.length % 10)
        .append(Build.HOST.length % 10)
        .append(Build.ID.length % 10)
        .append(Build.MANUFACTURER.length % 10)
        .append(Build.MODEL.length % 10)
        .append(Build.PRODUCT.length % 10)
        .append(Build.TAGS.length % 10)
        .append(Build.TYPE.length % 10)
        .append(Build.USER.length % 10)
        .toString().toByteArray(Charset.defaultCharset())
      )
    )
  }


  @Throws(NoSuchAlgorithmException::class)
  fun toMD5(text: String): String {
    // Each byte is masked with 0xFF to drop sign extension, and single-digit values get a leading
    // 0, so 16 bytes always give 32 lowercase hex characters. For example, byte -1 becomes "ff"
    // and byte 10 becomes "0a".
    val algorithm = MessageDigest.getInstance("MD5")
    val digest = algorithm.digest(text.toByteArray(Charsets.UTF_8))
    val hexString = StringBuilder()
    for (b in digest) {
      val hexval = Integer.toHexString(b.toInt() and 0xFF)
      if (hexval.length < 2)
        hexString.append(0)
      hexString.append(hexval)
    }
    return hexString.toString()
  }

  /**
   * A null length returns the full hash. Otherwise the hash is cut to min(length, 32): length 8
   * gives the first 8 hex characters, while length 50 gives all 32.
   */
  fun toMD5WithLength(string: String, length: Int? = null): String {
    return length?.let {
      val fullMD5 = toMD5(string)
      val finalLength = if (it < fullMD5.length) it else fullMD5.length
      fullMD5.substring(0, finalLength)
    } ?: toMD5(string)
  }


  class UUIDWrapper(private var type: String, private var uuid: UUID) {

    /**
     * Starts from an UNKNOWN type and a random placeholder, then overwrites both from the parsed
     * text. UUID.fromString throws IllegalArgumentException on malformed UUID text.
     */
    constructor(wrappedString: String) : this("UNKNOWN", UUID.randomUUID()) {

      if (wrappedString.contains(SEPARATOR)) {
        //non legacy
        val info = wrappedString.split(SEPARATOR);
        type = info[0];
        uuid = UUID.fromString(info[1]);
      } else {
        //legacy
        uuid = UUID.fromString(wrappedString)
        type = "UNKNOWN"
      }
    }

    override fun toString(): String {
      // Produces exactly the format the String constructor parses, so saving and reloading keep
      // both type and UUID.
      return "${type}${SEPARATOR}${uuid}"
    }

    /**
     * Uses a single colon instead of SEPARATOR, so this form is not recognised by the String
     * constructor.
     */
    fun toKeyValueString(): String {
      return "$type:$uuid"
    }

    fun toKeyValueMD5String(length : Int?=null): String {
      // Hashes type and UUID together, so the same UUID from different sources gives different
      // hashes. toValueMD5String hashes the UUID alone.
      return toMD5WithLength("${type}:${uuid}", length)
    }

    fun toValueMD5String(length : Int?=null): String {
      return toMD5WithLength("${uuid}", length)
    }
  }
}
