/*
 * Reads a yd_accounts payload into YdAccountsData whatever its JSON shape, and writes it back as a
 * bare array. Account elements go through the YdAccount delegate adapter that Moshi supplies, and
 * elements that decode to null are dropped. Because the reader is consumed token by token, every
 * branch must read or skip exactly one complete value.
 */
package com.solmelia.app.data.remote

import com.squareup.moshi.FromJson
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.ToJson
import com.solmelia.app.data.remote.dto.YdAccount
import com.solmelia.app.data.remote.dto.YdAccountsData

/**
 * 适配 yd_accounts 响应：data 可能是含 list 的对象或直接数组
 */
class YdAccountsDataAdapter {

    @FromJson
    fun fromJson(reader: JsonReader, accountDelegate: JsonAdapter<YdAccount>): YdAccountsData {
        return when (reader.peek()) {
            JsonReader.Token.BEGIN_ARRAY -> {
                val list = mutableListOf<YdAccount>()
                reader.beginArray()
                while (reader.hasNext()) {
                    accountDelegate.fromJson(reader)?.let { list.add(it) }
                }
                reader.endArray()
                YdAccountsData(list = list)
            }
            // Only the "list" key is read and other keys are skipped. If "list" is absent, the
            // result holds a null list rather than an empty one.
            JsonReader.Token.BEGIN_OBJECT -> {
                var list: MutableList<YdAccount>? = null
                reader.beginObject()
                while (reader.hasNext()) {
                    when (reader.nextName()) {
                        "list" -> {
                            // A repeated "list" key starts a new list, so only the last occurrence
                            // survives.
                            list = mutableListOf()
                            reader.beginArray()
                            while (reader.hasNext()) {
                                accountDelegate.fromJson(reader)?.let { list!!.add(it) }
                            }
                            reader.endArray()
                        }
                        else -> reader.skipValue()
                    }
                }
                reader.endObject()
                YdAccountsData(list = list)
            }
            // JSON null and any scalar value both produce an empty list.
            JsonReader.Token.NULL -> {
                reader.nextNull<Unit>()
                YdAccountsData(list = emptyList())
            }
            else -> {
                reader.skipValue()
                YdAccountsData(list = emptyList())
            }
        }
    }

    @ToJson
    fun toJson(value: YdAccountsData): List<YdAccount> = value.list ?: emptyList()
}
