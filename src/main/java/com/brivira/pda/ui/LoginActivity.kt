/*
 * Login screen that either skips straight to the list for a stored session or collects a server
 * address, account, password and role, then signs in. onCreate builds Prefs and ApiClient first,
 * and only binds the views and restores saved values when no session exists. doLogin checks the
 * form and saves the settings. It then hands async a request block, a success callback and a
 * failure callback. The success callback stores the token data through Prefs and opens
 * ListActivity.
 */
package com.brivira.pda.ui

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.RadioButton
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.brivira.pda.BuildConfig
import com.brivira.pda.R
import com.brivira.pda.util.ApiClient
import com.brivira.pda.util.Prefs
import com.brivira.pda.util.async
import com.brivira.pda.util.toast
import org.json.JSONObject

/**
 * 登录页。
 *  - 入参 username / password / type；
 *  - type=3 为商家用户登录，type=4 为管理员登录。
 *  - 登录成功：客户端保存 token 后跳入列表。
 */
class LoginActivity : AppCompatActivity() {

    private lateinit var prefs: Prefs
    private lateinit var api: ApiClient

    private lateinit var etServer: EditText
    private lateinit var etUser: EditText
    private lateinit var etPwd: EditText
    private lateinit var rbMerchant: RadioButton
    private lateinit var rbManager: RadioButton
    private lateinit var cbRemember: CheckBox
    private lateinit var btnLogin: Button
    private lateinit var pb: ProgressBar

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Prefs and ApiClient are built before the isLogged check because the early-exit path
        // still needs prefs.
        prefs = Prefs(this)
        api = ApiClient(prefs)

        // 已登录直接进入列表
        if (prefs.isLogged()) {
            goList()
            // This return skips setContentView, so the lateinit view fields stay unset on this
            // path.
            return
        }
        setContentView(R.layout.activity_login)
        etServer = findViewById(R.id.etServer)
        etUser = findViewById(R.id.etUser)
        etPwd = findViewById(R.id.etPwd)
        rbMerchant = findViewById(R.id.rbMerchant)
        rbManager = findViewById(R.id.rbManager)
        cbRemember = findViewById(R.id.cbRemember)
        btnLogin = findViewById(R.id.btnLogin)
        pb = findViewById(R.id.pbLoading)

        val tvVersion: TextView = findViewById(R.id.tvVersion)
        tvVersion.text = "v${BuildConfig.VERSION_NAME} · ${prefs.baseUrl}"

        etServer.setText(prefs.baseUrl)
        etUser.setText(prefs.savedAccount)
        cbRemember.isChecked = prefs.rememberAccount

        btnLogin.setOnClickListener { doLogin() }
        etPwd.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) { doLogin(); true } else false
        }
    }

    private fun doLogin() {
        val server = etServer.text.toString().trim()
        val user = etUser.text.toString().trim()
        val pwd = etPwd.text.toString()
        if (server.isEmpty() || user.isEmpty() || pwd.isEmpty()) {
            toast("请填写服务器地址、账号和密码"); return
        }
        if (!server.startsWith("http")) { toast("服务器地址需以 http:// 或 https:// 开头"); return }
        // The server address and remember flag are saved before the request runs, so they are kept
        // even if login fails.
        prefs.baseUrl = server
        prefs.rememberAccount = cbRemember.isChecked
        prefs.savedAccount = if (cbRemember.isChecked) user else ""
        // rbManager is never read: any state other than merchant checked sends "4".
        val type = if (rbMerchant.isChecked) "3" else "4"
        setLoading(true)
        async(
            {
                // withToken = false because no token exists yet at login.
                api.post(
                    "/PdaAuth/login",
                    mapOf("username" to user, "password" to pwd, "type" to type),
                    withToken = false
                )
            },
            { json ->
                setLoading(false)
                // Loading is already hidden here. A reply without a data object only shows a
                // toast, and return@async leaves the callback without saving anything.
                val data = json.optJSONObject("data") ?: run {
                    toast("登录返回异常"); return@async
                }
                val token = data.optString("token")
                // optLong yields 0 for missing fields, and optString yields an empty token.
                // saveLogin receives those defaults as they are.
                val tokenExp = data.optLong("token_exp")
                val refreshTime = data.optLong("refresh_time")
                val user = data.optJSONObject("userinfo")
                prefs.saveLogin(token, tokenExp, refreshTime, user ?: JSONObject())
                goList()
            },
            { msg -> setLoading(false); toast(msg) }
        )
    }

    private fun setLoading(loading: Boolean) {
        // Disabling the button while loading keeps taps from starting a second request.
        pb.visibility = if (loading) View.VISIBLE else View.GONE
        btnLogin.isEnabled = !loading
    }

    private fun goList() {
        startActivity(Intent(this, ListActivity::class.java))
        // finish drops this screen from the back stack, so Back from the list does not return to
        // login.
        finish()
    }
}
