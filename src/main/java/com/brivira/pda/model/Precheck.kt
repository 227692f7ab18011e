/*
 * Converts one precheck record from a JSON object into an immutable Precheck value through the
 * companion factory, reading snake_case keys and accepting absent ones. Missing numeric fields
 * fall back to zero and missing text fields to an empty string, so a sparse payload still yields a
 * complete object.
 */
package com.brivira.pda.model

import org.json.JSONObject

data class Precheck(
    val id: Int,
    val precheckNo: String,
    val frameNumber: String,
    val status: Int,
    val statusText: String,
    val isDamaged: Boolean,
    val batchNo: String,
    val damageSummary: String,
    val images: List<String>,
    val checkItems: String,
    val remark: String,
    val operatorName: String,
    val checkTimeText: String,
    val reviewName: String,
    val reviewRemark: String,
    val reviewTimeText: String,
    val storeId: Int,
) {
    companion object {
        /**
         * The is_damaged integer counts as true only when it equals 1, so 0, 2 or an absent key
         * all give false. The images field arrives as one string and parseStringList turns it into
         * the list.
         */
        fun from(o: JSONObject) = Precheck(
            id = o.optInt("id"),
            precheckNo = o.optString("precheck_no"),
            frameNumber = o.optString("frame_number"),
            status = o.optInt("status"),
            statusText = o.optString("status_text"),
            isDamaged = o.optInt("is_damaged") == 1,
            batchNo = o.optString("batch_no"),
            damageSummary = o.optString("damage_summary"),
            images = parseStringList(o.optString("images")),
            checkItems = o.optString("check_items"),
            remark = o.optString("remark"),
            operatorName = o.optString("operator_name"),
            checkTimeText = o.optString("check_time_text"),
            reviewName = o.optString("review_name"),
            reviewRemark = o.optString("review_remark"),
            reviewTimeText = o.optString("review_time_text"),
            storeId = o.optInt("store_id"),
        )
    }
}
