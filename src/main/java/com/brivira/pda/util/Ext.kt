package com.brivira.pda.util

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

private val ioPool: ExecutorService = Executors.newFixedThreadPool(4)
private val mainHandler = Handler(Looper.getMainLooper())

/** 在后台线程执行 work，结果在主线程回调 */
fun <T> async(work: () -> T, onOk: (T) -> Unit, onErr: (String) -> Unit) {
    ioPool.execute {
        try {
            val r = work()
            mainHandler.post { onOk(r) }
        } catch (e: Exception) {
            mainHandler.post { onErr(e.message ?: "") }
        }
    }
}

fun Context.toast(msg: String) = Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
fun Context.longToast(msg: String) = Toast.makeText(this, msg, Toast.LENGTH_LONG).show()
