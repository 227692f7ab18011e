package com.brivira.pda.util

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

class Prefs(context: Context) {
    private val sp: SharedPreferences = context.getSharedPreferences("pda_prefs", Context.MODE_PRIVATE)

    var baseUrl: String
        get() = sp.getString("base_url", DEFAULT_BASE_URL)!!.trimEnd('/')
        set(v) { sp.edit().putString("base_url", v.trim().trimEnd('/')).apply() }

    var token: String
        get() = sp.getString("token", "")!!
        set(v) { sp.edit().putString("token", v).apply() }
    var tokenExp: Long
        get() = sp.getLong("token_exp", 0)
        set(v) { sp.edit().putLong("token_exp", v).apply() }
    var refreshTime: Long
        get() = sp.getLong("refresh_time", 0)
        set(v) { sp.edit().putLong("refresh_time", v).apply() }

    var username: String
        get() = sp.getString("username", "")!!
        set(v) { sp.edit().putString("username", v).apply() }
    var savedAccount: String
        get() = sp.getString("saved_account", "")!!
        set(v) { sp.edit().putString("saved_account", v).apply() }
    var rememberAccount: Boolean
        get() = sp.getBoolean("remember_account", true)
        set(v) { sp.edit().putBoolean("remember_account", v).apply() }
    var userType: Int
        get() = sp.getInt("user_type", 3)
        set(v) { sp.edit().putInt("user_type", v).apply() }
    var merchantId: Int
        get() = sp.getInt("merchant_id", 0)
        set(v) { sp.edit().putInt("merchant_id", v).apply() }
    var operatorId: Int
        get() = sp.getInt("operator_id", 0)
        set(v) { sp.edit().putInt("operator_id", v).apply() }
    var storeId: Int
        get() = sp.getInt("store_id", 0)
        set(v) { sp.edit().putInt("store_id", v).apply() }
    var storeTag: String
        get() = sp.getString("store_tag", "")!!
        set(v) { sp.edit().putString("store_tag", v).apply() }
    var storeListJson: String
        get() = sp.getString("store_list", "[]")!!
        set(v) { sp.edit().putString("store_list", v).apply() }
    fun storeList(): List<Pair<Int, String>> {
        val list = mutableListOf<Pair<Int, String>>()
        try {
            val arr = JSONArray(storeListJson)
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                list.add(o.optInt("storeid") to o.optString("name"))
            }
        } catch (_: Exception) {}
        return list
    }

    // 扫码枪
    var scannerPreset: Int
        get() = sp.getInt("scanner_preset", 1)
        set(v) { sp.edit().putInt("scanner_preset", v).apply() }
    var scanAction: String
        get() = sp.getString("scan_action", "android.intent.action.SCANRESULT")!!
        set(v) { sp.edit().putString("scan_action", v).apply() }
    var scanExtra: String
        get() = sp.getString("scan_extra", "scannerdata")!!
        set(v) { sp.edit().putString("scan_extra", v).apply() }
    var lastBroadcast: String
        get() = sp.getString("last_broadcast", "")!!
        set(v) { sp.edit().putString("last_broadcast", v).apply() }

    fun saveLogin(token: String, tokenExp: Long, refreshTime: Long, userinfo: JSONObject) {
        this.token = token
        this.tokenExp = tokenExp
        this.refreshTime = refreshTime
        username = userinfo.optString("username")
        // 接口 usertype 为 1 记为 3，其余记为 4
        userType = if (userinfo.optInt("usertype", 1) == 1) 3 else 4
        merchantId = userinfo.optInt("merchantid")
        operatorId = userinfo.optInt("operator_id")
        storeId = userinfo.optInt("storeid")
        storeTag = userinfo.optString("storetag")
        storeListJson = userinfo.optJSONArray("storelist")?.toString() ?: "[]"
    }

    fun isLogged(): Boolean = token.isNotEmpty() && refreshTime > System.currentTimeMillis() / 1000

    fun clearLogin() {
        sp.edit().remove("token").remove("token_exp").remove("refresh_time")
            .remove("merchant_id").remove("operator_id").remove("store_id").remove("store_tag")
            .remove("store_list").remove("user_type").apply()
    }

    companion object { const val DEFAULT_BASE_URL = "https://www.pda-server.example" }
}
