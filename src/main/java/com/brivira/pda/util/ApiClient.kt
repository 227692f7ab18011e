package com.brivira.pda.util

import java.io.BufferedReader
import java.io.DataOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONObject

/** PDA 终端接口客户端：普通表单或 multipart/form-data 请求，有 token 时带上 Bearer 认证。*/
class ApiClient(private val prefs: Prefs) {

    class ApiException(message: String, val needLogin: Boolean = false) : Exception(message)

    fun post(path: String, params: Map<String, String> = emptyMap(), files: Map<String, File> = emptyMap(), withToken: Boolean = true): JSONObject {
        return try {
            doPost(path, params, files, withToken)
        } catch (e: ApiException) {
            if (e.needLogin && withToken && tryRefresh()) {
                doPost(path, params, files, withToken)
            } else throw e
        }
    }

    private fun tryRefresh(): Boolean {
        return try {
            val url = "${prefs.baseUrl}/index.php/Terminalapi/PdaAuth/renovateToken"
            val conn = openConn(url, true)
            conn.requestMethod = "POST"
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8")
            conn.setFixedLengthStreamingMode(0)
            conn.outputStream.write(ByteArray(0))
            val json = readJson(conn)
            val data = json.optJSONObject("data")
            if (json.optInt("status") == 1 && data != null) {
                val t = data.optString("token")
                if (t.isNotEmpty()) {
                    prefs.token = t
                    prefs.tokenExp = data.optLong("token_exp")
                    prefs.refreshTime = data.optLong("refresh_time")
                    return true
                }
            }
            prefs.clearLogin()
            false
        } catch (e: Exception) {
            prefs.clearLogin()
            false
        }
    }

    private fun doPost(path: String, params: Map<String, String>, files: Map<String, File>, withToken: Boolean): JSONObject {
        val url = "${prefs.baseUrl}/index.php/Terminalapi$path"
        val conn = openConn(url, withToken)
        conn.requestMethod = "POST"
        conn.doOutput = true
        conn.connectTimeout = 20000
        conn.readTimeout = 60000
        val boundary = "----PdaBoundary${System.currentTimeMillis()}"
        if (files.isEmpty()) {
            // 普通表单：URL 编码字段
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8")
            val out = DataOutputStream(conn.outputStream)
            val body = params.entries.joinToString("&") { "${URLEncoder.encode(it.key, "UTF-8")}=${URLEncoder.encode(it.value, "UTF-8")}" }.toByteArray(Charsets.UTF_8)
            out.write(body)
            out.flush()
            out.close()
        } else {
            // 有文件：multipart/form-data
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
            val out = DataOutputStream(conn.outputStream)
            params.forEach { (k, v) ->
                out.writeBytes("--$boundary\r\nContent-Disposition: form-data; name=\"$k\"\r\n\r\n")
                out.write(v.toByteArray(Charsets.UTF_8))
                out.writeBytes("\r\n")
            }
            files.forEach { (k, f) ->
                out.writeBytes("--$boundary\r\nContent-Disposition: form-data; name=\"$k\"; filename=\"${f.name}\"\r\nContent-Type: image/jpeg\r\n\r\n")
                FileInputStream(f).use { fis ->
                    val buf = ByteArray(8192)
                    var n: Int
                    while (fis.read(buf).also { n = it } > 0) out.write(buf, 0, n)
                }
                out.writeBytes("\r\n")
            }
            out.writeBytes("--$boundary--\r\n")
            out.flush()
            out.close()
        }
        val json = readJson(conn)
        if (json.optInt("status") == 0) {
            val need = json.optJSONObject("data")?.optInt("need_login") == 1
            throw ApiException(json.optString("msg", ""), need)
        }
        return json
    }

    private fun openConn(url: String, withToken: Boolean): HttpURLConnection {
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.instanceFollowRedirects = true
        conn.setRequestProperty("Accept", "application/json")
        if (withToken && prefs.token.isNotEmpty()) conn.setRequestProperty("Authorization", "Bearer ${prefs.token}")
        return conn
    }

    private fun readJson(conn: HttpURLConnection): JSONObject {
        val code = conn.responseCode
        val stream = if (code in 200..299) conn.inputStream else conn.errorStream
        val text = BufferedReader(InputStreamReader(stream, Charsets.UTF_8)).use { it.readText() }
        conn.disconnect()
        if (text.isBlank()) {
            throw ApiException("服务器返回为空（HTTP $code")
        }
        val start = text.indexOf('{')
        if (start < 0) {
            throw ApiException("$code${text.take(120)}")
        }
        return try {
            JSONObject(text.substring(start))
        } catch (e: Exception) {
            throw ApiException(text.take(120))
        }
    }
}
