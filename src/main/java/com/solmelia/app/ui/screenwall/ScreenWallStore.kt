/*
 * Persists the screen wall's tile list, column count and resolution id in a private
 * shared-preferences file. Items are stored as one JSON array string. Loading skips malformed
 * entries and returns an empty list when the stored text is missing, blank or unparsable. Column
 * counts are clamped to 1..4 on both save and load. Writes use apply, so they complete
 * asynchronously.
 */
package com.solmelia.app.ui.screenwall

import android.content.Context

import org.json.JSONArray
import org.json.JSONObject

class ScreenWallStore(context: Context) {
    private val prefs = context.applicationContext
        .getSharedPreferences("screen_wall", Context.MODE_PRIVATE)

    fun loadItems(): List<ScreenWallItem> {
        val raw = prefs.getString(ItemsKey, null).orEmpty()
        if (raw.isBlank()) return emptyList()
        // Any parse failure, such as stored text that is not a JSON array, drops every item
        // instead of throwing.
        return runCatching {
            val array = JSONArray(raw)
            buildList {
                for (index in 0 until array.length()) {
                    val obj = array.optJSONObject(index) ?: continue
                    val instanceId = obj.optInt("instanceId", 0)
                    // Entries without a positive instanceId are skipped, including those missing
                    // the field, which read as 0.
                    if (instanceId <= 0) continue
                    // A blank deviceId becomes null, matching saveItems, which writes a null
                    // deviceId as an empty string.
                    add(
                        ScreenWallItem(
                            instanceId = instanceId,
                            label = obj.optString("label").orEmpty(),
                            tyCloudId = obj.optString("tyCloudId").orEmpty(),
                            cloudId = obj.optString("cloudId").orEmpty(),
                            desktopName = obj.optString("desktopName").orEmpty(),
                            deviceId = obj.optString("deviceId").orEmpty().ifBlank { null },
                            apiChannel = normalizeSelfApiChannel(obj.optString("apiChannel"))
                        )
                    )
                }
            }
        }.getOrDefault(emptyList())
    }

    fun saveItems(items: List<ScreenWallItem>) {
        val array = JSONArray()
        items.forEach { item ->
            array.put(
                JSONObject()
                    .put("instanceId", item.instanceId)
                    .put("label", item.label)
                    // Each cloud id falls back to the other when blank.
                    .put("tyCloudId", item.tyCloudId.ifBlank { item.cloudId })
                    .put("cloudId", item.cloudId.ifBlank { item.tyCloudId })
                    .put("desktopName", item.desktopName)
                    .put("deviceId", item.deviceId.orEmpty())
                    .put("apiChannel", normalizeSelfApiChannel(item.apiChannel))
            )
        }
        prefs.edit().putString(ItemsKey, array.toString()).apply()
    }

    /**
     * A stored 7 loads as 4 and a stored 0 loads as 1; the default is clamped too.
     */
    fun loadCols(defaultValue: Int = 2): Int = prefs.getInt(ColsKey, defaultValue).coerceIn(1, 4)

    fun saveCols(value: Int) {
        prefs.edit().putInt(ColsKey, value.coerceIn(1, 4)).apply()
    }

    /**
     * A stored blank id also yields defaultId.
     */
    fun loadResolutionId(defaultId: String = ScreenWallDefaultResolutionId): String =
        prefs.getString(ResolutionKey, defaultId).orEmpty().ifBlank { defaultId }

    /**
     * The id is stored as given; blank values are replaced only on load.
     */
    fun saveResolutionId(id: String) {
        prefs.edit().putString(ResolutionKey, id).apply()
    }

    private companion object {
        const val ItemsKey = "member_screen_wall_instances"
        const val ColsKey = "member_screen_wall_cols"
        const val ResolutionKey = "member_screen_wall_resolution"
    }
}
