/*
 * Supplies a fallback part catalogue and lenient parsers for server JSON: parseParts builds
 * PartOption values, and parseStringList normalizes image lists, returning defaults or an empty
 * list on blank input.
 */
package com.brivira.pda.model

import org.json.JSONArray
import org.json.JSONObject

val DEFAULT_PARTS: List<PartOption> = listOf(
    PartOption("frame", "车架"),
    PartOption("shell", "外观塑件"),
    PartOption("battery", "电池"),
    PartOption("motor", "电机"),
    PartOption("controller", "控制器"),
    PartOption("tire", "轮胎"),
    PartOption("brake", "刹车"),
    PartOption("charger", "充电器"),
    PartOption("light", "灯光"),
    PartOption("mirror", "后视镜"),
    PartOption("lock", "锁具"),
    PartOption("accessory", "随车附件"),
    PartOption("other", "其他"),
)

/** Parse a "images" value that may be a JSON array, a comma-joined string, or blank. */
fun parseStringList(raw: String?): List<String> {
    if (raw.isNullOrBlank()) return emptyList()
    return try {
        val arr = JSONArray(raw)
        (0 until arr.length()).mapNotNull { arr.optString(it)?.takeIf { s -> s.isNotBlank() } }
    } catch (e: Exception) {
        // Text that is not a JSON array makes JSONArray throw, so "a.jpg, b.jpg" is split on
        // commas into two trimmed entries.
        raw.split(",").map { it.trim() }.filter { it.isNotEmpty() }
    }
}

fun parseParts(arr: JSONArray?): List<PartOption> {
    if (arr == null || arr.length() == 0) return DEFAULT_PARTS
    val out = mutableListOf<PartOption>()
    for (i in 0 until arr.length()) {
        val o = arr.optJSONObject(i) ?: continue
        out.add(PartOption(o.optString("part"), o.optString("name")))
    }
    // Falls back to the defaults when every entry was skipped as a non-object.
    return if (out.isEmpty()) DEFAULT_PARTS else out
}
