package com.brivira.pda

import android.content.Context
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import com.brivira.pda.util.ApiClient
import com.brivira.pda.util.Prefs
import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf

/** 在任选端口上启动 stubs/ 里的替身服务器，测试结束时关掉 */
class Stub(tokenTtl: Long = 7200, refreshTtl: Long = 86400) : AutoCloseable {
    private val process: Process = ProcessBuilder(
        File(System.getProperty("java.home"), "bin/java").path,
        "stubs/TerminalApiStub.java", "0", tokenTtl.toString(), refreshTtl.toString()
    ).redirectErrorStream(true).start()
    val url: String = BufferedReader(InputStreamReader(process.inputStream)).readLine().substringAfter("listening on ")

    val context: Context get() = RuntimeEnvironment.getApplication()
    val prefs: Prefs get() = Prefs(context)

    /** 与登录页相同：调接口并保存会话 */
    fun signIn() {
        prefs.baseUrl = url
        val data = ApiClient(prefs).post("/PdaAuth/login",
            mapOf("username" to "shop01", "password" to "123456", "type" to "3"), withToken = false).getJSONObject("data")
        prefs.saveLogin(data.getString("token"), data.getLong("token_exp"), data.getLong("refresh_time"), data.getJSONObject("userinfo"))
    }

    override fun close() { process.destroy() }
}

/** 让后台请求跑完、主线程回调执行，直到条件成立 */
fun waitFor(what: String = "条件", cond: () -> Boolean) {
    val end = System.nanoTime() + 15_000_000_000L
    while (System.nanoTime() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        if (cond()) return
        Thread.sleep(20)
    }
    fail("等待超时：$what")
}
