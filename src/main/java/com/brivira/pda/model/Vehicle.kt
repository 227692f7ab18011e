/*
 * Turns a JSON vehicle record into a Vehicle value through the companion factory, mapping each
 * snake_case key to a property.
 */
package com.brivira.pda.model

import org.json.JSONObject

data class Vehicle(
    val id: Int,
    val frameNumber: String,
    val brand: String,
    val model: String,
    val color: String,
    val motorNumber: String,
    val batteryNumber: String,
    val productionDate: String,
) {
    companion object {
        /**
         * Missing keys do not throw: optInt yields 0 and optString an empty string, so an id of 0
         * may mean the key was absent.
         */
        fun from(o: JSONObject) = Vehicle(
            id = o.optInt("id"),
            frameNumber = o.optString("frame_number"),
            brand = o.optString("brand"),
            model = o.optString("model"),
            color = o.optString("color"),
            motorNumber = o.optString("motor_number"),
            batteryNumber = o.optString("battery_number"),
            productionDate = o.optString("production_date"),
        )
    }
}
