package com.brivira.pda

import android.app.AlertDialog
import android.content.Intent
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.brivira.pda.ui.DetailActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class DetailTest {
    private val stub = Stub()

    @After fun tearDown() = stub.close()

    private fun open(id: Int?): DetailActivity {
        val intent = Intent(stub.context, DetailActivity::class.java)
        if (id != null) intent.putExtra("id", id)
        return Robolectric.buildActivity(DetailActivity::class.java, intent).setup().get()
    }

    private fun text(activity: DetailActivity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    @Test
    fun showsVehicleDamagesPhotosAndReview() {
        stub.signIn()
        val activity = open(2)
        waitFor("详情") { text(activity, R.id.tvFrame) == "LAM2026B0003" }
        assertEquals("有损待处理", text(activity, R.id.tvStatus))
        assertTrue(text(activity, R.id.tvInfo).contains("备注：右侧刮花"))
        assertTrue(text(activity, R.id.tvVehicle).startsWith("品牌："))
        assertEquals("尚未复核", text(activity, R.id.tvReview))

        val row = activity.findViewById<LinearLayout>(R.id.llDamages).getChildAt(0)
        assertEquals("外观塑件 · 中等", row.findViewById<TextView>(R.id.tvTitle).text.toString())
        val damageThumb = row.findViewById<LinearLayout>(R.id.llImages).getChildAt(0) as ImageView
        val overall = activity.findViewById<LinearLayout>(R.id.llImages)
        assertEquals(1, overall.childCount)
        waitFor("缩略图加载") { damageThumb.drawable != null && (overall.getChildAt(0) as ImageView).drawable != null }
    }

    @Test
    fun thumbnailOpensViewerWithUrlAndCloseButton() {
        stub.signIn()
        stub.prefs.baseUrl = stub.url + "/"
        val activity = open(2)
        val overall = activity.findViewById<LinearLayout>(R.id.llImages)
        waitFor("整体照片") { overall.childCount == 1 }
        overall.getChildAt(0).performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(stub.url + "/uploads/seed-2.jpg", dialog.findViewById<TextView>(R.id.tvUrl).text.toString())
        assertEquals("关闭", dialog.getButton(AlertDialog.BUTTON_POSITIVE).text.toString())
        waitFor("大图加载") { dialog.findViewById<ImageView>(R.id.ivBig).drawable != null }
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor("关闭大图") { !dialog.isShowing }
    }

    @Test
    fun missingOrUnknownIdIsRefused() {
        stub.signIn()
        val none = open(null)
        assertEquals("缺少预检单 id", ShadowToast.getTextOfLatestToast())
        assertTrue(none.isFinishing)

        open(999)
        waitFor("服务器提示") { ShadowToast.getTextOfLatestToast() == "预检单不存在" }
    }
}
