package com.brivira.pda.util

import android.graphics.BitmapFactory
import android.widget.ImageView
import java.net.HttpURLConnection
import java.net.URL

/** 网络图片加载：后台下载并解码，成功后设到 ImageView；失败则保留占位底色 */
object ImageLoader {
    fun load(iv: ImageView, url: String) {
        async({
            val conn = URL(url).openConnection() as HttpURLConnection
            conn.connectTimeout = 20000
            conn.readTimeout = 60000
            try {
                conn.inputStream.use { BitmapFactory.decodeStream(it) } ?: throw IllegalStateException("图片无法解码")
            } finally {
                conn.disconnect()
            }
        }, { bmp -> iv.setImageBitmap(bmp) }, { })
    }
}
