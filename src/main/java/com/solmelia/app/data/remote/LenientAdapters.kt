/*
 * Moshi adapters that read fields marked @LenientString or @LenientInt from whatever JSON token
 * arrives, instead of failing on a type mismatch. Objects and arrays are skipped and yield null.
 * Writing passes the value through unchanged.
 */
package com.solmelia.app.data.remote

import com.squareup.moshi.FromJson
import com.squareup.moshi.JsonReader
import com.squareup.moshi.ToJson

class LenientAdapters {

    @FromJson
    @LenientString
    fun stringFromJson(reader: JsonReader): String? {
        return when (reader.peek()) {
            JsonReader.Token.NULL -> reader.nextNull()
            JsonReader.Token.STRING -> reader.nextString()
            JsonReader.Token.NUMBER -> reader.nextString() // 1 -> "1"
            JsonReader.Token.BOOLEAN -> reader.nextBoolean().toString() // true -> "true"
            else -> {
                // skipValue consumes the whole object or array, so the reader stays aligned on the
                // next field.
                reader.skipValue()
                null
            }
        }
    }

    @FromJson
    @LenientInt
    fun intFromJson(reader: JsonReader): Int? {
        return when (reader.peek()) {
            JsonReader.Token.NULL -> reader.nextNull()
            JsonReader.Token.STRING -> {
                // The string is trimmed and parsed as a Double, so " 7.9" gives 7 and "abc" gives
                // null instead of throwing.
                val s = reader.nextString().trim()
                s.toDoubleOrNull()?.toInt()
            }
            // Read as Double so a fractional number such as 3.5 becomes 3, like the string branch.
            JsonReader.Token.NUMBER -> reader.nextDouble().toInt()
            // true maps to 1 and false to 0.
            JsonReader.Token.BOOLEAN -> if (reader.nextBoolean()) 1 else 0
            else -> {
                reader.skipValue()
                null
            }
        }
    }

    @ToJson
    fun intToJson(@LenientInt value: Int?): Int? = value

    @ToJson
    fun stringToJson(@LenientString value: String?): String? = value
}
