package com.brivira.pda.ui

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.brivira.pda.R
import com.brivira.pda.util.Prefs
import com.brivira.pda.util.ScanReceiver
import com.brivira.pda.util.ScannerPresets
import com.brivira.pda.util.toast

class SettingsActivity : AppCompatActivity() {

    private lateinit var prefs: Prefs
    private lateinit var etServer: EditText
    private lateinit var spPreset: Spinner
    private lateinit var etAction: EditText
    private lateinit var etExtra: EditText
    private lateinit var tvLast: TextView

    private val handler = Handler(Looper.getMainLooper())
    private var receiver: ScanReceiver? = null
    private var broadcastReceived = false

    private val noBroadcastHint = Runnable {
        if (!broadcastReceived) {
            tvLast.text = "15 秒内没有收到任何扫描广播。\n\n" +
                "可能原因：\n" +
                "1) 扫描头是「键盘模拟」模式 → 用下面的「键盘模拟检测」输入框扫一下，" +
                "能出字符就说明是这种，预检页已支持；\n" +
                "2) 扫描头广播输出被关闭 → 到 PDA 自带的「扫描设置 / 扫描头设置」" +
                "里把输出方式改成「广播 / Broadcast」，商米一般在 设置 → 扫描 → 输出方式；\n" +
                "3) 扫描头只允许发给指定 App，或扫描服务没启动。"
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        prefs = Prefs(this)
        setContentView(R.layout.activity_settings)

        etServer = findViewById(R.id.etServer)
        spPreset = findViewById(R.id.spPreset)
        etAction = findViewById(R.id.etAction)
        etExtra = findViewById(R.id.etExtra)
        tvLast = findViewById(R.id.tvLastBroadcast)

        // 当前已保存的值
        etServer.setText(prefs.baseUrl)
        etAction.setText(prefs.scanAction)
        etExtra.setText(prefs.scanExtra)

        // 已记录的最近一次广播
        tvLast.text = "最近一次收到的广播：\n" + prefs.lastBroadcast

        // 预设下拉：选中即填入 action / extra（第 0 项不覆盖输入框）
        val adapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, ScannerPresets.names)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spPreset.adapter = adapter
        spPreset.setSelection(prefs.scannerPreset, false)
        spPreset.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(p: AdapterView<*>?, v: View?, pos: Int, id: Long) {
                if (pos > 0) {
                    etAction.setText(ScannerPresets.actionOf(pos))
                    etExtra.setText(ScannerPresets.extraOf(pos))
                }
            }
            override fun onNothingSelected(p: AdapterView<*>?) {}
        }

        findViewById<Button>(R.id.btnBack).setOnClickListener { finish() }

        findViewById<Button>(R.id.btnScanTest).setOnClickListener { startScanTest() }

        findViewById<Button>(R.id.btnSave).setOnClickListener {
            val server = etServer.text.toString().trim()
            if (server.isEmpty() || !server.startsWith("http")) {
                toast("服务器地址需以 http:// 或 https:// 开头")
                return@setOnClickListener
            }
            prefs.baseUrl = server
            prefs.scannerPreset = spPreset.selectedItemPosition
            prefs.scanAction = etAction.text.toString().trim()
            prefs.scanExtra = etExtra.text.toString().trim()
            toast("已保存")
        }

        findViewById<Button>(R.id.btnLogout).setOnClickListener {
            prefs.clearLogin()
            val intent = Intent(this, LoginActivity::class.java).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            }
            startActivity(intent)
            finishAffinity()
        }
    }

    /** 注册扫描广播接收器，收到广播后显示原始内容并回填 action / extra。*/
    private fun startScanTest() {
        if (receiver != null) {
            toast("已在监听中，请直接扫条码")
            return
        }
        broadcastReceived = false
        receiver = ScanReceiver(prefs.scanExtra, { code ->
            toast(code)
        }, { action, raw ->
            broadcastReceived = true
            handler.removeCallbacks(noBroadcastHint)
            prefs.lastBroadcast = raw
            tvLast.text = "最近一次收到的广播：\n$raw"
            // 智能回填：还没填 action 就把嗅到的 action 顺手填进去
            if (etAction.text.toString().trim().isEmpty()) etAction.setText(action)
            ScannerPresets.guessExtra(action).takeIf { it.isNotEmpty() }?.let { guess ->
                if (etExtra.text.toString().trim().isEmpty()) etExtra.setText(guess)
            }
        })
        ScanReceiver.register(this, receiver!!, etAction.text.toString().trim())
        tvLast.text = "监听中…已监听 ${ScanReceiver.COMMON_ACTIONS.size} 个常见品牌 action。请用扫描头扫一个条码。"
        handler.postDelayed(noBroadcastHint, 15_000)
        toast("已开始监听，请用扫描头扫一个条码")
    }

    override fun onDestroy() {
        super.onDestroy()
        handler.removeCallbacks(noBroadcastHint)
        try { receiver?.let { unregisterReceiver(it) } } catch (_: Exception) {}
    }
}
