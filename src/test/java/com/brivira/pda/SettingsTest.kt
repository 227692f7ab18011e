package com.brivira.pda

import android.content.Intent
import android.os.Looper
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import com.brivira.pda.ui.ListActivity
import com.brivira.pda.ui.LoginActivity
import com.brivira.pda.ui.SettingsActivity
import com.brivira.pda.util.ScannerPresets
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private val stub = Stub()

    @After fun tearDown() = stub.close()

    private fun open() = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()

    @Test
    fun saveRefusesBadAddressAndStoresGoodOne() {
        val activity = open()
        val before = stub.prefs.baseUrl
        val etServer = activity.findViewById<EditText>(R.id.etServer)
        etServer.setText("127.0.0.1:9")
        activity.findViewById<Button>(R.id.btnSave).performClick()
        assertEquals("服务器地址需以 http:// 或 https:// 开头", ShadowToast.getTextOfLatestToast())
        assertEquals(before, stub.prefs.baseUrl)

        etServer.setText(" ${stub.url}/ ")
        activity.findViewById<EditText>(R.id.etAction).setText("com.example.SCAN")
        activity.findViewById<EditText>(R.id.etExtra).setText("code")
        activity.findViewById<Button>(R.id.btnSave).performClick()
        assertEquals("已保存", ShadowToast.getTextOfLatestToast())
        assertEquals(stub.url, stub.prefs.baseUrl)
        assertEquals("com.example.SCAN", stub.prefs.scanAction)
        assertEquals("code", stub.prefs.scanExtra)

        // 登录页用保存的地址
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        assertEquals(stub.url, login.findViewById<EditText>(R.id.etServer).text.toString())
    }

    @Test
    fun presetFillsActionAndExtraAndIsSaved() {
        val activity = open()
        activity.findViewById<Spinner>(R.id.spPreset).setSelection(2)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(ScannerPresets.ACTION_HONEYWELL, activity.findViewById<EditText>(R.id.etAction).text.toString())
        assertEquals(ScannerPresets.EXTRA_HONEYWELL, activity.findViewById<EditText>(R.id.etExtra).text.toString())
        activity.findViewById<Button>(R.id.btnSave).performClick()
        assertEquals(2, stub.prefs.scannerPreset)
        assertEquals(ScannerPresets.ACTION_HONEYWELL, stub.prefs.scanAction)

        // 手改 action 后保存，再次打开停在保存的预设上，手改的值不被预设覆盖
        activity.findViewById<EditText>(R.id.etAction).setText("com.example.MY_SCAN")
        activity.findViewById<Button>(R.id.btnSave).performClick()
        val again = open()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(2, again.findViewById<Spinner>(R.id.spPreset).selectedItemPosition)
        assertEquals("com.example.MY_SCAN", again.findViewById<EditText>(R.id.etAction).text.toString())
    }

    @Test
    fun scanTestShowsHintThenBroadcast() {
        val activity = open()
        val tvLast = activity.findViewById<TextView>(R.id.tvLastBroadcast)
        activity.findViewById<EditText>(R.id.etAction).setText("")
        activity.findViewById<EditText>(R.id.etExtra).setText("")
        activity.findViewById<Button>(R.id.btnScanTest).performClick()
        assertEquals("已开始监听，请用扫描头扫一个条码", ShadowToast.getTextOfLatestToast())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15))
        assertTrue(tvLast.text.startsWith("15 秒内没有收到任何扫描广播"))

        activity.sendBroadcast(Intent(ScannerPresets.ACTION_SUNMI).putExtra("data", "LTL2026C0009"))
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(tvLast.text.startsWith("最近一次收到的广播：\naction=${ScannerPresets.ACTION_SUNMI}"))
        assertTrue(tvLast.text.contains("data = LTL2026C0009"))
        assertEquals(ScannerPresets.ACTION_SUNMI, activity.findViewById<EditText>(R.id.etAction).text.toString())
        assertEquals(ScannerPresets.EXTRA_SUNMI, activity.findViewById<EditText>(R.id.etExtra).text.toString())
        assertEquals("LTL2026C0009", ShadowToast.getTextOfLatestToast())
        assertTrue(stub.prefs.lastBroadcast.contains("LTL2026C0009"))
    }

    @Test
    fun logoutClearsSessionAndOpensLogin() {
        stub.signIn()
        val activity = open()
        activity.findViewById<Button>(R.id.btnLogout).performClick()
        assertFalse(stub.prefs.isLogged())
        assertTrue(activity.isFinishing)
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, next.component!!.className)
        assertTrue(next.flags and Intent.FLAG_ACTIVITY_CLEAR_TOP != 0)

        // 清单不再打开
        assertTrue(Robolectric.buildActivity(ListActivity::class.java).setup().get().isFinishing)
    }
}
