/*
 * Holds broadcast action and extra-key constants for several scanner integrations, plus the logic
 * that pulls a barcode out of a broadcast's extras. ALL_ACTIONS feeds receiver registration.
 * names, actionOf and extraOf share preset indices 0–9 for a settings choice. extractCode tries a
 * preferred key, then a fixed list of candidate keys, then any string or byte-array value.
 */
package com.brivira.pda.util

/**
 * 主流扫码 SDK 广播集成的 Action / Extra 预设。
 *
 * 解析条码时按多个候选 Extra key 顺序抽取。
 */
object ScannerPresets {

    // 优博讯（Urovo）
    const val ACTION_UROVO = "android.intent.action.SCANRESULT"
    const val ACTION_UROVO_ALT = "com.urovo.decoding.ACTION_DECODE_DATA"
    /**
     * Same key string as EXTRA_NEWLAND, so both presets read the same extra.
     */
    const val EXTRA_UROVO = "scannerdata"

    // 霍尼韦尔（Honeywell）
    const val ACTION_HONEYWELL = "com.honeywell.decode.intent.action.URECEIVE"
    const val EXTRA_HONEYWELL = "com.honeywell.decode.intent.extra.barcode_data"

    // Datalogic（迪泰乐）
    const val ACTION_DATALOGIC = "com.datalogic.decodewedge.decode_action"
    const val EXTRA_DATALOGIC = "com.datalogic.decode.intentwedge.barcode_string"

    // Zebra DataWedge
    const val ACTION_ZEBRA = "com.brivira.pda.SCAN"
    const val ACTION_ZEBRA_DW = "com.symbol.datawedge.ACTION"
    const val EXTRA_ZEBRA = "com.symbol.datawedge.data_string"

    // 商米
    const val ACTION_SUNMI = "com.sunmi.scanner.ACTION_DATA_CODE_RECEIVED"
    const val ACTION_SUNMI_ALT = "com.sunmi.scanner.ACTION_BARCODE"
    const val EXTRA_SUNMI = "data"

    // 新大陆（NLS）
    const val ACTION_NEWLAND = "nlscan.action.SCANNER_RESULT"
    const val EXTRA_NEWLAND = "scannerdata"

    // 海康
    const val ACTION_HIK = "com.hikrobot.action.BARCODE"

    // 兜底
    const val ACTION_GENERIC = "com.android.scanner.ACTION_BARCODE"
    const val ACTION_GENERIC_ALT = "com.scanner.broadcast"

    /** 全量常见 action，自适应注册用 */
    val ALL_ACTIONS = listOf(
        ACTION_UROVO,
        ACTION_UROVO_ALT,
        ACTION_HONEYWELL,
        ACTION_DATALOGIC,
        ACTION_ZEBRA_DW,
        ACTION_ZEBRA,
        ACTION_SUNMI,
        ACTION_SUNMI_ALT,
        ACTION_NEWLAND,
        ACTION_HIK,
        ACTION_GENERIC,
        ACTION_GENERIC_ALT
    )

    /** 预设显示名，下标与 actionOf / extraOf 的 preset 对应 */
    val names = arrayOf(
        "自定义",
        "优博讯 Urovo",
        "霍尼韦尔 Honeywell",
        "Datalogic",
        "Zebra（DataWedge 自定义）",
        "商米 Sunmi",
        "新大陆 NLS",
        "Zebra（DataWedge 默认）",
        "海康 Hikrobot",
        "通用（com.android.scanner）"
    )

    /**
     * Index 0 and out-of-range values return "", which register treats as no custom action. The
     * three *_ALT actions have no index here and are heard only through ALL_ACTIONS.
     */
    fun actionOf(preset: Int): String = when (preset) {
        1 -> ACTION_UROVO
        2 -> ACTION_HONEYWELL
        3 -> ACTION_DATALOGIC
        4 -> ACTION_ZEBRA
        5 -> ACTION_SUNMI
        6 -> ACTION_NEWLAND
        7 -> ACTION_ZEBRA_DW
        8 -> ACTION_HIK
        9 -> ACTION_GENERIC
        else -> ""
    }

    /**
     * Presets 4 and 7 share one key. Indices 0, 8, 9 and out-of-range values return "", so
     * extractCode skips its preferred-key step and starts at the candidate list.
     */
    fun extraOf(preset: Int): String = when (preset) {
        1 -> EXTRA_UROVO
        2 -> EXTRA_HONEYWELL
        3 -> EXTRA_DATALOGIC
        4 -> EXTRA_ZEBRA
        5 -> EXTRA_SUNMI
        6 -> EXTRA_NEWLAND
        7 -> EXTRA_ZEBRA
        else -> ""
    }

    /** 按 action 猜对应的 extra，未知 action 返回空串 */
    fun guessExtra(action: String): String = when (action) {
        // ACTION_HIK and both generic actions fall through to the empty string.
        ACTION_UROVO -> EXTRA_UROVO
        ACTION_ZEBRA -> EXTRA_ZEBRA
        ACTION_SUNMI, ACTION_SUNMI_ALT -> EXTRA_SUNMI
        ACTION_DATALOGIC -> EXTRA_DATALOGIC
        ACTION_HONEYWELL -> EXTRA_HONEYWELL
        ACTION_NEWLAND -> EXTRA_NEWLAND
        ACTION_ZEBRA_DW -> EXTRA_ZEBRA
        ACTION_UROVO_ALT -> EXTRA_UROVO
        else -> ""
    }

    /**
     * 自适应抽取：先用预设 extra，再按常见 key 顺序兜底，最后扫所有键找字符串或字节数组。
     */
    fun extractCode(action: String, extras: Map<String, Any?>, preferredExtra: String): String {
        // A blank string or empty array under the preferred key falls through; for example,
        // preferred "data" holding "  " moves on to the candidates.
        if (preferredExtra.isNotEmpty()) {
            val v = extras[preferredExtra]
            if (v is String && v.isNotBlank()) return v.trim()
            if (v is ByteArray && v.isNotEmpty()) return v.toString(Charsets.UTF_8).trim()
        }
        // Order decides the winner: if a broadcast carries both "scannerdata" and "data", the
        // "scannerdata" value is returned.
        val candidates = listOf(
            "scannerdata",
            "barcode_string",
            "barcode",
            "BARCODE",
            "data",
            "code",
            EXTRA_HONEYWELL,
            EXTRA_DATALOGIC,
            EXTRA_ZEBRA,
            "scandata",
            "ScanData",
            "barcode_data",
            "result"
        )
        for (key in candidates) {
            // Values of other types, such as Int or null, are skipped rather than converted to
            // strings.
            when (val v = extras[key]) {
                is String -> if (v.isNotBlank()) return v.trim()
                is ByteArray -> if (v.isNotEmpty()) return v.toString(Charsets.UTF_8).trim()
                else -> {}
            }
        }
        // 最后兜底：扫描所有 String/ByteArray 类型的 extras，取第一个非空的（字符串长度不超过 128）
        for ((_, v) in extras) {
            // Only this step limits strings to 128 characters, so a 200-character string is
            // skipped while a 10-character one is returned trimmed; byte arrays have no limit.
            // Iteration follows the map's insertion order, which the receiver fills in bundle key
            // order.
            when (v) {
                is String -> if (v.isNotBlank() && v.length <= 128) return v.trim()
                is ByteArray -> if (v.isNotEmpty()) return v.toString(Charsets.UTF_8).trim()
                else -> {}
            }
        }
        // An empty result tells the receiver not to call onCode.
        return ""
    }
}
