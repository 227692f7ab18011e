package com.brivira.pda

import android.app.Activity
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.brivira.pda.ui.DetailActivity
import com.brivira.pda.ui.ListActivity
import com.brivira.pda.ui.LoginActivity
import com.brivira.pda.util.ApiClient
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
class ListTest {
    private val stub = Stub()

    @After fun tearDown() = stub.close()

    private fun rows(activity: ListActivity) = activity.findViewById<RecyclerView>(R.id.rv).adapter!!

    /** 像列表那样生成并绑定第 pos 行 */
    private fun row(activity: ListActivity, pos: Int): View {
        val adapter = rows(activity)
        val holder = adapter.createViewHolder(FrameLayout(activity), 0)
        adapter.bindViewHolder(holder, pos)
        return holder.itemView
    }

    private fun loaded(activity: ListActivity, count: Int) =
        waitFor("清单 $count 条") { rows(activity).itemCount == count && !activity.findViewById<SwipeRefreshLayout>(R.id.srl).isRefreshing }

    @Test
    fun filterAndSearchNarrowTheRowsAndOpenDetail() {
        stub.signIn()
        val activity = Robolectric.buildActivity(ListActivity::class.java).setup().get()
        loaded(activity, 3)
        assertEquals("当前门店：西湖店（2 家可选）", activity.findViewById<TextView>(R.id.tvStore).text.toString())

        activity.findViewById<Spinner>(R.id.spStatus).setSelection(3) // 有损待处理
        activity.findViewById<Button>(R.id.btnSearch).performClick()
        loaded(activity, 1)
        val item = row(activity, 0)
        assertEquals("LAM2026B0003", item.findViewById<TextView>(R.id.tvFrame).text.toString())
        assertEquals(View.VISIBLE, item.findViewById<View>(R.id.tvDamage).visibility)
        item.performClick()
        val open = shadowOf(activity).nextStartedActivity
        assertEquals(DetailActivity::class.java.name, open.component!!.className)
        assertEquals(2, open.getIntExtra("id", 0))

        activity.findViewById<Spinner>(R.id.spStatus).setSelection(0)
        activity.findViewById<EditText>(R.id.etSearch).setText("a0002")
        activity.findViewById<Button>(R.id.btnSearch).performClick()
        loaded(activity, 1)
        assertEquals("LYD2026A0002", row(activity, 0).findViewById<TextView>(R.id.tvFrame).text.toString())

        activity.findViewById<EditText>(R.id.etSearch).setText("NOSUCH")
        activity.findViewById<Button>(R.id.btnSearch).performClick()
        loaded(activity, 0)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.tvEmpty).visibility)
    }

    @Test
    fun moreAppendsNextPageAndReturnedScanReloads() {
        stub.signIn()
        val api = ApiClient(stub.prefs)
        repeat(18) { i ->
            api.post("/VehiclePrecheck/Submit", mapOf("frame_number" to "LPG2026X%04d".format(i), "is_damaged" to "0"))
        }
        val controller = Robolectric.buildActivity(ListActivity::class.java).setup()
        val activity = controller.get()
        loaded(activity, 20)
        val more = activity.findViewById<Button>(R.id.btnMore)
        assertEquals(View.VISIBLE, more.visibility)
        assertEquals("LPG2026X0017", row(activity, 0).findViewById<TextView>(R.id.tvFrame).text.toString())
        // 连点两次，等两次请求都返回后再看：只追加一次第 2 页
        more.performClick()
        more.performClick()
        Thread.sleep(1000)
        loaded(activity, 21)
        assertEquals(View.GONE, more.visibility)

        // 扫码页成功返回 → 回到清单时从第 1 页重新加载
        activity.findViewById<Button>(R.id.btnScan).performClick()
        val scan = shadowOf(activity).nextStartedActivityForResult
        api.post("/VehiclePrecheck/Submit", mapOf("frame_number" to "LPG2026X0100", "is_damaged" to "0"))
        controller.pause()
        shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_OK, null)
        controller.resume()
        loaded(activity, 20)
        assertEquals("LPG2026X0100", row(activity, 0).findViewById<TextView>(R.id.tvFrame).text.toString())
        assertEquals(View.VISIBLE, more.visibility)
    }

    @Test
    fun expiredSessionGoesBackToLogin() {
        stub.signIn()
        stub.prefs.token = "bogus"
        val activity = Robolectric.buildActivity(ListActivity::class.java).setup().get()
        waitFor("回到登录页") { activity.isFinishing }
        assertEquals("登录已失效，请重新登录", ShadowToast.getTextOfLatestToast())
        assertEquals(LoginActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertFalse(stub.prefs.isLogged())
        assertTrue(Robolectric.buildActivity(ListActivity::class.java).setup().get().isFinishing)
    }
}
