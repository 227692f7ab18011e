package com.brivira.pda

import android.widget.Button
import android.widget.EditText
import com.brivira.pda.ui.ListActivity
import com.brivira.pda.ui.LoginActivity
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
class LoginTest {
    private val stub = Stub()

    @After fun tearDown() = stub.close()

    private fun fill(activity: LoginActivity, server: String, user: String, pwd: String) {
        activity.findViewById<EditText>(R.id.etServer).setText(server)
        activity.findViewById<EditText>(R.id.etUser).setText(user)
        activity.findViewById<EditText>(R.id.etPwd).setText(pwd)
        activity.findViewById<Button>(R.id.btnLogin).performClick()
    }

    @Test
    fun formChecksShowOwnToasts() {
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        fill(activity, stub.url, "", "123456")
        assertEquals("请填写服务器地址、账号和密码", ShadowToast.getTextOfLatestToast())
        fill(activity, "127.0.0.1:8080", "shop01", "123456")
        assertEquals("服务器地址需以 http:// 或 https:// 开头", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun rightAccountOpensListAndIsRemembered() {
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        fill(activity, stub.url + "/", "shop01", "123456")
        waitFor("进入清单") { activity.isFinishing }
        assertEquals(ListActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertTrue(stub.prefs.isLogged())
        assertEquals(101, stub.prefs.storeId)
        assertEquals(stub.url, stub.prefs.baseUrl)

        // 已登录：再次启动直接进入清单
        val again = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        assertTrue(again.isFinishing)
        assertEquals(ListActivity::class.java.name, shadowOf(again).nextStartedActivity.component!!.className)

        // 退出后，记住的账号自动填上
        stub.prefs.clearLogin()
        val next = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        assertEquals("shop01", next.findViewById<EditText>(R.id.etUser).text.toString())
    }

    @Test
    fun wrongPasswordShowsServerMessage() {
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        fill(activity, stub.url, "shop01", "wrong")
        waitFor("错误提示") { ShadowToast.getTextOfLatestToast() == "账号或密码错误" }
        assertFalse(activity.isFinishing)
        assertFalse(stub.prefs.isLogged())
    }
}
