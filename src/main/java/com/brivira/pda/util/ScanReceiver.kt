/*
 * Receives scanner broadcasts, copies their extras into a map, asks ScannerPresets.extractCode for
 * a barcode, sends a one-line-per-extra dump to the optional onRaw, then calls onCode only when a
 * non-empty code was found. The receiver hears nothing until register subscribes it.
 */
package com.brivira.pda.util

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter

import androidx.core.content.ContextCompat

/**
 * 自适应扫码 BroadcastReceiver：
 *  1. 注册所有常见厂商的 action（[register]）
 *  2. onReceive 时把所有 extras 打出来（通过 [onRaw]）
 *  3. 自动从 extras 抽取条码写入（通过 [onCode]）
 */
class ScanReceiver(
    private val preferredExtra: String,
    private val onCode: (code: String) -> Unit,
    private val onRaw: ((action: String, raw: String) -> Unit)? = null
) : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        if (intent == null) return
        // Broadcasts without an action are dropped, because the action is needed both for the dump
        // and for extraction.
        val action = intent.action ?: return
        val extras = mutableMapOf<String, Any?>()
        // A null bundle leaves the map empty, so extractCode returns "" and only onRaw is called.
        intent.extras?.let { bundle -> bundle.keySet().forEach { key -> extras[key] = bundle.get(key) } }

        // The code is extracted here, but onCode still runs after onRaw, so the raw dump always
        // arrives first.
        val code = ScannerPresets.extractCode(action, extras, preferredExtra)

        val sb = StringBuilder()
        sb.append("action=").append(action).append('\n')
        extras.forEach { (k, v) ->
            val printable = when (v) {
                is String -> v
                is ByteArray -> v.toString(Charsets.UTF_8)
                else -> v?.toString()
            }
            sb.append(k).append(" = ").append(printable).append('\n')
        }
        onRaw?.invoke(action, sb.toString())

        if (code.isNotEmpty()) onCode(code)
    }

    companion object {
        /** 所有常见厂商 action，注册时全部加入过滤器 */
        val COMMON_ACTIONS: List<String> = ScannerPresets.ALL_ACTIONS

        fun register(context: Context, receiver: ScanReceiver, customAction: String) {
            val filter = IntentFilter().apply {
                COMMON_ACTIONS.forEach { addAction(it) }
                // The custom action is added only when it is non-empty and not already in the
                // list, so the filter gets no duplicate entry.
                if (customAction.isNotEmpty() && !COMMON_ACTIONS.contains(customAction)) {
                    addAction(customAction)
                }
            }
            // Exported so that broadcasts sent by other apps reach this receiver.
            ContextCompat.registerReceiver(context, receiver, filter, ContextCompat.RECEIVER_EXPORTED)
        }
    }
}
