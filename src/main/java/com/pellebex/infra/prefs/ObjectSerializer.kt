/*
 * Converts Serializable objects to uppercase hexadecimal strings of their Java serialization
 * bytes, and converts those strings back, so that objects can be kept as plain strings. A null
 * object serializes to an empty string, and a null or empty string deserializes to null, so
 * absence survives the round trip. Each byte becomes exactly two characters, so the string is
 * twice the size of the serialized form.
 */
package com.pellebex.infra.prefs

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.io.Serializable

class ObjectSerializer : Serializable {
    companion object {
        private val HEX_CHARS = "0123456789ABCDEF".toCharArray()

        @Throws(IOException::class)
        fun serialize(obj: Serializable?): String {
            if (obj == null) {
                return ""
            }
            val serialObj = ByteArrayOutputStream()
            val objStream = ObjectOutputStream(serialObj)
            // The stream is closed before toByteArray so that all buffered bytes are flushed into
            // serialObj.
            objStream.writeObject(obj)
            objStream.close()
            val bytes = serialObj.toByteArray()
            return toHex(bytes)
        }

        @Throws(IOException::class, ClassNotFoundException::class)
        fun deserialize(str: String?): Any? {
            if (str == null || str.isEmpty()) {
                return null
            }
            val serialObj = ByteArrayInputStream(hexStringToByteArray(str))
            val objStream = ObjectInputStream(serialObj)
            // Returns the whole object graph as Any; callers cast it to the type they stored.
            return objStream.readObject()
        }

        private fun toHex(bytes: ByteArray): String {
            val result = StringBuffer()
            for (b in bytes) {
                // The mask is applied before the shift, which removes sign extension. For example,
                // byte -84 is 0xFFFFFFAC as an Int, masks to 0xA0 and shifts to 10, giving 'A'.
                result.append(HEX_CHARS[b.toInt() and 0xf0 ushr 4])
                result.append(HEX_CHARS[b.toInt() and 0x0f])
            }
            return result.toString()
        }

        /**
         * The input must be an even-length uppercase string as produced by toHex. Each pair gives
         * the high nibble, then the low nibble.
         */
        private fun hexStringToByteArray(s: String): ByteArray {
            val b = ByteArray(s.length / 2)
            var i = 0
            while (i < s.length) {
                val index = i / 2
                // For example, "AC" gives (10 shl 4) or 12 = 172, which is stored as byte -84.
                val v = (HEX_CHARS.indexOf(s[i]) shl 4) or HEX_CHARS.indexOf(s[i + 1])
                b[index] = v.toByte()
                i += 2
            }
            return b
        }
    }
}
