package com.brivira.pda

import com.brivira.pda.util.ApiClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TokenTest {
    @Test
    fun expiredTokenIsRenewedAndRetried() = Stub(tokenTtl = 1, refreshTtl = 60).use { stub ->
        stub.signIn()
        val old = stub.prefs.token
        Thread.sleep(1200)
        val json = ApiClient(stub.prefs).post("/VehiclePrecheck/PrecheckList", mapOf("page" to "1", "limit" to "20"))
        assertEquals(3, json.getInt("count"))
        assertNotEquals(old, stub.prefs.token)
        assertTrue(stub.prefs.isLogged())
    }

    @Test
    fun pastRefreshTimeClearsSession() = Stub(tokenTtl = 1, refreshTtl = 1).use { stub ->
        stub.signIn()
        Thread.sleep(1200)
        try {
            ApiClient(stub.prefs).post("/VehiclePrecheck/PrecheckList")
            fail("应当失败")
        } catch (e: ApiClient.ApiException) {
            assertTrue(e.message!!.contains("登录"))
        }
        assertEquals("", stub.prefs.token)
    }
}
