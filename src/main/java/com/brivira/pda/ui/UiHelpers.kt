package com.brivira.pda.ui

import android.app.AlertDialog
import android.content.Context
import android.graphics.Color
import android.util.TypedValue
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.brivira.pda.R
import com.brivira.pda.util.ImageLoader
import com.brivira.pda.util.Prefs

object UiHelpers {
    /** 状态 → 颜色资源 id */
    fun statusColor(status: Int): Int = when (status) {
        0 -> R.color.status_0
        1 -> R.color.status_1
        2 -> R.color.status_2
        3 -> R.color.status_3
        4 -> R.color.status_4
        5 -> R.color.status_5
        else -> R.color.status_0
    }

    /** dp → px 转换 */
    fun dp(context: Context, value: Int): Int =
        TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, value.toFloat(),
            context.resources.displayMetrics
        ).toInt()

    /** 相对路径补全 baseUrl */
    fun resolveUrl(context: Context, url: String): String {
        if (url.isEmpty() || url.startsWith("http", ignoreCase = true)) return url
        val base = Prefs(context).baseUrl.trimEnd('/')
        return "$base/" + url.trimStart('/')
    }

    /** 创建一个图片缩略图 ImageView，点击可查看大图 */
    fun makeThumb(context: Context, rawUrl: String, sizeDp: Int = 76): ImageView {
        val url = resolveUrl(context, rawUrl)
        val px = dp(context, sizeDp)
        val iv = ImageView(context).apply {
            layoutParams = LinearLayout.LayoutParams(px, px).apply {
                marginEnd = dp(context, 6)
                topMargin = dp(context, 4)
            }
            scaleType = ImageView.ScaleType.CENTER_CROP
            setBackgroundColor(Color.parseColor("#DDDDDD"))
            setOnClickListener { showBigImage(context, url) }
        }
        ImageLoader.load(iv, url)
        return iv
    }

    /** 查看大图 */
    fun showBigImage(context: Context, rawUrl: String) {
        val url = resolveUrl(context, rawUrl)
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_image, null)
        val iv = view.findViewById<ImageView>(R.id.ivBig)
        view.findViewById<TextView>(R.id.tvUrl).text = url
        ImageLoader.load(iv, url)
        AlertDialog.Builder(context)
            .setView(view)
            .setPositiveButton("关闭", null)
            .show()
    }

    /** 创建 label 文本 */
    fun label(context: Context, text: String): TextView {
        return TextView(context).apply {
            this.text = text
            textSize = 14f
            gravity = android.view.Gravity.CENTER_VERTICAL
        }
    }
}
