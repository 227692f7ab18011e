/*
 * Maps one damage JSON object into an immutable Damage record, with level defaulting to 1 and
 * images parsed by parseStringList.
 */
package com.brivira.pda.model

import org.json.JSONObject

data class Damage(
    val part: String,
    val partName: String,
    val level: Int,
    val description: String,
    val images: List<String>,
) {
    companion object {
        /**
         * Missing string fields become empty strings through optString.
         */
        fun from(o: JSONObject): Damage = Damage(
            part = o.optString("part"),
            partName = o.optString("part_name"),
            level = o.optInt("level", 1),
            description = o.optString("description"),
            images = parseStringList(o.optString("images")),
        )
    }
}
