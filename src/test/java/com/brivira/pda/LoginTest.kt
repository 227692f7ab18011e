package com.brivira.pda

import android.widget.Button
import com.brivira.pda.ui.LoginActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LoginTest {
    @Test
    fun emptyFieldShowsOwnToast() {
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        activity.findViewById<Button>(R.id.btnLogin).performClick()
        assertEquals("请填写服务器地址、账号和密码", ShadowToast.getTextOfLatestToast())
    }
}
